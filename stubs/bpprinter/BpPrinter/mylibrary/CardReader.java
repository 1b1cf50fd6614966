/*
 * Stand-in for the Bluetooth printer vendor's SDK (BpPrinter.mylibrary), which no registry serves.
 * The card reader side of a connection. There is no card reader here, so it never scans.
 */
package BpPrinter.mylibrary;

public class CardReader {
    public enum CARD_TRACK { TRACK1, TRACK2, TRACK3 }

    private final CardScanner scanner;

    CardReader(CardScanner scanner) {
        this.scanner = scanner;
    }
}
