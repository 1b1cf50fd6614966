/*
 * Runs USB printing on Robolectric with PrinterConnection shadowing UsbDeviceConnection, so every
 * bulk transfer the app makes is captured in PrinterConnection.received. plugInPrinter adds one
 * device with a single bulk OUT endpoint, with or without permission. The tests then drive the USB
 * button, the printer menu, the size buttons and the next button. They compare the captured bytes
 * with the test text and with receipts that the page bridge prints at 32 and 42 columns.
 */
package com.zalberen.common

import android.app.AlertDialog
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/** Listing, choosing and printing on a USB printer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrintingTest.PrinterConnection::class])
class UsbPrintingTest {

    /** Keeps what the app sends to the printer's bulk endpoint. */
    @Implements(UsbDeviceConnection::class)
    class PrinterConnection : ShadowUsbDeviceConnection() {
        /**
         * The four-argument form sends the buffer from offset 0, so both forms feed the same
         * capture.
         */
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            // Keeps the slice being sent and reports all of it as transferred.
            received.write(buffer, offset, length)
            return length
        }

        companion object {
            /**
             * Lives in the companion object, so it is shared across tests. setUp resets it before
             * each test.
             */
            val received = ByteArrayOutputStream()
        }
    }

    /**
     * The device path is both the UsbManager device-list key and the name the app saves.
     */
    private val name = "/dev/bus/usb/001/002"
    private val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        PrinterConnection.received.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun plugInPrinter(hasPermission: Boolean = true) {
        // Address 0x01 has bit 7 clear, which makes the endpoint's direction USB_DIR_OUT. Together
        // with the bulk type, this is the endpoint USBAdapter.open looks for. The maximum packet
        // size is 64 bytes.
        val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        usbInterface.setEndpoints(arrayOf(endpoint))
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Maker", "Receipt Printer", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false)
            .build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
        // The flag decides whether the app finds permission already granted or has to request it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
    }

    /**
     * Returns the entries of the dialog the USB button opens.
     */
    private fun openPrinterMenu(): List<MenuItem> {
        activity.findViewById<Button>(R.id.discoverUsbButton).performClick()
        val adapter = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        return (0 until adapter.count).map { adapter.getItem(it) as MenuItem }
    }

    /**
     * Picks the first menu entry and a paper size, then presses next, which sends the test text.
     */
    private fun connectAndNext(sizeButton: Int) {
        openPrinterMenu()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        activity.findViewById<Button>(sizeButton).performClick()
        activity.findViewById<Button>(R.id.nextBtn).performClick()
    }

    private fun printed() = String(PrinterConnection.received.toByteArray(), Charsets.UTF_8)

    @Test
    fun connectedDevicesFillTheMenu() {
        activity.findViewById<Button>(R.id.discoverUsbButton).performClick()
        // Before any device is added the button only toasts.
        assertEquals("No paired printer found", ShadowToast.getTextOfLatestToast())
        plugInPrinter()
        // Menu titles are the device name with the "USBPORT:" marker in front.
        assertEquals(listOf("USBPORT:$name"), openPrinterMenu().map { it.title.toString() })
    }

    @Test
    fun choosingDeviceSavesItsName() {
        plugInPrinter()
        openPrinterMenu()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        assertEquals("Connected with $name", ShadowToast.getTextOfLatestToast())
        // The saved name is the bare device path, without the marker.
        assertEquals(name, activity.getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE)
            .getString(MainActivity.SAVED_PRINTER_NAME, null))
    }

    @Test
    fun nextSendsTestTextAndCut() {
        plugInPrinter()
        connectAndNext(R.id.radio3inch)
        assertEquals("Connected to USB Printer\n\n\n\n\n\u001dV\u0001", printed())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webview).visibility)
    }

    @Test
    fun nothingIsSentWithoutUsbPermission() {
        plugInPrinter(hasPermission = false)
        connectAndNext(R.id.radio3inch)
        // Without permission the app requests it and returns, so no transfer happens.
        assertEquals("", printed())
    }

    private fun printOnPage(json: String = Receipts.JSON): String {
        // Drops the test text from next, so the result holds only the receipt.
        PrinterConnection.received.reset()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview))
            .getJavascriptInterface("PrintInterface") as MainActivity.PrintInterface
        bridge.print(json)
        return printed()
    }

    private fun printReceipt(sizeButton: Int): String {
        plugInPrinter()
        connectAndNext(sizeButton)
        return printOnPage()
    }

    /**
     * Finds each line starting after the end of the previous match, so the lines must appear in
     * the given order without overlapping, with anything allowed between them. For "ab\ncd\n" with
     * "ab\n" then "cd\n", the first match is at 0, from becomes 3, and the second is found at 3.
     */
    private fun assertInOrder(text: String, vararg lines: String) {
        var from = 0
        for (line in lines) {
            val at = text.indexOf(line, from)
            assertTrue("'$line' not in order in:\n$text", at >= 0)
            from = at + line.length
        }
    }

    @Test
    fun receiptAt32Columns() {
        val dash = " ------------------------------\n"
        assertInOrder(printReceipt(R.id.radio2inch), "Token 7\n\n", "Corner Cafe\n", "1 Main St\n\n",
            "INV#42\n", "2026-12-12\n", dash, "Item         Qty   Price \n", dash,
            "Tea" + "\u0000".repeat(14) + "2" + "\u0000".repeat(7) + "3.00\u0000\u0000\u0000 \n", dash,
            "Subtotal 3.00\n", "Tax 0.30\n", dash, "Total 3.30\n", dash, "\n\nThank You\n",
            "\n" + activity.getString(R.string.receipt_footer) + "\n\n\n\n\n\u001dV\u0001")
    }

    @Test
    fun receiptAt42Columns() {
        val dash = " ----------------------------------------\n"
        assertInOrder(printReceipt(R.id.radio3inch), "Token 7\n\n", "Corner Cafe\n", "1 Main St\n\n",
            "INV#42\n", "2026-12-12\n", dash, "Item                  Qty   Price  \n", dash,
            "Tea" + "\u0000".repeat(24) + "2" + "\u0000".repeat(7) + "3.00\u0000\u0000\u0000 \n", dash,
            "Subtotal 3.00\n", "Tax 0.30\n", dash, "Total 3.30\n", dash, "\n\nThank You!\n",
            "\n" + activity.getString(R.string.receipt_footer) + "\n\n\n\n\n\n\u001dV\u0001")
    }

    @Test
    fun receiptMissingAKeyIsToldWithoutCrashing() {
        plugInPrinter()
        connectAndNext(R.id.radio3inch)
        // Removing the address key makes the receipt JSON lack a value the printing code reads.
        // The toast reports that error instead of the app failing.
        printOnPage(Receipts.JSON.replace("\"address\":\"1 Main St\",", ""))
        assertEquals("Error:No value for address", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun skipAfterRestartKeepsSaved2InchWidth() {
        plugInPrinter()
        connectAndNext(R.id.radio2inch)
        // The new activity starts only from what was saved: the printer name and the 2 inch size.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.skipBtn).performClick()
        // Fourteen NUL characters after "Tea" is the 32-column name width, so the saved size was
        // applied.
        assertTrue(printOnPage().contains("Tea" + "\u0000".repeat(14) + "2"))
    }
}
