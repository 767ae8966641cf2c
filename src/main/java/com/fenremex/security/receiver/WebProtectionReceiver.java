/*
 * Shows a "web protection" notification at most once a day when broadcast. onReceive reads the
 * foreground package and an event time from the intent's extras. It compares that time with the
 * last notification time kept in PreferenceStore. When more than a day has passed, it saves the
 * context in a field for showNotification to build and post the notification, then stores the new
 * time.
 */
package com.fenremex.security.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenremex.msecurity.R;
import com.fenremex.security.util.PreferenceStore;

import java.util.concurrent.TimeUnit;

public class WebProtectionReceiver extends BroadcastReceiver {

    /**
     * A fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private int notificationId = 11;
    String packageInUse;
    long time;
    Context context;

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel must exist before a notification can be posted to it; creating
        // an existing channel again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("WebProtection", "Active", NotificationManager.IMPORTANCE_LOW));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "WebProtection");

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_automaticupdates);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small);
        notificationBuilder.setLargeIcon(bitmap);
        notificationBuilder.setContentTitle(String.format("%s %s", context.getString(R.string.app_publisher), context.getString(R.string.web_protection)));

        try {
            // The label of the app that was in use goes into the notification text.
            String appName = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageInUse, PackageManager.GET_META_DATA))
                    .toString();
            notificationBuilder.setContentText(String.format(context.getString(R.string.web_protection_notification_text), appName));

        } catch (PackageManager.NameNotFoundException e) {
            // Used when no installed package matches packageInUse.
            notificationBuilder.setContentText("You are safe while browsing!");
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(context.getString(R.string.web_protection_notification_desc));

        notificationBuilder.setStyle(style);
        notificationBuilder.setAutoCancel(true);
        Notification notification = notificationBuilder.build();

        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first because showNotification reads this field.
        this.context = context;

        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);

        packageInUse = intent.getStringExtra("packageInUse");
        // A missing extra gives 0, and with no stored value 0 - 0 is not over a day, so nothing is
        // shown.
        time = intent.getLongExtra("time", 0);

        long lastNotified = preferenceStore.getLong("notif_last_wp", 0L);

        // Notify at most once per day
        if (time - lastNotified > TimeUnit.DAYS.toMillis(1)) {
            showNotification();
            preferenceStore.putLong("notif_last_wp", time);
        }
    }
}
