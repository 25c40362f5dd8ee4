/*
 * Receives Firebase Cloud Messaging callbacks. For incoming messages it logs any data payload and
 * turns a notification payload into a local notification that opens MainActivity. New registration
 * tokens are passed to the running MainActivity through the m_activity field that MainApplication
 * exposes. If no activity is registered at that moment, the token is not forwarded from here.
 */
package com.lorvaro.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

public class MCHFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MCHFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the notification part is turned into a user-visible alert; the data map is written
        // to the log and nothing else.
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Timber.d("Message data payload: %s", remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Every notification from this path goes to the one "Default" channel.
                String CHANNEL_ID = "Default";

                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity to the front and closes the activities
                // above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE is required for
                // PendingIntents on recent Android releases.
                PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, CHANNEL_ID)
                                .setSmallIcon(R.mipmap.icon_push_notification)
                                .setAutoCancel(true)
                                .setContentIntent(pi);

                String title = remoteMessage.getNotification().getTitle();
                // Title and body are set only when present and non-empty, so a message carrying
                // just one of them still shows a notification.
                if (title != null && title.length() > 0) { notificationBuilder.setContentTitle(title); }

                String content = remoteMessage.getNotification().getBody();
                if (content != null && content.length() > 0) { notificationBuilder.setContentText(content); }

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Default channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Creating a channel that already exists does nothing except refresh its name, so
                // calling this on every message is harmless and makes sure the channel exists
                // before notify.
                notificationManager.createNotificationChannel(channel);

                // The ID is the low 32 bits of System.nanoTime, so successive messages usually get
                // different IDs and stack up instead of replacing one another.
                notificationManager.notify((int) System.nanoTime() /* ID of notification */, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The cast assumes the application class is MainApplication. The token is wrapped in an
        // Intent extra "fcm_token" and handed straight to the activity's recieveBroadcast; nothing
        // is sent to the system.
        if (((MainApplication) this.getApplicationContext()).m_activity  != null) {
            ((MainApplication) this.getApplicationContext()).m_activity.recieveBroadcast(this.getApplicationContext(), new Intent("MainActivity").putExtra("fcm_token", token));
        }
    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.icon_push_notification)
                        .setContentTitle("LorvaRo")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // The fixed ID 0 means each call replaces the notification posted by the previous
            // call.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
