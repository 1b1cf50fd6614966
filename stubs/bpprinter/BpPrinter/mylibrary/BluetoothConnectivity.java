/*
 * Stand-in for the Bluetooth printer vendor's SDK (BpPrinter.mylibrary), which no registry serves.
 * Written from MainActivity's calls only: it pairs with, lists and connects to printers through
 * Android's BluetoothAdapter and talks to the printer over an RFCOMM serial port socket.
 */
package BpPrinter.mylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnectivity {
    /** The serial port profile, which Bluetooth receipt printers speak. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private BpPrinter_2 printer;

    public BluetoothConnectivity(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Bonds with the printer of that name: at once when it is paired, else when discovery finds it. */
    public String pairPrinter(final String name) {
        if (findPaired(name) != null) {
            return name + " is paired";
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && name.equals(device.getName())) {
                    receiverContext.unregisterReceiver(this);
                    adapter.cancelDiscovery();
                    device.createBond();
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        return adapter.startDiscovery() ? "Searching for " + name : "Unable to search for " + name;
    }

    public ArrayList<String> getPairedPrinters() {
        ArrayList<String> names = new ArrayList<>();
        for (BluetoothDevice device : bondedDevices()) {
            names.add(device.getName());
        }
        return names;
    }

    public void connectToPrinter(String name) throws IOException {
        BluetoothDevice device = findPaired(name);
        if (device == null) {
            throw new IOException("Service discovery failed");
        }
        if (socket != null) {
            socket.close();
        }
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        printer = new BpPrinter_2(socket.getOutputStream());
    }

    public CardReader getCardReader(CardScanner scanner) {
        return new CardReader(scanner);
    }

    public BpPrinter_2 getAemPrinter() {
        return printer;
    }

    private BluetoothDevice findPaired(String name) {
        for (BluetoothDevice device : bondedDevices()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /** The adapter gives null instead of an empty set while it is off. */
    private Set<BluetoothDevice> bondedDevices() {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        return bonded != null ? bonded : Collections.<BluetoothDevice>emptySet();
    }
}
