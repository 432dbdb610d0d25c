/*
 * Answers every broadcast it receives by posting one fixed reminder notification that opens
 * MainActivity in a fresh task. It posts on the channel id that
 * MainActivity.createNotificationChannel registers, and uses the shared
 * RNNotification.NOTIFICATION_ID, so a new reminder replaces the old one instead of stacking. On
 * Android 13 and later it drops the reminder without a word when POST_NOTIFICATIONS has not been
 * granted.
 */
package com.meldanix.expensemanager;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.meldanix.expensemanager.activity.MainActivity;
import com.meldanix.expensemanager.rnmodules.RNNotification;

public class NotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    showNotification(context);
  }

  private void showNotification(Context context) {
    System.out.println("Notification Triggered");
    Intent intent = new Intent(context, MainActivity.class);
    // A receiver has no activity task, so NEW_TASK is required. CLEAR_TASK removes any existing
    // task, so a tap always lands on a new MainActivity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Request code 0 with FLAG_IMMUTABLE. Recent Android versions require a mutability flag on
    // every PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    // This id must match the channel MainActivity registers. On API 26 and later, a notification
    // on a channel that was never created is not shown.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MONEY_MANAGER_CUSTOM_ID")
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setSmallIcon(R.drawable.ic_notification_icon)
      .setColor(context.getColor(R.color.icon_bg))
      .setContentTitle("Money Manager")
      .setContentText("Add your today's income or expenses now")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

    // The permission is checked only after the builder is done, so when it is missing the built
    // notification is simply dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
          PackageManager.PERMISSION_GRANTED) {
        return;
      }
    }
    notificationManager.notify(RNNotification.NOTIFICATION_ID, builder.build());
  }
}
