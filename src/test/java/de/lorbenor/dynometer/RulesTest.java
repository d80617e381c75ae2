/*
 * Unit tests pin down the arithmetic and formatting the dyno runs depend on, mostly without any
 * activity. SensorData objects are filled field by field, backdated by one second through
 * movingAt, and predictAccDistanceSpeed is run so the resulting acceleration, speed and distance
 * can be traced by hand. TestEntry and DynoEntry are checked for how elapsed time, power and
 * displayed values come out, Helper for rounding and smoothing, ReadXml for parsing the test list,
 * and DataRepository for deleting a car together with its runs and their log.
 */
package de.lorbenor.dynometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.db.DynoEntry;
import de.lorbenor.dynometer.db.SensorData;
import de.lorbenor.dynometer.helper.Helper;
import de.lorbenor.dynometer.xml.ReadXml;
import de.lorbenor.dynometer.xml.TestEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/**
 * The rules that the runs rest on: prediction, timing, power and how results read.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Sets a GPS fix and fresh data so the prediction uses the given GPS speed, GPS acceleration
     * and accelerometer reading over a step of about one second.
     */
    private static SensorData movingAt(double gpsSpeed, double gpsAcc, double accSensorZ) {
        SensorData s = new SensorData();
        s.newDataAvailable = true;
        s.hasGpsFix = true;
        s.actGpsSpeed = gpsSpeed;
        s.actGpsAcceleration = gpsAcc;
        s.actAccSensorZ = accSensorZ;
        // one second since the last prediction
        s.lastSpeedUpdateTime = Calendar.getInstance().getTimeInMillis() - 1000;
        return s;
    }

    @Test
    public void fusionTakesTheAccelerometerAtStandstillAndAveragesItWhenItIsStrong() {
        // With a weak accelerometer reading of 0.5 the GPS acceleration of 2 is used: speed
        // becomes 10 + 2 × 1 s = 12 and distance also reaches 12.
        SensorData calm = movingAt(10, 2, 0.5);
        calm.predictAccDistanceSpeed(false, "fusion");
        assertEquals(2, calm.predictedAcc, 0);
        assertEquals(12, calm.predictedSpeed, 0.05);
        assertEquals(12, calm.predictedDistance, 0.05);

        SensorData strong = movingAt(10, 2, 3);
        strong.predictAccDistanceSpeed(false, "fusion");
        // A strong reading of 3 is averaged with the GPS value: (2 + 3) / 2 = 2.5.
        assertEquals(2.5, strong.predictedAcc, 0);

        SensorData standing = movingAt(0, 2, 3);
        standing.predictAccDistanceSpeed(false, "fusion");
        // At GPS speed 0 the accelerometer's 3 is taken alone.
        assertEquals(3, standing.predictedAcc, 0);

        SensorData noFix = movingAt(10, 2, 0);
        noFix.hasGpsFix = false;
        noFix.predictAccDistanceSpeed(false, "delta");
        // Without a GPS fix the delta mode yields no acceleration.
        assertEquals(0, noFix.predictedAcc, 0);

        SensorData obd = movingAt(10, 2, 0);
        obd.actObdSpeed = 20;
        obd.actObdAcceleration = -1;
        obd.predictAccDistanceSpeed(true, "delta");
        // With OBD on, its speed and acceleration replace the GPS ones: 20 − 1 × 1 s = 19, and the
        // GPS 10 plays no part.
        assertEquals(19, obd.predictedSpeed, 0.05);
    }

    @Test
    public void predictedSpeedIsZeroBelowWalkingPaceAndCappedAt999KmH() {
        SensorData slow = movingAt(0.5, 0, 0);
        slow.predictAccDistanceSpeed(false, "acc");
        // A speed of 0.5 is treated as standing still.
        assertEquals(0, slow.predictedSpeed, 0);

        SensorData fast = movingAt(300, 0, 0);
        fast.predictAccDistanceSpeed(false, "acc");
        // 277.5 m/s is 999 km/h, so 300 is cut back to that cap.
        assertEquals(277.5, fast.predictedSpeed, 0);
    }

    @Test
    public void theFirstPredictionOfASessionTakesNoTimeStep() {
        SensorData first = new SensorData();
        first.actAccSensorZ = 0.2;
        first.predictAccDistanceSpeed(false, "fusion");
        // A fresh SensorData has no earlier update time, so the 0.2 acceleration is applied over
        // no time and speed stays 0.
        assertEquals(0, first.predictedSpeed, 0);
    }

    @Test
    public void elasticityTimeIsBackdatedToTheStartSpeedAndCutAtTheEndSpeed() {
        TestEntry test = new TestEntry();
        test.setType("ELASTICITY");
        test.setStartSpeed(20);
        test.setEndSpeed(30);
        test.setDynoEntry(new DynoEntry(1, "x", "ELASTICITY", "STARTED", 0, 0, 0, 0, 1, "x"));
        SensorData s = new SensorData();
        s.predictedSpeed = 22;
        s.predictedAcc = 4;
        test.updateDyno(Calendar.getInstance().getTimeInMillis(), s);
        // At 22 with acceleration 4 the run passed the start speed of 20 half a second ago: (22 −
        // 20) / 4 = 0.5 s is counted from the start.
        assertEquals(0.5, test.getDynoEntry().getDuration(), 0.05);

        s.predictedSpeed = 31;
        s.predictedAcc = 2;
        s.predictedDistance = 40;
        test.updateDyno(test.getStartTime() + 3000, s);
        // Three seconds after the start at speed 31 with acceleration 2, the overshoot past 30
        // took (31 − 30) / 2 = 0.5 s, leaving 2.5 s; the distance is copied from the prediction.
        assertEquals(2.5, test.getDynoEntry().getDuration(), 0.001);
        assertEquals(40, test.getDynoEntry().getDistance(), 0);
    }

    @Test
    public void powerComesFromDrivingResistanceOverTheRun() {
        TestEntry test = new TestEntry();
        test.setStartSpeed(0);
        CarEntry car = new CarEntry(1, "Golf", 1000, 0.3, 2.0);
        DynoEntry run = new DynoEntry(1, "x", "POWER", "STARTED", 10, 100, 0, 0, 1, "x");
        SensorData s = new SensorData();
        s.predictedSpeed = 20;
        // a = 2 m/s²; air 144 N + rolling 127.53 N + 1.07 * 1000 kg * a = 2411.53 N over 100 m in 10 s
        assertEquals(24.1153 * 1.36, s.calculateHorsepower(test, car, run), 0.001);

        run.setDuration(0.4);
        // A run of 0.4 s yields 0 instead of a power figure.
        assertEquals(0, s.calculateHorsepower(test, car, run), 0);
    }

    @Test
    public void resultsReadInTheChosenUnits() {
        DynoEntry vmax = new DynoEntry(1, "Top speed", "VMAX", "FINISHED", 0, 0, 27.78, 0, 1, "vmax");
        // 27.78 m/s reads as 100 km/h, and as 62 mph once miles are chosen.
        assertEquals("100km/h", vmax.getValue());
        vmax.setUseMiles(true);
        assertEquals("62mph", vmax.getValue());

        DynoEntry distance = new DynoEntry(1, "100 m", "DISTANCE", "STARTED", 3.25, 57.4, 20, 0, 1, "d");
        // Time and distance are shown together, 3.25 s as 3.2s and 57.4 m as 57m.
        assertEquals("3.2s @ 57m", distance.getValue());

        DynoEntry power = new DynoEntry(1, "Power", "POWER", "FINISHED", 7.0, 0, 0, 150, 1, "p");
        // The power reading is given the application context before its value is read.
        power.setContext(RuntimeEnvironment.getApplication());
        assertEquals("150PS, 7.0s", power.getValue());

        TestEntry test = new TestEntry();
        test.setType("ELASTICITY");
        test.setStartSpeed(Helper.mphToMS(50));
        test.setEndSpeed(Helper.mphToMS(70));
        test.setUseMiles(true);
        assertEquals("50-70", test.getName());
        // A test without a DynoEntry prints as empty; once a SELECTED entry is attached it prints
        // READY.
        assertEquals("", test.toString());
        test.setDynoEntry(new DynoEntry(1, "x", "ELASTICITY", "SELECTED", 0, 0, 0, 0, 1, "x"));
        assertEquals("READY", test.toString());
    }

    @Test
    public void plotValuesRoundToOneDecimalInAnyLocale() {
        Locale locale = Locale.getDefault();
        try {
            // Germany writes a decimal comma, and the rounding must still return 12.3; the finally
            // block restores the locale for the other tests.
            Locale.setDefault(Locale.GERMANY);
            assertEquals(12.3, Helper.roundToOneComma(12.34), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void smoothingAveragesTheLastReadings() {
        Helper smoother = new Helper();
        smoother.averageSmoothing(3, 3);
        smoother.averageSmoothing(6, 3);
        smoother.averageSmoothing(9, 3);
        // The same Helper keeps the earlier readings, so with a window of 3 the last call gives (6
        // + 9 + 12) / 3 = 9.
        assertEquals(9, smoother.averageSmoothing(12, 3), 0);
    }

    @Test
    public void testListParsesItsFieldsAndRejectsBrokenXml() {
        TestEntry test = ReadXml.readTestXML("<tests><group><test><id>d</id><name>1 km</name>"
                + "<type>DISTANCE</type><distance>1000</distance><startSpeed>5</startSpeed></test></group></tests>").get(0);
        assertEquals("d", test.getId());
        assertEquals("1 km", test.getName());
        // The distance element becomes the end distance, and a test inside a group element is
        // still found.
        assertEquals(1000, test.getEndDistance(), 0);
        assertEquals(5, test.getStartSpeed(), 0);
        // Truncated XML and a document with a DOCTYPE both give null rather than a list.
        assertNull(ReadXml.readTestXML("<tests><test>"));
        assertNull(ReadXml.readTestXML("<!DOCTYPE tests [<!ENTITY x \"y\">]><tests/>"));
    }

    @Test
    public void deletingACarDeletesItsRunsAndTheirLog() {
        DataRepository db = new DataRepository(RuntimeEnvironment.getApplication());
        db.open();
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        CarEntry car = db.getAllCarEntries().get(0);
        DynoEntry run = db.createDynoEntry("80-120", "ELASTICITY", "FINISHED", 5, 0, 0, 0, car.getId(), "80-120");
        db.createDynoLogEntry(1, 2, 3, 4, 5, run.getId());
        // Only the car is deleted directly; the asserts show its run and that run's log entries go
        // with it.
        db.deleteCarEntry(car.getId());
        assertNull(db.getCarEntry(car.getId()));
        assertNull(db.getDynoEntry(run.getId()));
        assertTrue(db.getAllDynoLogEntries(run.getId()).isEmpty());
    }
}
