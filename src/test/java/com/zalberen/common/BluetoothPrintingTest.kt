/*
 * Runs MainActivity's Bluetooth printing on Robolectric against one bonded printer named
 * BTprinter0314. setUp enables the adapter, grants BLUETOOTH_CONNECT and bonds the printer. It
 * also routes the printer socket's output into a pipe, all before the activity is built, so the
 * activity sees them from its first screen. Each test opens the printer menu, picks its first
 * entry, and checks the toasts, the view visibility and the bytes read back from the pipe.
 */
package com.zalberen.common

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Pairing with, connecting to and printing on a paired Bluetooth printer. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPrintingTest {

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var printer: BluetoothDevice
    /**
     * The pipe holds 1 shl 16 = 65536 bytes. A write larger than what is still unread would block
     * the writing thread, so printed() drains the pipe between prints.
     */
    private val sink = PipedInputStream(1 shl 16)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        printer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        shadowOf(printer).setName("BTprinter0314")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // Anything the app writes to the connected socket lands in sink, which is where printed()
        // reads it back.
        shadowOf(socket()).setOutputStream(PipedOutputStream(sink))
        // Built last, so the permission, the bonded set and the piped socket are already in place
        // when the activity starts.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Uses the same UUID as the app's Bluetooth code. setUp and the assertions reach the app's
     * socket only through this call.
     */
    private fun socket() = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /**
     * Reads exactly what is in the pipe now and empties it. It returns "" when nothing has been
     * written since the last read.
     */
    private fun printed() = String(sink.readNBytes(sink.available()), Charsets.UTF_8)

    /**
     * Returns the entries of the dialog that the discover button opens. A test that expects a
     * dialog fails here with a cast error if none was shown.
     */
    private fun openPrinterMenu(): List<MenuItem> {
        activity.findViewById<Button>(R.id.discoverButton).performClick()
        val adapter = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        return (0 until adapter.count).map { adapter.getItem(it) as MenuItem }
    }

    /**
     * Clicks the first entry of the latest dialog, so it must follow openPrinterMenu.
     */
    private fun connect() {
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
    }

    @Test
    fun pairedPrintersFillTheMenu() {
        assertEquals(listOf("BTprinter0314"), openPrinterMenu().map { it.title.toString() })
        // Clearing the bonds makes the same button toast instead of opening a menu.
        shadowOf(adapter).setBondedDevices(emptySet())
        activity.findViewById<Button>(R.id.discoverButton).performClick()
        assertEquals("No paired printer found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noPairingWithoutConnectPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.findViewById<Button>(R.id.discoverButton).performClick()
        // With the permission denied, the button must not open any dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun restartDoesNotTakeBluetoothPrinterForUsb() {
        openPrinterMenu()
        connect()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A restart after a Bluetooth connection must not label the USB button as connected.
        assertNotEquals("USB CONNECTED", restarted.findViewById<Button>(R.id.discoverUsbButton).text.toString())
    }

    @Test
    fun choosingPrinterConnects() {
        openPrinterMenu()
        connect()
        assertEquals("Connected with BTprinter0314", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.discoverButton).visibility)
        assertTrue(socket().isConnected)
    }

    @Test
    fun connectionFailuresAreTold() {
        openPrinterMenu()
        // Closing the socket and making its next connect throw makes the app's connect fail with
        // an IOException. The second connect, with no bonded printer left, fails before any socket
        // is made.
        socket().close()
        shadowOf(socket()).setConnectException(IOException("read failed, socket might closed"))
        connect()
        assertEquals("Unable to connect", ShadowToast.getTextOfLatestToast())
        shadowOf(adapter).setBondedDevices(emptySet())
        connect()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("BTprinter0314 is unreachable or off"))
    }

    @Test
    fun nextSendsTestTextAndCut() {
        openPrinterMenu()
        connect()
        activity.findViewById<Button>(R.id.radio2inch).performClick()
        activity.findViewById<Button>(R.id.nextBtn).performClick()
        // The second pipe read in printReceipt drains this same test text, so only the receipt
        // remains.
        assertEquals("Connected to bluetooth \u00fc \n\n\n\n\n\u001dV\u0001\n\n", printed())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webview).visibility)
    }

    private fun printReceipt(sizeButton: Int): String {
        openPrinterMenu()
        connect()
        activity.findViewById<Button>(sizeButton).performClick()
        activity.findViewById<Button>(R.id.nextBtn).performClick()
        // Discards the test text written by the next button.
        printed()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview))
            .getJavascriptInterface("PrintInterface") as MainActivity.PrintInterface
        bridge.print(Receipts.JSON)
        return printed()
    }

    @Test
    fun receiptAt32Columns() {
        val receipt = printReceipt(R.id.radio2inch)
        assertTrue(receipt.startsWith("\u001b$\u0000\u0000\u001b@"))
        assertTrue(receipt.contains("INV-42\n"))
        // The Tea row fills 32 columns before its trailing space. The name takes 3 + 14 = 17, the
        // quantity 1 + 7 = 8 and the price 4 + 3 = 7, padded with NUL characters.
        assertTrue(receipt.contains("Tea" + "\u0000".repeat(14) + "2" + "\u0000".repeat(7) + "3.00\u0000\u0000\u0000 \n"))
        assertTrue(receipt.endsWith("Thank You!\n" + activity.getString(R.string.receipt_footer) + "\n\r\n\n\u001dV\u0001\r"))
    }

    @Test
    fun receiptAt42Columns() {
        val receipt = printReceipt(R.id.radio3inch)
        assertTrue(receipt.contains("INV#42\n"))
        // At 42 columns only the name column grows, to 3 + 24 = 27. The quantity and price columns
        // stay 8 and 7, giving 27 + 8 + 7 = 42.
        assertTrue(receipt.contains("Tea" + "\u0000".repeat(24) + "2" + "\u0000".repeat(7) + "3.00\u0000\u0000\u0000 \n"))
        assertTrue(receipt.endsWith("Thank You! \n\n" + activity.getString(R.string.receipt_footer) + "\n\n \u001dV\u0001\r"))
    }
}
