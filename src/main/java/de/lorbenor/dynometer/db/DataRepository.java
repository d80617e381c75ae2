/*
 * Keeps cars, their dyno runs and each run's log rows in three SQLite tables linked by foreign
 * keys, and maps rows to CarEntry, DynoEntry and DynoLogEntry objects. The inner helper creates
 * the schema and turns on foreign key enforcement, which makes deleting a car remove its runs and
 * deleting a run remove its log rows. Every query and write goes through the database field that
 * open() fills, so open() must come first. Lists are ordered by _id, which with AUTOINCREMENT
 * follows insertion order. It also reads a stream of test definitions and hands the text to
 * ReadXml.
 */
package de.lorbenor.dynometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.lorbenor.dynometer.xml.ReadXml;
import de.lorbenor.dynometer.xml.TestEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The cars, their runs and each run's log rows in one SQLite database. open() must run before
 * the first query; close() ends the connection.
 */
public class DataRepository {

    /**
     * Public so backup and restore can locate the database file by this name.
     */
    public static final String DB_NAME = "dynometer.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_CAR = "car";
    private static final String TABLE_DYNO = "dyno";
    private static final String TABLE_DYNO_LOG = "dyno_log";
    /**
     * The order here fixes the cursor indexes read in cursorToCarEntry; reordering one without the
     * other mixes up fields.
     */
    private static final String[] CAR_COLUMNS = {"_id", "name", "weight", "cw", "a"};
    /**
     * queryDynoEntries reads indexes 0 to 9 in exactly this order.
     */
    private static final String[] DYNO_COLUMNS = {"_id", "name", "type", "state", "duration",
            "distance", "vmax", "horsepower", "car_id", "test_id"};
    /**
     * getAllDynoLogEntries reads indexes 0 to 6 in exactly this order.
     */
    private static final String[] DYNO_LOG_COLUMNS = {"_id", "duration", "distance", "speed",
            "horsepower", "acc", "dyno_id"};

    private final DbHelper dbHelper;
    /**
     * Null until open(); a query before that fails with a NullPointerException.
     */
    private SQLiteDatabase database;

    public DataRepository(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes the database it handed out, so open() must run again
        // before further use.
        dbHelper.close();
    }

    public List<CarEntry> getAllCarEntries() {
        List<CarEntry> result = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_CAR, CAR_COLUMNS, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) result.add(cursorToCarEntry(cursor));
        }
        return result;
    }

    /**
     * Returns null when no car has this id.
     */
    public CarEntry getCarEntry(long id) {
        try (Cursor cursor = database.query(TABLE_CAR, CAR_COLUMNS, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // moveToFirst returns false on an empty result, which gives null.
            return cursor.moveToFirst() ? cursorToCarEntry(cursor) : null;
        }
    }

    public void createCarEntry(String name, long weight, double cw, double a) {
        // The row id that insert returns is dropped, so callers read the car list back to get the
        // new car.
        database.insert(TABLE_CAR, null, carValues(name, weight, cw, a));
    }

    public void updateCarEntry(long id, String name, long weight, double cw, double a) {
        // Changes nothing when no row has this id.
        database.update(TABLE_CAR, carValues(name, weight, cw, a), "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The car's runs and their log rows go with it.
     */
    public void deleteCarEntry(long id) {
        // Relies on the ON DELETE CASCADE clauses and on onConfigure enabling foreign keys;
        // without either, the runs and log rows would stay behind.
        database.delete(TABLE_CAR, "_id = ?", new String[]{String.valueOf(id)});
    }

    public DynoEntry createDynoEntry(String name, String type, String state, double duration,
                                     double distance, double vmax, long horsepower, long carId,
                                     String testId) {
        long id = database.insert(TABLE_DYNO, null, dynoValues(name, type, state, duration,
                distance, vmax, horsepower, carId, testId));
        // Reads the row back so the returned entry carries its new id; if the insert fails, insert
        // gives -1 and this returns null.
        return getDynoEntry(id);
    }

    /**
     * Writes the entry's state and figures back to its row.
     */
    public void updateDynoEntry(DynoEntry dyno) {
        // Every column is rewritten from the entry, so fields the caller left alone are written
        // back unchanged.
        database.update(TABLE_DYNO, dynoValues(dyno.getName(), dyno.getType(), dyno.getState(),
                dyno.getDuration(), dyno.getDistance(), dyno.getVmax(), dyno.getHorsepower(),
                dyno.getCarId(), dyno.getTestId()), "_id = ?", new String[]{String.valueOf(dyno.getId())});
    }

    public void deleteDynoEntry(long id) {
        database.delete(TABLE_DYNO, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns null when no run has this id.
     */
    public DynoEntry getDynoEntry(long id) {
        // Filters on the primary key, so at most one row comes back.
        List<DynoEntry> result = queryDynoEntries("_id = ?", String.valueOf(id));
        return result.isEmpty() ? null : result.get(0);
    }

    public List<DynoEntry> getAllDynoEntries(CarEntry car) {
        return queryDynoEntries("car_id = ?", String.valueOf(car.getId()));
    }

    public List<DynoEntry> getAllDynoEntries(CarEntry car, String testId) {
        // Filters on both car and test, e.g. car 1 with test_id "80-120" gives only that car's
        // 80-120 runs.
        return queryDynoEntries("car_id = ? AND test_id = ?", String.valueOf(car.getId()), testId);
    }

    public void createDynoLogEntry(double duration, double distance, double speed, long horsepower,
                                   double acc, long dynoId) {
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("speed", speed);
        values.put("horsepower", horsepower);
        values.put("acc", acc);
        values.put("dyno_id", dynoId);
        database.insert(TABLE_DYNO_LOG, null, values);
    }

    /**
     * The run's log rows in the order they were written.
     */
    public List<DynoLogEntry> getAllDynoLogEntries(long dynoId) {
        List<DynoLogEntry> result = new ArrayList<>();
        // Ordering by _id yields write order because AUTOINCREMENT never reuses or lowers ids.
        try (Cursor cursor = database.query(TABLE_DYNO_LOG, DYNO_LOG_COLUMNS, "dyno_id = ?",
                new String[]{String.valueOf(dynoId)}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                result.add(new DynoLogEntry(cursor.getLong(0), cursor.getDouble(1),
                        cursor.getDouble(2), cursor.getDouble(3), cursor.getLong(4),
                        cursor.getDouble(5), cursor.getLong(6)));
            }
        }
        return result;
    }

    /**
     * Reads the whole stream as text and parses it as a test list.
     */
    public List<TestEntry> getTestList(InputStream inputStream) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The caller's stream is closed here once read, also when reading fails.
        try (InputStream in = inputStream) {
            // read returns -1 only at end of stream; each chunk of up to 4096 bytes is collected
            // first, so a multi-byte character split across chunks is joined before decoding.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) text.write(buffer, 0, n);
        }
        // Decodes all collected bytes as UTF-8 in one step.
        return ReadXml.readTestXML(text.toString("UTF-8"));
    }

    /**
     * Shared by getDynoEntry and both getAllDynoEntries; selectionArgs fill the ? placeholders in
     * order.
     */
    private List<DynoEntry> queryDynoEntries(String selection, String... selectionArgs) {
        List<DynoEntry> result = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_DYNO, DYNO_COLUMNS, selection, selectionArgs,
                null, null, "_id")) {
            while (cursor.moveToNext()) {
                result.add(new DynoEntry(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
                        cursor.getDouble(5), cursor.getDouble(6), cursor.getLong(7),
                        cursor.getLong(8), cursor.getString(9)));
            }
        }
        return result;
    }

    private static CarEntry cursorToCarEntry(Cursor cursor) {
        return new CarEntry(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
                cursor.getDouble(3), cursor.getDouble(4));
    }

    private static ContentValues carValues(String name, long weight, double cw, double a) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("weight", weight);
        values.put("cw", cw);
        values.put("a", a);
        return values;
    }

    private static ContentValues dynoValues(String name, String type, String state, double duration,
                                            double distance, double vmax, long horsepower,
                                            long carId, String testId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("state", state);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("vmax", vmax);
        values.put("horsepower", horsepower);
        values.put("car_id", carId);
        values.put("test_id", testId);
        return values;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // No cursor factory and version 1; raising DB_VERSION would route existing databases
            // through onUpgrade.
            super(context, DB_NAME, null, DB_VERSION);
            // Backup and restore copy the database file, so all of it stays in that one file.
            setWriteAheadLoggingEnabled(false);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // SQLite leaves foreign keys off by default and the setting is per connection, so it
            // is set on every open; the cascades in the schema depend on it.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE car (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                    + "weight INTEGER NOT NULL, cw REAL NOT NULL, a REAL NOT NULL)");
            // Apart from type, state and car_id, a run's columns may be null; test_id ties the run
            // to a test definition for the per-test queries.
            db.execSQL("CREATE TABLE dyno (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "type TEXT NOT NULL, state TEXT NOT NULL, duration REAL, distance REAL, "
                    + "vmax REAL, horsepower INTEGER, "
                    + "car_id INTEGER NOT NULL REFERENCES car(_id) ON DELETE CASCADE, test_id TEXT)");
            // Each log row belongs to one run and goes when that run is deleted.
            db.execSQL("CREATE TABLE dyno_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration REAL, "
                    + "distance REAL, speed REAL, horsepower INTEGER, acc REAL, "
                    + "dyno_id INTEGER NOT NULL REFERENCES dyno(_id) ON DELETE CASCADE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only the first version so far.
        }
    }
}
