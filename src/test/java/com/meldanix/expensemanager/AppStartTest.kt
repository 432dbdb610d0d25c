/*
 * Checks app start-up under Robolectric. The application must have begun creating React's context.
 * Each home-screen shortcut, launched through SplashActivity with its URI, must reach MainActivity
 * with a shortcutId launch option equal to the URI's last path segment. A plain launch must carry
 * no shortcutId. MainActivityTest and StartApp also use launch and rootView.
 */
package com.meldanix.expensemanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.meldanix.expensemanager.activity.MainActivity
import com.meldanix.expensemanager.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/** Starts the app the way Android launches it: SplashActivity, then the MainActivity it starts.
 *  Returns MainActivity and the launch options its React root view got. */
fun launch(uri: Uri?): Pair<MainActivity, android.os.Bundle> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
    // A shortcut launch becomes a VIEW intent that carries the URI, in place of the launcher's
    // MAIN action.
    if (uri != null) launcher.setAction(Intent.ACTION_VIEW).setData(uri)
    Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
    // MainActivity is built from the intent that SplashActivity passed to startActivity, so it
    // sees that intent's data and extras as Android would deliver them.
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    return Pair(main, rootView(main).appProperties!!)
}

/**
 * The React root view is taken to be the first child of the content view; the cast fails if it is
 * anything else.
 */
fun rootView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsReactInstance() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertTrue(app.reactNativeHost.reactInstanceManager.hasStartedCreatingInitialContext())
    }

    @Test
    fun homeScreenShortcutsReachMainActivity() {
        val parser = RuntimeEnvironment.getApplication().resources.getXml(R.xml.shortcuts)
        val uris = mutableListOf<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "intent") {
                // Collects the android:data URI of each intent element in the shortcuts XML.
                uris.add(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "data"))
            }
        }
        assertEquals(2, uris.size)
        for (uri in uris) {
            // A URI whose last path segment is x must yield shortcutId x.
            assertEquals(Uri.parse(uri).lastPathSegment, launch(Uri.parse(uri)).second.getString("shortcutId"))
        }
        assertFalse(launch(null).second.containsKey("shortcutId"))
    }
}
