/*
 * Handles incoming Firebase Cloud Messaging messages by opening FirebaseNotificationActivity when
 * the data payload has a firebase_url key. The activity gets that URL and, if the message has a
 * notification part, its title; messages without the key are ignored.
 */
package com.fenremex.security.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenremex.security.FirebaseNotificationActivity;

import java.util.Map;

public class NotificationHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("firebase_url")) {
            Intent intent = new Intent(this, FirebaseNotificationActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (remoteMessage.getNotification() != null) {
                intent.putExtra("title",remoteMessage.getNotification().getTitle());
            }
            intent.putExtra("url", String.valueOf(data.get("firebase_url")));
            startActivity(intent);
        }

    }
}
