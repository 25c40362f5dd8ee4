/*
 * Drives the account screens end to end under Robolectric. Each test launches the activity through
 * the inherited helpers, types into and taps the real views, and waits for the navigation
 * destination. It then checks what the stub server recorded (its users, state and request log),
 * the activity's stored values and the sign-in service. Several tests first seed the sign-in
 * service or the server, so that an e-mail is known to one side only; that decides between the
 * create and existing-account steps and which message is shown. Every test uses its own e-mail
 * address.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import androidx.navigation.Navigation;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Accounts: first run, sign-in, guest, password reset, account settings, sign out,
 * the home page and the nav bar, through the real screens and the stub server.
 */
@Config(qualifiers = "h1200dp")
public class AccountTest extends AccountAppTest
{
    /**
     * Launches the app and moves from the first-run home screen to the e-mail step with the
     * get-started button; tests that begin signed out start here.
     */
    private void toEmailStep()
    {
        launch();
        waitForScreen(R.id.first_time_home);
        click(R.id.button_get_started);
        waitForScreen(R.id.first_time_email);
    }

    /**
     * Starts signed in as the given e-mail, then opens account settings with the nav bar's more
     * button.
     */
    private void openAccountSettings(String email)
    {
        startSignedIn(email);
        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);
    }

    /**
     * Builds on openAccountSettings, then taps the row whose text is strRow and waits for
     * destinationID, the screen that row is expected to open.
     */
    private void openSetting(String email, String strRow, int destinationID)
    {
        openAccountSettings(email);
        row(strRow).performClick();
        waitForScreen(destinationID);
    }

    /**
     * Reads the URL the home screen's web view last loaded from its Robolectric shadow, so it
     * shows the app's own loads, including about:blank after a failed page is blanked.
     */
    private String homePageURL()
    {
        return shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void newEmailCreatesAccountThenProfileThenHomePage() throws Exception
    {
        toEmailStep();
        type(R.id.email, "ann@new.example");
        click(R.id.next);
        waitForScreen(R.id.first_time_create);
        type(R.id.password, PASSWORD);
        type(R.id.verify, PASSWORD);
        click(R.id.next);
        waitForScreen(R.id.first_time_profile);
        type(R.id.name, "Ann Lee");
        type(R.id.phone, "(217) 555-0123");
        click(R.id.done);
        waitForScreen(R.id.home_screen);

        JSONObject user = serverUser("ann@new.example");
        assertEquals("Ann Lee", user.getString("name"));
        // The phone is stored as digits only: (217) 555-0123 reaches the server as 2175550123.
        assertEquals("2175550123", user.getString("phone"));
        // The notifications flag may reach the server after the screen has changed, so this polls
        // the server user instead of asserting at once.
        waitFor("notifications on", () -> user.optBoolean("notifications"));
        // The uid the activity stores must be the id the server gave the new user.
        assertEquals(user.getInt("id"), activity.getInt("uid"));

        String url = homePageURL();
        // The home page is the server address plus /home?data=; once decoded, the query holds the
        // user's data with the e-mail as a JSON field.
        assertTrue(url, url.startsWith(activity.getResources().getString(R.string.server_address) + "/home?data="));
        assertTrue(URLDecoder.decode(url, StandardCharsets.UTF_8).contains("\"email\":\"ann@new.example\""));
        // Fetching that URL from the stub server greets the user by the profile name just entered.
        assertTrue(httpRequest(url, null).contains("Welcome back, Ann Lee!"));
    }

    @Test
    public void homePageLocationRequestIsAnsweredOnceThePermissionIsGranted()
    {
        startSignedIn("gps@home.example");
        Boolean[] answer = { null };
        String origin = activity.getResources().getString(R.string.server_address);
        // Calls the web chrome client's geolocation prompt directly; the callback stores the allow
        // flag in answer, so the test can see whether and when the prompt is answered.
        shadowOf((WebView) view(R.id.webview)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answer[0] = allow);
        // Without the permission, the activity requests it with code 3 and leaves the prompt
        // unanswered until a result arrives.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(answer[0]);

        // The permission is granted both in the shadow application and in the result passed to
        // onRequestPermissionsResult, which uses the same code 3.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(3, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, new int[]{ PackageManager.PERMISSION_GRANTED });
        // The answer is checked only after settle, so queued work can still give it.
        settle();
        assertEquals(Boolean.TRUE, answer[0]);
    }

    @Test
    public void homePageCameraRequestIsGranted()
    {
        startSignedIn("cam@home.example");
        String[] granted = { null };
        boolean[] denied = { false };
        Uri origin = Uri.parse(activity.getResources().getString(R.string.server_address));
        // A stub PermissionRequest from the server's own origin that asks for video capture; grant
        // and deny only record what the client did.
        shadowOf((WebView) view(R.id.webview)).getWebChromeClient().onPermissionRequest(new PermissionRequest()
        {
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { denied[0] = true; }
        });
        // The client grants the requested camera resource at once and never calls deny.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        assertFalse(denied[0]);
    }

    @Test
    public void homePageThatKeepsFailingStaysBlankUntilRefreshed()
    {
        startSignedIn("off@home.example");
        WebView web = (WebView) view(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = homePageURL();

        // offline: the failed page is blanked and the home page tried once more
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", homePageURL());
        // When about:blank finishes after the first failure, the home URL is loaded again.
        client.onPageFinished(web, "about:blank");
        assertEquals(url, homePageURL());
        // A second failure of that retried load is blanked as well, but this time the finished
        // about:blank does not reload, so the page stays blank.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        client.onPageFinished(web, "about:blank");
        assertEquals("about:blank", homePageURL());

        // A profile change notification with true is the refresh that brings the home URL back.
        activity.notifyProfileChanged(true);
        settle();
        assertEquals(url, homePageURL());
    }

    @Test
    public void leavingTheHomePageAtOnceIsSafe()
    {
        startSignedIn("quick@home.example");
        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);
        // Runs the main looper 600 ms past the switch so that delayed work started before leaving
        // the home page still fires; the destination must still be account settings afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(R.id.account_settings, destination());
    }

    @Test
    public void existingEmailSignsInAfterAWrongPassword() throws Exception
    {
        // The account exists in both the sign-in service and the server, so the e-mail step leads
        // to the existing-account screen.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@old.example", PASSWORD);
        // The server's li reply gives the user_id that the activity is expected to hold as uid.
        int uid = serverPost("li", "email=bob@old.example").getInt("user_id");
        toEmailStep();
        type(R.id.email, "bob@old.example");
        click(R.id.next);
        waitForScreen(R.id.first_time_existing);
        // uid is already set at the existing-account step, before any password is checked.
        assertEquals(uid, activity.getInt("uid"));

        type(R.id.password, "wrong-password");
        click(R.id.next);
        // A wrong password shows the sign-in service's message in a dialog, and the screen does
        // not change.
        assertEquals("The password specified is invalid.", dialogMessage());
        assertEquals(R.id.first_time_existing, destination());

        // Dismissing the dialog with its positive button lets the password be typed again.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        type(R.id.password, PASSWORD);
        click(R.id.next);
        waitForScreen(R.id.home_screen);
        assertEquals(uid, activity.getInt("uid"));
    }

    @Test
    public void entryRulesShowTheirMessages()
    {
        toEmailStep();
        type(R.id.email, "ann@bad");
        click(R.id.next);
        assertEquals("The e-mail address you've entered doesn't appear to be valid!", dialogMessage());
        // The malformed address is refused on the device: nothing reaches the server log.
        assertTrue(server.log().isEmpty());

        // known to the sign-in service, not to the server: create is refused there
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cat@taken.example", PASSWORD);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        type(R.id.email, "cat@taken.example");
        click(R.id.next);
        waitForScreen(R.id.first_time_create);
        // abc12 has five characters, one short of the six-character minimum.
        type(R.id.password, "abc12");
        type(R.id.verify, "abc12");
        click(R.id.next);
        assertEquals("Password must be at least six characters long!", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        type(R.id.password, PASSWORD);
        // Verify differs only by a trailing character; the length is checked first, so this check
        // is reached only with a long enough password.
        type(R.id.verify, PASSWORD + "x");
        click(R.id.next);
        assertEquals("Passwords don't match!", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        type(R.id.verify, PASSWORD);
        click(R.id.next);
        // The account is created only after both checks on the device pass; the sign-in service
        // then refuses the address already registered there, and the create screen stays open.
        assertEquals("The e-mail address specified is already in use!", dialogMessage());
        assertEquals(R.id.first_time_create, destination());
    }

    @Test
    public void passwordResetAnswersWithItsMessage() throws Exception
    {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dan@reset.example", PASSWORD);
        // dan is known to both sides, so the reset e-mail is sent successfully.
        serverPost("li", "email=dan@reset.example");
        // a user of the server whom the sign-in service does not know
        serverPost("li", "email=eve@nowhere.example");
        toEmailStep();
        type(R.id.email, "dan@reset.example");
        click(R.id.next);
        waitForScreen(R.id.first_time_existing);

        click(R.id.reset);
        // The success text appears in the app's message box, not in a dialog.
        assertEquals("The e-mail address registered with this account has been sent a password reset e-mail.", messageBox());

        click(R.id.message_box_ok);
        click(R.id.back);
        waitForScreen(R.id.first_time_email);
        type(R.id.email, "eve@nowhere.example");
        click(R.id.next);
        waitForScreen(R.id.first_time_existing);
        click(R.id.reset);
        // eve exists only on the server, so the reset fails and shows the connection message.
        assertEquals("There was a problem sending the password reset e-mail. Check your Internet connection and try again.", messageBox());
    }

    @Test
    public void guestReachesHomePageAndIsSentToEmailStepForHistoryRewardsMore() throws Exception
    {
        launch();
        waitForScreen(R.id.first_time_home);
        click(R.id.skip);
        waitForScreen(R.id.home_screen);

        // A guest's home URL carries no e-mail in its data.
        assertFalse(URLDecoder.decode(homePageURL(), StandardCharsets.UTF_8).contains("email"));
        assertTrue(httpRequest(homePageURL(), null).contains("<h1>Welcome!</h1>"));
        // Skipping sign-in creates no server user.
        assertEquals(0, server.state("users").length());

        // History, rewards and more each need an account: the tab opens the e-mail step, and back
        // returns to the home screen.
        for (int tab : new int[] { R.id.nav_button_history, R.id.nav_button_loyalty, R.id.nav_button_more })
        {
            click(tab);
            waitForScreen(R.id.first_time_email);
            click(R.id.back);
            waitForScreen(R.id.home_screen);
        }
    }

    @Test
    public void storedLoginStartsOnHomePage()
    {
        startSignedIn("fay@start.example");
        // The first request in the server log starts with li?, so sign-in comes before any other
        // call.
        assertTrue(server.log().get(0).startsWith("li?"));
        assertEquals(serverUser("fay@start.example").optInt("id"), activity.getInt("uid"));
    }

    @Test
    public void storedLoginRefusedIsForgottenOnFirstRun()
    {
        // the password was changed elsewhere
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("gil@start.example", PASSWORD);
        // Stored credentials with autologin on, whose password the sign-in service refuses.
        prefs().edit().putString("username", "gil@start.example").putString("password", "changed-elsewhere").putBoolean("autologin", true).commit();
        launch();
        waitForScreen(R.id.first_time_home);
        // The refused login clears the stored password and autologin and lands on first run
        // without any server request.
        assertNull(activity.getString("password"));
        assertFalse(activity.getBoolean("autologin"));
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void profileChangeIsSaved()
    {
        openSetting("gus@profile.example", "Account Profile", R.id.account_settings_profile);

        type(R.id.name, "Gus Ray");
        // 555-01 has too few digits, so done brings up the message box instead of saving.
        type(R.id.phone, "555-01");
        click(R.id.done);
        assertEquals("Please enter a valid ten digit phone number so we can contact you if there is a problem with your order.", messageBox());
        click(R.id.message_box_ok);

        // A leading 1 is dropped: 1 217 555 0199 becomes the ten digits 2175550199, saved on the
        // server and as profile_phone.
        type(R.id.phone, "1 217 555 0199");
        click(R.id.done);
        waitForScreen(R.id.account_settings);
        assertEquals("Gus Ray", serverUser("gus@profile.example").optString("name"));
        assertEquals("2175550199", serverUser("gus@profile.example").optString("phone"));
        assertEquals("2175550199", activity.getString("profile_phone"));
    }

    @Test
    public void emailChangeNeedsThePasswordIsSavedAndAnAddressInUseRefused()
    {
        // This address exists only in the sign-in service, so it is later refused as taken.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@email.example", PASSWORD);
        openSetting("hal@email.example", "Change E-mail Address", R.id.account_settings_email);

        type(R.id.email, "hal@new.example");
        type(R.id.password, "not-the-password");
        click(R.id.done);
        // A wrong password stops the change before anything is saved, so username is still the old
        // address.
        assertEquals("The password is incorrect!", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("hal@email.example", activity.getString("username"));

        type(R.id.password, PASSWORD);
        type(R.id.email, "taken@email.example");
        click(R.id.done);
        // An address already in use fails with the connection message rather than a specific one.
        assertEquals("There was a problem setting your new e-mail address. Check your Internet connection and try again.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        type(R.id.email, "hal@new.example");
        click(R.id.done);
        waitForScreen(R.id.account_settings);
        // On success the stored username, the server user and the sign-in service all use the new
        // address with the unchanged password.
        assertEquals("hal@new.example", activity.getString("username"));
        assertNotNull(serverUser("hal@new.example"));
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("hal@new.example", PASSWORD).isSuccessful());
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword()
    {
        openSetting("ivy@password.example", "Change Password", R.id.account_settings_password);

        type(R.id.current_password, "not-the-password");
        type(R.id.new_password, "newsecret");
        type(R.id.verify_password, "newsecret");
        click(R.id.done);
        // The current password is checked before anything changes; after the dialog, only that
        // field is retyped.
        assertEquals("The current password is incorrect!", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        type(R.id.current_password, PASSWORD);
        click(R.id.done);
        waitForScreen(R.id.account_settings);
        assertEquals("Password changed successfully!", messageBox());
        // The new password replaces the stored one, and the sign-in service accepts it.
        assertEquals("newsecret", activity.getString("password"));
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ivy@password.example", "newsecret").isSuccessful());
    }

    @Test
    public void notificationsSwitchSendsUp()
    {
        openAccountSettings("jo@notify.example");
        CheckBox box = row("Allow Notifications").findViewById(R.id.checkbox);
        // A new account's switch starts off.
        assertFalse(box.isChecked());

        // Each tap sends an up request whose value is 1 or 0; the last log entry must carry
        // value=0.
        box.performClick();
        waitFor("up value=1", () -> serverUser("jo@notify.example").optBoolean("notifications"));
        assertTrue(activity.getBoolean("allow_notifications"));
        box.performClick();
        waitFor("up value=0", () -> !serverUser("jo@notify.example").optBoolean("notifications"));
        assertTrue(server.log().get(server.log().size() - 1).contains("name=notifications&value=0"));
    }

    /**
     * Sets the notifications flag directly on the stub server's user record, wrapping the checked
     * JSON exception so tests can call it without a throws clause.
     */
    private void serverUserSet(String email, boolean bNotifications)
    {
        try
        {
            serverUser(email).put("notifications", bNotifications);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void notificationsOffInThePhoneTurnTheSwitchOff()
    {
        startSignedIn("kim@notify.example");
        serverUserSet("kim@notify.example", true);
        activity.setBoolean("allow_notifications", true);
        // The server and the app say on, but the phone's notification setting is off.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);

        // Opening account settings detects the phone setting and sends value 0 to the server by
        // itself.
        waitFor("up value=0", () -> !serverUser("kim@notify.example").optBoolean("notifications"));
        CheckBox box = row("Allow Notifications").findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        // Turning the switch on while the phone blocks notifications shows the message and leaves
        // both the box and allow_notifications off.
        box.performClick();
        settle();
        assertEquals("You will have to enable notifications in your phone settings for this app before we can send you notifications.", dialogMessage());
        assertFalse(box.isChecked());
        assertFalse(activity.getBoolean("allow_notifications"));
    }

    @Test
    public void signOutReturnsToFirstRun()
    {
        openAccountSettings("lee@signout.example");
        // The sign out row acts through its cancel view, and the confirmation dialog must be
        // accepted.
        row("SIGN OUT").findViewById(R.id.cancel).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        waitForScreen(R.id.first_time_home);
        // Signing out clears username, resets uid to 0 and signs out of the sign-in service.
        assertNull(activity.getString("username"));
        assertEquals(0, activity.getInt("uid"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void navBarMovesBetweenTabs()
    {
        startSignedIn("max@tabs.example");
        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);
        // m_iNavButton follows the selected tab.
        assertEquals(NavManager.VIEW_ACCOUNT_SETTINGS, activity.m_iNavButton);
        // the screen left is popped, not kept under the new one
        assertNull(Navigation.findNavController(activity, R.id.nav_host_fragment).getPreviousBackStackEntry());
        click(R.id.nav_button_home);
        waitForScreen(R.id.home_screen);
        assertEquals(NavManager.VIEW_HOME_SCREEN, activity.m_iNavButton);

        // the order, history and rewards screens belong to other parts: only the move is checked
        int[][] tabs = { { R.id.nav_button_order, R.id.order_locations, NavManager.VIEW_ORDER_LOCATIONS },
                { R.id.nav_button_history, R.id.order_history, NavManager.VIEW_ORDER_HISTORY },
                { R.id.nav_button_loyalty, R.id.rewards, NavManager.VIEW_REWARDS } };
        // Each row holds the button, the expected destination and the NavManager view; after each
        // move the test returns home by calling doNavigate directly.
        for (int[] tab : tabs)
        {
            // The tab is clicked and the destination checked at once, without waiting, so the move
            // must be immediate.
            view(tab[0]).performClick();
            assertEquals(tab[1], destination());
            assertEquals(tab[2], activity.m_nav.getCurrentView());
            activity.m_nav.doNavigate(NavManager.VIEW_HOME_SCREEN, null, false);
            waitForScreen(R.id.home_screen);
        }
    }

    @Test
    public void appSettingsComeFromTheServer() throws Exception
    {
        // The server settings are changed before sign-in: rewards off hides the loyalty tab, and
        // prepaid on sets m_bPrepaid.
        server.m_data.getJSONObject("settings").put("rewards_enabled", false).put("prepaid", true);
        startSignedIn("ned@settings.example");
        assertEquals(View.GONE, view(R.id.nav_button_loyalty).getVisibility());

        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);
        assertTrue(activity.m_bPrepaid);
        // The prepaid row's text includes a newline and a tap hint, so the full text is matched.
        assertNotNull(row("Prepaid / Gift Cards \nTap to add or change "));

        // prepaid turned off: the refreshed list drops the row
        activity.m_bPrepaid = false;
        activity.notifyProfileChanged(true);
        settle();
        // After the refresh, no text in the table contains Prepaid.
        assertNull(textView(view(R.id.table), "Prepaid"));
    }
}
