/*
 * Posts the Notification passed in the intent extra named by NOTIFICATION_EXTRA, under the fixed
 * id 111112 and channel "111112". On Android 8 and later, it first creates that channel with high
 * importance. If MyFirebaseMessagingService already created the channel with default importance,
 * the existing importance stays. Posting under the same id replaces any push notification
 * currently shown.
 */
package com.galronor.radiovietnamonline.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galronor.radiovietnamonline.R;

public class MyNotificationPublisher extends BroadcastReceiver {

    /**
     * The sender must put the Notification parcel under this key.
     */
    public static String NOTIFICATION_EXTRA = "local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION_EXTRA);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(111112),
                    context.getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(111112, notification);
    }

}
