/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification. A message is shown
 * only when it carries a non-empty data payload and also a notification payload. A `url` data
 * entry becomes a tap action that opens that address with ACTION_VIEW. Every notification uses the
 * same id, so a new one replaces the one currently shown.
 */
package com.garlevan.android.tikapp.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garlevan.android.tikapp.activities.NorlarixActivity;

import app.resources.DrawableIds;

public class MtFirebaseMessagingService extends FirebaseMessagingService {

    public void showNotification(String title,
                          String message, PendingIntent pendingIntent) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posts on the `tikapp_urgent` channel; BigTextStyle lets a long body expand instead of
        // being cut to one line.
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(getApplicationContext(), "tikapp_urgent").setSmallIcon(DrawableIds.notificationIcon)
                        .setContentIntent(pendingIntent)
                        .setContentText(message)
                        .setContentTitle(title)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));
        // High priority is set only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            b.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (notificationManager != null) {
            // The fixed id from NorlarixActivity means each message overwrites the previous
            // notification rather than stacking.
            notificationManager.notify(NorlarixActivity.notificationId, b.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The title comes from the notification payload, not the data payload.
            String title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;
            String message = null;
            PendingIntent pendingIntent = null;

            if (remoteMessage.getData().containsKey("url")) {
                // `message` here holds only the URL used for the intent; the displayed text is
                // later taken from the notification body.
                message = remoteMessage.getData().get("url");

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
                // Request code 0 with FLAG_UPDATE_CURRENT, plus the extra flags from
                // SizeLimitsHolder, builds the tap action. Without a `url` entry, pendingIntent
                // stays null and the notification has no tap action.
                pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | SizeLimits.SizeLimitsHolder.pendingIntentFlags());
            }
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                showNotification(title, remoteMessage.getNotification().getBody(), pendingIntent);
            }
        }
    }
}
