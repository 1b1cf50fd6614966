package com.zalberen.common

import android.content.Context
import android.hardware.usb.UsbDevice

/**
 * Prints on a USB receipt printer: lists the connected devices, remembers the chosen one and
 * sends raw bytes to it through USBAdapter.
 */
class PrintOrder(context: Context) {

    /**
     * Built once per PrintOrder, so USBAdapter keeps the opened device and its connection across
     * Print calls.
     */
    private val usbAdapter = USBAdapter(context)
    private var usbDevice: UsbDevice? = null

    /** Each connected device as "USBPORT:" + its name, the form the printer menu shows. */
    fun GetConnectedUsbList(context: Context): Array<String> =
        usbAdapter.deviceList.keys.map { USB_MARKER + it }.toTypedArray()

    /** Chooses the connected device of that name; none when no such device is connected. */
    fun SetUsbDevice(printerName: String) {
        usbDevice = usbAdapter.deviceList[printerName]
    }

    /** Sends the bytes to the chosen device, or asks the user for USB permission first. */
    fun Print(context: Context, data: ByteArray) {
        // Nothing is sent until SetUsbDevice has found a connected device by that name.
        val device = usbDevice ?: return
        if (!usbAdapter.hasPermission(device)) {
            // The bytes are dropped, not kept: once permission is granted, the caller has to print
            // again.
            usbAdapter.requestPermission(context, device)
            return
        }
        if (usbAdapter.open(device)) usbAdapter.bulkTransfer(data)
    }

    companion object {
        const val USB_MARKER = "USBPORT:"
    }
}
