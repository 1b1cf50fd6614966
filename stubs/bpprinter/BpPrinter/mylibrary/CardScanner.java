/*
 * Stand-in for the Bluetooth printer vendor's SDK (BpPrinter.mylibrary), which no registry serves.
 * Callbacks of a card reader; the stand-in never calls them.
 */
package BpPrinter.mylibrary;

public interface CardScanner {
    void onScanMSR(String card, CardReader.CARD_TRACK track);

    void onScanDLCard(String card);

    void onScanRCCard(String card);

    void onScanRFD(String rfdData);

    void onScanPacket(String packet);

    void onScanFwUpdateRespPacket(byte[] packet);
}
