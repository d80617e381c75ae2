/*
 * Drives the dyno screen end to end through DynoScreen: each test stores a car, opens the screen
 * for it, taps test rows and feeds GPS fixes, then checks what the screen shows and the runs and
 * log rows written to the database. Speeds passed to fix are in m/s while the screen shows km/h,
 * so 20 m/s reads as 72. Worked numbers below follow the factor 3.6.
 */
package de.lorbenor.dynometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.lorbenor.dynometer.db.CarEntry;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.db.DynoEntry;
import de.lorbenor.dynometer.db.DynoLogEntry;
import de.lorbenor.dynometer.db.DynoState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynoActivityTest {

    private DataRepository db;
    private CarEntry car;

    @Before
    public void storeCar() {
        db = new DataRepository(RuntimeEnvironment.getApplication());
        db.open();
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        // Read back because createCarEntry returns nothing; get(0) relies on this being the only
        // car.
        car = db.getAllCarEntries().get(0);
        // The accelerometer sends nothing here, so the speed is the GPS speed as it comes.
        DynoScreen.setPreference("pref_speed_calc", "acc");
    }

    @Test
    public void showsTheSpeedometerAndAllTestsWithTheirLatestResults() {
        // Two finished 80-120 runs of 6.0 s and 5.43 s; the expected row shows 5.4s, the second
        // run's time at one decimal.
        db.createDynoEntry("80-120", "ELASTICITY", "FINISHED", 6.0, 0, 0, 0, car.getId(), "80-120");
        db.createDynoEntry("80-120", "ELASTICITY", "FINISHED", 5.43, 0, 0, 0, car.getId(), "80-120");
        // test_id "power" ties this run to the Power 60-160 row, which shows horsepower and time
        // as "150PS, 7.0s".
        db.createDynoEntry("Power 60-160", "POWER", "FINISHED", 7.0, 0, 0, 150, car.getId(), "power");
        DynoScreen screen = new DynoScreen(car.getId());

        assertEquals("Golf", screen.activity.getTitle().toString());
        assertEquals("km/h", screen.text(R.id.speedometer_unit));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < screen.testList().getCount(); i++) {
            View row = screen.testList().getAdapter().getView(i, null, screen.testList());
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        // Every test definition appears in this order, and those without a finished run show an
        // empty result.
        assertEquals(List.of("0-60 | ", "0-100 | ", "80-120 | 5.4s", "100-200 | ", "Top speed | ",
                "100 m | ", "201 m (1/8 mile) | ", "402 m (1/4 mile) | ", "Power 60-160 | 150PS, 7.0s"), rows);
    }

    @Test
    public void tappingATestSelectsItAndTappingAgainDiscardsIt() {
        DynoScreen screen = new DynoScreen(car.getId());
        // The first tap stores a run in state SELECTED and the row reads READY; the second tap
        // deletes it again.
        screen.tap("0-100");
        assertEquals("READY", screen.test("0-100").toString());
        List<DynoEntry> stored = db.getAllDynoEntries(car, "0-100");
        assertEquals(1, stored.size());
        assertEquals(DynoState.SELECTED.name(), stored.get(0).getState());

        screen.tap("0-100");
        assertEquals("", screen.test("0-100").toString());
        assertTrue(db.getAllDynoEntries(car, "0-100").isEmpty());
    }

    @Test
    public void elasticityRunStartsLogsAndFinishes() throws Exception {
        DynoScreen screen = new DynoScreen(car.getId());
        screen.tap("80-120");
        // 20 m/s is 72 km/h, below 80, so the run stays READY.
        screen.fix(20, 0);
        assertEquals("72", screen.text(R.id.speedometer));
        assertEquals("READY", screen.test("80-120").toString());
        // 25, 30 and 34 m/s are 90, 108 and 122.4 km/h; the last passes 120 and finishes the run.
        screen.fix(25, 25);
        screen.fix(30, 55);
        screen.fix(34, 89);

        DynoEntry run = db.getAllDynoEntries(car, "80-120").get(0);
        assertEquals(DynoState.FINISHED.name(), run.getState());
        assertTrue(run.getDuration() > 0);
        assertEquals(run.getValue(), screen.test("80-120").toString());
        // The result is seconds with one decimal, such as "2.3s".
        assertTrue(screen.test("80-120").toString().matches("\\d+\\.\\ds"));
        List<DynoLogEntry> log = db.getAllDynoLogEntries(run.getId());
        // Three rows for four fixes, the last holding the raw 34 m/s.
        assertEquals(3, log.size());
        assertEquals(34, log.get(2).getSpeed(), 0.001);
    }

    @Test
    public void aRunSelectedBeforeTheFirstFixIsTimedFromThatFix() throws Exception {
        // Fusion speed calculation; 20, 23, 26 and 29 m/s are 72, 82.8, 93.6 and 104.4 km/h, so
        // the fourth fix ends the 0-100 run.
        DynoScreen.setPreference("pref_speed_calc", "fusion");
        DynoScreen screen = new DynoScreen(car.getId());
        screen.tap("0-100");
        screen.fix(20, 0);
        screen.fix(23, 22);
        screen.fix(26, 47);
        screen.fix(29, 75);

        DynoEntry run = db.getAllDynoEntries(car, "0-100").get(0);
        assertEquals(DynoState.FINISHED.name(), run.getState());
        // The fixes carry real clock times only milliseconds apart, so a run timed from the first
        // fix lasts well under 10 s.
        assertTrue(run.getDuration() > 0 && run.getDuration() < 10);
    }

    @Test
    public void theGpsIconBlinksUntilAFixAndStopsWhenTheScreenIsLeft() throws Exception {
        DynoScreen screen = new DynoScreen(car.getId());
        // With no fix yet, the GPS icon changes visibility within 1.2 s.
        assertTrue(screen.blinks(R.id.gpsImage));
        screen.controller.pause();
        // The wait lets a last blink pass before the 1.2 s check finds the icon still.
        Thread.sleep(600);
        assertFalse(screen.blinks(R.id.gpsImage));
    }

    @Test
    public void topSpeedKeepsTheHighestSpeedUntilTapped() throws Exception {
        DynoScreen screen = new DynoScreen(car.getId());
        screen.tap("Top speed");
        // 10, 50, then 30 m/s: the run keeps 50 after the drop and stays STARTED until tapped
        // again.
        screen.fix(10, 0);
        screen.fix(50, 50);
        screen.fix(30, 80);
        assertEquals(DynoState.STARTED.name(), screen.test("Top speed").getDynoEntry().getState());

        // The second tap finishes the run, stores it under test_id "vmax" and clears the row's
        // entry.
        screen.tap("Top speed");
        DynoEntry run = db.getAllDynoEntries(car, "vmax").get(0);
        assertEquals(DynoState.FINISHED.name(), run.getState());
        assertEquals(50, run.getVmax(), 0.001);
        assertNull(screen.test("Top speed").getDynoEntry());
    }

    @Test
    public void distanceRunFinishesPastItsDistanceWithTimeAndSpeed() throws Exception {
        DynoScreen screen = new DynoScreen(car.getId());
        screen.tap("100 m");
        // Fixes at 0, 40, 80 and 120 m north; at 40 m the run is still going and the fix at 120 m,
        // past 100, finishes it.
        screen.fix(10, 0);
        screen.fix(15, 40);
        assertEquals(DynoState.STARTED.name(), screen.test("100 m").getDynoEntry().getState());
        screen.fix(20, 80);
        screen.fix(25, 120);

        DynoEntry run = db.getAllDynoEntries(car, "distance_100").get(0);
        assertEquals(DynoState.FINISHED.name(), run.getState());
        assertTrue(run.getDistance() > 100);
        // The speed is the finishing fix's 25 m/s, shown as 90 km/h.
        assertTrue(screen.test("100 m").toString().matches("\\d+\\.\\ds @ 90km/h"));
    }

    @Test
    public void powerRunEndsAtTheTopOfTheSpeedRangeWithHorsepower() throws Exception {
        DynoScreen screen = new DynoScreen(car.getId());
        // 20, 30, 40 and 45 m/s are 72, 108, 144 and 162 km/h; the last passes 160 and ends the
        // run.
        screen.tap("Power 60-160");
        screen.fix(20, 0);
        // The sleeps push the fixes' real clock times about 300 ms apart.
        Thread.sleep(300);
        screen.fix(30, 25);
        Thread.sleep(300);
        screen.fix(40, 60);
        Thread.sleep(300);
        screen.fix(45, 100);

        DynoEntry run = db.getAllDynoEntries(car, "power").get(0);
        assertEquals(DynoState.FINISHED.name(), run.getState());
        assertTrue(run.getHorsepower() > 0);
        assertTrue(screen.test("Power 60-160").toString().startsWith(run.getHorsepower() + "PS, "));
        List<DynoLogEntry> log = db.getAllDynoLogEntries(run.getId());
        // The run's horsepower equals that of its last log row.
        assertEquals(run.getHorsepower(), log.get(log.size() - 1).getHorsepower());
    }

    @Test
    public void leavingDiscardsSelectedAndRunningTestsButKeepsTopSpeed() throws Exception {
        DynoScreen screen = new DynoScreen(car.getId());
        screen.tap("80-120");
        screen.tap("100 m");
        screen.tap("Top speed");
        // A single fix at 15 m/s before leaving, with three tests tapped.
        screen.fix(15, 0);
        // Pausing, stopping and destroying the activity deletes the unfinished runs but finishes
        // Top speed with its highest speed so far, 15 m/s.
        screen.controller.pause().stop().destroy();

        assertTrue(db.getAllDynoEntries(car, "80-120").isEmpty());
        assertTrue(db.getAllDynoEntries(car, "distance_100").isEmpty());
        DynoEntry topSpeed = db.getAllDynoEntries(car, "vmax").get(0);
        assertEquals(DynoState.FINISHED.name(), topSpeed.getState());
        assertEquals(15, topSpeed.getVmax(), 0.001);
    }
}
