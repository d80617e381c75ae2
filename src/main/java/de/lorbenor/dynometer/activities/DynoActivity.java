/*
 * Runs a measuring screen for one stored car. GPS fixes, the linear-acceleration sensor and, when
 * enabled, an OBD speed reading over Bluetooth all write into one shared SensorData object. A
 * Handler-driven task on the main thread reads that object several times a second to update the
 * speedometer and advance the selected tests. Each test row holds at most one DynoEntry: a tap
 * selects, finishes or discards it, and the periodic task moves it from SELECTED to STARTED to
 * FINISHED while writing log rows and results through DataRepository. onResume loads preferences
 * and tests, opens the repository and starts the worker threads, and onPause stops them, drops
 * unfinished entries and closes the repository. Two more threads blink or steady the GPS and OBD
 * status icons, and beeps mark a test's start and finish.
 */
package de.lorbenor.dynometer.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.lorbenor.dynometer.R;
import de.lorbenor.dynometer.adapter.TestListAdapter;
import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.db.DynoEntry;
import de.lorbenor.dynometer.db.DynoState;
import de.lorbenor.dynometer.db.SensorData;
import de.lorbenor.dynometer.dialogs.AboutDialog;
import de.lorbenor.dynometer.helper.BluetoothManager;
import de.lorbenor.dynometer.helper.Helper;
import de.lorbenor.dynometer.xml.TestEntry;
import de.lorbenor.dynometer.xml.TestType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for the car named by the "CarId" intent extra. Its fields fall into copies of
 * preferences loaded in onResume, Bluetooth connection state, the worker threads, and the list of
 * tests with its adapter.
 */
public class DynoActivity extends AppCompatActivity {

    /**
     * Tag for the Log output written by the dyno task and the worker threads.
     */
    public static final String LOG_TAG = DynoActivity.class.getSimpleName();
    private TextView speedometer;
    private TextView accelerometer;
    /**
     * Shared measurement state: the location listener, the sensor listener and the OBD read thread
     * write into it, and the dyno task reads its predicted speed and acceleration, so its fields
     * are read and written from several threads.
     */
    private SensorData s = new SensorData();
    private LocationManager locManager;
    private MyLocationListener locListener;
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;
    private MySensorListener senListener;
    /**
     * Passed to s.predictAccDistanceSpeed on every tick; onResume replaces it with the stored
     * choice, whose default there is "fusion".
     */
    private String pref_predict_method = "acc";
    private boolean pref_use_miles = false;
    /**
     * Acceleration that counts as a standing start for tests whose start speed is 0, compared
     * against s.predictedAcc with >=.
     */
    private double pref_standing_start_acc;
    /**
     * Bounds given to every POWER test, taken from the "min-max" speed range preference and
     * converted with Helper's mph or kph conversion.
     */
    private double pref_maxspeed;
    private double pref_minspeed;
    private boolean pref_allowUnpreciseGpsData = false;
    private boolean pref_use_obd = false;
    /**
     * Dyno task runs per second; the delay between runs is 1000 / value ms, so 10 gives 100 ms and
     * 4 gives 250 ms.
     */
    private long pref_update_frequency = 10;
    /**
     * Opened by the connect thread, used by the read thread, and closed in onDestroy or before a
     * new connection attempt.
     */
    private BluetoothSocket btSocket = null;
    private String obd_device_address;
    /**
     * Set only after the whole init command sequence succeeded; the read thread polls only while
     * it is true and the OBD icon shows steady when it is. Volatile because it is written and read
     * on different threads.
     */
    private volatile boolean btInitDone = false;
    /**
     * True while a connect attempt is running; the OBD icon thread blinks for as long as it holds.
     */
    private volatile boolean connectingToObd = false;
    private Thread btReadTask;
    private Thread btConnectTask;
    private Thread btImageTask;
    private Thread gpsImageTask;
    private Runnable dynoTask;
    /**
     * Lifecycle marker holding "created", "resumed", "paused" or "destroyed"; volatile so the
     * worker threads see each change.
     */
    private volatile String activityStatus = "";
    private CarEntry carEntry;
    private DataRepository dataSource;
    /**
     * Tests shown in the list: elasticity tests from the preferences come first, then those loaded
     * from tests.xml. Each may carry the DynoEntry currently shown in its row.
     */
    private List<TestEntry> TestList;
    private TestListAdapter adapter;
    /**
     * Looked up and loaded on the main thread in onCreate.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStatus = "created";
        // The flag holds the display on while this activity is visible, so the readouts stay lit
        // during a run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dyno);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        locManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        locListener = new MyLocationListener();
        try {
            // Zero minimum time and distance pass every fix to MyLocationListener; a missing
            // permission yields a toast instead of an exception leaving onCreate.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    locListener);
        } catch (SecurityException e) {
            showToast("Listener could not be registered due to security reasons!");
        }
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The linear-acceleration sensor reports acceleration without gravity; it feeds
        // MySensorListener.
        senAccelerometer = senSensorManager
                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        senListener = new MySensorListener();
        senSensorManager.registerListener(senListener, senAccelerometer,
                SensorManager.SENSOR_DELAY_GAME);

        MobileAds.initialize(this, getString(R.string.activity_banner_ad_unit_id));

        // This Runnable is wrapped in a Thread that is never started; runOnUiThread calls its run
        // method on the main thread, where the view lookup and ad loading must happen.
        Thread adViewTask = new Thread(new Runnable() {
            public void run() {
                mAdView = (AdView) findViewById(R.id.ad_view);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });

        runOnUiThread(adViewTask);

        // The asset font is applied to both the speedometer text and the view behind it, so both
        // draw with the same glyphs.
        Typeface face = Typeface.createFromAsset(getAssets(), "font/DSEG7Modern-Regular.ttf");
        TextView speedometerText=(TextView)findViewById(R.id.speedometer);
        TextView speedometerBackgroundText=(TextView)findViewById(R.id.speedometer_back);
        speedometerText.setTypeface(face);
        speedometerBackgroundText.setTypeface(face);

        // Created here but opened in onResume and closed in onPause; every database call in this
        // class must fall between those two.
        dataSource = new DataRepository(this);
        ImageView image = (ImageView) findViewById(R.id.obdImage);

        // The OBD icon stays hidden unless the OBD icon thread shows it, and that thread runs only
        // with OBD enabled.
        image.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Opened before anything else because getCarEntry and the test and entry queries below
        // need it.
        dataSource.open();

        // Without the extra the id is 0.
        long carId = getIntent().getLongExtra("CarId", 0);
        carEntry = dataSource.getCarEntry(carId);

        setTitle(carEntry.getName());

        speedometer = (TextView) findViewById(R.id.speedometer);
        accelerometer = (TextView) findViewById(R.id.accelerometer);

        // LOAD PREFERENCES
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException out of onResume. Each preference key is the resource entry name of
        // its id.
        pref_update_frequency = Long.parseLong(sPrefs.getString(getResources().getResourceEntryName(R.id.pref_update_frequency), "10"));
        pref_predict_method = sPrefs.getString(getResources().getResourceEntryName(R.id.pref_speed_calc), "fusion");
        pref_use_miles = sPrefs.getBoolean(getResources().getResourceEntryName(R.id.pref_miles_switch), false);
        pref_standing_start_acc = sPrefs.getFloat(getResources().getResourceName(R.id.pref_standing_start_acc), 1f);
        // The default "0-60;0-100;80-120;100-200" splits on ";" into four "start-end" strings,
        // each of which becomes one elasticity test below.
        String[] elasticityTests = sPrefs.getString(getResources().getResourceEntryName(R.id.pref_tests), "0-60;0-100;80-120;100-200").split(";");
        pref_use_obd = sPrefs.getBoolean(getResources().getResourceEntryName(R.id.pref_obd_switch), false);
        obd_device_address = sPrefs.getString(getResources().getResourceEntryName(R.id.pref_obd_device), null);
        pref_allowUnpreciseGpsData = sPrefs.getBoolean(getResources().getResourceEntryName(R.id.pref_unprecise_gps), false);
        // The default "60-160" splits into ["60", "160"], index 0 being the minimum and index 1
        // the maximum; a value without "-" makes index 1 throw ArrayIndexOutOfBoundsException.
        String[] speedrange = sPrefs.getString(getResources().getResourceEntryName(R.id.pref_speedrange), "60-160").split("-");

        if (pref_use_miles) {
            pref_minspeed = Helper.mphToMS(Long.parseLong(speedrange[0]));
            pref_maxspeed = Helper.mphToMS(Long.parseLong(speedrange[1]));
        } else {
            pref_minspeed = Helper.kphToMS(Long.parseLong(speedrange[0]));
            pref_maxspeed = Helper.kphToMS(Long.parseLong(speedrange[1]));
        }

        // The unit label follows the same preference that selects the conversion used for the
        // displayed number.
        TextView unitTextView = (TextView) findViewById((R.id.speedometer_unit));
        if (pref_use_miles) {
            unitTextView.setText(R.string.mph);
        } else {
            unitTextView.setText(R.string.kmh);
        }


        try {
            // Rebuilt on every resume; showAllDynoEntries afterwards reattaches stored entries to
            // the new objects.
            TestList = new ArrayList<>();

            for (String elasticyTest : elasticityTests) {
                // "80-120" gives start 80 and end 120 in the chosen unit, converted by Helper; the
                // whole string "80-120" becomes the test id that stored DynoEntry rows refer to.
                String[] speeds = elasticyTest.split("-");
                TestEntry entry = new TestEntry();
                entry.setType(TestType.ELASTICITY.name());
                if (pref_use_miles) {
                    entry.setStartSpeed(Helper.mphToMS(Long.parseLong(speeds[0])));
                    entry.setEndSpeed(Helper.mphToMS(Long.parseLong(speeds[1])));
                } else {
                    entry.setStartSpeed(Helper.kphToMS(Long.parseLong(speeds[0])));
                    entry.setEndSpeed(Helper.kphToMS(Long.parseLong(speeds[1])));
                }
                entry.setId(elasticyTest);
                TestList.add(entry);
            }

            // Tests from tests.xml are appended after the preference tests. An IOException from
            // opening the asset is caught below, leaving the entries already added.
            TestList.addAll(dataSource.getTestList(getAssets().open("tests.xml")));

            // Every test gets the unit flag, and POWER tests take their start and end speed from
            // the speed range preference instead of the values they were loaded with.
            for (TestEntry t : TestList) {
                t.setUseMiles(pref_use_miles);
                if (t.getType().equals(TestType.POWER.name())){
                    t.setStartSpeed(pref_minspeed);
                    t.setEndSpeed(pref_maxspeed);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Attaches stored entries and creates the adapter; it must run after TestList is complete
        // and before any click, since both handlers use adapter.
        showAllDynoEntries(carEntry);
        final ListView listView = (ListView) findViewById(R.id.testListView);
        // A long press opens the history screen for that test, passing the car id and the test's
        // id, name and type.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int pos,
                                           long arg3) {
                Object object = adapter.getItem(pos);
                if (object != null) {
                    TestEntry testEntry = (TestEntry) object;

                    Intent intent = new Intent(DynoActivity.this, DynoHistoryActivity.class);
                    intent.putExtra("CarId", carEntry.getId());
                    intent.putExtra("TestId", testEntry.getId());
                    intent.putExtra("TestName", testEntry.getName());
                    intent.putExtra("TestType", testEntry.getType());
                    startActivity(intent);
                }
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                    long arg3) {
                // A tap moves the row's DynoEntry through the branches below, so repeated taps
                // select, cancel, finish or clear a run.
                Object object = parent.getAdapter().getItem(pos);
                if (object != null) {
                    TestEntry testEntry = (TestEntry) object;
                    DynoEntry dynoEntry = testEntry.getDynoEntry();
                    if (dynoEntry != null) {
                        // A running VMAX test is kept: it is stored as FINISHED with the highest
                        // speed reached so far and detached from the row.
                        if (dynoEntry.getState().equals(DynoState.STARTED.name())
                                && testEntry.getType().equals(TestType.VMAX.name())) {
                            dynoEntry.setState(DynoState.FINISHED.name());
                            dataSource.updateDynoEntry(dynoEntry);
                            testEntry.setDynoEntry(null);
                            adapter.notifyDataSetChanged();
                        } else if (!dynoEntry.getState().equals(DynoState.FINISHED.name())) {
                            testEntry.setDynoEntry(null);
                            testEntry.setStartTime(0);
                            dataSource.deleteDynoEntry(dynoEntry.getId());
                            adapter.notifyDataSetChanged();
                        } else {
                            testEntry.setDynoEntry(null);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No entry yet: a new one is stored in SELECTED state with zero results,
                        // and the dyno task starts it once the test's start condition holds.
                        dynoEntry = dataSource.createDynoEntry(
                                testEntry.getName(),
                                testEntry.getType(),
                                DynoState.SELECTED.name(),
                                0D, 0D, 0D, 0L, carEntry.getId(), testEntry.getId());

                        dynoEntry.setUseMiles(pref_use_miles);
                        testEntry.setDynoEntry(dynoEntry);
                        testEntry.setStartTime(0L);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Registered again on each resume because onPause unregisters it.
        senSensorManager.registerListener(senListener, senAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        // Without either location permission onResume returns here, before activityStatus becomes
        // "resumed", so no worker thread or dyno task starts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                locListener);


        // Worker-thread loops and the dyno task go on only while this value is "resumed", so it is
        // set before they start; onPause changes it to end them at their next check.
        activityStatus = "resumed";

        // Each worker thread is replaced only if absent or finished; a thread still sleeping from
        // before a pause sees "resumed" again and keeps running rather than a second copy being
        // started.
        if (gpsImageTask == null || !gpsImageTask.isAlive()) {
            gpsImageTask = createGpsImageThread();
            gpsImageTask.start();
        }

        if (pref_use_obd) {

            if (btConnectTask == null || !btConnectTask.isAlive()) {
                // Both flags are set before the threads start, so the OBD icon thread started next
                // already finds a connect attempt in progress and blinks.
                connectingToObd = true;
                btInitDone = false;
                btConnectTask = createBtConnectThread();
                btConnectTask.start();
            }
            if (btImageTask == null || !btImageTask.isAlive()) {
                btImageTask = createBtImageThread();
                btImageTask.start();

            }
            if (btReadTask == null || !btReadTask.isAlive()) {
                btReadTask = createBtReadThread();
                btReadTask.start();
            }
        }

        // Created on the main thread, so the dyno task and its database and view calls run there
        // as well.
        Handler handler = new Handler();
        dynoTask = createDynoTask(handler);

        handler.post(dynoTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before anything else so the worker loops and the dyno task's rescheduling stop at
        // their next check.
        activityStatus = "paused";

        for (TestEntry t : TestList) {
            DynoEntry dynoEntry = t.getDynoEntry();
            // A running VMAX test is stored as FINISHED first, so the check below keeps it.
            if (dynoEntry != null
                    && dynoEntry.getState().equals(DynoState.STARTED.name())
                    && t.getType().equals(TestType.VMAX.name())) {
                dynoEntry.setState(DynoState.FINISHED.name());
                dataSource.updateDynoEntry(dynoEntry);
            }
            // Every other unfinished entry is deleted and detached; finished entries stay attached
            // to their rows.
            if (dynoEntry != null
                    && !dynoEntry.getState().equals(DynoState.FINISHED.name())) {
                t.setDynoEntry(null);
                dataSource.deleteDynoEntry(dynoEntry.getId());
                adapter.notifyDataSetChanged();
            }
        }
        try {
            senSensorManager.unregisterListener(senListener);
            locManager.removeUpdates(locListener);
        } catch (SecurityException e) {
            showToast("Listener could not be removed due to security reasons!");
        }

        // The accumulated GPS distance starts again from zero after the next resume.
        s.actGpsDistance = 0;
        // Closed last, after the updates and deletes above have used it.
        dataSource.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any worker thread still alive leaves its loop once it sees this value.
        activityStatus = "destroyed";
        getDelegate().onDestroy();
        try {
            if (btSocket != null) {
                // The connection flags are cleared only when a socket existed to close.
                btSocket.close();
                btInitDone = false;
                connectingToObd = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dyno, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item shows the dialog and consumes the event; any other item goes to the
        // default handling.
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.action_about) {
            AboutDialog about = new AboutDialog();
            about.show(getSupportFragmentManager(), "about_dialog");
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    private Runnable createDynoTask(final Handler handler) {
        return new Runnable() {
            public void run() {
                try {
                    // CALCULATE PREDICTION VALUES
                    s.predictAccDistanceSpeed(pref_use_obd, pref_predict_method);
                    // Only the displayed number is converted; every comparison below uses
                    // s.predictedSpeed as is, against test speeds converted in onResume.
                    long speed = Helper.msToKPH(s.predictedSpeed);
                    if (pref_use_miles) {
                        speed = Helper.msToMPH(s.predictedSpeed);
                    }
                    final long finalSpeed = speed;

                    // Text views may be changed only on the main thread, hence runOnUiThread.
                    // Without OBD and without a GPS fix the speedometer shows "---" instead of a
                    // number.
                    Thread textViewTask = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (pref_use_obd || s.hasGpsFix) {
                                speedometer.setText(String.valueOf(finalSpeed));
                            } else {
                                speedometer.setText("---");
                            }
                            accelerometer.setText(String.valueOf(Helper.roundToOneComma(s.predictedAcc)));
                        }
                    });

                    runOnUiThread(textViewTask);

                    // Only entries in SELECTED or STARTED state are processed; finished entries
                    // are left untouched.
                    for (TestEntry t : TestList) {

                        DynoEntry dynoEntry = t.getDynoEntry();

                        if (dynoEntry != null) {
                            dynoEntry.setContext(DynoActivity.this);

                            if (dynoEntry.getState().equals(DynoState.SELECTED.name())
                                    || dynoEntry.getState().equals(DynoState.STARTED.name())) {

                                // One timestamp per test on each tick, passed to updateDyno.
                                long actTime = Calendar.getInstance().getTimeInMillis();

                                switch (t.getType()) {
                                    // Elasticity: with "80-120" in kph the test starts once the
                                    // speed passes 80 kph, logs one row per tick and finishes when
                                    // the speed reaches 120 kph; a start speed of 0 instead starts
                                    // on acceleration at or above pref_standing_start_acc.
                                    case "ELASTICITY":
                                        // CHECK ELASTICITY DYNO

                                        // STANDING START DETECTION FOR ELASTICITY TEST
                                        if (s.predictedSpeed > t.getStartSpeed()
                                                || (t.getStartSpeed() == 0
                                                && s.predictedAcc >= pref_standing_start_acc)) {

                                            if (dynoEntry.getState().equals(
                                                    DynoState.SELECTED.name())) {

                                                dynoEntry.setState(DynoState.STARTED.toString());
                                                playBeep();
                                            }
                                        }
                                        if (dynoEntry.getState().equals(
                                                DynoState.STARTED.name())) {
                                            dynoEntry.setState(DynoState.STARTED.toString());
                                            t.updateDyno(actTime, s);
                                            // One log row per tick with duration, distance, speed
                                            // and acceleration; the power column is 0 for this
                                            // type.
                                            dataSource.createDynoLogEntry(dynoEntry.getDuration(),
                                                    dynoEntry.getDistance(),
                                                    s.predictedSpeed,
                                                    0L,
                                                    s.predictedAcc,
                                                    dynoEntry.getId());
                                            // Checked after logging, so the tick that reaches the
                                            // end speed is logged too; the entry itself is written
                                            // only here on finish.
                                            if (t.getEndSpeed() <= s.predictedSpeed) {
                                                dynoEntry.setState(DynoState.FINISHED.toString());
                                                dataSource.updateDynoEntry(dynoEntry);
                                                playDoubleBeep();
                                            }
                                        }
                                        break;

                                    case "VMAX":
                                        // A VMAX test starts on any positive speed, or on
                                        // standing-start acceleration when its start speed is 0.
                                        if (s.predictedSpeed > 0 || (t.getStartSpeed() == 0 && s.predictedAcc >= pref_standing_start_acc)) {
                                            // STANDING START IS EXACT DETECTABLE, ELASTICITY TEST IS NOT

                                            if (dynoEntry.getState().equals(DynoState.SELECTED.name())) {
                                                dynoEntry.setState(DynoState.STARTED.toString());
                                                playBeep();
                                            }
                                        }

                                        // Only the highest speed is tracked, and the entry is
                                        // written each time it rises. Nothing in this task
                                        // finishes a VMAX test; a tap or onPause does.
                                        if (dynoEntry.getState().equals(DynoState.STARTED.name())) {

                                            if (dynoEntry.getVmax() < s.predictedSpeed) {
                                                dynoEntry.setVmax(s.predictedSpeed);
                                                dataSource.updateDynoEntry(dynoEntry);
                                            }
                                        }
                                        break;

                                    case "DISTANCE":
                                        // Distance tests start on the same condition as VMAX
                                        // tests.
                                        if (s.predictedSpeed > 0 || (t.getStartSpeed() == 0 && s.predictedAcc >= pref_standing_start_acc)) {
                                            // STANDING START IS EXACT DETECTABLE, ELASTICITY TEST IS NOT

                                            if (dynoEntry.getState().equals(DynoState.SELECTED.name())) {
                                                dynoEntry.setState(DynoState.STARTED.toString());
                                                playBeep();
                                            }
                                        }

                                        if (dynoEntry.getState().equals(DynoState.STARTED.name())) {
                                            t.updateDyno(actTime, s);
                                            dataSource.createDynoLogEntry(dynoEntry.getDuration(),
                                                    dynoEntry.getDistance(),
                                                    s.predictedSpeed,
                                                    0L,
                                                    s.predictedAcc,
                                                    dynoEntry.getId());
                                            // The top speed is kept in memory here and stored when
                                            // the finish below writes the entry.
                                            if (dynoEntry.getVmax() < s.predictedSpeed) {
                                                dynoEntry.setVmax(s.predictedSpeed);
                                            }
                                            // Finishes once the accumulated distance exceeds the
                                            // test's end distance.
                                            if (dynoEntry.getDistance() > t.getEndDistance()) {
                                                dynoEntry.setState(DynoState.FINISHED.toString());
                                                dataSource.updateDynoEntry(dynoEntry);
                                                playDoubleBeep();
                                            }
                                        }
                                        break;

                                    // Power tests start and finish like elasticity tests, with
                                    // bounds from the speed range preference: the default "60-160"
                                    // in kph starts above 60 kph and finishes at 160 kph.
                                    case "POWER":

                                        if (s.predictedSpeed > t.getStartSpeed()
                                                || (t.getStartSpeed() == 0
                                                && s.predictedAcc >= pref_standing_start_acc)) {

                                            if (dynoEntry.getState().equals(
                                                    DynoState.SELECTED.name())) {

                                                dynoEntry.setState(DynoState.STARTED.toString());
                                                playBeep();
                                            }
                                        }
                                        if (dynoEntry.getState().equals(
                                                DynoState.STARTED.name())) {

                                            t.updateDyno(actTime, s);

                                            // calculate horsepower
                                            dynoEntry.setHorsepower(Helper.doubleToLong(s.calculateHorsepower(t, carEntry, dynoEntry)));

                                            // Unlike the other types, the log row carries the
                                            // horsepower computed on this tick from the test, car
                                            // and entry.
                                            dataSource.createDynoLogEntry(dynoEntry.getDuration(),
                                                    dynoEntry.getDistance(),
                                                    s.predictedSpeed,
                                                    dynoEntry.getHorsepower(),
                                                    s.predictedAcc,
                                                    dynoEntry.getId());

                                            if (t.getEndSpeed() <= s.predictedSpeed) {
                                                dynoEntry.setState(DynoState.FINISHED.toString());
                                                dataSource.updateDynoEntry(dynoEntry);
                                                playDoubleBeep();
                                            }

                                        }
                                        break;
                                }
                                // Notified for every processed entry, so each row shows its
                                // current state and values.
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.toString());
                }

                // Reposting only while resumed is what ends this loop after onPause; onResume
                // restarts it with handler.post.
                if (activityStatus.equals("resumed")) {
                    // POST THREAD WITH DELAY
                    handler.postDelayed(this, Helper.doubleToLong((1000. / pref_update_frequency)));
                }
            }
        };
    }

    /**
     * The read thread polls the speed every 500 ms while resumed and stays idle until the connect
     * thread sets btInitDone.
     */
    private Thread createBtReadThread() {

        Thread task = new Thread() {
            public void run() {

                while (activityStatus.equals("resumed")) {
                    try {

                        if (pref_use_obd && btInitDone) {
                            SpeedCommand speedCommand = new SpeedCommand();
                            speedCommand.run(btSocket.getInputStream(), btSocket.getOutputStream());
                            // The library's imperial speed is in mph, scaled to metres per second:
                            // 50 mph gives 22.352 m/s.
                            s.actObdSpeed = speedCommand.getImperialSpeed() * 0.44704;
                            s.actObdUpdateTime = Calendar.getInstance().getTimeInMillis();
                            // Acceleration is the speed change over the time since the previous
                            // reading: 20 m/s then 22 m/s 0.5 s later gives (22 - 20) / 0.5 = 4
                            // m/s².
                            s.deltaObdSpeedUpdateTime = (s.actObdUpdateTime - s.lastObdUpdateTime) / 1000.0;
                            s.actObdAcceleration = (s.actObdSpeed - s.lastObdSpeed) / s.deltaObdSpeedUpdateTime;
                            s.lastObdSpeed = s.actObdSpeed;
                            s.lastObdUpdateTime = s.actObdUpdateTime;
                            // Also set by the GPS listener; both sources share this flag.
                            s.newDataAvailable = true;
                        }
                        sleep(500);
                    } catch (Exception e) {
                        // Any failure clears btInitDone and ends this thread; a new read thread
                        // and a new connect attempt start only on a later onResume.
                        showToast("Error while reading from BT Dongle: " + e);
                        e.printStackTrace();
                        Log.d(LOG_TAG, e.toString());
                        btInitDone = false;
                        break;
                    }
                }
            }
        };
        return task;
    }

    /**
     * The connect thread repeats its attempt until the init sequence succeeds or the activity
     * leaves "resumed"; one successful pass sets btInitDone and ends the loop.
     */
    private Thread createBtConnectThread() {

        Thread task = new Thread() {
            public void run() {

                try {
                    while (activityStatus.equals("resumed") && !btInitDone) {

                        // With no device chosen there is no attempt; clearing connectingToObd
                        // stops the OBD icon from blinking.
                        if (obd_device_address == null) {
                            showToast("Please select OBD Device in Preferences first.");
                            connectingToObd = false;
                            break;
                        }

                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice device = btAdapter.getRemoteDevice(obd_device_address);
                        // Instantiate a BluetoothSocket for the remote device and connect it. A
                        // socket from an earlier connection is closed first.
                        if (btSocket != null) btSocket.close();
                        btSocket = BluetoothManager.connect(device);

                        // SEND ATZ
                        ObdResetCommand ATZ = new ObdResetCommand();
                        ATZ.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        // SOFT RESET EXPECTS A RESPONSE
                        ATZ = new ObdResetCommand();
                        ATZ.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        // 0.5 SECONDS DELAY
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The sequence runs reset, echo off, line feed off, timeout, automatic
                        // protocol and then a first data query; each command's run sends it and
                        // reads the dongle's reply from the socket streams.
                        EchoOffCommand ATE0 = new EchoOffCommand();
                        ATE0.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        ATE0 = new EchoOffCommand();
                        ATE0.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        LineFeedOffCommand ATL0 = new LineFeedOffCommand();
                        ATL0.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        TimeoutCommand ATSTxx = new TimeoutCommand(0x3E);
                        ATSTxx.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        SelectProtocolCommand ATSP0 = new SelectProtocolCommand(ObdProtocols.AUTO);
                        ATSP0.run(btSocket.getInputStream(), btSocket.getOutputStream());

                        // The ambient air temperature query is the last step; only when it returns
                        // do the toast and flags mark the connection usable.
                        AmbientAirTemperatureCommand ambientAirTemperatureCommand = new AmbientAirTemperatureCommand();
                        ambientAirTemperatureCommand.run(btSocket.getInputStream(), btSocket.getOutputStream());
                        showToast("Connected to OBD2 Dongle successfully");
                        connectingToObd = false;
                        btInitDone = true;

                    }
                } catch (Exception e) {
                    // Any exception ends the thread with connectingToObd cleared, so the OBD icon
                    // stops blinking and stays hidden while btInitDone is false; the next try
                    // comes only on a later resume.
                    connectingToObd = false;
                    showToast("Connection to BT Dongle failed");
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.toString());
                }
            }

        };
        return task;
    }

    private Thread createGpsImageThread() {
        // Looked up on the calling main thread before the worker starts; the worker changes the
        // view only through runOnUiThread.
        final ImageView image = (ImageView) findViewById(R.id.gpsImage);
        return new Thread() {
            public void run() {
                Thread task;
                while (activityStatus.equals("resumed")) {
                    // Blinks the GPS icon every 500 ms until a fix arrives or the screen is
                    // paused, then sets steady visibility every 5 s.
                    while (!s.hasGpsFix && activityStatus.equals("resumed")) {
                        try {
                            task = new Thread(new Runnable() {
                                public void run() {
                                    if (image.getVisibility() == View.INVISIBLE) {
                                        image.setVisibility(View.VISIBLE);
                                    } else {
                                        image.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                            runOnUiThread(task);
                            sleep(500);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, e.toString());
                        }
                    }

                    // After a fix the outer loop sets the icon once every 5 s; if the fix is lost
                    // later, blinking resumes at the next outer pass, up to 5 s afterwards.
                    task = new Thread(new Runnable() {
                        public void run() {

                            if (s.hasGpsFix) {
                                image.setVisibility(View.VISIBLE);
                            } else {
                                image.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    runOnUiThread(task);
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
        };
    }

    private Thread createBtImageThread() {
        // Same pattern as the GPS icon thread, driven by connectingToObd for blinking and
        // btInitDone for the steady state.
        final ImageView image = (ImageView) findViewById(R.id.obdImage);
        return new Thread() {
            public void run() {

                Thread task;
                while (activityStatus.equals("resumed")) {
                    while (connectingToObd) {
                        try {
                            task = new Thread(new Runnable() {
                                public void run() {
                                    if (image.getVisibility() == View.INVISIBLE) {
                                        image.setVisibility(View.VISIBLE);
                                    } else {
                                        image.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                            runOnUiThread(task);
                            sleep(500);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, e.toString());
                        }
                    }

                    task = new Thread(new Runnable() {
                        public void run() {

                            if (btInitDone) {
                                image.setVisibility(View.VISIBLE);
                            } else {
                                image.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    runOnUiThread(task);
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
        };
    }

    /**
     * Feeds smoothed vertical acceleration into s.actAccSensorZ.
     */
    public class MySensorListener implements SensorEventListener {

        /**
         * One Helper instance is held in a field, so successive samples go through the same
         * smoother object.
         */
        private Helper smoother = new Helper();

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            Sensor mySensor = event.sensor;

            // READ SENSOR VALUES
            if (mySensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                // The z value is negated, then passed through average smoothing and exponential
                // smoothing in that order, with parameters read from s.
                s.actAccSensorZ = -1 * event.values[2];
                // SMOOTHING VALUES
                s.actAccSensorZ = smoother.averageSmoothing(s.actAccSensorZ,
                        s.avgSmoothing);
                s.actAccSensorZ = smoother.exponentialSmoothing(s.actAccSensorZ,
                        s.expSmoothingAlpha);
            }
        }
    }

    /**
     * Derives speed, distance and acceleration from GPS fixes, keeping current and previous values
     * in s.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {

            if (loc != null) {
                // Cleared first so the block at the end runs only when this fix produced a speed.
                s.newDataAvailable = false;
                // On the first fix the last location and speed equal the current ones, so the
                // distance delta and the acceleration are 0.
                if (s.lastGpsLocation == null) {
                    s.lastGpsLocation = loc;
                    s.lastGpsSpeed = loc.getSpeed();
                }
                s.actGpsLocation = loc;
                double distanceDelta = s.lastGpsLocation.distanceTo(s.actGpsLocation);
                // A fix with a speed uses the reported value in metres per second, and the
                // distanceTo result in metres is added to the running distance.
                if (s.actGpsLocation.hasSpeed()) {
                    s.actGpsUpdateTime = Calendar.getInstance().getTimeInMillis();
                    s.deltaGpsSpeedUpdateTime = (s.actGpsUpdateTime - s.lastGpsUpdateTime) / 1000.;
                    s.actGpsSpeed = s.actGpsLocation.getSpeed();
                    s.actGpsDistance = s.actGpsDistance + distanceDelta;
                    s.newDataAvailable = true;

                } else if (pref_allowUnpreciseGpsData) {
                    s.actGpsUpdateTime = Calendar.getInstance().getTimeInMillis();
                    s.deltaGpsSpeedUpdateTime = (s.actGpsUpdateTime - s.lastGpsUpdateTime) / 1000.;
                    s.actGpsSpeed = distanceDelta / s.deltaGpsSpeedUpdateTime;
                    s.actGpsDistance = s.actGpsDistance + distanceDelta;
                    s.newDataAvailable = true;
                }
                // An accepted fix marks a GPS fix and computes acceleration: 10 m/s then 12 m/s 2
                // s apart gives 1 m/s². The location is copied into lastGpsLocation, so the next
                // fix measures from this one.
                if (s.newDataAvailable) {
                    s.hasGpsFix = true;
                    s.actGpsAcceleration = (s.actGpsSpeed - s.lastGpsSpeed) / s.deltaGpsSpeedUpdateTime;
                    s.lastGpsLocation = new Location(s.actGpsLocation);
                    s.lastGpsSpeed = s.actGpsSpeed;
                    s.lastGpsUpdateTime = s.actGpsUpdateTime;
                }
            }
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // With 2 satellites reported there is no fix, with 3 there is one, and an available
            // provider without a satellite count also counts as a fix; any other status clears it.
            if (status != LocationProvider.AVAILABLE) {
                s.hasGpsFix = false;
            } else {
                if (extras.containsKey("satellites")) {
                    long satellites = Long.parseLong(extras.get("satellites").toString());
                    if (satellites < 3) {
                        s.hasGpsFix = false;
                    } else {
                        s.hasGpsFix = true;
                    }
                } else {
                    s.hasGpsFix = true;
                }
            }
        }
    }

    /**
     * For each test, attaches the stored entry with the largest id matching the test id, so with
     * ids 3 and 7 for "80-120" entry 7 is shown; every fetched entry gets the unit flag. Then a
     * new adapter over TestList is set on the list.
     */
    private void showAllDynoEntries(CarEntry carEntry) {
        for (TestEntry t : TestList) {
            List<DynoEntry> values = dataSource.getAllDynoEntries(carEntry);
            for (DynoEntry d : values ) {
                d.setUseMiles(pref_use_miles);
                if (d.getTestId().equals(t.getId())){
                    if (t.getDynoEntry() != null) {
                        if (t.getDynoEntry().getId() < d.getId()) {
                            t.setDynoEntry(d);
                        }
                    } else {
                        t.setDynoEntry(d);
                    }
                }
            }
        }

        ListView dynoEntriesListView = (ListView) findViewById(R.id.testListView);
        Resources res = getResources();
        adapter = new TestListAdapter(this, TestList, res);
        dynoEntriesListView.setAdapter(adapter);
    }

    /**
     * Posts to the main thread, so worker threads may call it directly.
     */
    public void showToast(final String toast) {
        DynoActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DynoActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One listener instance serves every player the two beep methods create.
     */
    private final MediaPlayer.OnCompletionListener releaseWhenPlayed = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    /**
     * Each call creates a new player, released when it has played. The single beep marks a test
     * start and the double beep a finish.
     */
    public void playBeep() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.beep06);
        mp.setVolume(1, 1);
        mp.setOnCompletionListener(releaseWhenPlayed);
        mp.start();
    }

    /**
     * Same steps as playBeep with the two-beep sound.
     */
    public void playDoubleBeep() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.beep06x2);
        mp.setVolume(1, 1);
        mp.setOnCompletionListener(releaseWhenPlayed);
        mp.start();
    }
}
