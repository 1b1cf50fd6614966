/*
 * Runs the verify button against a MockWebServer bound to the host and port of api_base_url, so
 * the app's own requests reach it. Only the path api_base_url + "M1001" is answered with 200;
 * every other path gets 404. verify() waits for the toast that the app's HTTP callback posts to
 * the UI thread, then tests check what was stored and shown.
 */
package com.zalberen.common

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The verify button against a merchant service at api_base_url. */
@RunWith(RobolectricTestRunner::class)
class MerchantCodeTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var server: MockWebServer? = null

    private fun startService() {
        val url = Uri.parse(activity.getString(R.string.api_base_url))
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == url.path + "M1001") MockResponse().setBody("""{"name":"Corner Cafe"}""")
                    else MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName(url.host), url.port)
        }
    }

    @After
    fun stopService() {
        server?.shutdown()
    }

    private fun verify(code: String): String {
        // Clears earlier toasts so an old one cannot pass for this answer.
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.merchantCodeTxt).setText(code)
        activity.findViewById<Button>(R.id.verifyButton).performClick()
        // Waits up to 200 × 50 ms, about 10 s. Each round idles the main looper to run work the
        // HTTP thread posted through runOnUiThread, then returns the first toast found.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no answer to the merchant code")
    }

    private fun storedCode() = activity.getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE)
        .getString(MainActivity.MERCHANT_CODE, null)

    @Test
    fun acceptedCodeIsStoredAndReachesWebPage() {
        startService()
        verify("M1001")
        assertEquals("M1001", storedCode())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcomelayout).visibility)
        activity.findViewById<Button>(R.id.skipBtn).performClick()
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl.endsWith("?merchantCode=M1001"))
    }

    @Test
    fun refusedAndEmptyCodesStoreNothing() {
        startService()
        assertEquals("Merchant code is not valid", verify("NOPE"))
        // Two refusals in a row; neither may store a code or hide the welcome layout.
        assertEquals("Merchant code is not valid", verify(""))
        assertNull(storedCode())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcomelayout).visibility)
    }

    @Test
    fun unreachableServiceToastsError() {
        // No server is started, so the request to api_base_url fails and onFailure toasts an
        // "Error:" message.
        assertTrue(verify("M1001").startsWith("Error:"))
        assertNull(storedCode())
    }
}
