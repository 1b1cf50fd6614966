package com.zalberen.common

import android.content.Context
import android.view.View
import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the merchant service's answer to the verify button. An accepted code is stored, handed
 * to the web page and hides the welcome layout; view and toast work runs on the UI thread.
 */
class onButtonClickCallback(private val view: View, private val activity: MainActivity) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, since only its status is needed here.
        val accepted = response.use { it.isSuccessful }
        // The code is the last path segment: onButtonClick appends it to api_base_url.
        val code = call.request().url.pathSegments.last()
        // OkHttp calls back on its own thread, so the preferences, views and toasts are handled on
        // the UI thread.
        activity.runOnUiThread {
            if (accepted) {
                activity.getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(MainActivity.MERCHANT_CODE, code).apply()
                activity.loadMerchCode = code
                activity.findViewById<View>(R.id.welcomelayout).visibility = View.GONE
                with(activity) { view.hideKeyboard() }
                Toast.makeText(activity, "Merchant code accepted", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Merchant code is not valid", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            // Any IOException, such as an unreachable service, ends up here, and nothing is
            // stored.
            Toast.makeText(activity.getApplicationContext(), "Error:" + e.message, Toast.LENGTH_LONG).show()
        }
    }
}
