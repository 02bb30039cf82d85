/*
 * Receives Firebase Cloud Messaging tokens and messages. A new token is passed to Notifications,
 * and a message whose data carries the app's key is wrapped in an Intent and passed to
 * Notifications to handle in a service.
 */
package com.evrevel;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.ClientInfo;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        try {
            // An UnsatisfiedLinkError, raised when a native method has no loaded implementation,
            // is ignored, so the token is dropped instead of crashing the service.
            Notifications.setToken(token);
        }
        catch (UnsatisfiedLinkError error) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Only messages with a "com.evrevel" data key are forwarded. Others get only the default
        // handling.
        if (message.getData().containsKey("com.evrevel")) {
            Intent intent = new Intent(this, android.app.Activity.class);
            intent.setAction(ClientInfo.notification_push);
            // RemoteMessage is Parcelable, so the whole message can travel as an extra.
            intent.putExtra("remote_message", message);
            Notifications.runIntentInService(getApplicationContext(), intent, Notifications.class.getName());
        }
    }
}
