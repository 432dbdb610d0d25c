/*
 * Sends the reminder broadcast twice. Without POST_NOTIFICATIONS nothing is posted. Once the
 * permission is granted, a notification under RNNotification's id must appear on the reminder
 * channel with the app's title and text, as an auto-cancelling reminder whose tap opens
 * MainActivity.
 */
package com.meldanix.expensemanager

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.meldanix.expensemanager.activity.MainActivity
import com.meldanix.expensemanager.rnmodules.RNNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    @Test
    fun postsDailyReminderOnlyWithPermission() {
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        val broadcast = Intent(app, NotificationReceiver::class.java)
        app.sendBroadcast(broadcast)
        // The broadcast is only queued; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(broadcast)
        shadowOf(Looper.getMainLooper()).idle()
        // Notifications are looked up by id, so a later post with the same id would replace this
        // one.
        val notification = notifications.getNotification(RNNotification.NOTIFICATION_ID)
        assertEquals("MONEY_MANAGER_CUSTOM_ID", notification.channelId)
        assertEquals("Money Manager", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Add your today's income or expenses now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.CATEGORY_REMINDER, notification.category)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The content PendingIntent's saved intent must name MainActivity as its component.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
