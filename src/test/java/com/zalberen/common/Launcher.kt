package com.zalberen.common

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as the phone does, through the manifest's launcher intent, on Robolectric, and
 * prints what the first screen shows. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher entry of the manifest is followed rather than naming MainActivity, so a
        // change of launcher activity is picked up.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName returns Class<*>, and buildActivity needs Class<Activity>.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Only VISIBLE counts as shown; INVISIBLE and GONE both print hidden.
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("== ${activity.javaClass.simpleName} started ==")
        println("welcome layout: ${shown(R.id.welcomelayout)}")
        println("printer layout: ${shown(R.id.printerLayout)}")
        println("web view:       ${shown(R.id.webview)}")
        println("merchant code:  '${activity.findViewById<EditText>(R.id.merchantCodeTxt).text}'")
        println("Bluetooth button: ${activity.findViewById<Button>(R.id.discoverButton).text}")
        println("USB button:       ${activity.findViewById<Button>(R.id.discoverUsbButton).text}")
    }
}
