/*
 * Receives Firebase Cloud Messaging pushes and shows any that carry a notification payload as a
 * high-priority notification that opens MainActivity. A LOAD_URL data value starting with "http"
 * is saved in settings, and MainActivity.webUrlOpened is cleared. An "image" data value is
 * downloaded and shown as a big picture. Token refreshes are logged and passed to
 * sendRegistrationToServer.
 */
package com.galronor.radiovietnamonline.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.util.Map;

/**
 * Handles Firebase push notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + s);
        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part and show nothing.
        if  (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),remoteMessage.getData());
        }

    }

    private void showNotification(String title, String body, Map<String, String> data){

        Intent intent = new Intent(this, MainActivity.class);
        String link = data.get("LOAD_URL");
        // Only links starting with "http", which includes "https", are stored under LOAD_URL. Any
        // other value leaves the stored setting unchanged.
        if (link != null && link.startsWith("http")){
            RadioUtils.saveStringSetting(this, "LOAD_URL", link);
            MainActivity.webUrlOpened = false;
            Log.i("Push", link);
        }
        // If MainActivity is already on the task stack, CLEAR_TOP closes the activities above it
        // and reuses it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Newer Android versions require a mutability flag on a PendingIntent. ONE_SHOT lets this
        // one fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id is the text "111112", the same id used for the channel created below and
        // in MyNotificationPublisher.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(111112))
                .setSmallIcon(R.drawable.r_radio_48_w)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body).setBigContentTitle(title))
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(defaultSoundUri)
                .setColor(getResources().getColor(R.color.notificationTextColorRed))
                .setContentIntent(pendingIntent);
        String image = data.get("image");
        if (image != null && image.length() > 0) {
            // When downloadBitmap returns null, the big text style set above is kept.
            Bitmap myBitmap = RadioUtils.downloadBitmap(image);
            if (myBitmap != null) {
                // This replaces the big text style, so the expanded view shows the picture instead
                // of the full body.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(myBitmap));
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8. Creating an existing channel again does not change
        // its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(String.valueOf(111112),
                    getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }


        // Because the id is fixed, each push replaces the previous notification instead of
        // stacking.
        notificationManager.notify(111112, notificationBuilder.build());

    }
}
