/*
 * Robolectric tests open SettingsActivity from MainActivity's menu, change preferences there or
 * write them directly, and check what the dyno screen then shows. For the OBD tests a bonded
 * Bluetooth device is faked with Robolectric shadows, and elm327 starts a daemon thread that
 * answers on the shadow socket the way an ELM327 adapter would. The connection runs off the main
 * thread, so the tests wait by sleeping in short steps and idling the main looper until the
 * expected toast or reading appears, with a bounded number of tries. Each test first stores one
 * car in @Before, whose id opens the dyno screen.
 */
package de.lorbenor.dynometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;

import de.lorbenor.dynometer.activities.MainActivity;
import de.lorbenor.dynometer.activities.SettingsActivity;
import de.lorbenor.dynometer.db.DataRepository;
import de.lorbenor.dynometer.xml.TestEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Registered as the bonded device's address and expected back as the stored pref_obd_device
     * value.
     */
    private static final String DONGLE = "00:11:22:33:44:55";
    private long carId;

    @Before
    public void storeCar() {
        DataRepository db = new DataRepository(RuntimeEnvironment.getApplication());
        db.open();
        db.createCarEntry("Golf", 1300, 0.32, 2.2);
        carId = db.getAllCarEntries().get(0).getId();
    }

    private static SettingsActivity openSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent MainActivity started for the settings menu
        // item.
        return Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void milesSwitchMakesTheDynoScreenShowMph() {
        ((SwitchPreference) openSettings().findPreference("pref_miles_switch")).setChecked(true);
        // With miles on, the first test reads 0-60 and ends at 26.82 m/s, which is 60 × 0.44704.
        DynoScreen screen = new DynoScreen(carId);
        assertEquals("mph", screen.text(R.id.speedometer_unit));
        TestEntry first = (TestEntry) screen.testList().getItemAtPosition(0);
        assertEquals("0-60", first.getName());
        assertEquals(26.82, first.getEndSpeed(), 0.01);
    }

    @Test
    public void choosingAPairedDongleStoresItsAddressAndTheDynoScreenReadsItsSpeed() throws Exception {
        BluetoothDevice dongle = ShadowBluetoothDevice.newInstance(DONGLE);
        shadowOf(dongle).setName("OBDII");
        // The device list preference is filled from the adapter's bonded devices, so this one
        // device must be set before settings open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dongle));

        SettingsActivity settings = openSettings();
        ListPreference devices = (ListPreference) settings.findPreference("pref_obd_device");
        // Entries show device names, while the entry values hold addresses, as the stored value
        // read below shows.
        assertArrayEquals(new CharSequence[]{"OBDII"}, devices.getEntries());
        devices.setValue(devices.getEntryValues()[0].toString());
        ((SwitchPreference) settings.findPreference("pref_obd_switch")).setChecked(true);
        assertEquals(DONGLE, PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("pref_obd_device", null));

        // The answering thread is started before the screen opens, so it is running by the time
        // the app connects.
        elm327(dongle);
        DynoScreen screen = new DynoScreen(carId);
        View obdImage = screen.activity.findViewById(R.id.obdImage);
        // Polls up to 100 times, 100 ms apart, until the speedometer shows the dongle's 100 and
        // the OBD icon is visible.
        for (int i = 0; i < 100 && !("100".equals(screen.text(R.id.speedometer))
                && obdImage.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(100);
            DynoScreen.tick();
        }
        assertEquals("100", screen.text(R.id.speedometer));
        assertEquals(View.VISIBLE, obdImage.getVisibility());
        assertTrue(ShadowToast.showedToast("Connected to OBD2 Dongle successfully"));
    }

    @Test
    public void comingBackToTheDynoScreenConnectsAgainAndClosesTheEarlierConnection() throws Exception {
        BluetoothDevice dongle = ShadowBluetoothDevice.newInstance(DONGLE);
        DynoScreen.setPreference("pref_obd_switch", true);
        DynoScreen.setPreference("pref_obd_device", DONGLE);
        BluetoothSocket first = elm327(dongle);
        DynoScreen screen = new DynoScreen(carId);
        awaitToasts(1);
        // Pausing drops the connection; the reset makes the next elm327 call give a new socket,
        // which resume then connects to.
        screen.controller.pause();
        // On a phone each connection has its own socket.
        ShadowBluetoothDevice.reset();
        BluetoothSocket second = elm327(dongle);
        screen.controller.resume();
        awaitToasts(2);

        assertEquals("Connected to OBD2 Dongle successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isConnected());
        // The new connection is open and the one from before the pause is closed.
        assertFalse(first.isConnected());
    }

    @Test
    public void withoutAChosenDongleAToastAsksForOneAndTheObdIconStaysHidden() throws Exception {
        DynoScreen.setPreference("pref_obd_switch", true);
        DynoScreen screen = new DynoScreen(carId);
        awaitToasts(1);
        assertEquals("Please select OBD Device in Preferences first.", ShadowToast.getTextOfLatestToast());
        // Waits long enough that a blinking icon would have changed state, then checks it neither
        // blinks nor shows.
        Thread.sleep(600);
        assertFalse(screen.blinks(R.id.obdImage));
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.obdImage).getVisibility());
    }

    private static void awaitToasts(int count) throws InterruptedException {
        // Waits up to 50 × 100 ms, idling the main looper each time so toasts posted from the
        // connection thread get shown.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The socket the app opens to the dongle; the test answers on it as an ELM327 would.
     */
    private static BluetoothSocket elm327(BluetoothDevice dongle) throws IOException {
        BluetoothSocket socket = dongle.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The app's writes arrive on the socket's output sink and the thread's replies are fed to
        // the app through the input feeder.
        Thread elm327 = new Thread(() -> answer(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder()));
        // A daemon thread does not keep the JVM alive once the tests are done.
        elm327.setDaemon(true);
        elm327.start();
        return socket;
    }

    /**
     * Answers each command up to its carriage return: the speed is 0x64, 100 km/h.
     */
    private static void answer(InputStream commands, OutputStream answers) {
        StringBuilder command = new StringBuilder();
        byte[] answer = null;
        // A pending answer is written before the next command is read and only cleared after the
        // write succeeds, so a write that throws is tried again after the pause.
        while (true) {
            try {
                if (answer != null) {
                    answers.write(answer);
                    answers.flush();
                    answer = null;
                }
                int c = commands.read();
                // End of stream ends the thread.
                if (c == -1) return;
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                // Spaces are removed so "01 0D" and "010D" are matched alike.
                String cmd = command.toString().replace(" ", "");
                command.setLength(0);
                // Each reply ends with two carriage returns and the > prompt; any command not
                // listed is answered with OK.
                answer = ((cmd.equals("010D") ? "41 0D 64" : cmd.equals("0146") ? "41 46 50"
                        : cmd.equals("ATZ") ? "ELM327 v1.5" : "OK") + "\r\r>").getBytes();
            } catch (IOException e) {
                // A pipe breaks while the app thread that used its other end last has ended:
                // try again once the next one takes over.
                try {
                    // A short pause before retrying; an interrupt ends the thread instead.
                    Thread.sleep(10);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }
}
