package de.lorbenor.dynometer.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import de.lorbenor.dynometer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings, stored under the entry names of the R.id.pref_* ids that the screens read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The OBD2 dongle is one of the paired devices: its name is shown, its address stored.
        List<String> names = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                names.add(device.getName());
                addresses.add(device.getAddress());
            }
        }
        ListPreference obdDevice = (ListPreference) findPreference(
                getResources().getResourceEntryName(R.id.pref_obd_device));
        obdDevice.setEntries(names.toArray(new String[0]));
        obdDevice.setEntryValues(addresses.toArray(new String[0]));
    }
}
