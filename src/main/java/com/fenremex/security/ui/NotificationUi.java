/*
 * Builds and posts the app's ongoing status notification with a custom RemoteViews layout;
 * closeButtonListener dismisses it. show creates the low-importance persistent channel on Android
 * O and later and fills the title, text and icons. A tap opens SplashActivity as a launcher entry,
 * and both close controls send a broadcast that cancels notification ID 2. The notification is
 * posted only when the persistent setting is enabled, and show and closeButtonListener must keep
 * using the same ID.
 */
package com.fenremex.security.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fenremex.msecurity.R;
import com.fenremex.security.SplashActivity;
import com.fenremex.security.util.SettingsStore;

public class NotificationUi {

    private Context mContext;


    public NotificationUi(Context ctxt) {
        mContext = ctxt;
    }

    public void show() {
        NotificationManager mNotificationManager = (NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // ID of the notification
        int notificationId = 2;
        NotificationCompat.Builder mBuilder;

        // Channels exist only from O on; re-creating the persistent channel with the same values
        // performs no operation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("persistent",
                    "NotificationUI", NotificationManager.IMPORTANCE_LOW);

            mNotificationManager.createNotificationChannel(channel);
        }
        mBuilder =	new NotificationCompat.Builder(mContext, "persistent");


        mBuilder.setSmallIcon(R.drawable.ic_notification_icon_small);

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.persistent_notification);
        remoteViews.setImageViewResource(R.id.notification_image,
                R.drawable.ic_notification_icon_large);
        String title;
        // Each branch compares two different string literals, so every test is false and the title
        // always comes from R.string.zmsver.
        if("ZMS".equalsIgnoreCase("ZSO")) {
            title = mContext.getResources().getString(R.string.zsover);
        } else if("ZMS".equalsIgnoreCase("WATCHDOG")) {
            title ="Sentinel Phone Shield ";
        } else if("ZMS".equalsIgnoreCase("TRUSTBOX")) {
            title = "Harbor Device Keeper ";
        } else if("ZMS".equalsIgnoreCase("MYDATA")) {
            title = "Beacon Phone Defender ";
        } else if("ZMS".equalsIgnoreCase("MALWAREFOX")) {
            title = "Lynx Threat Cleaner ";
        } else {
            title = mContext.getResources().getString(R.string.zmsver);
        }

        remoteViews.setTextViewText(R.id.notification_title,
                title);
        remoteViews.setTextViewText(R.id.notification_text,
                mContext.getString(R.string.persistent_notification_text));

        Intent intent = new Intent(mContext, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with this intent's.
        PendingIntent contentIntent = PendingIntent
                .getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContent(remoteViews);
        mBuilder.setContentIntent(contentIntent);

        // PRIORITY_MIN applies before O; from O on the channel's low importance governs instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MIN);
        }

        remoteViews.setViewVisibility(R.id.button_close, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.image_close, View.VISIBLE);
        Intent it = new Intent(mContext, closeButtonListener.class);
        // The button and the image share one broadcast PendingIntent, so a tap on either reaches
        // closeButtonListener.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, it, 0);
        remoteViews.setOnClickPendingIntent(R.id.button_close, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.image_close, pendingIntent);

        Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR keeps the notification through clear-all, so it stays until cancelled, for
        // example by the close controls.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.contentView = remoteViews;

        // Everything above runs regardless, but notify happens only when the persistent setting is
        // enabled.
        if(SettingsStore.getInstance(mContext).
                isEnabled(SettingsStore.SettingType.TYPE_PERSISTENT)) {
            mNotificationManager.notify(notificationId, notification);
        }

    }

    /**
     * Cancels ID 2, the same ID show posts with; changing one without the other leaves these close
     * controls unable to remove the notification.
     */
    public static class closeButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationManager notificationManager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2);

        }
    }
}
