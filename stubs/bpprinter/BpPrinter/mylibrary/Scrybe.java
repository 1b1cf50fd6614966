/*
 * Stand-in for the Bluetooth printer vendor's SDK (BpPrinter.mylibrary), which no registry serves.
 * Device callbacks; the stand-in never calls them.
 */
package BpPrinter.mylibrary;

import java.util.ArrayList;

public interface Scrybe {
    void onDiscoveryComplete(ArrayList<String> devices);

    void onUsbConnected();
}
