package com.meldanix.expensemanager

import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric as Android's launcher does, with the shortcut URI given as
 *  -Duri=..., and prints the activity that ended up started and its launch options (README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Without -Duri this is a plain launcher start, with no shortcut.
        val (activity, launchOptions) = launch(System.getProperty("uri")?.let(Uri::parse))
        println("Started activity: ${activity.intent.component!!.className}")
        // Reading each key with get prints values of any type.
        println("Launch options: " + launchOptions.keySet().associateWith { launchOptions.get(it) })
    }
}
