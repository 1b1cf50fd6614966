/*
 * Stand-in for the Bluetooth printer vendor's SDK (BpPrinter.mylibrary), which no registry serves.
 * The printer of an open connection: each call writes its ESC/POS bytes to the socket.
 */
package BpPrinter.mylibrary;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BpPrinter_2 {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private final OutputStream out;

    BpPrinter_2(OutputStream out) {
        this.out = out;
    }

    public void print(String text) throws IOException {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void AutoCut() throws IOException {
        write(new byte[] {GS, 'V', 1});
    }

    public void EscAbsolutePOS(int x, int y) throws IOException {
        write(new byte[] {ESC, '$', (byte) x, (byte) y});
    }

    public void Initialize_Printer() throws IOException {
        write(new byte[] {ESC, '@'});
    }

    public void POS_Set_Text_alingment(int alignment) throws IOException {
        write(new byte[] {ESC, 'a', (byte) alignment});
    }

    public void setCarriageReturn() throws IOException {
        write(new byte[] {'\r'});
    }

    private void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }
}
