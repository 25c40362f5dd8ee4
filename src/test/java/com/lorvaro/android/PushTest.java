/*
 * Drives the push messaging service under Robolectric and checks what it does with each kind of
 * message and with a new device token. service() builds the service, message() packs key and value
 * pairs into a RemoteMessage, and notifications() reads back what the app posted. The token tests
 * follow a token from onNewToken to the server's user record, either at once or only after
 * sign-in.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push messages: the messaging service's notifications and the device token.
 */
public class PushTest extends AccountAppTest
{
    private static MCHFirebaseMessagingService service()
    {
        // create() runs the service's onCreate, so each call gives a new, ready instance; posted
        // notifications still collect in the one NotificationManager.
        return Robolectric.buildService(MCHFirebaseMessagingService.class).create().get();
    }

    /**
     * A message as the messaging library hands it over: "gcm.n.*" keys are its notification
     * payload, other keys its data.
     */
    private static RemoteMessage message(String... keysAndValues)
    {
        Bundle bundle = new Bundle();
        // Arguments are read in pairs, so message("a", "1", "b", "2") holds a=1 and b=2; an odd
        // count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static List<Notification> notifications()
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow records every posted notification, so the tests can count and
        // inspect them.
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void notificationPayloadPostsNotificationThatOpensTheApp()
    {
        service().onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Order ready", "gcm.n.body", "Your order is ready for pickup."));

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Default", n.getChannelId());
        assertEquals("Order ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order is ready for pickup.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its shadow hands back the wrapped Intent, whose
        // component shows which activity a tap opens.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessagePostsNone()
    {
        service().onMessageReceived(message("order_id", "12", "status", "2"));

        assertEquals(0, notifications().size());
    }

    @Test
    public void newTokenReachesServerForSignedInUser()
    {
        startSignedIn("pat@push.example");

        service().onNewToken("token-1");
        // Checked as a condition that waitFor repeats, not as one assertion.
        waitFor("token at the server", () -> "token-1".equals(serverUser("pat@push.example").optString("fcm_token")));
    }

    @Test
    public void tokenBeforeSignInIsSentAtSignIn() throws Exception
    {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("quinn@push.example", PASSWORD);
        // The server's li command makes a new address a user, so serverUser can find quinn before
        // the app signs in.
        serverPost("li", "email=quinn@push.example");
        launch();
        waitForScreen(R.id.first_time_home);
        service().onNewToken("token-2");
        settle();
        // A user made by li has no fcm_token key, so optString gives an empty string while the
        // token is held back.
        assertEquals("", serverUser("quinn@push.example").optString("fcm_token"));

        click(R.id.button_get_started);
        waitForScreen(R.id.first_time_email);
        type(R.id.email, "quinn@push.example");
        click(R.id.next);
        waitForScreen(R.id.first_time_existing);
        type(R.id.password, PASSWORD);
        click(R.id.next);
        waitForScreen(R.id.home_screen);
        waitFor("token at the server", () -> "token-2".equals(serverUser("quinn@push.example").optString("fcm_token")));
    }
}
