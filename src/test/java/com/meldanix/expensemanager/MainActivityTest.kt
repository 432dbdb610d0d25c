/*
 * Builds MainActivity through setup and checks what its start leaves behind: a notification
 * permission request with code 1001, a high-importance reminder channel, the splash theme, and a
 * React root view for ExpenseManager. It also checks that night mode switches the navigation bar
 * between dark grey and white. Finally, with no billing service, purchase calls must be rejected
 * and no purchase status may reach React.
 */
package com.meldanix.expensemanager

import android.Manifest
import android.app.NotificationManager
import android.content.res.Configuration
import android.graphics.Color
import com.meldanix.expensemanager.activity.MainActivity
import com.meldanix.expensemanager.rnmodules.RNNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets a fresh activity, since JUnit creates a new instance of the class for every
     * test method.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun startCreatesChannelAndAsksForNotifications() {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("MONEY_MANAGER_CUSTOM_ID")
        assertEquals(RNNotification.NOTIFICATION_NAME, channel.name)
        assertEquals("Money Manager", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // The theme set last must still be the splash theme after setup.
        assertEquals(R.style.SplashScreenTheme, shadowOf(activity).callGetThemeResId())
        assertEquals("ExpenseManager", rootView(activity).jsModuleName)
    }

    @Test
    fun nightModeSetsNavigationBarColour() {
        val configuration = Configuration(activity.resources.configuration)
        // Only the night bits differ between the two changes, so the colour must follow the night
        // flag alone.
        configuration.uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES
        controller.configurationChange(configuration)
        assertEquals(Color.parseColor("#121212"), activity.window.navigationBarColor)
        configuration.uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_NO
        controller.configurationChange(configuration)
        assertEquals(Color.WHITE, activity.window.navigationBarColor)
    }

    @Test
    fun purchasesStayUnpaidWithoutBillingService() {
        // settle waits up to ten seconds for the promise, and each call must reject with code
        // error and its own message.
        assertEquals(Pair("reject", listOf("error", "Please try later")), settle { activity.queryPurchases(it) })
        assertEquals(Pair("reject", listOf("error", "Billing not yet ready")), settle { activity.launchBillingFlow(it) })
        // With billing never connected, no purchase status may be added to the root view's props.
        assertFalse(rootView(activity).appProperties!!.containsKey("purchaseStatus"))
    }
}
