/*
 * Opens DynoActivity for one car under Robolectric and gives tests short calls to tap test rows,
 * read views and feed GPS fixes. Each fix goes through the shadow location manager, the main
 * looper is drained, and the looper clock then advances 100 ms so the screen's delayed work runs.
 * Views and rows are looked up again on every call rather than kept.
 */
package de.lorbenor.dynometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbenor.dynometer.activities.DynoActivity;
import de.lorbenor.dynometer.xml.TestEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Opens the dyno screen as MainActivity does, with Robolectric's location manager and looper
 * standing for the phone, and drives it with GPS fixes.
 */
class DynoScreen {

    /**
     * Fix latitudes are offsets from here while the longitude stays at 11.0, so every fix moves
     * due north.
     */
    static final double START_LATITUDE = 48.0;

    final ActivityController<DynoActivity> controller;
    final DynoActivity activity;

    DynoScreen(long carId) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registers both beep resources with the shadow media player, 100 ms long and with no
        // preparation delay, so playing them works.
        for (int beep : new int[]{R.raw.beep06, R.raw.beep06x2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + app.getPackageName() + "/" + beep), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(DynoActivity.class,
                new Intent(app, DynoActivity.class).putExtra("CarId", carId)).setup();
        activity = controller.get();
    }

    /**
     * Handles only Boolean and String; any other type fails the cast to String.
     */
    static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is in place before the next screen is built.
        editor.commit();
    }

    ListView testList() {
        return (ListView) activity.findViewById(R.id.testListView);
    }

    TestEntry test(String name) {
        for (int i = 0; i < testList().getCount(); i++) {
            TestEntry test = (TestEntry) testList().getItemAtPosition(i);
            if (test.getName().equals(name)) return test;
        }
        // A name no row has fails the test right here.
        throw new AssertionError("no test " + name);
    }

    void tap(String name) {
        TestEntry test = test(name);
        for (int i = 0; i < testList().getCount(); i++) {
            // Matches by identity and clicks with a null view and id 0, going through the list's
            // click listener as a tap would.
            if (testList().getItemAtPosition(i) == test) testList().performItemClick(null, i, 0);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A GPS fix with this speed (m/s), metres north of the start, then a few real milliseconds
     * and one tick of the dyno task.
     */
    void fix(double speed, double metresNorth) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Dividing metres by 111195.0 gives the latitude offset, e.g. 120 m becomes about 0.00108
        // degrees.
        location.setLatitude(START_LATITUDE + metresNorth / 111195.0);
        location.setLongitude(11.0);
        location.setSpeed((float) speed);
        // The real clock gives consecutive fixes real time gaps, which the callers' sleeps widen.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Runs the location callback and anything it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(30);
        // Advances the paused looper's clock by 100 ms, running tasks scheduled within that
        // window.
        tick();
    }

    /**
     * Whether the icon shows or hides itself within the next 1.2 s.
     */
    boolean blinks(int iconId) throws InterruptedException {
        View icon = activity.findViewById(iconId);
        shadowOf(Looper.getMainLooper()).idle();
        int visibility = icon.getVisibility();
        // Twelve checks 100 ms apart cover 1.2 s of real time, each draining posted work first.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (icon.getVisibility() != visibility) return true;
        }
        return false;
    }

    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
