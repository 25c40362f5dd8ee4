/*
 * Shows an ongoing notification about an active order so the app keeps running in the foreground.
 * onCreate builds the notification, registers its channel and calls startForeground, and tapping
 * the notification reopens MainActivity through prepareIntent. The service stops itself and
 * removes the notification when it is started with the action "stop" or when the app's task is
 * removed. The action "search" or any other start leaves it running, and it offers no binding.
 */
package com.lorvaro.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class CurrentLocationPollService extends Service {
    Service m_service = null;

    /**
     * Builds the notification's tap action. CLEAR_TOP with SINGLE_TOP brings an existing
     * MainActivity to the front instead of stacking a new one, and UPDATE_CURRENT refreshes a
     * pending intent already held under request code 1.
     */
    private static PendingIntent prepareIntent(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        m_service = this;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "CurrentLocationPollService")
        .setSmallIcon(R.mipmap.icon_push_notification)
        .setContentTitle("You have an active order...")
        .setContentText("Your pickup location will know when you're on the way.")
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)
        .setWhen(System.currentTimeMillis());

        // The channel id must match the one given to the builder, and the channel must exist
        // before startForeground posts the notification.
        NotificationChannel channel = new NotificationChannel("CurrentLocationPollService", "CurrentLocationPollService", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = (NotificationManager) (getSystemService(Context.NOTIFICATION_SERVICE));
        if(manager != null) {
            manager.createNotificationChannel(channel);
        }

        builder.setContentIntent(prepareIntent(getApplicationContext()));

        startForeground(1, builder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // stopForeground(true) also removes the notification, so nothing stays behind once the
        // user swipes the task away.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    case "search":
                        // Do nothing.
                        break;
                    case "stop":
                        stopForeground(true);
                        stopSelf();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
