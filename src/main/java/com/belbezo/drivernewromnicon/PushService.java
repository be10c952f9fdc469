package com.belbezo.drivernewromnicon;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands a push's "mesaj" on to the screens that listen for it: Map and ShowRequest.
 */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String mesaj = remoteMessage.getData().get("mesaj");
        for (String action : new String[]{"com.devpw.MAP", "com.devpw.SHOWREQUEST"}) {
            Intent intent = new Intent(action);
            intent.putExtra("mesaj", mesaj);
            sendBroadcast(intent);
        }
    }
}
