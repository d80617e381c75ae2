package de.lorbenor.dynometer.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothManager {

    /**
     * The serial port profile (SPP), which ELM327 OBD2 dongles speak.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Opens an RFCOMM socket to the device's serial port service. A failure throws to the caller.
     */
    public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        return socket;
    }
}
