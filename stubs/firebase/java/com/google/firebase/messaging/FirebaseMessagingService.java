// Stand-in for the service of the push messaging service, which is not rebuilt here (in the real
// one the vendor's servers deliver the messages). No messages arrive by themselves: a message is
// handed to onMessageReceived, which subclasses override.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message received. Does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
