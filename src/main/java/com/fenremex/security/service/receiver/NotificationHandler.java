/*
 * Turns a push message carrying a firebase_url data entry into a launch of
 * FirebaseNotificationActivity, passing that url and, when present, the notification title. Other
 * messages get only the superclass handling.
 */
package com.fenremex.security.service.receiver;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenremex.security.ui.activity.FirebaseNotificationActivity;

public class NotificationHandler extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData().containsKey("firebase_url")) {
            Intent intent = new Intent(this, FirebaseNotificationActivity.class);
            // A service context can start an activity only with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null) {
                intent.putExtra("title", remoteMessage.getNotification().getTitle());
            }
            intent.putExtra("url", String.valueOf(remoteMessage.getData().get("firebase_url")));
            startActivity(intent);
        }
    }
}
