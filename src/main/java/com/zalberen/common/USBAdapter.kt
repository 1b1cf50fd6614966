/*
 * Wraps UsbManager for printing. open scans the device's interfaces for the first bulk OUT
 * endpoint, opens the device, claims that interface and keeps the connection, endpoint and device
 * for later calls. bulkTransfer then writes a whole array to that endpoint. Permission must be
 * held before open, and open must succeed before bulkTransfer sends anything.
 */
package com.zalberen.common

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

/**
 * The UsbManager side of USB printing: lists the connected devices, opens one, claims the
 * interface of its bulk OUT endpoint and sends bytes to it.
 */
class USBAdapter(context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * A successful open sets these three fields together and close clears them together, so either
     * all refer to one open device or all are null.
     */
    private var openDevice: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null

    /** Connected devices, keyed by device name. */
    val deviceList: Map<String, UsbDevice>
        get() = usbManager.deviceList

    fun hasPermission(device: UsbDevice) = usbManager.hasPermission(device)

    fun requestPermission(context: Context, device: UsbDevice) {
        // The system reports the user's answer to the permission dialog by broadcasting
        // ACTION_USB_PERMISSION through this intent.
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE
        )
        usbManager.requestPermission(device, intent)
    }

    /** Opens the device once and keeps its connection. False when it has no bulk OUT endpoint. */
    fun open(device: UsbDevice): Boolean {
        // A repeated print on the same device skips reopening and reclaiming it.
        if (device == openDevice) return true
        // Drops any earlier connection first, so a device that fails below leaves nothing open.
        close()
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            for (e in 0 until usbInterface.endpointCount) {
                val candidate = usbInterface.getEndpoint(e)
                if (candidate.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    candidate.direction == UsbConstants.USB_DIR_OUT
                ) {
                    val opened = usbManager.openDevice(device) ?: return false
                    // Passing true lets the claim detach a kernel driver bound to the interface.
                    // On failure the new connection is closed before returning false.
                    if (!opened.claimInterface(usbInterface, true)) {
                        opened.close()
                        return false
                    }
                    connection = opened
                    endpoint = candidate
                    openDevice = device
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the platform's result, which is the number of bytes sent or a negative value on
     * failure. Returns -1 when open has not succeeded.
     */
    fun bulkTransfer(data: ByteArray): Int =
        connection?.bulkTransfer(endpoint, data, data.size, TIMEOUT_MS) ?: -1

    private fun close() {
        connection?.close()
        connection = null
        endpoint = null
        openDevice = null
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.zalberen.common.USB_PERMISSION"
        private const val TIMEOUT_MS = 5000
    }
}
