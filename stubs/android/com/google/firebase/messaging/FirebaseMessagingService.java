// Stand-in for Firebase Cloud Messaging (no Google services host here): a started service that turns each
// intent into a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Every intent becomes a message here, where Firebase also routes new-token and
        // deleted-message events to onNewToken and onDeletedMessages.
        onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
