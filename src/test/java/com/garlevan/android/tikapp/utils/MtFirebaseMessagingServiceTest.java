package com.garlevan.android.tikapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlevan.android.tikapp.activities.NorlarixActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message as the messaging service delivers it. */
@RunWith(RobolectricTestRunner.class)
public class MtFirebaseMessagingServiceTest {
    private static RemoteMessage push(boolean withNotification) {
        Bundle extras = new Bundle();
        extras.putString("url", "https://example.com/update");
        if (withNotification) {
            extras.putString("gcm.notification.title", "Update");
            extras.putString("gcm.notification.body", "A new version is out");
        }
        return new RemoteMessage(extras);
    }

    @Test
    public void pushWithLinkShowsNotificationThatOpensIt() {
        MtFirebaseMessagingService service = Robolectric.setupService(MtFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(push(false));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(push(true));
        Notification shown = shadowOf(manager).getNotification(NorlarixActivity.notificationId);
        assertEquals("A new version is out", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://example.com/update", opens.getDataString());
    }
}
