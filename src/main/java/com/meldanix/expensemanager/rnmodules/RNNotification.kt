package com.meldanix.expensemanager.rnmodules

/** The daily reminder notification: its id, and the name of its channel. */
object RNNotification {
    const val NOTIFICATION_ID = 1
    /**
     * Also used as the name of the reminder's notification channel.
     */
    const val NOTIFICATION_NAME = "Daily Reminder"
}
