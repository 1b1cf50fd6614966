/*
 * Checks MainActivity on Robolectric: what its first screen shows and what it restores from shared
 * preferences, how the skip button loads the merchant page and installs the print bridge, and the
 * two bitmap helpers. Each test builds a fresh activity through start().
 */
package com.zalberen.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Start, the merchant web page and the bitmap helpers of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the activity through create, start and resume and makes it visible, so the
     * layout and any restored state are in place.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun firstStartShowsWelcomeInFullScreen() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcomelayout).visibility)
        val flags = activity.window.decorView.systemUiVisibility
        // Masks only the two flags under test, so any other system UI flags the activity sets do
        // not affect the result.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN, flags and
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN))
    }

    @Test
    fun startRestoresStoredMerchantPrinterAndSize() {
        // commit() writes synchronously, so the values are stored before the activity reads them.
        // The printer size is kept as the radio button's id in string form.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE)
            .edit().putString(MainActivity.MERCHANT_CODE, "M1001")
            .putString(MainActivity.SAVED_PRINTER_NAME, "/dev/bus/usb/001/002")
            .putString(MainActivity.PRINTER_SIZE, R.id.radio3inch.toString()).commit()
        val activity = start()
        assertEquals("M1001", activity.findViewById<EditText>(R.id.merchantCodeTxt).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcomelayout).visibility)
        // No USB device is added here, so the label depends only on the stored printer name.
        assertEquals("USB CONNECTED", activity.findViewById<Button>(R.id.discoverUsbButton).text.toString())
        assertTrue(activity.findViewById<RadioButton>(R.id.radio3inch).isChecked)
    }

    @Test
    fun skipOpensMerchantPageWithBridge() {
        val activity = start()
        // Sets the code directly, skipping the verify round trip.
        activity.loadMerchCode = "M1001"
        activity.findViewById<Button>(R.id.skipBtn).performClick()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.printerLayout).visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // The page address is webview_base_url followed by "?merchantCode=" and the code. With
        // M1001 this gives base + "?merchantCode=M1001".
        assertEquals(activity.getString(R.string.webview_base_url) + "?merchantCode=M1001",
            shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).webViewClient is ShowWebViewClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("PrintInterface") is MainActivity.PrintInterface)
    }

    @Test
    fun printWithoutPrinterSaysNotConnected() {
        val activity = start()
        activity.findViewById<Button>(R.id.skipBtn).performClick()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview))
            .getJavascriptInterface("PrintInterface") as MainActivity.PrintInterface
        // No printer was chosen, so the bridge only toasts.
        bridge.print(Receipts.JSON)
        assertEquals("Printer NOT connected!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeMarginsCropsToInnerPicture() {
        val bmp = Bitmap.createBitmap(12, 10, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        // Paints a black square over x 3..8 and y 2..7, which is 6 by 6 pixels inside a 12 by 10
        // white bitmap. Cropping the white margins should leave exactly that square.
        for (x in 3..8) for (y in 2..7) bmp.setPixel(x, y, Color.BLACK)
        val cropped = start().removeMargins(bmp, Color.WHITE)
        assertEquals(6, cropped.width)
        assertEquals(6, cropped.height)
        // (5,5) lies inside the cropped square, so it must be black.
        assertEquals(Color.BLACK, cropped.getPixel(5, 5))
    }

    @Test
    fun removeMarginsKeepsAllWhenEveryPixelIsMargin() {
        val bmp = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        // When every pixel matches the margin colour there is nothing to crop to, and the full 5
        // by 4 size is kept.
        val cropped = start().removeMargins(bmp, Color.WHITE)
        assertEquals(5, cropped.width)
        assertEquals(4, cropped.height)
    }

    @Test
    fun webViewBitmapHasMeasuredSize() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // Minimum sizes give the view a nonzero measured size even though Robolectric lays nothing
        // out.
        webView.minimumWidth = 300
        webView.minimumHeight = 200
        val bitmap = activity.getBMforWebview(webView)
        assertEquals(webView.measuredWidth, bitmap.width)
        assertEquals(webView.measuredHeight, bitmap.height)
        // The measured width equals the 300 minimum.
        assertEquals(300, bitmap.width)
    }
}
