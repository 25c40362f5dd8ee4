package com.lorvaro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * The app's only activity. It holds the app state that the screens read and write as fields,
 * talks to the ordering server, and hands each server answer to the screen in front as a
 * broadcast through that fragment's recieveBroadcast.
 */
public class MainActivity extends AppCompatActivity
{
    // ---------------------------------------------------------------------------------------
    // navigation and overlays

    public NavManager m_nav;
    /**
     * The highlighted nav bar button (a NavManager VIEW_ id).
     */
    public int m_iNavButton = NavManager.VIEW_HOME_SCREEN;

    public View m_progress;
    public View m_message_box;
    public View m_order_confirmation_box;
    public View m_presence;
    public View m_card_reader_activity;
    public View m_receipt;

    // ---------------------------------------------------------------------------------------
    // theme

    public Drawable m_themeCard;
    public Drawable m_themeCardButton;
    public Drawable m_themeEntryBubble;
    public Drawable m_themeGroupButton;
    public Drawable m_themeGroupButtonSelected;
    public Drawable m_themeTipButton;
    public Drawable m_themeTipButtonSelected;
    public Drawable m_themeLocationRewardDetail;

    // ---------------------------------------------------------------------------------------
    // app settings

    public boolean m_bIsDebug = false;
    public String m_strDeviceID;
    /**
     * App flavour: 1 is the plain ordering app.
     */
    public int m_iProductID = 1;

    // ---------------------------------------------------------------------------------------
    // server

    private static final String PREFS_NAME = "lorvaro";
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ((MainApplication) getApplication()).m_activity = this;

        m_progress = findViewById(R.id.overlay_progress);
        m_message_box = findViewById(R.id.overlay_message_box);
        m_order_confirmation_box = findViewById(R.id.overlay_order_confirmation);
        m_presence = findViewById(R.id.overlay_presence);
        m_card_reader_activity = findViewById(R.id.overlay_card_reader);
        m_receipt = findViewById(R.id.overlay_receipt);

        m_nav = new NavManager(this);

        m_strDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        loadTheme();

        findViewById(R.id.message_box_ok).setOnClickListener(v -> m_message_box.setVisibility(View.GONE));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                m_nav.doNavigateUp();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The NavController of the FragmentContainerView exists only after onCreate, so the first
        // screen is chosen here.
        if (savedInstanceState == null)
            doStart();
    }

    @Override
    protected void onDestroy()
    {
        MainApplication app = (MainApplication) getApplication();
        if (app.m_activity == this)
            app.m_activity = null;
        super.onDestroy();
    }

    /**
     * Chooses the first screen: a stored login signs in again, otherwise the first-run screen.
     */
    private void doStart()
    {
        if (getString("username") != null && getString("password") != null && getBoolean("autologin"))
            doTryLogin();
        else
            m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_HOME, null, false);
    }

    // ---------------------------------------------------------------------------------------
    // screens and broadcasts

    public static void hideKeyboard(Activity activity)
    {
        if (activity == null)
            return;

        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The screen currently shown by the navigation host, or null before the first one.
     */
    public Fragment getForegroundFragment()
    {
        Fragment host = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (!(host instanceof NavHostFragment))
            return null;
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Hands an intent to the foreground screen's own recieveBroadcast. Intents for the activity
     * itself (action "MainActivity") are handled here; this may run on any thread.
     */
    public void recieveBroadcast(Context context, Intent intent)
    {
        if ("MainActivity".equals(intent.getAction()))
        {
            runOnUiThread(() -> onActivityBroadcast(intent));
            return;
        }

        runOnUiThread(() ->
        {
            Fragment frag = getForegroundFragment();
            if (frag == null)
                return;
            try
            {
                frag.getClass().getMethod("recieveBroadcast", Context.class, Intent.class).invoke(frag, context, intent);
            }
            catch (NoSuchMethodException e)
            {
                Timber.d("%s takes no broadcasts", frag.getClass().getSimpleName());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Sends extras to the screen in front.
     */
    void broadcast(Intent intent)
    {
        recieveBroadcast(this, intent);
    }

    /**
     * Request code 3 is the home page's location request, which home_screen answers on
     * "gps_permission".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3)
            broadcastFlag("gps_permission", true);
    }

    private void onActivityBroadcast(Intent intent)
    {
        onAccountBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------
    // preferences

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key)
    {
        return getPrefs().getString(key, null);
    }

    public void setString(String key, String value)
    {
        if (value == null)
            getPrefs().edit().remove(key).apply();
        else
            getPrefs().edit().putString(key, value).apply();
    }

    public int getInt(String key)
    {
        return getPrefs().getInt(key, 0);
    }

    public void setInt(String key, int value)
    {
        getPrefs().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key)
    {
        return getPrefs().getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value)
    {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public void removePref(String key)
    {
        getPrefs().edit().remove(key).apply();
    }

    // ---------------------------------------------------------------------------------------
    // theme

    private Drawable makeThemeShape(int colorRes, float radiusDp, int strokeColorRes)
    {
        GradientDrawable d = new GradientDrawable();
        d.setColor(ContextCompat.getColor(this, colorRes));
        d.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        if (strokeColorRes != 0)
            d.setStroke((int) getResources().getDisplayMetrics().density, ContextCompat.getColor(this, strokeColorRes));
        return d;
    }

    private void loadTheme()
    {
        m_themeCard = makeThemeShape(R.color.colorEntry, 8, 0);
        m_themeCardButton = makeThemeShape(R.color.colorCardButtonSubtle, 8, 0);
        m_themeEntryBubble = makeThemeShape(R.color.colorEntry, 6, R.color.colorCardTextSubtle);
        m_themeGroupButton = makeThemeShape(R.color.colorGroupButton, 6, 0);
        m_themeGroupButtonSelected = makeThemeShape(R.color.colorGroupButtonSelected, 6, 0);
        m_themeTipButton = makeThemeShape(R.color.colorGroupButton, 6, 0);
        m_themeTipButtonSelected = makeThemeShape(R.color.colorGroupButtonSelected, 6, 0);
        m_themeLocationRewardDetail = makeThemeShape(R.color.colorTableBackground, 6, 0);
    }

    public int getThemeColor(int colorRes)
    {
        return ContextCompat.getColor(this, colorRes);
    }

    /**
     * Gives a cell its background colour value; 0 (Color.TRANSPARENT, as the screens pass it)
     * keeps the background the layout has.
     */
    public void setLayoutTheme(View v, int bgColor)
    {
        if (v != null && bgColor != 0)
            v.setBackgroundColor(bgColor);
    }

    // ---------------------------------------------------------------------------------------
    // messages

    public void showProgress(String msg)
    {
        ((TextView) findViewById(R.id.progress_text)).setText(msg);
        m_progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        m_progress.setVisibility(View.GONE);
    }

    /**
     * Shows the message box on the next turn of the main loop, so that a screen may still
     * navigate away right after asking for it.
     */
    public void showMessageBox(String title, String msg)
    {
        m_handler.post(() ->
        {
            ((TextView) findViewById(R.id.message_box_title)).setText(title);
            ((TextView) findViewById(R.id.message_box_text)).setText(msg);
            m_message_box.setVisibility(View.VISIBLE);
        });
    }

    public void doError(String msg, boolean bServer)
    {
        doErrorDialog("Error", msg, bServer, null);
    }

    public void doErrorDialog(String title, String msg, boolean bServer, Runnable onOk)
    {
        if (isFinishing())
            return;
        hideProgress();
        new AlertDialog.Builder(this)
                .setTitle(title == null ? "Error" : title)
                .setMessage(msg == null ? "An unexpected error occurred." : msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) ->
                {
                    if (onOk != null)
                        onOk.run();
                })
                .show();
    }

    // ---------------------------------------------------------------------------------------
    // app info

    public String getAppVersion()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String getEncodedQueryParamValue(String value)
    {
        try
        {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // server messaging

    /**
     * POSTs form-encoded parameters to <server address>/<command> off the main thread and hands
     * the JSON answer, or null when there was none, to onServerReply on the main thread.
     */
    private void postServerMessage(String strCommand, String strParams)
    {
        final String strBody = addSessionParams(strParams);
        final String strURL = getResources().getString(R.string.server_address) + "/" + strCommand;
        m_executor.execute(() ->
        {
            JSONObject reply = null;
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream os = conn.getOutputStream())
                {
                    os.write(strBody.getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() == 200)
                {
                    try (InputStream is = conn.getInputStream())
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) > 0)
                            bytes.write(buf, 0, n);
                        reply = Helpers.JSONObjectFromString(bytes.toString("UTF-8"));
                    }
                }
                conn.disconnect();
            }
            catch (Exception e)
            {
                Timber.d(e, "server message %s failed", strCommand);
            }
            final JSONObject result = reply;
            m_handler.post(() -> onServerReply(strCommand, strParams, result));
        });
    }

    /**
     * The user id and device id go with every message.
     */
    private String addSessionParams(String strParams)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("uid=").append(getInt("uid"));
        sb.append("&did=").append(getEncodedQueryParamValue(m_strDeviceID));
        if (strParams != null && strParams.length() > 0)
            sb.append('&').append(strParams);
        return sb.toString();
    }

    public void DirectPostServerMessage(String strCommand, String strParams)
    {
        postServerMessage(strCommand, strParams);
    }

    /**
     * Like DirectPostServerMessage, for requests made before the user has signed in; the extra
     * parameters, when given, are added to the others.
     */
    public void DirectPostServerMessageWithAuth(String strCommand, String strParams, String strExtra)
    {
        if (strExtra != null && strExtra.length() > 0)
            strParams = (strParams == null || strParams.length() == 0) ? strExtra : strParams + "&" + strExtra;
        postServerMessage(strCommand, strParams);
    }

    /**
     * Server answers become broadcast extras for the screen in front. A missing answer (no
     * connection) or one with "error" reports the error in the form each request's screen reads.
     */
    private void onServerReply(String strCommand, String strParams, JSONObject reply)
    {
        if (onAccountReply(strCommand, strParams, reply) ||
                onLocationReply(strCommand, strParams, reply) ||
                onMenuReply(strCommand, strParams, reply) ||
                onOrderReply(strCommand, strParams, reply) ||
                onAddressReply(strCommand, strParams, reply) ||
                onPaymentReply(strCommand, strParams, reply) ||
                onHistoryReply(strCommand, strParams, reply))
            return;
        Timber.d("no handler for the answer to %s", strCommand);
    }

    // =======================================================================================
    // region accounts

    /**
     * The username first_time_home stores for a guest, who has no account.
     */
    static final String GUEST_USERNAME = "newuser@orderapp.example";

    public ArrayList<String> m_arrayHomeURLs = new ArrayList<>();
    public boolean m_bRewardsEnabled = false;
    public boolean m_bPrepaid = false;
    public boolean m_bKioskMode = false;
    public int m_iSingleLocationID = 0;
    public int m_iHouseAccountSingleLocationID = 0;
    /**
     * Queued messages (command, parameters) waiting for the user's server id.
     */
    private final ArrayList<String[]> m_arrayQueuedMessages = new ArrayList<>();

    /**
     * Sends a message whose answer no screen waits for. Until the user has a server id (a new
     * account before its profile is saved) it waits in the queue, and goes out once there is one.
     */
    public void QueueServerMessage(String strCommand, String strParams)
    {
        if (getInt("uid") > 0)
            DirectPostServerMessage(strCommand, strParams);
        else
            m_arrayQueuedMessages.add(new String[] { strCommand, strParams });
    }

    private void sendQueuedServerMessages()
    {
        if (getInt("uid") <= 0)
            return;
        for (String[] msg : m_arrayQueuedMessages)
            DirectPostServerMessage(msg[0], msg[1]);
        m_arrayQueuedMessages.clear();
    }

    /**
     * Signed in at the sign-in service with a real account (not as a guest).
     */
    private boolean isSignedIn()
    {
        String strUsername = getString("username");
        return strUsername != null && !strUsername.equals(GUEST_USERNAME) &&
                com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    private void broadcastFlag(String strName, boolean bValue)
    {
        Intent i = new Intent("server");
        i.putExtra(strName, bValue);
        broadcast(i);
    }

    /**
     * Home's "working" sign, while a login started there runs (other screens take any broadcast
     * for their own answer).
     */
    private void showWorking(boolean bWorking)
    {
        if (getForegroundFragment() instanceof home)
            broadcastFlag("working", bWorking);
    }

    /**
     * Logs in with the stored username and password while home shows that it is working: a
     * guest straight at the server, an account first at the sign-in service. A stored login the
     * sign-in service refuses is forgotten and the first-run screen shown.
     */
    public void doTryLogin()
    {
        showWorking(true);

        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        if (GUEST_USERNAME.equals(getString("username")))
        {
            auth.signOut();
            doLogin(true, false);
            return;
        }

        auth.signInWithEmailAndPassword(getString("username"), getString("password")).addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
                doLogin(true, false);
            else
            {
                showWorking(false);
                setString("password", null);
                setBoolean("autologin", false);
                m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_HOME, null, false);
            }
        });
    }

    /**
     * Logs in at the server as the signed-in user (a guest without e-mail) and gets the app
     * settings; the answer (onAccountReply) goes on to the screen that asked for the login, or
     * the home page.
     */
    public void doLogin(boolean bRemember, boolean bNewAccount)
    {
        setBoolean("autologin", bRemember);
        showProgress("Logging in...");

        String strUsername = getString("username");
        if (strUsername == null || strUsername.equals(GUEST_USERNAME))
            DirectPostServerMessage("li", null);
        else
            DirectPostServerMessage("li", "email=" + getEncodedQueryParamValue(strUsername));
    }

    public void doLogout()
    {
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        setString("username", null);
        setString("password", null);
        setBoolean("autologin", false);
        removePref("uid");
        removePref("profile_name");
        removePref("profile_note");
        removePref("profile_phone");
        m_arrayQueuedMessages.clear();
        if (m_oOrder != null)
            doResetOrderData();

        m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_HOME, null, false);
    }

    public void sendResetPasswordEmail()
    {
        showProgress("Sending password reset e-mail...");
        com.google.firebase.auth.FirebaseAuth.getInstance().sendPasswordResetEmail(getString("username")).addOnCompleteListener(task ->
                broadcastFlag(task.isSuccessful() ? "reset_success" : "reset_failed", true));
    }

    /**
     * Sends the profile to the server; false when no account is signed in. The answer comes as
     * the broadcast "success".
     */
    public boolean setProfile(String strName, String strNote, String strPhone)
    {
        if (!isSignedIn())
            return false;

        showProgress("Saving profile...");
        DirectPostServerMessage("sp", String.format(java.util.Locale.US, "email=%s&name=%s&note=%s&phone=%s",
                getEncodedQueryParamValue(getString("username")), getEncodedQueryParamValue(strName),
                getEncodedQueryParamValue(strNote), getEncodedQueryParamValue(getCleanPhoneNumber(strPhone))));
        return true;
    }

    /**
     * The ten digits of a phone number (a leading country code 1 dropped), or null when there
     * are not ten.
     */
    public String getCleanPhoneNumber(String strPhone)
    {
        if (strPhone == null)
            return null;

        String strDigits = strPhone.replaceAll("[^0-9]", "");
        if (strDigits.length() == 11 && strDigits.startsWith("1"))
            strDigits = strDigits.substring(1);
        return strDigits.length() == 10 ? strDigits : null;
    }

    /**
     * The signed-in account, about to change (progress shown); null, with "success" false
     * broadcast, when there is none.
     */
    private com.google.firebase.auth.FirebaseUser getChangingUser(String strProgress)
    {
        com.google.firebase.auth.FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            broadcastFlag("success", false);
        else
            showProgress(strProgress);
        return user;
    }

    /**
     * Changes the account's e-mail address at the sign-in service, then at the server; the
     * answer comes as the broadcast "success".
     */
    public void setNewUsername(String strEmail)
    {
        com.google.firebase.auth.FirebaseUser user = getChangingUser("Changing e-mail address...");
        if (user == null)
            return;

        user.updateEmail(strEmail).addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
                DirectPostServerMessage("ce", "email=" + getEncodedQueryParamValue(strEmail));
            else
                broadcastFlag("success", false);
        });
    }

    public void setNewPassword(String strPassword)
    {
        com.google.firebase.auth.FirebaseUser user = getChangingUser("Changing password...");
        if (user == null)
            return;

        user.updatePassword(strPassword).addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
                setString("password", strPassword);
            broadcastFlag("success", task.isSuccessful());
        });
    }

    /**
     * The account on this device has changed: its push token goes to the server for it (queued
     * until the account has a server id), and with bRefresh the screen in front refreshes.
     */
    public void notifyProfileChanged(boolean bRefresh)
    {
        String strToken = getString("fcm_token");
        if (strToken != null)
            QueueServerMessage("up", "name=fcm_token&value=" + getEncodedQueryParamValue(strToken));

        if (bRefresh)
            broadcastFlag("refresh", true);
    }

    /**
     * Notifications allowed in the app but turned off for it in the phone's settings are turned
     * off in the app and at the server too.
     */
    public void syncNotificationSetting()
    {
        if (getBoolean("allow_notifications") && !areSystemNotificationsEnabled())
        {
            setBoolean("allow_notifications", false);
            QueueServerMessage("up", "name=notifications&value=0");
        }
    }

    public boolean areSystemNotificationsEnabled()
    {
        return androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * A chooser of the e-mail apps only, each given the source intent.
     */
    public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle)
    {
        ArrayList<Intent> intents = new ArrayList<>();
        Intent mailto = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        for (android.content.pm.ResolveInfo info : getPackageManager().queryIntentActivities(mailto, 0))
        {
            Intent i = new Intent(source);
            i.setPackage(info.activityInfo.packageName);
            intents.add(i);
        }
        if (intents.isEmpty())
            throw new android.content.ActivityNotFoundException("no e-mail app");

        Intent chooser = Intent.createChooser(intents.remove(0), chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        return chooser;
    }

    public void serverLog(String strLine)
    {
        QueueServerMessage("lg", "line=" + getEncodedQueryParamValue(strLine));
    }

    /**
     * The app settings of the login answer. Home page addresses without a scheme are pages of
     * the ordering server itself.
     */
    private void setAppSettings(JSONObject settings)
    {
        if (settings == null)
            return;

        m_arrayHomeURLs = new ArrayList<>();
        JSONArray urls = settings.optJSONArray("home_urls");
        for (int i = 0; urls != null && i < urls.length(); i++)
        {
            String strURL = urls.optString(i);
            if (!strURL.contains("://"))
                strURL = getResources().getString(R.string.server_address) + "/" + strURL;
            m_arrayHomeURLs.add(strURL);
        }
        m_bRewardsEnabled = settings.optBoolean("rewards_enabled", false);
        m_bPrepaid = settings.optBoolean("prepaid", false);
        m_bKioskMode = settings.optBoolean("kiosk", false);
        m_iSingleLocationID = settings.optInt("single_location_id", 0);
        m_iHouseAccountSingleLocationID = settings.optInt("house_account_location_id", 0);
    }

    /**
     * The user of an answer: server id and profile.
     */
    private void setUser(JSONObject reply)
    {
        int iUserID = reply.optInt("user_id", 0);
        if (iUserID > 0)
            setInt("uid", iUserID);
        else
            removePref("uid");
        if (reply.has("email"))
        {
            setString("profile_name", reply.optString("name", ""));
            setString("profile_note", reply.optString("note", ""));
            setString("profile_phone", reply.optString("phone", ""));
        }
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onAccountReply(String strCommand, String strParams, JSONObject reply)
    {
        boolean bSuccess = reply != null && !reply.has("error");
        switch (strCommand)
        {
            case "gu":
            {
                // no answer must not reach the e-mail screen, which would take it for a new address
                if (!bSuccess)
                {
                    doErrorDialog("Internet Error", reply == null ? "There was a problem connecting to the server." : reply.optString("error"), true, null);
                    return true;
                }
                if (reply.optInt("user_id", 0) == 0)
                    removePref("uid");
                Intent i = new Intent("server");
                i.putExtra("user_id", reply.optInt("user_id", 0));
                broadcast(i);
                return true;
            }
            case "li":
            {
                hideProgress();
                if (!bSuccess)
                {
                    showWorking(false);
                    doErrorDialog("Internet Error", "There was a problem connecting to the server.", true, () -> doLogin(true, false));
                    return true;
                }
                setUser(reply);
                if (reply.has("email"))
                    setBoolean("allow_notifications", reply.optBoolean("notifications", false));
                setAppSettings(reply.optJSONObject("settings"));
                sendQueuedServerMessages();
                downloadWallet();
                // the account's credits, for the first order after sign-in
                DirectPostServerMessage("rc", null);
                notifyProfileChanged(false);

                // back to the screen that sent the user to sign in, else the home page
                int iView = m_nav.m_iLoginParentViewID;
                m_nav.m_iLoginParentViewID = -1;
                if (iView == -1 || (m_oOrder == null && (iView == NavManager.VIEW_ORDER || iView == NavManager.VIEW_ORDER_MENU)))
                    iView = NavManager.VIEW_HOME_SCREEN;
                m_nav.doNavigate(iView, null, m_nav.isViewInStack(iView));
                return true;
            }
            case "sp":
            case "ce":
            {
                if (bSuccess)
                {
                    setUser(reply);
                    setString("username", reply.optString("email"));
                    sendQueuedServerMessages();
                }
                broadcastFlag("success", bSuccess);
                return true;
            }
            case "up":
            case "lg":
                return true;
        }
        return false;
    }

    /**
     * Intents for the activity itself: the messaging service's new push token is kept and sent
     * to the server for the signed-in user (or once one signs in).
     */
    private void onAccountBroadcast(Intent intent)
    {
        String strToken = intent.getStringExtra("fcm_token");
        if (strToken == null)
            return;

        setString("fcm_token", strToken);
        if (getInt("uid") > 0)
            DirectPostServerMessage("up", "name=fcm_token&value=" + getEncodedQueryParamValue(strToken));
    }

    // endregion accounts

    // =======================================================================================
    // region locations

    public JSONArray m_recent;
    public JSONArray m_nearby;
    public JSONArray m_arrayRewards;
    public Date m_dateLastStoreRefresh;
    public double m_dGPS_LastX = 0;
    public double m_dGPS_LastY = 0;
    public double m_dSearchArea_GPS_X = 0;
    public double m_dSearchArea_GPS_Y = 0;
    public boolean m_bFilterPickup = false;
    public boolean m_bFilterDelivery = false;
    public boolean m_bFilterCurbside = false;
    public boolean m_bFilterDine = false;
    public boolean m_bFilterOpen = false;
    public int m_iFilterDeliveryAddress = 0;
    public String m_strFilterName;
    public boolean m_bSeeAll = false;
    public int m_iCurrentVendor = 0;
    public int m_iCurrentStore = 0;
    public JSONObject m_oSelectedLocation;
    public boolean m_bPickupAvailable = false;
    public boolean m_bDeliveryAvailable = false;
    public boolean m_bCurbsideAvailable = false;
    public boolean m_bDineAvailable = false;
    public boolean m_bLocalDeliveryAvailable = false;
    public boolean m_bShippingAvailable = false;
    public boolean m_bPickupFollowMeAvailable = false;
    public boolean m_bCurbsideFollowMeAvailable = false;
    public boolean m_bBrowseMenuOnly = false;
    public boolean m_bOrderingDisabled = false;
    public boolean m_bAdvanceOrdering = false;

    /**
     * Location lists older than this are fetched again (the open state and hours move on).
     */
    private static final long LOCATION_REFRESH_MS = 15 * 60 * 1000;
    /**
     * How long a GPS fix is waited for before the screen is told (location_timeout).
     */
    private static final long LOCATION_TIMEOUT_MS = 15000;
    private static final int REQUEST_LOCATION_PERMISSION = 2;

    /**
     * The latest copy of every location the server has sent, by id.
     */
    private final java.util.HashMap<Integer, JSONObject> m_mapLocations = new java.util.HashMap<>();
    /**
     * Downloaded images by name, and the names being downloaded.
     */
    private final java.util.HashMap<String, Bitmap> m_mapImages = new java.util.HashMap<>();
    private final java.util.HashSet<String> m_setImagesLoading = new java.util.HashSet<>();
    private android.location.LocationListener m_locationListener;
    private Runnable m_runnableLocationTimeout;

    /**
     * Asks the server for the locations nearest the search area, else the last GPS fix (all of
     * them when there is neither); the answer comes as gln + json {"nearby": [...]}. Returns the
     * nearby list held now.
     */
    public JSONArray getNearbyLocations()
    {
        loadSearchArea();
        boolean bArea = m_dSearchArea_GPS_X != 0 && m_dSearchArea_GPS_Y != 0;
        DirectPostServerMessage("gn", "x=" + (bArea ? m_dSearchArea_GPS_X : m_dGPS_LastX) + "&y=" + (bArea ? m_dSearchArea_GPS_Y : m_dGPS_LastY));
        return m_nearby;
    }

    /**
     * Gets the nearby locations for the search area, or else for a new GPS fix. Without location
     * permission or with the device's location off the screen gets location_permission_error;
     * when no fix comes in time, location_timeout with the id of the visit that asked.
     */
    public void refreshNearbyLocations()
    {
        loadSearchArea();
        if (m_dSearchArea_GPS_X != 0 && m_dSearchArea_GPS_Y != 0)
        {
            getNearbyLocations();
            return;
        }
        if (!isAnyAppLocationServicesEnabled() || !isDeviceLocationServicesEnabled(false))
        {
            Intent i = new Intent("server");
            i.putExtra("location_permission_error", true);
            broadcast(i);
            return;
        }

        stopLocationUpdates();
        final int iViewID = m_nav.m_iViewID;
        android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        m_locationListener = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(android.location.Location location)
            {
                // one fix is enough (several providers may answer)
                if (m_locationListener != this)
                    return;
                stopLocationUpdates();
                m_dGPS_LastX = location.getLatitude();
                m_dGPS_LastY = location.getLongitude();
                getNearbyLocations();
            }
        };
        for (String strProvider : lm.getProviders(true))
            lm.requestLocationUpdates(strProvider, 0, 0, m_locationListener, Looper.getMainLooper());
        m_runnableLocationTimeout = () ->
        {
            stopLocationUpdates();
            Intent i = new Intent("server");
            i.putExtra("location_timeout", true);
            i.putExtra("id", iViewID);
            broadcast(i);
        };
        m_handler.postDelayed(m_runnableLocationTimeout, LOCATION_TIMEOUT_MS);
    }

    private void stopLocationUpdates()
    {
        if (m_locationListener != null)
            ((android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(m_locationListener);
        if (m_runnableLocationTimeout != null)
            m_handler.removeCallbacks(m_runnableLocationTimeout);
        m_locationListener = null;
        m_runnableLocationTimeout = null;
    }

    /**
     * The search area chosen earlier (first_time_location) is kept in the preferences.
     */
    private void loadSearchArea()
    {
        if (m_dSearchArea_GPS_X == 0 && getString("search_area_x") != null && getString("search_area_y") != null)
        {
            m_dSearchArea_GPS_X = Double.parseDouble(getString("search_area_x"));
            m_dSearchArea_GPS_Y = Double.parseDouble(getString("search_area_y"));
        }
    }

    /**
     * Asks the server for the locations of the user's orders and the user's rewards; the answer
     * comes as glr + json {"recent": [...], "rewards": [...]}.
     */
    public void getRecentLocations()
    {
        DirectPostServerMessage("gr", null);
    }

    /**
     * The latest copy the server sent of the location, or null.
     */
    public JSONObject getLocation(int iLocationID)
    {
        return m_mapLocations.get(iLocationID);
    }

    /**
     * Drops the location lists when they are older than LOCATION_REFRESH_MS; true when it did.
     */
    public boolean expireOutdatedLocations()
    {
        if (m_dateLastStoreRefresh == null || new Date().getTime() - m_dateLastStoreRefresh.getTime() < LOCATION_REFRESH_MS)
            return false;
        m_recent = null;
        m_nearby = null;
        m_dateLastStoreRefresh = null;
        return true;
    }

    /**
     * Today's opening hours of the location ("hours" by weekday, "1" Monday to "7" Sunday), or null
     * when it is closed today.
     */
    public String getLocationHoursForToday(JSONObject location)
    {
        int iDay = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        JSONObject hours = location == null ? null : location.optJSONObject("hours");
        JSONArray today = hours == null ? null : hours.optJSONArray(String.valueOf(iDay));
        if (today == null || today.length() < 2)
            return null;
        try
        {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US);
            return "Today's Hours: " + out.format(in.parse(today.optString(0))) + " - " + out.format(in.parse(today.optString(1)));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The location's image, or null while it is not downloaded (an "image" broadcast follows).
     */
    public Bitmap getLocationBitmap(int iLocationID)
    {
        return getCachedImage(getLocationBitmapURL(iLocationID));
    }

    /**
     * The name under which the location's image is served and cached, or null.
     */
    public String getLocationBitmapURL(int iLocationID)
    {
        JSONObject location = getLocation(iLocationID);
        return location == null ? null : location.optString("image");
    }

    /**
     * The cached image of that name; null (and a download started) when it is not cached.
     */
    public Bitmap getCachedImage(String strImage)
    {
        if (strImage == null || strImage.length() == 0)
            return null;
        Bitmap bitmap = m_mapImages.get(strImage);
        if (bitmap == null)
            cacheBitmap(strImage);
        return bitmap;
    }

    /**
     * Downloads the image from the server off the main thread and caches it; the screen in front
     * then gets "image" = its name.
     */
    public void cacheBitmap(String strImage)
    {
        if (strImage == null || strImage.length() == 0 || m_mapImages.containsKey(strImage) || !m_setImagesLoading.add(strImage))
            return;
        final String strURL = getResources().getString(R.string.server_address) + "/im?n=" + getEncodedQueryParamValue(strImage);
        m_executor.execute(() ->
        {
            Bitmap bitmap = null;
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                if (conn.getResponseCode() == 200)
                {
                    try (InputStream is = conn.getInputStream())
                    {
                        bitmap = android.graphics.BitmapFactory.decodeStream(is);
                    }
                }
                conn.disconnect();
            }
            catch (Exception e)
            {
                Timber.d(e, "image %s failed", strImage);
            }
            final Bitmap result = bitmap;
            m_handler.post(() ->
            {
                m_setImagesLoading.remove(strImage);
                if (result != null)
                {
                    m_mapImages.put(strImage, result);
                    Intent i = new Intent("server");
                    i.putExtra("image", strImage);
                    broadcast(i);
                }
            });
        });
    }

    public boolean isImageInCache(String strImage)
    {
        return m_mapImages.containsKey(strImage);
    }

    /**
     * True when the app may use the location (precise location with bFine) and the device's
     * location is on; otherwise asks for what is missing (permission, or the device's location
     * settings) and returns false. True also drops the nearby list, to be fetched for the device's
     * location.
     */
    public boolean requestLocationServices(boolean bFine)
    {
        if (!isAppLocationServicesEnabled(bFine))
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        else if (!isDeviceLocationServicesEnabled(bFine))
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        else
        {
            m_nearby = null;
            return true;
        }
        return false;
    }

    /**
     * The app holds the precise location permission, or with !bFine either location permission.
     */
    public boolean isAppLocationServicesEnabled(boolean bFine)
    {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                (!bFine && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The device's location is on (with bFine: its GPS).
     */
    public boolean isDeviceLocationServicesEnabled(boolean bFine)
    {
        android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (bFine)
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        return androidx.core.location.LocationManagerCompat.isLocationEnabled(lm);
    }

    public boolean isAnyAppLocationServicesEnabled()
    {
        return isAppLocationServicesEnabled(false);
    }

    private void storeLocations(JSONArray locations)
    {
        for (int i = 0; locations != null && i < locations.length(); i++)
        {
            JSONObject location = locations.optJSONObject(i);
            if (location != null)
                m_mapLocations.put(location.optInt("id"), location);
        }
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onLocationReply(String strCommand, String strParams, JSONObject reply)
    {
        Intent i = new Intent("server");
        boolean bError = reply == null || reply.has("error");
        switch (strCommand)
        {
            case "gn":
                i.putExtra("gln", true);
                if (!bError)
                {
                    setInt("nearby_close_range", reply.optInt("close_range"));
                    storeLocations(reply.optJSONArray("nearby"));
                }
                break;
            case "gr":
                i.putExtra("glr", true);
                if (!bError)
                    storeLocations(reply.optJSONArray("recent"));
                break;
            case "gl":
                i.putExtra("gl", true);
                if (!bError)
                    storeLocations(new JSONArray().put(reply.optJSONObject("location")));
                break;
            case "ls":
                // A new search area: the nearby list is fetched again for it.
                if (bError)
                    i.putExtra("error", reply == null ? "There was a problem connecting to the server." : reply.optString("error"));
                else
                {
                    m_dSearchArea_GPS_X = reply.optDouble("x");
                    m_dSearchArea_GPS_Y = reply.optDouble("y");
                    setString("search_area", reply.optString("name"));
                    setString("search_area_x", String.valueOf(m_dSearchArea_GPS_X));
                    setString("search_area_y", String.valueOf(m_dSearchArea_GPS_Y));
                    m_nearby = null;
                    i.putExtra("success", true);
                }
                broadcast(i);
                return true;
            default:
                return false;
        }
        if (bError)
            i.putExtra("error", true);
        else
            i.putExtra("json", reply.toString());
        broadcast(i);
        return true;
    }

    // endregion locations

    // =======================================================================================
    // region menu and items

    public JSONObject m_oCurrentMenu;
    public int m_iSingleMenu = -1;
    public int m_iSelectedMenuID = -1;
    public JSONArray m_arrayMenuItems;
    public ArrayList<Integer> m_arrayExpandedCategories = new ArrayList<>();
    public Parcelable m_oLastOrderMenuScrollState;
    public Parcelable m_oLastOrderMenuCategoryScrollState;
    public Parcelable m_oLastItemScrollState;
    public Parcelable m_oLastItemGroupScrollState;
    public boolean m_bShowMenuOrderTypeTip = true;
    public String m_strItemAdded;
    public String m_strItemAddedImage;
    public boolean m_bBrowseMenuOnlyAlerted = false;
    public JSONObject m_oSelectedItem;
    public JSONObject m_oCustomizedItem;
    public int m_iSelectedCartItemIndex = -1;
    public order_item m_viewOrderItem;
    public int m_iItemSelection = -1;
    public int m_iCurrentItemSizeChoice = -1;
    public JSONArray m_arraySelectedGroupOptions;
    public int m_iSelectedGroupMin = 0;
    public int m_iSelectedGroupMax = 0;
    public String m_strSelectedGroupName;

    /**
     * Makes the location the current store and asks the server for its menu. The answer sets the
     * location's data and services and broadcasts "menu" (with "error" when there is no menu).
     * False when there is no location to select.
     */
    public boolean doSelectLocation(int iLocationID, int iVendorID, boolean bFromList)
    {
        if (iLocationID <= 0)
            return false;

        m_iCurrentStore = iLocationID;
        m_iCurrentVendor = iVendorID;
        showProgress("Loading Menu...");
        DirectPostServerMessage("gm", "lid=" + iLocationID);
        return true;
    }

    /**
     * Takes the location's data and the services it offers, from its "services" tags.
     */
    private void setSelectedLocation(JSONObject location)
    {
        m_oSelectedLocation = location;
        m_iCurrentVendor = location.optInt("vendor_id", m_iCurrentVendor);

        JSONObject services = location.optJSONObject("services");
        JSONArray tags = (services != null) ? services.optJSONArray("tags") : null;
        m_bPickupAvailable = hasTag(tags, "Pickup");
        m_bDeliveryAvailable = hasTag(tags, "Delivery");
        m_bCurbsideAvailable = hasTag(tags, "Curbside");
        m_bDineAvailable = hasTag(tags, "Dine-In");
        m_bLocalDeliveryAvailable = hasTag(tags, "Local Delivery");
        m_bShippingAvailable = hasTag(tags, "Shipping");

        // with ordering disabled the menu can still be browsed
        m_bOrderingDisabled = (services != null) && services.optBoolean("ordering_disabled", false);
        m_bBrowseMenuOnly = m_bOrderingDisabled;
    }

    private static boolean hasTag(JSONArray tags, String strTag)
    {
        for (int i = 0; tags != null && i < tags.length(); i++)
        {
            if (strTag.equalsIgnoreCase(tags.optString(i)))
                return true;
        }
        return false;
    }

    public int getCurrentLocationServicesCount()
    {
        boolean[] services = { m_bPickupAvailable, m_bDeliveryAvailable, m_bCurbsideAvailable, m_bDineAvailable, m_bLocalDeliveryAvailable, m_bShippingAvailable };
        int iCount = 0;
        for (boolean bService : services)
        {
            if (bService)
                iCount++;
        }
        return iCount;
    }

    /**
     * The order type row: "main" text, "subtext" and the "icon" of the current order type.
     */
    public JSONObject getOrderTypeCellInfo()
    {
        String strMain;
        int iIcon = R.mipmap.icon_bag;
        switch (m_iCurrentOrderType)
        {
            case 0: strMain = "Order for Pick-Up"; break;
            case 1: strMain = "Order for Delivery"; iIcon = R.mipmap.icon_delivery; break;
            case 3: strMain = "Order for Curbside Takeaway"; iIcon = R.mipmap.icon_resturant; break;
            case 4:
                strMain = (m_strDineChoice != null) ? "Order for Dine-In - " + m_strDineChoice : "Order for Dine-In";
                iIcon = R.mipmap.icon_server;
                break;
            case 5: strMain = "Order for Local Delivery"; iIcon = R.mipmap.icon_delivery; break;
            case 6: strMain = "Order for Shipping"; iIcon = R.mipmap.icon_delivery; break;
            default: strMain = "Choose Your Order Type"; break;
        }

        // The second line in the confirmation screen's words: the time by pick-up type, then the
        // guests, the delivery or shipping address, or the local delivery location.
        String strTime = Helpers.SQLDatetimeStringToTimeDisplayString(m_strCurrentPickupSQLDateTime);
        StringBuilder sbSub = new StringBuilder();
        if (m_iCurrentOrderType != -1)
        {
            switch (m_iCurrentPickupType)
            {
                case 0: case 3: case 8: case 13: sbSub.append("ASAP (about ").append(strTime).append(")"); break;
                case 1: case 9: sbSub.append("Estimate my arrival after ").append(strTime); break;
                case 15: sbSub.append(getShippingMethod() != null ? "via " + getShippingMethod() : ""); break;
                case 11: case -1: break;
                default:
                    String strDay = "Today";
                    if (m_iOrderAdvanceDay == 1)
                        strDay = "Tomorrow";
                    else if (m_iOrderAdvanceDay > 1 && m_iOrderAdvanceDay < 5)
                        strDay = getDayOfWeekForOrderDay(m_iOrderAdvanceDay, false);
                    sbSub.append(strDay).append(" at about ").append(strTime);
                    break;
            }
        }
        JSONObject oAddress = m_iCurrentOrderType == 1 || m_iCurrentOrderType == 6 ? getDeliveryAddress(m_iSelectedDeliveryAddressID) : null;
        String strWhere = m_iCurrentOrderType == 5 ? getLocalDeliveryAddressString() : null;
        if (m_iCurrentOrderType == 4)
            strWhere = m_iDineGuests + (m_iDineGuests == 1 ? " guest" : " guests");
        else if (oAddress != null)
            strWhere = oAddress.optString("address1") + (oAddress.optString("address2").length() > 0 ? "\n" + oAddress.optString("address2") : "")
                    + "\n" + oAddress.optString("city") + ", " + oAddress.optString("state") + " " + oAddress.optString("zip");
        if (strWhere != null && strWhere.length() > 0)
            sbSub.append(sbSub.length() > 0 ? "\n" : "").append(strWhere);

        JSONObject info = new JSONObject();
        Helpers.JSONObjectPut(info, "main", strMain);
        Helpers.JSONObjectPut(info, "subtext", sbSub.toString());
        Helpers.JSONObjectPut(info, "icon", iIcon);
        return info;
    }

    public void changeOrderType()
    {
        saveOrderTypeSnapshot();
        m_nav.doNavigate(NavManager.VIEW_ORDER_TYPE, null, false);
    }

    public void doResetOrderData()
    {
        resetOrderData(false);
    }

    /**
     * Drops the order, the cart and the menu; with bClearLocation also the current store.
     */
    public void resetOrderData(boolean bClearLocation)
    {
        m_oOrder = null;
        m_arrayCart = null;
        m_iCurrentOrderType = -1;
        m_iCurrentPickupType = -1;
        m_iOriginalOrderType = -1;
        m_bChangedOrderType = false;
        m_bReorder = false;
        m_iOrderAdvanceDay = 0;
        m_strDineChoice = null;
        m_strOrderName = null;
        m_strOrderPhone = null;
        m_iTipButton = 0;
        m_strCouponCode = null;
        m_iPaymentChoice = -1;

        m_oCurrentMenu = null;
        m_iSingleMenu = -1;
        m_iSelectedMenuID = -1;
        m_arrayMenuItems = null;
        m_oLastOrderMenuScrollState = null;
        m_oLastOrderMenuCategoryScrollState = null;
        m_oSelectedItem = null;
        m_oCustomizedItem = null;
        m_iSelectedCartItemIndex = -1;
        m_strItemAdded = null;
        m_bBrowseMenuOnlyAlerted = false;

        if (bClearLocation)
        {
            m_oSelectedLocation = null;
            m_iCurrentStore = 0;
            m_bPickupAvailable = false;
            m_bDeliveryAvailable = false;
            m_bCurbsideAvailable = false;
            m_bDineAvailable = false;
            m_bLocalDeliveryAvailable = false;
            m_bShippingAvailable = false;
            m_bOrderingDisabled = false;
            m_bBrowseMenuOnly = false;
        }
    }

    public void doOrderMenu()
    {
        m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, false);
    }

    /**
     * Categories of a menu without collapsed categories are always open.
     */
    public boolean isCategoryExpanded(int iCategoryID, boolean bCollapsedCategories)
    {
        return !bCollapsedCategories || m_arrayExpandedCategories.contains(iCategoryID);
    }

    public void setCategoryExpanded(int iCategoryID, boolean bExpanded, boolean bCollapsedCategories)
    {
        m_arrayExpandedCategories.remove(Integer.valueOf(iCategoryID));
        if (bExpanded)
            m_arrayExpandedCategories.add(iCategoryID);
    }

    /**
     * Opens an item of the current menu. A new item starts from its default size and ingredients;
     * with bEdit the cart entry at m_iSelectedCartItemIndex itself is edited.
     */
    public void doSelectItem(int iItemID, boolean bEdit)
    {
        JSONObject item = findMenuItem((m_oCurrentMenu != null) ? m_oCurrentMenu.optJSONArray("menu") : null, iItemID);
        if (item == null)
            return;

        m_oSelectedItem = item;
        JSONObject cartItem = (bEdit && m_arrayCart != null) ? m_arrayCart.optJSONObject(m_iSelectedCartItemIndex) : null;
        if (cartItem != null)
        {
            m_oCustomizedItem = cartItem;
            m_iCurrentItemSizeChoice = cartItem.optInt("size", -1);
        }
        else
        {
            m_iSelectedCartItemIndex = -1;
            m_iCurrentItemSizeChoice = -1;
            m_oCustomizedItem = new JSONObject();
            Helpers.JSONObjectPut(m_oCustomizedItem, "id", iItemID);
            Helpers.JSONObjectPut(m_oCustomizedItem, "name", item.optString("name"));
            Helpers.JSONObjectPut(m_oCustomizedItem, "image", item.optString("image"));
            Helpers.JSONObjectPut(m_oCustomizedItem, "menu_id", m_iSelectedMenuID);
            Helpers.JSONObjectPut(m_oCustomizedItem, "shipping", item.optInt("shipping", 0));
            Helpers.JSONObjectPut(m_oCustomizedItem, "instructions", "");

            // the item screen shows the size's default until one is chosen
            JSONObject size = item.optJSONObject("size");
            setItemSize((size != null) ? size.optInt("default", 0) : 0);
        }
        m_nav.doNavigate(NavManager.VIEW_ORDER_ITEM, null, false);
    }

    /**
     * Items are the rows with an "id"; rows without one are (sub-)categories holding more rows.
     */
    private static JSONObject findMenuItem(JSONArray rows, int iItemID)
    {
        for (int i = 0; rows != null && i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
                continue;
            if (row.has("id"))
            {
                if (row.optInt("id") == iItemID)
                    return row;
            }
            else
            {
                JSONObject item = findMenuItem(row.optJSONArray("items"), iItemID);
                if (item != null)
                    return item;
            }
        }
        return null;
    }

    private static JSONObject findByKey(JSONArray array, String strKey, int iValue)
    {
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.has(strKey) && o.optInt(strKey) == iValue)
                return o;
        }
        return null;
    }

    /**
     * Gives the customised item a size: its price for the selected menu, and one ingredient entry
     * {id, value, default, surcharge} for each option of that size and each add-on. Entries the
     * item already has keep their value unless the new size has another default for them.
     */
    private void setItemSize(int iSize)
    {
        JSONObject size = m_oSelectedItem.optJSONObject("size");
        JSONObject choice = findByKey((size != null) ? size.optJSONArray("choices") : null, "id", iSize);

        JSONArray options = new JSONArray();
        JSONObject price = null;
        if (choice != null)
        {
            price = findByKey(choice.optJSONArray("prices"), "menu_id", m_oCustomizedItem.optInt("menu_id", m_iSelectedMenuID));
            JSONArray sizeOptions = choice.optJSONArray("options");
            for (int i = 0; sizeOptions != null && i < sizeOptions.length(); i++)
                options.put(sizeOptions.optJSONObject(i));
        }
        JSONArray addons = m_oSelectedItem.optJSONArray("addons");
        for (int i = 0; addons != null && i < addons.length(); i++)
        {
            JSONObject addon = new JSONObject();
            Helpers.JSONObjectPut(addon, "id", addons.optInt(i, -1));
            options.put(addon);
        }

        JSONArray oldIngredients = m_oCustomizedItem.optJSONArray("ingredients");
        JSONArray ingredients = new JSONArray();
        for (int i = 0; i < options.length(); i++)
        {
            JSONObject option = options.optJSONObject(i);
            int iIngredientID = (option != null) ? option.optInt("id", -1) : -1;
            JSONObject ingredient = getIngredient(iIngredientID);
            if (ingredient == null)
                continue;

            int iDefault = option.optInt("default", -1);
            JSONObject entry = findByKey(oldIngredients, "id", iIngredientID);
            if (entry == null || entry.optInt("default", -1) != iDefault)
            {
                // an option is on (1) or off (0); a count or a choice of -1 means none
                entry = new JSONObject();
                Helpers.JSONObjectPut(entry, "id", iIngredientID);
                Helpers.JSONObjectPut(entry, "default", iDefault);
                Helpers.JSONObjectPut(entry, "value", (ingredient.optInt("type") == 1) ? (iDefault == 1 ? 1 : 0) : iDefault);
            }
            ingredients.put(entry);
        }

        Helpers.JSONObjectPut(m_oCustomizedItem, "size", iSize);
        Helpers.JSONObjectPut(m_oCustomizedItem, "size_name", (choice != null) ? choice.optString("name") : "");
        Helpers.JSONObjectPut(m_oCustomizedItem, "size_price", (price != null) ? price.optDouble("price", 0) : 0);
        Helpers.JSONObjectPut(m_oCustomizedItem, "size_price_units", (price != null) ? price.optString("units") : "");
        Helpers.JSONObjectPut(m_oCustomizedItem, "ingredients", ingredients);
        updateCustomizedItem();
    }

    /**
     * Sets the customised item's price (its size's price plus each ingredient's surcharge) and
     * its description (the size, when there is a choice, and what each ingredient adds).
     */
    private void updateCustomizedItem()
    {
        double dPrice = m_oCustomizedItem.optDouble("size_price", 0);
        StringBuilder sb = new StringBuilder();
        JSONObject size = m_oSelectedItem.optJSONObject("size");
        JSONArray sizeChoices = (size != null) ? size.optJSONArray("choices") : null;
        if (sizeChoices != null && sizeChoices.length() > 1)
            sb.append(m_oCustomizedItem.optString("size_name"));

        JSONArray ingredients = m_oCustomizedItem.optJSONArray("ingredients");
        for (int i = 0; ingredients != null && i < ingredients.length(); i++)
        {
            JSONObject entry = ingredients.optJSONObject(i);
            String strText = updateIngredient(entry);
            dPrice += entry.optDouble("surcharge", 0);
            if (strText != null && strText.length() > 0)
                sb.append((sb.length() > 0) ? ", " : "").append(strText);
        }
        Helpers.JSONObjectPut(m_oCustomizedItem, "item_price", dPrice);
        Helpers.JSONObjectPut(m_oCustomizedItem, "description", sb.toString());
    }

    /**
     * Sets what an ingredient entry adds to the price ("surcharge") and returns how it reads, or
     * null when it adds nothing. A count is charged only for the units above its default, per
     * surcharge_group units begun; an option when it is on; a selection by its choice.
     */
    private String updateIngredient(JSONObject entry)
    {
        JSONObject ingredient = getIngredient(entry.optInt("id", -1));
        int iValue = entry.optInt("value", -1);
        double dSurcharge = 0;
        String strText = null;
        if (ingredient != null)
        {
            String strName = ingredient.optString("name");
            switch (ingredient.optInt("type"))
            {
                case 0:
                {
                    int iExtra = iValue - Math.max(entry.optInt("default", -1), 0);
                    int iGroup = Math.max(ingredient.optInt("surcharge_group", 1), 1);
                    if (iExtra > 0)
                        dSurcharge = Math.ceil(iExtra / (double) iGroup) * ingredient.optDouble("surcharge", 0);
                    if (iValue > 0)
                        strText = iValue + " " + strName;
                    break;
                }
                case 1:
                    if (iValue == 1)
                    {
                        dSurcharge = ingredient.optDouble("surcharge", 0);
                        strText = strName;
                    }
                    break;
                case 2:
                {
                    JSONObject choice = findByKey(ingredient.optJSONArray("choices"), "id", iValue);
                    if (choice != null)
                    {
                        dSurcharge = choice.optDouble("surcharge", 0);
                        strText = choice.optString("name");
                    }
                    break;
                }
            }
        }
        Helpers.JSONObjectPut(entry, "surcharge", dSurcharge);
        return strText;
    }

    public int getItemSizeChoice()
    {
        return m_iCurrentItemSizeChoice;
    }

    public void doSelectSize()
    {
        m_iItemSelection = -1;
        m_nav.doNavigate(NavManager.VIEW_ORDER_ITEM_SELECTION, null, false);
    }

    public void doSelectIngredient(int iIngredientID)
    {
        m_iItemSelection = iIngredientID;
        m_nav.doNavigate(NavManager.VIEW_ORDER_ITEM_SELECTION, null, false);
    }

    public void doSelectGroup(String strTitle, JSONArray arrayOptions, int iMin, int iMax)
    {
        m_strSelectedGroupName = strTitle;
        m_arraySelectedGroupOptions = arrayOptions;
        m_iSelectedGroupMin = iMin;
        m_iSelectedGroupMax = iMax;
        m_nav.doNavigate(NavManager.VIEW_ORDER_ITEM_GROUP, null, false);
    }

    /**
     * A choice of the selection screen: a tip (m_iItemSelection -2), the item's size (-1) or the
     * choice of a selection ingredient (-1 = none).
     */
    public void doSelectChoice(int iChoiceID)
    {
        if (m_iItemSelection == -2)
        {
            // No Tip, $1 to $5, $10, $20
            double[] dTips = { 0, 1, 2, 3, 4, 5, 10, 20 };
            if (iChoiceID >= 0 && iChoiceID < dTips.length)
                setCustomTip(dTips[iChoiceID]);
            return;
        }
        if (m_oCustomizedItem == null)
            return;

        if (m_iItemSelection == -1)
        {
            m_iCurrentItemSizeChoice = iChoiceID;
            setItemSize(iChoiceID);
        }
        else
        {
            JSONObject entry = getCurrentItemIngredient(m_iItemSelection);
            if (entry != null)
                Helpers.JSONObjectPut(entry, "value", iChoiceID);
            updateCustomizedItem();
        }
        m_nav.doNavigateUp();
    }

    public void setIngredientOption(int iIngredientID, boolean bChecked, boolean bQuiet)
    {
        setIngredientValue(iIngredientID, bChecked ? 1 : 0);
    }

    /**
     * A count not yet on the item (-1) goes to 1.
     */
    public void doIncrementIngredient(int iIngredientID)
    {
        setIngredientValue(iIngredientID, Math.max(getIngredientValue(iIngredientID), 0) + 1);
    }

    public void doDecrementIngredient(int iIngredientID)
    {
        setIngredientValue(iIngredientID, Math.max(getIngredientValue(iIngredientID) - 1, 0));
    }

    private void setIngredientValue(int iIngredientID, int iValue)
    {
        JSONObject entry = getCurrentItemIngredient(iIngredientID);
        if (entry == null)
            return;
        Helpers.JSONObjectPut(entry, "value", iValue);
        updateCustomizedItem();
    }

    public JSONObject getIngredient(int iIngredientID)
    {
        return findByKey((m_oCurrentMenu != null) ? m_oCurrentMenu.optJSONArray("ingredients") : null, "id", iIngredientID);
    }

    /**
     * -1 when the customised item does not have the ingredient.
     */
    public int getIngredientValue(int iIngredientID)
    {
        JSONObject entry = getCurrentItemIngredient(iIngredientID);
        return (entry != null) ? entry.optInt("value", -1) : -1;
    }

    public JSONObject getCurrentItemIngredient(int iIngredientID)
    {
        if (m_oCustomizedItem == null)
            return null;
        return findByKey(m_oCustomizedItem.optJSONArray("ingredients"), "id", iIngredientID);
    }

    /**
     * An ingredient category {name, header}; empty when unknown.
     */
    public JSONObject getCategory(int iCategoryID)
    {
        JSONObject category = findByKey((m_oCurrentMenu != null) ? m_oCurrentMenu.optJSONArray("ingredient_categories") : null, "id", iCategoryID);
        return (category != null) ? category : new JSONObject();
    }

    /**
     * An ingredient group {name, min, max}; empty when unknown (0 = no group).
     */
    public JSONObject getGroup(int iGroupID)
    {
        JSONObject group = findByKey((m_oCurrentMenu != null) ? m_oCurrentMenu.optJSONArray("groups") : null, "id", iGroupID);
        return (group != null) ? group : new JSONObject();
    }

    public String getSelectedIngredientValueString(int iIngredientID)
    {
        JSONObject entry = getCurrentItemIngredient(iIngredientID);
        return (entry != null) ? updateIngredient(entry) : null;
    }

    /**
     * What is chosen among the group's ingredients, e.g. "Lettuce, Bacon"; empty when nothing is.
     */
    public String getSelectedIngredientGroupValueString(JSONArray arrayOptions)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; arrayOptions != null && i < arrayOptions.length(); i++)
        {
            String strText = getSelectedIngredientValueString(arrayOptions.optInt(i, -1));
            if (strText != null && strText.length() > 0)
                sb.append((sb.length() > 0) ? ", " : "").append(strText);
        }
        return sb.toString();
    }

    public void setSpecialInstructions(String strInstructions)
    {
        if (m_oCustomizedItem != null)
            Helpers.JSONObjectPut(m_oCustomizedItem, "instructions", strInstructions);
    }

    /**
     * A new item joins the cart (quantity 1) and the menu shows it as added; an edited cart entry
     * is already in the cart, and the order is shown again. m_oOrder's "items" is the cart.
     */
    public void doAddCurrentItemToCart()
    {
        if (m_oCustomizedItem == null)
            return;

        boolean bInCart = false;
        for (int i = 0; m_arrayCart != null && i < m_arrayCart.length(); i++)
        {
            if (m_arrayCart.optJSONObject(i) == m_oCustomizedItem)
                bInCart = true;
        }

        if (!bInCart)
        {
            if (m_arrayCart == null)
                m_arrayCart = new JSONArray();
            Helpers.JSONObjectPut(m_oCustomizedItem, "quantity", 1);
            m_arrayCart.put(m_oCustomizedItem);

            String strImage = m_oCustomizedItem.optString("image");
            m_strItemAdded = m_oCustomizedItem.optString("name");
            m_strItemAddedImage = (strImage.length() > 0) ? strImage : null;
        }

        if (m_oOrder == null)
        {
            m_oOrder = new JSONObject();
            Helpers.JSONObjectPut(m_oOrder, "location_id", m_iCurrentStore);
            Helpers.JSONObjectPut(m_oOrder, "vendor_id", m_iCurrentVendor);
        }
        Helpers.JSONObjectPut(m_oOrder, "items", m_arrayCart);
        m_bOrderItemsChanged = true;

        if (bInCart)
        {
            m_iSelectedCartItemIndex = -1;
            m_nav.doNavigate(NavManager.VIEW_ORDER, null, false);
        }
        else
            m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, true);
    }

    public int getCartItemCount()
    {
        return (m_arrayCart != null) ? m_arrayCart.length() : 0;
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     * The menu answer ("gm") holds the location, its menus, their categories and items, and the
     * ingredients with their categories and groups.
     */
    private boolean onMenuReply(String strCommand, String strParams, JSONObject reply)
    {
        if (!strCommand.equals("gm"))
            return false;

        hideProgress();
        Intent i = new Intent("server");
        i.putExtra("menu", true);
        if (reply == null || reply.has("error") || reply.optJSONObject("location") == null)
        {
            m_oCurrentMenu = null;
            i.putExtra("error", true);
            // the order history's reorder reads "menu" as success and takes its failure alone
            if (getForegroundFragment() instanceof order_history)
                i = new Intent("server").putExtra("menu_error", true);
        }
        else
        {
            setSelectedLocation(reply.optJSONObject("location"));
            loadOrderTypeSettings(reply.optJSONObject("order_types"));
            m_oCurrentMenu = reply;
            m_iSingleMenu = -1;
            m_iSelectedMenuID = -1;
            m_bBrowseMenuOnlyAlerted = false;
        }
        broadcast(i);
        return true;
    }

    // endregion menu and items

    // =======================================================================================
    // region the order

    public JSONObject m_oOrder;
    public JSONArray m_arrayCart;
    public String m_strOrderName;
    public String m_strOrderPhone;
    public int m_iCurrentOrderType = -1;
    public int m_iCurrentPickupType = -1;
    public int m_iOriginalOrderType = -1;
    public boolean m_bChangedOrderType = false;
    public boolean m_bReorder = false;
    public String m_strCurrentPickupSQLDateTime = "";
    public int m_iOrderAdvanceDay = 0;
    public JSONArray m_arrayDineChoices;
    public String m_strDineNote;
    public String m_strDineChoice;
    public int m_iDineGuests = 1;
    public boolean m_bOrderItemsChanged = false;
    public int m_iTipButton = 0;
    public String m_strTipPrompt;
    public double m_dTipRateFixed = -1;
    public double m_dTipRateOrderTotal = 0;
    public double m_dTipRateLow = 0;
    public double m_dTipRateMedium = 0;
    public double m_dTipRateHigh = 0;
    public double m_dTipAmountLow = 0;
    public double m_dTipAmountMedium = 0;
    public double m_dTipAmountHigh = 0;
    public String m_strCouponCode;
    public int m_iCouponType = -1;
    public double m_dCouponValue = 0;
    public double m_dCouponValueMax = 0;
    public String m_strPickupPayLater;
    public String m_strPickupPayLaterNote;
    public String m_strCurbsidePayLater;
    public String m_strCurbsidePayLaterNote;
    public String m_strDinePayLater;
    public String m_strDinePayLaterNote;

    /**
     * The chosen location's order types and their settings, as the server sends them (see
     * loadOrderTypeSettings); null before a location is chosen.
     */
    public JSONObject m_oOrderTypeSettings;
    public double m_dTaxRate = 0;
    public int m_iAdvanceOrderDays = 0;

    // The order type state as changeOrderType found it, for hasOrderTypeChanged and
    // cancelOrderType.
    private int m_iOriginalPickupType = -1;
    private String m_strOriginalPickupSQLDateTime = "";
    private int m_iOriginalOrderAdvanceDay = 0;
    private String m_strOriginalDineChoice;
    private int m_iOriginalDineGuests = 1;
    private int m_iOriginalDeliveryAddressID = -1;
    private String m_strOriginalDeliveryNote;
    private String m_strOriginalDeliveryPhone;
    private double m_dOriginalDeliveryFee = 0;
    private double m_dOriginalDeliverySurcharge = 0;
    private JSONArray m_arrayOriginalLocalDeliveryAddress;
    private String m_strOriginalLocalDeliveryNote;
    private String m_strOriginalLocalDeliveryPhone;
    private String m_strOriginalShippingMethodID;

    /**
     * Pick-up and delivery times are offered every quarter hour.
     */
    private static final int PICKER_INTERVAL_MINUTES = 15;

    /**
     * Takes the chosen location's order-type settings: tax rate, advance days, tips, and per
     * order type ("types", keyed by type code) its minutes, fees, dine choices and pay-later texts.
     */
    public void loadOrderTypeSettings(JSONObject settings)
    {
        m_oOrderTypeSettings = settings;
        if (settings == null)
            settings = new JSONObject();

        m_dTaxRate = settings.optDouble("tax_rate", 0);
        m_iAdvanceOrderDays = settings.optInt("advance_days", 0);
        m_bAdvanceOrdering = m_iAdvanceOrderDays > 0;

        m_strTipPrompt = settings.optString("tip_prompt", null);
        m_dTipRateFixed = settings.optDouble("tip_rate_fixed", -1);
        m_dTipRateOrderTotal = settings.optDouble("tip_rate_order_total", 0);
        JSONArray rates = settings.optJSONArray("tip_rates");
        JSONArray amounts = settings.optJSONArray("tip_amounts");
        m_dTipRateLow = rates == null ? 0 : rates.optDouble(0, 0);
        m_dTipRateMedium = rates == null ? 0 : rates.optDouble(1, 0);
        m_dTipRateHigh = rates == null ? 0 : rates.optDouble(2, 0);
        m_dTipAmountLow = amounts == null ? 0 : amounts.optDouble(0, 0);
        m_dTipAmountMedium = amounts == null ? 0 : amounts.optDouble(1, 0);
        m_dTipAmountHigh = amounts == null ? 0 : amounts.optDouble(2, 0);

        JSONObject pickup = getOrderTypeSetting(0);
        m_strPickupPayLater = pickup.optString("pay_later", null);
        m_strPickupPayLaterNote = pickup.optString("pay_later_note", null);
        m_bPickupFollowMeAvailable = pickup.optBoolean("follow_me", false);
        JSONObject curbside = getOrderTypeSetting(3);
        m_strCurbsidePayLater = curbside.optString("pay_later", null);
        m_strCurbsidePayLaterNote = curbside.optString("pay_later_note", null);
        m_bCurbsideFollowMeAvailable = curbside.optBoolean("follow_me", false);
        JSONObject dine = getOrderTypeSetting(4);
        m_strDinePayLater = dine.optString("pay_later", null);
        m_strDinePayLaterNote = dine.optString("pay_later_note", null);
        m_strDineNote = dine.optString("dine_note", null);
        m_arrayDineChoices = dine.optJSONArray("dine_choices");

        JSONObject delivery = getOrderTypeSetting(1);
        m_dDeliveryFee = delivery.optDouble("fee", 0);
        m_dDeliverySurcharge = delivery.optDouble("surcharge", 0);
        m_dFreeDeliveryItemTotal = delivery.optDouble("free_item_total", 0);
        m_dMinDeliveryOrderTotal = delivery.optDouble("min_order_total", 0);
        m_iMaxDeliveryRangeFt = delivery.optInt("range_ft", 0);
        JSONObject localDelivery = getOrderTypeSetting(5);
        m_dLocalDeliveryFee = localDelivery.optDouble("fee", 0);
        m_dLocalDeliverySurcharge = localDelivery.optDouble("surcharge", 0);
        m_dFreeLocalDeliveryItemTotal = localDelivery.optDouble("free_item_total", 0);
        m_dMinLocalDeliveryOrderTotal = localDelivery.optDouble("min_order_total", 0);
    }

    /**
     * The settings of one order type at the chosen location; empty when it has none.
     */
    public JSONObject getOrderTypeSetting(int iOrderType)
    {
        JSONObject types = m_oOrderTypeSettings == null ? null : m_oOrderTypeSettings.optJSONObject("types");
        JSONObject setting = types == null ? null : types.optJSONObject(String.valueOf(iOrderType));
        return setting == null ? new JSONObject() : setting;
    }

    /**
     * The order's "items" are the cart itself.
     */
    private void syncOrderItems()
    {
        if (m_oOrder != null && m_arrayCart != null)
            Helpers.JSONObjectPut(m_oOrder, "items", m_arrayCart);
    }

    public void doIncrementItemQuantity(int iIndex)
    {
        JSONObject item = m_arrayCart == null ? null : m_arrayCart.optJSONObject(iIndex);
        if (item == null)
            return;
        Helpers.JSONObjectPut(item, "quantity", item.optInt("quantity", 1) + 1);
        m_bOrderItemsChanged = true;
        syncOrderItems();
    }

    /**
     * The quantity stays at 1 or more; an item leaves the cart only through doRemoveCartItem.
     */
    public void doDecrementItemQuantity(int iIndex)
    {
        JSONObject item = m_arrayCart == null ? null : m_arrayCart.optJSONObject(iIndex);
        if (item == null || item.optInt("quantity", 1) <= 1)
            return;
        Helpers.JSONObjectPut(item, "quantity", item.optInt("quantity", 1) - 1);
        m_bOrderItemsChanged = true;
        syncOrderItems();
    }

    /**
     * Later items move down one place, as order_type's removal loop expects.
     */
    public void doRemoveCartItem(int iIndex)
    {
        if (m_arrayCart == null || iIndex < 0 || iIndex >= m_arrayCart.length())
            return;
        m_arrayCart.remove(iIndex);
        m_bOrderItemsChanged = true;
        syncOrderItems();
    }

    /**
     * Opens the item screen on the cart entry itself (doSelectItem edits the entry at
     * m_iSelectedCartItemIndex), so that saving changes it in place.
     */
    public void doEditCartItem(int iIndex)
    {
        JSONObject item = m_arrayCart == null ? null : m_arrayCart.optJSONObject(iIndex);
        if (item == null)
            return;
        m_iSelectedCartItemIndex = iIndex;
        doSelectItem(item.optInt("id"), true);
    }

    private static double roundCents(double dAmount)
    {
        return Math.round(dAmount * 100.0) / 100.0;
    }

    /**
     * Recomputes every total of the order from the cart, rewards, coupon, order type, tip and
     * the account's credits. A tip rate above 0 is a share of the item total before discounts;
     * otherwise dTip is the tip.
     */
    public void setOrderTotals(double dTip, double dTipRate)
    {
        if (m_oOrder == null)
            return;
        syncOrderItems();

        double dFullPrice = 0;
        double dRewards = 0;
        for (int i = 0; m_arrayCart != null && i < m_arrayCart.length(); i++)
        {
            JSONObject item = m_arrayCart.optJSONObject(i);
            dFullPrice += item.optDouble("item_price", 0) * item.optInt("quantity", 1);
            Helpers.JSONObjectPut(item, "reward_discount", getRewardDiscount(item));
            dRewards += item.optDouble("reward_discount", 0);
        }
        dFullPrice = roundCents(dFullPrice);
        double dBase = roundCents(dFullPrice - dRewards);

        double dCoupon = 0;
        if (m_strCouponCode != null)
        {
            if (m_iCouponType == 2)
                dCoupon = dBase * m_dCouponValue;
            else
                dCoupon = m_dCouponValue;
            if (m_iCouponType == 2 && m_dCouponValueMax > 0)
                dCoupon = Math.min(dCoupon, m_dCouponValueMax);
            dCoupon = roundCents(Math.min(dCoupon, dBase));
        }
        double dItemTotal = roundCents(dBase - dCoupon);

        double dTax = roundCents(dItemTotal * m_dTaxRate);
        double dOrderFee = m_iCurrentOrderType < 0 ? 0 : getOrderTypeSetting(m_iCurrentOrderType).optDouble("order_fee", 0);
        double dDeliveryFee = 0;
        if (m_iCurrentOrderType == 1)
            dDeliveryFee = getDeliveryFee(dFullPrice, m_dDeliveryFee, m_dDeliverySurcharge, m_dFreeDeliveryItemTotal);
        else if (m_iCurrentOrderType == 5)
            dDeliveryFee = getDeliveryFee(dFullPrice, m_dLocalDeliveryFee, m_dLocalDeliverySurcharge, m_dFreeLocalDeliveryItemTotal);
        double dShipping = m_iCurrentOrderType == 6 ? getShippingPrice() : 0;
        if (dTipRate > 0)
            dTip = dFullPrice * dTipRate;
        dTip = roundCents(dTip);

        // Account credits of this vendor or of the platform pay what they can: the account
        // balance (type 0) as "balance_used", the others as credits.
        double dDue = roundCents(dItemTotal + dTax + dTip + dOrderFee + dDeliveryFee + dShipping);
        double dCredits = 0;
        double dBalance = 0;
        JSONArray orderCredits = new JSONArray();
        synchronized (credits_lock)
        {
            for (int i = 0; m_arrayCredits != null && i < m_arrayCredits.length(); i++)
            {
                JSONObject credit = m_arrayCredits.optJSONObject(i);
                int iVendorID = credit.optInt("vendor_id", 0);
                double dAvailable = credit.optDouble("balance", 0);
                if ((iVendorID > 0 && iVendorID != m_iCurrentVendor) || !(dAvailable > 0))
                    continue;
                double dUsed = roundCents(Math.min(dAvailable, dDue));
                dDue = roundCents(dDue - dUsed);
                JSONObject used = Helpers.JSONObjectFromString(credit.toString());
                Helpers.JSONObjectPut(used, "used", dUsed);
                orderCredits.put(used);
                if (credit.optInt("type", 0) == 0)
                    dBalance += dUsed;
                else
                    dCredits += dUsed;
            }
        }

        Helpers.JSONObjectPut(m_oOrder, "full_price_item_total", dFullPrice);
        Helpers.JSONObjectPut(m_oOrder, "item_total", dItemTotal);
        Helpers.JSONObjectPut(m_oOrder, "coupon_total", dCoupon);
        Helpers.JSONObjectPut(m_oOrder, "tax", dTax);
        Helpers.JSONObjectPut(m_oOrder, "tip", dTip);
        Helpers.JSONObjectPut(m_oOrder, "tip_rate", dTipRate);
        Helpers.JSONObjectPut(m_oOrder, "order_fee", dOrderFee);
        Helpers.JSONObjectPut(m_oOrder, "delivery_fee", dDeliveryFee);
        Helpers.JSONObjectPut(m_oOrder, "shipping_method_price", dShipping);
        Helpers.JSONObjectPut(m_oOrder, "credits", orderCredits);
        Helpers.JSONObjectPut(m_oOrder, "credit_total", roundCents(dCredits));
        Helpers.JSONObjectPut(m_oOrder, "balance_used", roundCents(dBalance));
        double dGift = applyGiftCards(dDue, false);
        double dMeal = applyGiftCards(dDue - dGift, true);
        Helpers.JSONObjectPut(m_oOrder, "gift_card_total", dGift);
        Helpers.JSONObjectPut(m_oOrder, "meal_plan_total", dMeal);
        Helpers.JSONObjectPut(m_oOrder, "charge_total", roundCents(dDue - dGift - dMeal));
    }

    /**
     * Below the free threshold the fee, at or above it the surcharge; with no threshold both.
     */
    private static double getDeliveryFee(double dItemTotal, double dFee, double dSurcharge, double dFreeItemTotal)
    {
        if (dFreeItemTotal > 0)
            return dItemTotal < dFreeItemTotal ? dFee : dSurcharge;
        return dFee + dSurcharge;
    }

    /**
     * Keeps the order-type state that changeOrderType leaves with, before the order type
     * screen changes it.
     */
    public void saveOrderTypeSnapshot()
    {
        m_iOriginalOrderType = m_iCurrentOrderType;
        m_iOriginalPickupType = m_iCurrentPickupType;
        m_strOriginalPickupSQLDateTime = m_strCurrentPickupSQLDateTime;
        m_iOriginalOrderAdvanceDay = m_iOrderAdvanceDay;
        m_strOriginalDineChoice = m_strDineChoice;
        m_iOriginalDineGuests = m_iDineGuests;
        m_iOriginalDeliveryAddressID = m_iSelectedDeliveryAddressID;
        m_strOriginalDeliveryNote = m_strDeliveryNote;
        m_strOriginalDeliveryPhone = m_strDeliveryPhone;
        m_dOriginalDeliveryFee = m_dDeliveryFee;
        m_dOriginalDeliverySurcharge = m_dDeliverySurcharge;
        m_arrayOriginalLocalDeliveryAddress = m_arrayLocalDeliveryAddress;
        m_strOriginalLocalDeliveryNote = m_strLocalDeliveryNote;
        m_strOriginalLocalDeliveryPhone = m_strLocalDeliveryPhone;
        m_strOriginalShippingMethodID = getShippingMethodID();
    }

    /**
     * Puts the order-type state back as saveOrderTypeSnapshot kept it.
     */
    public void cancelOrderType()
    {
        m_iCurrentOrderType = m_iOriginalOrderType;
        m_iCurrentPickupType = m_iOriginalPickupType;
        m_strCurrentPickupSQLDateTime = m_strOriginalPickupSQLDateTime;
        m_iOrderAdvanceDay = m_iOriginalOrderAdvanceDay;
        m_strDineChoice = m_strOriginalDineChoice;
        m_iDineGuests = m_iOriginalDineGuests;
        m_iSelectedDeliveryAddressID = m_iOriginalDeliveryAddressID;
        m_strDeliveryNote = m_strOriginalDeliveryNote;
        m_strDeliveryPhone = m_strOriginalDeliveryPhone;
        m_dDeliveryFee = m_dOriginalDeliveryFee;
        m_dDeliverySurcharge = m_dOriginalDeliverySurcharge;
        m_arrayLocalDeliveryAddress = m_arrayOriginalLocalDeliveryAddress;
        m_strLocalDeliveryNote = m_strOriginalLocalDeliveryNote;
        m_strLocalDeliveryPhone = m_strOriginalLocalDeliveryPhone;
        if (!String.valueOf(m_strOriginalShippingMethodID).equals(String.valueOf(getShippingMethodID())))
            setShippingMethod(m_strOriginalShippingMethodID);
        if (m_oOrder != null)
            setOrderTotals(m_oOrder.optDouble("tip", 0), m_oOrder.optDouble("tip_rate", 0));
    }

    /**
     * True when the order type, or the address it goes to, differs from the snapshot.
     */
    public boolean hasOrderTypeChanged()
    {
        if (m_iCurrentOrderType != m_iOriginalOrderType)
            return true;
        if ((m_iCurrentOrderType == 1 || m_iCurrentOrderType == 6) && m_iSelectedDeliveryAddressID != m_iOriginalDeliveryAddressID)
            return true;
        if (m_iCurrentOrderType == 5 && !String.valueOf(m_arrayLocalDeliveryAddress).equals(String.valueOf(m_arrayOriginalLocalDeliveryAddress)))
            return true;
        return m_iCurrentOrderType == 6 && !String.valueOf(m_strOriginalShippingMethodID).equals(String.valueOf(getShippingMethodID()));
    }

    /**
     * Days after today that can be ordered for (0 without advance ordering; the day strip has
     * room for four).
     */
    private int getAdvanceDays()
    {
        return m_bAdvanceOrdering ? Math.min(m_iAdvanceOrderDays, 4) : 0;
    }

    private static Calendar getOrderDayStart(int iDay)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, iDay);
        return calendar;
    }

    /**
     * The times the order type is served, from yesterday to the last advance day, as [start,
     * end] in milliseconds: the type's own "hours" if it has them, else the location's. Hours
     * are per weekday ("1" Monday to "7" Sunday) [open, close] "HH:mm:ss" local time; a day
     * that closes at midnight runs on into a next day that opens then.
     */
    private List<long[]> getOpenIntervals(int iOrderType)
    {
        List<long[]> intervals = new ArrayList<>();
        JSONObject hours = getOrderTypeSetting(iOrderType).optJSONObject("hours");
        if (hours == null && m_oSelectedLocation != null)
            hours = m_oSelectedLocation.optJSONObject("hours");
        if (hours == null)
            return intervals;

        for (int iDay = -1; iDay <= getAdvanceDays() + 1; iDay++)
        {
            Calendar day = getOrderDayStart(iDay);
            int iWeekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            JSONArray range = hours.optJSONArray(String.valueOf(iWeekday));
            if (range == null || range.length() < 2)
                continue;
            long lStart = getTimeOnDay(day, range.optString(0));
            long lEnd = getTimeOnDay(day, range.optString(1));
            if (lStart < 0 || lEnd <= lStart)
                continue;
            long[] last = intervals.isEmpty() ? null : intervals.get(intervals.size() - 1);
            if (last != null && lStart - last[1] <= 1000)
                last[1] = lEnd;
            else
                intervals.add(new long[] { lStart, lEnd });
        }
        return intervals;
    }

    /**
     * "HH:mm:ss" on the given day in milliseconds, or -1 when it cannot be read.
     */
    private static long getTimeOnDay(Calendar day, String strTime)
    {
        String[] parts = strTime.split(":");
        try
        {
            Calendar calendar = (Calendar) day.clone();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
            return calendar.getTimeInMillis();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public JSONObject getEarliestPickerTimeForOrderType(int iDay, int iOrderType, int iDeliveryAddressID)
    {
        int iFirst = iDay < 0 ? 0 : iDay;
        int iLast = iDay < 0 ? getAdvanceDays() : iDay;
        for (int d = iFirst; d <= iLast; d++)
        {
            JSONArray times = getPickerTimesForOrderTypeAndDay(d, iOrderType, iDeliveryAddressID);
            for (int i = 0; i < times.length(); i++)
            {
                if (times.optString(i).length() > 0)
                {
                    JSONObject earliest = new JSONObject();
                    Helpers.JSONObjectPut(earliest, "time", times.optString(i));
                    Helpers.JSONObjectPut(earliest, "asap", d == 0 && i == 0);
                    return earliest;
                }
            }
        }
        return null;
    }

    /**
     * The times an order of this type can be ready on the given day, as SQL datetimes: every
     * quarter hour from the type's minimum minutes after opening (and after now) until closing.
     * For today the first entry is the ASAP time (now plus the minimum minutes, while open), or
     * "" when ASAP is not possible. Dine-in is ASAP only. Empty when the day has none.
     */
    public JSONArray getPickerTimesForOrderTypeAndDay(int iDay, int iOrderType, int iDeliveryAddressID)
    {
        JSONArray times = new JSONArray();
        if (iDay < 0 || iDay > getAdvanceDays() || (iOrderType == 4 && iDay > 0))
            return times;

        List<long[]> intervals = getOpenIntervals(iOrderType);
        long lNow = System.currentTimeMillis();
        long lMinimum = getMinimumMinutesForOrderType(iOrderType) * 60000L;
        long lInterval = PICKER_INTERVAL_MINUTES * 60000L;

        if (iDay == 0)
        {
            long lASAP = (lNow + lMinimum + 59999) / 60000 * 60000;
            String strASAP = "";
            for (long[] interval : intervals)
            {
                if (interval[0] <= lNow && lASAP <= interval[1])
                    strASAP = Helpers.SQLdatetimeStringFromDate(new Date(lASAP), false);
            }
            times.put(strASAP);
        }

        if (iOrderType != 4)
        {
            long lDayStart = getOrderDayStart(iDay).getTimeInMillis();
            long lDayEnd = getOrderDayStart(iDay + 1).getTimeInMillis();
            for (long[] interval : intervals)
            {
                long lFirst = Math.max(Math.max(interval[0], lNow) + lMinimum, lDayStart);
                long lTime = lDayStart + (lFirst - lDayStart + lInterval - 1) / lInterval * lInterval;
                for (; lTime <= interval[1] && lTime < lDayEnd; lTime += lInterval)
                    times.put(Helpers.SQLdatetimeStringFromDate(new Date(lTime), false));
            }
        }

        if (iDay == 0 && times.length() == 1 && times.optString(0).length() == 0)
            return new JSONArray();
        return times;
    }

    public String getDayOfWeekForOrderDay(int iDay, boolean bAbbreviated)
    {
        int iWeekday = getOrderDayStart(iDay).get(Calendar.DAY_OF_WEEK);
        return bAbbreviated ? Helpers.getAbbreviatedDayOfWeek(iWeekday) : Helpers.getLongDayOfWeek(iWeekday);
    }

    public int getDayOfMonthForOrderDay(int iDay)
    {
        return getOrderDayStart(iDay).get(Calendar.DAY_OF_MONTH);
    }

    public int getMinimumMinutesForOrderType(int iOrderType)
    {
        return getOrderTypeSetting(iOrderType).optInt("min_minutes", 0);
    }

    public int getMaximumMinutesForOrderType(int iOrderType)
    {
        return getOrderTypeSetting(iOrderType).optInt("max_minutes", 0);
    }

    public void doSelectTip()
    {
        m_nav.doNavigate(NavManager.VIEW_CUSTOM_TIP, null, false);
    }

    /**
     * A custom tip amount replaces any tip button's; back to the order, which reads the tip
     * from m_oOrder.
     */
    public void setCustomTip(double dTip)
    {
        m_iTipButton = dTip > 0 ? 4 : 0;
        setOrderTotals(dTip, 0);
        m_nav.doNavigate(NavManager.VIEW_ORDER, null, true);
    }

    /**
     * Asks the server whether the coupon may be used on this order; the answer comes to
     * onOrderReply.
     */
    public void doAddCouponCode(String strCode)
    {
        double dItemTotal = m_oOrder == null ? 0 : m_oOrder.optDouble("full_price_item_total", 0);
        DirectPostServerMessage("cc", String.format(Locale.US, "code=%s&lid=%d&total=%.2f", getEncodedQueryParamValue(strCode), m_iCurrentStore, dItemTotal));
    }

    public void resetCouponCode()
    {
        if (m_oOrder != null)
            m_oOrder.remove("coupon");
        m_strCouponCode = null;
        m_iCouponType = -1;
        m_dCouponValue = 0;
        m_dCouponValueMax = 0;
        if (m_oOrder != null)
            setOrderTotals(m_oOrder.optDouble("tip", 0), m_oOrder.optDouble("tip_rate", 0));
    }

    /**
     * The account's punch card of the current vendor (rewards of type 1), or null.
     */
    private JSONObject getPunchCardReward()
    {
        synchronized (credits_lock)
        {
            for (int i = 0; m_arrayRewards != null && i < m_arrayRewards.length(); i++)
            {
                JSONObject reward = m_arrayRewards.optJSONObject(i);
                if (reward != null && reward.optInt("type") == 1 && reward.optInt("vendor_id") == m_iCurrentVendor)
                    return reward;
            }
        }
        return null;
    }

    /**
     * Each reward on an item makes one of it free, up to the punch card's maximum value.
     */
    private double getRewardDiscount(JSONObject item)
    {
        int iRewards = Math.min(item.optInt("rewards", 0), item.optInt("quantity", 1));
        JSONObject reward = iRewards > 0 ? getPunchCardReward() : null;
        if (reward == null)
            return 0;
        double dPrice = item.optDouble("item_price", 0);
        double dMax = reward.optDouble("max", 0);
        return roundCents(iRewards * (dMax > 0 ? Math.min(dPrice, dMax) : dPrice));
    }

    public int getItemRewards(int iIndex)
    {
        JSONObject item = m_arrayCart == null ? null : m_arrayCart.optJSONObject(iIndex);
        return item == null || getPunchCardReward() == null ? 0 : Math.min(item.optInt("rewards", 0), item.optInt("quantity", 1));
    }

    /**
     * The punch card's rewards not yet used on the cart, as many as this item can still take.
     */
    public int getItemRewardsAvailable(int iIndex)
    {
        JSONObject reward = getPunchCardReward();
        if (reward == null || m_arrayCart == null || m_arrayCart.optJSONObject(iIndex) == null)
            return 0;
        int iAvailable = reward.optInt("balance", 0);
        for (int i = 0; i < m_arrayCart.length(); i++)
            iAvailable -= getItemRewards(i);
        JSONObject item = m_arrayCart.optJSONObject(iIndex);
        return Math.max(0, Math.min(iAvailable, item.optInt("quantity", 1) - getItemRewards(iIndex)));
    }

    /**
     * Applying adds one reward to the item when one is available; removing takes all of them
     * off. Returns whether a reward was applied.
     */
    public boolean setRewardForItem(int iIndex, boolean bApply)
    {
        JSONObject item = m_arrayCart == null ? null : m_arrayCart.optJSONObject(iIndex);
        if (item == null)
            return false;
        if (!bApply)
        {
            item.remove("rewards");
            Helpers.JSONObjectPut(item, "reward_discount", 0.0);
            return false;
        }
        if (getItemRewardsAvailable(iIndex) <= 0)
            return false;
        Helpers.JSONObjectPut(item, "rewards", getItemRewards(iIndex) + 1);
        Helpers.JSONObjectPut(item, "reward_discount", getRewardDiscount(item));
        return true;
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onOrderReply(String strCommand, String strParams, JSONObject reply)
    {
        if (!"cc".equals(strCommand))
            return false;

        Intent intent = new Intent("server");
        JSONObject coupon = reply == null ? null : reply.optJSONObject("coupon");
        if (coupon == null)
        {
            intent.putExtra("success", false);
            intent.putExtra("error", reply == null ? "Unable to reach the server. Please check your Internet connection and try again." : reply.optString("error"));
        }
        else
        {
            m_strCouponCode = coupon.optString("code");
            m_iCouponType = coupon.optInt("type", 1);
            m_dCouponValue = coupon.optDouble("value", 0);
            m_dCouponValueMax = coupon.optDouble("max", 0);
            if (m_oOrder != null)
                setOrderTotals(m_oOrder.optDouble("tip", 0), m_oOrder.optDouble("tip_rate", 0));
            intent.putExtra("success", true);
        }
        broadcast(intent);
        return true;
    }

    // endregion the order

    // =======================================================================================
    // region addresses

    public int m_iMaxDeliveryRangeFt = 0;
    public int m_iSelectedDeliveryAddressID = -1;
    public String m_strDeliveryPhone;
    public String m_strDeliveryNote;
    public double m_dDeliveryFee = 0;
    public double m_dDeliverySurcharge = 0;
    public double m_dFreeDeliveryItemTotal = 0;
    public double m_dMinDeliveryOrderTotal = 0;
    public double m_dLocalDeliveryFee = 0;
    public double m_dLocalDeliverySurcharge = 0;
    public double m_dFreeLocalDeliveryItemTotal = 0;
    public double m_dMinLocalDeliveryOrderTotal = 0;
    public JSONArray m_arrayLocalDeliveryAddress;
    public JSONArray m_arrayWorkingLocalDeliveryAddress;
    public String m_strWorkingLocalDeliveryAddress;
    public String m_strWorkingLocalDeliveryPhone;
    public String m_strWorkingLocalDeliveryNote;
    public String m_strLocalDeliveryPhone;
    public String m_strLocalDeliveryNote;
    public JSONObject m_oLocalDeliveryChoices;
    public int m_iLocalDeliveryChoiceIndex = 0;
    public int m_iLocalDeliveryChoiceID = 0;

    private JSONArray m_arrayDeliveryAddresses = new JSONArray();
    /** the uid whose addresses m_arrayDeliveryAddresses holds; -1 = not asked yet */
    private int m_iDeliveryAddressesUID = -1;
    /** the location whose choice tree m_oLocalDeliveryChoices holds or was asked for */
    private int m_iLocalDeliveryChoicesStore = 0;
    private JSONArray m_arrayShippingMethods;
    private String m_strShippingMethodID;
    private String m_strShippingMethodName;
    private double m_dShippingPrice = 0;

    /**
     * The saved addresses of the signed-in user. They are asked of the server the first time
     * (and again after another user signs in); until the answer comes the list is empty.
     */
    public JSONArray getDeliveryAddresses()
    {
        int iUID = getInt("uid");
        if (m_iDeliveryAddressesUID != iUID)
        {
            m_iDeliveryAddressesUID = iUID;
            m_arrayDeliveryAddresses = new JSONArray();
            DirectPostServerMessage("al", "");
        }
        return m_arrayDeliveryAddresses;
    }

    public JSONObject getDeliveryAddress(int iAddressID)
    {
        JSONArray arrayAddresses = getDeliveryAddresses();
        for (int i = 0; i < arrayAddresses.length(); i++)
        {
            JSONObject address = arrayAddresses.optJSONObject(i);
            if (address != null && address.optInt("id", -1) == iAddressID)
                return address;
        }
        return null;
    }

    /**
     * Sends a new address to the server, which places it (finds its coordinates) and saves it.
     * The screen gets "success" = true, or "error" = the message to show.
     */
    public void doAddDeliveryAddress(int iAddressID, String strName, String strAddress1, String strAddress2, String strCity, String strState, String strZip, String strPhone, String strNote)
    {
        showProgress("Saving Address...");
        DirectPostServerMessage("aa", "id=" + iAddressID +
                "&name=" + getEncodedQueryParamValue(strName) +
                "&address1=" + getEncodedQueryParamValue(strAddress1) +
                "&address2=" + getEncodedQueryParamValue(strAddress2) +
                "&city=" + getEncodedQueryParamValue(strCity) +
                "&state=" + getEncodedQueryParamValue(strState) +
                "&zip=" + getEncodedQueryParamValue(strZip) +
                "&phone=" + getEncodedQueryParamValue(strPhone) +
                "&note=" + getEncodedQueryParamValue(strNote));
    }

    /**
     * Removes the address from the list at once (the screen rebuilds right after) and from the
     * server.
     */
    public void removeDeliveryAddress(int iAddressID)
    {
        JSONArray arrayAddresses = getDeliveryAddresses();
        for (int i = arrayAddresses.length() - 1; i >= 0; i--)
        {
            if (arrayAddresses.optJSONObject(i).optInt("id", -1) == iAddressID)
                arrayAddresses.remove(i);
        }
        if (m_iSelectedDeliveryAddressID == iAddressID)
            doSetDeliveryAddress(-1, false);
        DirectPostServerMessage("ar", "id=" + iAddressID);
    }

    /**
     * Selects the delivery (or shipping) address of the order: -1 or 0 clears it. The selected
     * location's delivery range and settings are loaded first. For a delivery order the address
     * must be within range and have a delivery time; a new choice (bRestore false) takes the
     * address's own phone and note, a restored one keeps the current ones. Fees follow in the
     * order's totals. False when the address cannot be selected.
     */
    public boolean doSetDeliveryAddress(int iAddressID, boolean bRestore)
    {
        JSONObject settings = getOrderTypeSetting(1);
        m_iMaxDeliveryRangeFt = (m_iCurrentOrderType == 6) ? Integer.MAX_VALUE : settings.optInt("range_ft", 0);
        m_dDeliveryFee = settings.optDouble("fee", 0);
        m_dDeliverySurcharge = settings.optDouble("surcharge", 0);
        m_dFreeDeliveryItemTotal = settings.optDouble("free_item_total", 0);
        m_dMinDeliveryOrderTotal = settings.optDouble("min_order_total", 0);

        if (iAddressID > 0)
        {
            JSONObject address = getDeliveryAddress(iAddressID);
            if (address == null)
                return false;
            if (m_iCurrentOrderType == 1 && m_oSelectedLocation != null)
            {
                int iDistanceFt = Helpers.getDistanceInFt(address.optDouble("x", 0), address.optDouble("y", 0), m_oSelectedLocation.optDouble("x", 0), m_oSelectedLocation.optDouble("y", 0));
                if (iDistanceFt > m_iMaxDeliveryRangeFt || getEarliestPickerTimeForOrderType(-1, 1, iAddressID) == null)
                    return false;
            }

            m_iSelectedDeliveryAddressID = iAddressID;
            if (!bRestore)
            {
                m_strDeliveryPhone = address.optString("phone").length() > 0 ? address.optString("phone") : null;
                m_strDeliveryNote = address.optString("note").length() > 0 ? address.optString("note") : null;
            }
        }
        else
            m_iSelectedDeliveryAddressID = -1;

        refreshOrderTotals();
        return true;
    }

    /**
     * Sets the local delivery location (a path through the choice tree), its phone and note; null
     * clears them. The location's local delivery settings follow, each picked level's surcharge
     * added to the location's.
     */
    public void setLocalDeliveryAddress(JSONArray arrayAddress, String strPhone, String strNote)
    {
        loadLocalDeliveryChoices();

        m_arrayLocalDeliveryAddress = (arrayAddress != null && arrayAddress.length() > 0) ? arrayAddress : null;
        m_strLocalDeliveryPhone = strPhone;
        m_strLocalDeliveryNote = strNote;

        JSONObject settings = getOrderTypeSetting(5);
        m_dLocalDeliveryFee = settings.optDouble("fee", 0);
        m_dLocalDeliverySurcharge = settings.optDouble("surcharge", 0);
        m_dFreeLocalDeliveryItemTotal = settings.optDouble("free_item_total", 0);
        m_dMinLocalDeliveryOrderTotal = settings.optDouble("min_order_total", 0);
        if (m_arrayLocalDeliveryAddress != null)
        {
            for (int i = 0; i < m_arrayLocalDeliveryAddress.length(); i++)
                m_dLocalDeliverySurcharge += m_arrayLocalDeliveryAddress.optJSONObject(i).optDouble("surcharge", 0);
        }

        refreshOrderTotals();
    }

    /**
     * Takes the local delivery location used last, when it is still a complete choice of this
     * location's tree.
     */
    public void selectLastUsedLocalDeliveryAddress()
    {
        loadLocalDeliveryChoices();

        JSONArray arrayAddress = Helpers.JSONArrayFromString(getString("last_local_delivery_address"));
        if (arrayAddress == null || arrayAddress.length() == 0 || m_oLocalDeliveryChoices == null)
            return;

        JSONObject oChoice = m_oLocalDeliveryChoices;
        for (int i = 0; i < arrayAddress.length() && oChoice != null; i++)
        {
            JSONArray arrayChoices = oChoice.optJSONArray("choices");
            int iID = arrayAddress.optJSONObject(i).optInt("id", -1);
            oChoice = null;
            for (int j = 0; arrayChoices != null && j < arrayChoices.length(); j++)
            {
                if (arrayChoices.optJSONObject(j).optInt("id", -2) == iID)
                    oChoice = arrayChoices.optJSONObject(j);
            }
        }
        if (oChoice == null || (oChoice.optJSONArray("choices") != null && oChoice.optJSONArray("choices").length() > 0))
            return;

        String strNote = getString("last_local_delivery_note");
        String strPhone = getString("last_local_delivery_phone");
        setLocalDeliveryAddress(arrayAddress, (strPhone != null && strPhone.length() > 0) ? strPhone : null, (strNote != null && strNote.length() > 0) ? strNote : null);
    }

    /**
     * The local delivery location as text, one "label: value" line per level; null when none.
     */
    public String getLocalDeliveryAddressString()
    {
        if (m_arrayLocalDeliveryAddress == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_arrayLocalDeliveryAddress.length(); i++)
        {
            JSONObject oPart = m_arrayLocalDeliveryAddress.optJSONObject(i);
            if (sb.length() > 0)
                sb.append("\n");
            if (oPart.optString("label").length() > 0)
                sb.append(oPart.optString("label")).append(": ");
            sb.append(oPart.optString("value"));
        }
        return sb.toString();
    }

    /**
     * Asks the server for the shipping methods and their prices for the cart and the selected
     * address. The screens get "success" and "shipping_success" = true, or "error" = the message
     * and "shipping_error" = true.
     */
    public void downloadShippingMethods()
    {
        int iQuantity = 0;
        for (int i = 0; m_arrayCart != null && i < m_arrayCart.length(); i++)
            iQuantity += m_arrayCart.optJSONObject(i).optInt("quantity", 1);

        showProgress("Getting Shipping Rates...");
        DirectPostServerMessage("sm", "l=" + m_iCurrentStore + "&a=" + m_iSelectedDeliveryAddressID + "&q=" + iQuantity);
    }

    public JSONArray getShippingMethods()
    {
        return m_arrayShippingMethods;
    }

    /**
     * Chooses a shipping method by id from the downloaded ones (null, or one no longer offered,
     * clears the choice); its price goes into the order's totals.
     */
    public void setShippingMethod(String strMethodID)
    {
        m_strShippingMethodID = null;
        m_strShippingMethodName = null;
        m_dShippingPrice = 0;
        for (int i = 0; strMethodID != null && m_arrayShippingMethods != null && i < m_arrayShippingMethods.length(); i++)
        {
            JSONObject method = m_arrayShippingMethods.optJSONObject(i);
            if (method.optString("id").equalsIgnoreCase(strMethodID))
            {
                m_strShippingMethodID = method.optString("id");
                m_strShippingMethodName = method.optString("name");
                m_dShippingPrice = method.optDouble("price", 0);
            }
        }
        refreshOrderTotals();
        // the order screen shows the order type's row and totals again
        broadcastFlag("order_type", true);
    }

    public String getShippingMethod()
    {
        return m_strShippingMethodName;
    }

    public String getShippingMethodID()
    {
        return m_strShippingMethodID;
    }

    public double getShippingPrice()
    {
        return m_dShippingPrice;
    }

    /**
     * Recomputes the order's totals with its tip after a change of address, local delivery
     * location or shipping method.
     */
    private void refreshOrderTotals()
    {
        if (m_oOrder == null)
            return;
        double dTipRate = m_oOrder.optDouble("tip_rate", 0);
        setOrderTotals(dTipRate > 0 ? 0 : m_oOrder.optDouble("tip", 0), dTipRate);
    }

    /**
     * Asks the server for the current location's local delivery choice tree once per location.
     */
    private void loadLocalDeliveryChoices()
    {
        if (m_iCurrentStore > 0 && m_iLocalDeliveryChoicesStore != m_iCurrentStore)
        {
            m_iLocalDeliveryChoicesStore = m_iCurrentStore;
            m_oLocalDeliveryChoices = null;
            DirectPostServerMessage("lc", "l=" + m_iCurrentStore);
        }
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onAddressReply(String strCommand, String strParams, JSONObject reply)
    {
        String strError = (reply == null) ? "There was a problem communicating with the server." : reply.optString("error", null);
        switch (strCommand)
        {
            case "al":
            case "ar":
                if (strError == null && reply.optJSONArray("addresses") != null)
                    m_arrayDeliveryAddresses = reply.optJSONArray("addresses");
                return true;

            case "aa":
            {
                Intent i = new Intent("server");
                if (strError == null)
                {
                    m_arrayDeliveryAddresses = reply.optJSONArray("addresses");
                    m_iDeliveryAddressesUID = getInt("uid");
                    i.putExtra("success", true);
                }
                else
                    i.putExtra("error", strError);
                broadcast(i);
                return true;
            }

            case "lc":
                if (strError == null)
                    m_oLocalDeliveryChoices = reply.optJSONObject("choices");
                else
                    m_iLocalDeliveryChoicesStore = 0;
                return true;

            case "sm":
            {
                Intent i = new Intent("server");
                if (strError == null)
                {
                    m_arrayShippingMethods = reply.optJSONArray("methods");
                    i.putExtra("success", true);
                    i.putExtra("shipping_success", true);
                }
                else
                {
                    i.putExtra("error", strError);
                    i.putExtra("shipping_error", true);
                }
                broadcast(i);
                return true;
            }
        }
        return false;
    }

    // endregion addresses

    // =======================================================================================
    // region payment and placing the order

    public int m_iPaymentChoice = -1;
    public int m_iSelectedPaymentID = -1;
    public int m_iSelectedPaymentType = 0;
    public String m_strSelectedPaymentName;
    public String m_strSelectedPaymentExpires;
    public int m_iSelectedPreloadPaymentID = -1;
    public int m_iSelectedPreloadPaymentType = 0;
    public String m_strSelectedPreloadPaymentName;
    public String m_strSelectedPreloadPaymentExpires;
    public int m_iSelectedPreloadAmount = -1;
    public boolean m_bAddFundsToMealPlan = false;
    public boolean m_bPayWithCard = true;
    public boolean m_bGooglePayEnabled = false;
    public String m_strMealPlan;
    public String m_strLocationMealPlan;

    /**
     * The wallet of the user m_iWalletUID as the server last sent it: saved cards, and the gift
     * cards with the prepaid (type 0) and meal plan (type 2) balances, each with "use" and
     * "applied" for the order.
     */
    private JSONArray m_arrayPaymentMethods = new JSONArray();
    private JSONArray m_arrayGiftCards = new JSONArray();
    private int m_iWalletUID = -1;
    /**
     * The payment of the order about to be placed: a saved card's id, -1 in person, 0 none.
     */
    private int m_iOrderPaymentID = 0;
    private String m_strCardPresentPaymentID;

    /**
     * Asks the server for the signed-in user's wallet. The lists and the chosen cards are dropped
     * first when the user is not the one they belong to.
     */
    private void downloadWallet()
    {
        if (m_iWalletUID != getInt("uid"))
        {
            m_arrayPaymentMethods = new JSONArray();
            m_arrayGiftCards = new JSONArray();
            m_strMealPlan = null;
            selectPayment(null, false);
            selectPayment(null, true);
            m_iWalletUID = getInt("uid");
        }
        if (m_iWalletUID > 0)
            DirectPostServerMessage("pw", null);
    }

    /**
     * Takes the wallet of a server answer. Cards chosen for the order stay chosen.
     */
    private void setWallet(JSONObject reply)
    {
        JSONArray cards = reply.optJSONArray("gift_cards");
        for (int i = 0; cards != null && i < cards.length(); i++)
        {
            JSONObject card = cards.optJSONObject(i);
            JSONObject old = findGiftCard(card.optString("id"));
            Helpers.JSONObjectPut(card, "use", old != null && old.optBoolean("use", false));
            Helpers.JSONObjectPut(card, "applied", old != null ? old.optDouble("applied", 0) : 0);
        }
        if (cards != null)
            m_arrayGiftCards = cards;
        if (reply.optJSONArray("payment_methods") != null)
            m_arrayPaymentMethods = reply.optJSONArray("payment_methods");
        m_strMealPlan = reply.optString("meal_plan").length() > 0 ? reply.optString("meal_plan") : null;
    }

    private JSONObject findGiftCard(String strCardID)
    {
        for (int i = 0; i < m_arrayGiftCards.length(); i++)
        {
            if (m_arrayGiftCards.optJSONObject(i).optString("id").equals(strCardID))
                return m_arrayGiftCards.optJSONObject(i);
        }
        return null;
    }

    public JSONArray getPaymentMethods()
    {
        if (m_iWalletUID != getInt("uid"))
            downloadWallet();
        return m_arrayPaymentMethods;
    }

    public void doAddPaymentMethod(int iType, String strName, String strNumber, String strMonth, String strYear, String strCCV)
    {
        // the server works the type out from the number itself
        showProgress("Saving Payment Method");
        DirectPostServerMessage("pa", "name=" + getEncodedQueryParamValue(strName) + "&number=" + getEncodedQueryParamValue(strNumber) +
                "&month=" + getEncodedQueryParamValue(strMonth) + "&year=" + getEncodedQueryParamValue(strYear) + "&ccv=" + getEncodedQueryParamValue(strCCV));
    }

    public void removePaymentMethod(int iPaymentID)
    {
        for (int i = m_arrayPaymentMethods.length() - 1; i >= 0; i--)
        {
            if (m_arrayPaymentMethods.optJSONObject(i).optInt("id") == iPaymentID)
                m_arrayPaymentMethods.remove(i);
        }
        if (m_iSelectedPaymentID == iPaymentID)
            selectPayment(null, false);
        if (m_iSelectedPreloadPaymentID == iPaymentID)
            selectPayment(null, true);
        if (getInt("last_payment_id") == iPaymentID)
            removePref("last_payment_id");
        if (getInt("last_preload_payment_id") == iPaymentID)
            removePref("last_preload_payment_id");
        DirectPostServerMessage("pr", "id=" + iPaymentID);
    }

    /**
     * Forgets every saved card, here and on the server (a house account keeps no customer's card
     * once the order is placed).
     */
    public void clearPaymentMethods()
    {
        while (m_arrayPaymentMethods.length() > 0)
            removePaymentMethod(m_arrayPaymentMethods.optJSONObject(0).optInt("id"));
    }

    /**
     * Fills the selected payment fields (for the order, or for adding funds) from a saved card, or
     * empties them for null.
     */
    private void selectPayment(JSONObject card, boolean bPreload)
    {
        int iID = card == null ? -1 : card.optInt("id");
        int iType = card == null ? 0 : card.optInt("type");
        String strName = card == null ? null : "Card ending in " + card.optString("last_four");
        String strExpires = card == null ? null : String.format(java.util.Locale.US, "Expires %d/%d", card.optInt("month"), card.optInt("year"));
        if (bPreload)
        {
            m_iSelectedPreloadPaymentID = iID;
            m_iSelectedPreloadPaymentType = iType;
            m_strSelectedPreloadPaymentName = strName;
            m_strSelectedPreloadPaymentExpires = strExpires;
        }
        else
        {
            m_iSelectedPaymentID = iID;
            m_iSelectedPaymentType = iType;
            m_strSelectedPaymentName = strName;
            m_strSelectedPaymentExpires = strExpires;
        }
    }

    /**
     * Chooses a saved card for the order or for adding funds, and remembers it for next time.
     * False for a card that is unknown or past its expiry month.
     */
    public boolean doSetPayment(int iPaymentID, boolean bPreload)
    {
        JSONObject card = null;
        for (int i = 0; i < m_arrayPaymentMethods.length(); i++)
        {
            if (m_arrayPaymentMethods.optJSONObject(i).optInt("id") == iPaymentID)
                card = m_arrayPaymentMethods.optJSONObject(i);
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        if (card == null || card.optInt("year") * 12 + card.optInt("month") < now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1)
            return false;

        selectPayment(card, bPreload);
        setInt(bPreload ? "last_preload_payment_id" : "last_payment_id", iPaymentID);
        return true;
    }

    public void doSetOrderPayment(int iPaymentID)
    {
        m_iOrderPaymentID = iPaymentID;
    }

    /**
     * The payment row's text: the card and its expiry, and the amount when it is not -1.
     */
    public void setCardText(TextView text, String strName, String strExpires, double dAmount)
    {
        if (strName == null)
        {
            text.setText("Tap to choose a payment method.");
            return;
        }
        StringBuilder sb = new StringBuilder(strName);
        if (strExpires != null)
            sb.append('\n').append(strExpires);
        if (dAmount >= 0)
            sb.append(String.format(java.util.Locale.US, "\nAmount to charge: $%.2f", dAmount));
        text.setText(sb.toString());
    }

    public JSONArray getGiftCards()
    {
        if (m_iWalletUID != getInt("uid"))
            downloadWallet();
        return m_arrayGiftCards;
    }

    public void doAddGiftCard(String strNumber)
    {
        showProgress("Adding Gift Card");
        DirectPostServerMessage("ga", "number=" + getEncodedQueryParamValue(strNumber));
    }

    public void removeGiftCard(String strCardID)
    {
        JSONObject card = findGiftCard(strCardID);
        for (int i = m_arrayGiftCards.length() - 1; card != null && i >= 0; i--)
        {
            if (m_arrayGiftCards.optJSONObject(i) == card)
                m_arrayGiftCards.remove(i);
        }
        DirectPostServerMessage("gd", "id=" + getEncodedQueryParamValue(strCardID));
    }

    /**
     * Uses a gift card, the prepaid or the meal plan balance on the order, or stops using it.
     */
    public void useGiftCard(String strCardID, boolean bUse)
    {
        JSONObject card = findGiftCard(strCardID);
        if (card == null)
            return;
        Helpers.JSONObjectPut(card, "use", bUse);
        if (!bUse)
            Helpers.JSONObjectPut(card, "applied", 0.0);
        if (m_oOrder != null)
            setOrderTotals(m_oOrder.optDouble("tip", 0), m_oOrder.optDouble("tip_rate", 0));
    }

    /**
     * Stops using the gift cards and the prepaid balance on the order (the meal plan is a choice
     * of its own). Every caller passes false: the balances are not downloaded again.
     */
    public void clearAllGiftCardUse(boolean bRefresh)
    {
        for (int i = 0; i < m_arrayGiftCards.length(); i++)
        {
            JSONObject card = m_arrayGiftCards.optJSONObject(i);
            if (card.optInt("type") != 2)
            {
                Helpers.JSONObjectPut(card, "use", false);
                Helpers.JSONObjectPut(card, "applied", 0.0);
            }
        }
        if (m_oOrder != null)
            setOrderTotals(m_oOrder.optDouble("tip", 0), m_oOrder.optDouble("tip_rate", 0));
    }

    /**
     * The balance of the meal plan, or of the gift cards and prepaid balance together.
     */
    public double getAvailableGiftCardBalanceForOrder(boolean bMealPlan)
    {
        double dBalance = 0;
        for (int i = 0; i < getGiftCards().length(); i++)
        {
            JSONObject card = m_arrayGiftCards.optJSONObject(i);
            if ((card.optInt("type") == 2) == bMealPlan)
                dBalance += card.optDouble("balance", 0);
        }
        return dBalance;
    }

    /**
     * The id of the balance that funds are being added to: the meal plan when m_bAddFundsToMealPlan,
     * else the prepaid balance (null when the wallet has none).
     */
    public String getPrepaidGiftCardID()
    {
        for (int i = 0; i < m_arrayGiftCards.length(); i++)
        {
            if (m_arrayGiftCards.optJSONObject(i).optInt("type") == (m_bAddFundsToMealPlan ? 2 : 0))
                return m_arrayGiftCards.optJSONObject(i).optString("id");
        }
        return null;
    }

    /**
     * For setOrderTotals: applies the meal plan (or the used gift cards and prepaid
     * balance), in the wallet's order, to what is due, setting each one's "applied". Returns what
     * they cover together.
     */
    private double applyGiftCards(double dDue, boolean bMealPlan)
    {
        double dApplied = 0;
        for (int i = 0; i < m_arrayGiftCards.length(); i++)
        {
            JSONObject card = m_arrayGiftCards.optJSONObject(i);
            if ((card.optInt("type") == 2) != bMealPlan)
                continue;
            // a meal plan balance held is used on the order
            if (bMealPlan)
                Helpers.JSONObjectPut(card, "use", true);
            double d = card.optBoolean("use", false) ? Math.max(0, Math.min(card.optDouble("balance", 0), dDue - dApplied)) : 0;
            d = Math.round(d * 100) / 100.0;
            Helpers.JSONObjectPut(card, "applied", d);
            dApplied += d;
        }
        return dApplied;
    }

    /**
     * Buys that amount of prepaid balance, or of meal plan when m_bAddFundsToMealPlan, with the
     * card chosen for adding funds.
     */
    public void doPreload(double dAmount, String strDateTime)
    {
        showProgress("Adding Funds");
        DirectPostServerMessage("pl", String.format(java.util.Locale.US, "amount=%.2f&pid=%d&type=%d&time=%s", dAmount,
                m_iSelectedPreloadPaymentID, m_bAddFundsToMealPlan ? 2 : 0, getEncodedQueryParamValue(strDateTime)));
    }

    /**
     * Sends the order with its payment (doSetOrderPayment, a card-present payment, and the gift
     * cards and balances applied to it); the answer reaches order_confirmation.
     */
    public void doPlaceOrder()
    {
        JSONArray cards = new JSONArray();
        for (int i = 0; i < m_arrayGiftCards.length(); i++)
        {
            JSONObject card = m_arrayGiftCards.optJSONObject(i);
            if (card.optBoolean("use", false) && card.optDouble("applied", 0) > 0)
            {
                JSONObject used = new JSONObject();
                Helpers.JSONObjectPut(used, "id", card.optString("id"));
                Helpers.JSONObjectPut(used, "amount", card.optDouble("applied", 0));
                cards.put(used);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("lid=").append(m_iCurrentStore).append("&type=").append(m_iCurrentOrderType).append("&pt=").append(m_iCurrentPickupType);
        sb.append("&time=").append(getEncodedQueryParamValue(m_strCurrentPickupSQLDateTime));
        sb.append("&dine=").append(getEncodedQueryParamValue(m_strDineChoice)).append("&guests=").append(m_iDineGuests);
        sb.append("&aid=").append(m_iSelectedDeliveryAddressID).append("&dnote=").append(getEncodedQueryParamValue(m_strDeliveryNote));
        sb.append("&dphone=").append(getEncodedQueryParamValue(m_strDeliveryPhone));
        if (m_iCurrentOrderType == 5)
        {
            sb.append("&laddr=").append(getEncodedQueryParamValue(getLocalDeliveryAddressString()));
            sb.append("&lnote=").append(getEncodedQueryParamValue(m_strLocalDeliveryNote)).append("&lphone=").append(getEncodedQueryParamValue(m_strLocalDeliveryPhone));
        }
        if (m_iCurrentOrderType == 6)
            sb.append("&ship=").append(getEncodedQueryParamValue(getShippingMethodID()));
        sb.append("&coupon=").append(getEncodedQueryParamValue(m_strCouponCode));
        sb.append(String.format(java.util.Locale.US, "&tip=%.2f&delivery_fee=%.2f&shipping=%.2f&credit_total=%.2f&balance_used=%.2f&total=%.2f",
                m_oOrder.optDouble("tip", 0), m_oOrder.optDouble("delivery_fee", 0), m_oOrder.optDouble("shipping_method_price", 0),
                m_oOrder.optDouble("credit_total", 0), m_oOrder.optDouble("balance_used", 0), m_oOrder.optDouble("charge_total", 0)));
        sb.append("&items=").append(getEncodedQueryParamValue(m_arrayCart.toString()));
        sb.append("&cards=").append(getEncodedQueryParamValue(cards.toString()));
        sb.append("&pid=").append(m_iOrderPaymentID).append("&cp=").append(getEncodedQueryParamValue(m_strCardPresentPaymentID));
        sb.append("&name=").append(getEncodedQueryParamValue(m_strOrderName)).append("&phone=").append(getEncodedQueryParamValue(m_strOrderPhone));
        m_strCardPresentPaymentID = null;

        showProgress("Placing Your Order");
        DirectPostServerMessage("po", sb.toString());
    }

    /**
     * Asks, over the screen, whether to check out with the order type and time shown: Continue
     * opens checkout, Change the order type, Cancel goes back to the order.
     */
    public void showOrderConfirmation()
    {
        JSONObject info = getOrderTypeCellInfo();
        ((TextView) findViewById(R.id.order_confirmation_text)).setText(info.optString("main") +
                (info.optString("subtext").length() > 0 ? "\n" + info.optString("subtext") : ""));
        findViewById(R.id.order_confirmation_continue).setOnClickListener(v ->
        {
            m_order_confirmation_box.setVisibility(View.GONE);
            m_nav.doNavigate(NavManager.VIEW_ORDER_CONFIRMATION, null, false);
        });
        findViewById(R.id.order_confirmation_change).setOnClickListener(v ->
        {
            m_order_confirmation_box.setVisibility(View.GONE);
            changeOrderType();
        });
        findViewById(R.id.order_confirmation_cancel).setOnClickListener(v ->
        {
            m_order_confirmation_box.setVisibility(View.GONE);
            Intent i = new Intent("server");
            i.putExtra("cancel_confirmation", true);
            broadcast(i);
        });
        m_order_confirmation_box.setVisibility(View.VISIBLE);
    }

    /**
     * The kiosk's word that the order went through, before it returns to its home screen.
     */
    public void showOrderPlaced(int iOrderID)
    {
        showMessageBox(m_strOrderName != null && m_strOrderName.length() > 0 ? "Thank You, " + m_strOrderName + "!" : "Thank You!",
                String.format(java.util.Locale.US, "Order #1%06d has been placed.", iOrderID));
    }

    /**
     * Brings the order just placed into the order history: the history part downloads the
     * user's orders again.
     */
    public void addOrderToHistory(int iOrderID)
    {
        DirectPostServerMessage("oh", null);
    }

    public void initTerminal()
    {
        com.stripe.stripeterminal.Terminal.initTerminal();
        connectToCardReader(false);
    }

    /**
     * Connects to the card reader used last, or to a new one; a failure goes to home_screen as
     * "reader_error".
     */
    public void connectToCardReader(boolean bNewReader)
    {
        showProgress("Connecting to the Card Reader");
        com.stripe.stripeterminal.Terminal.getInstance().connectReader(bNewReader ? null : getString("card_reader"), new com.stripe.stripeterminal.Terminal.Callback()
        {
            @Override
            public void onSuccess(String strSerial)
            {
                hideProgress();
                setString("card_reader", strSerial);
            }

            @Override
            public void onFailure(String strMessage)
            {
                Intent i = new Intent("server");
                i.putExtra("reader_error", strMessage);
                broadcast(i);
            }
        });
    }

    /**
     * Takes the order's charge on the card reader, over the screen until a card is presented or
     * Cancel is tapped, then places the order with it.
     */
    public void initiateCardPresentPayment()
    {
        double dAmount = m_oOrder.optDouble("charge_total", 0);
        ((TextView) findViewById(R.id.card_reader_text)).setText(String.format(java.util.Locale.US,
                "Order Total: $%.2f\n\nInsert, tap or swipe a card on the reader.", dAmount));
        findViewById(R.id.card_reader_cancel).setOnClickListener(v ->
        {
            com.stripe.stripeterminal.Terminal.getInstance().cancelCollectPayment();
            m_card_reader_activity.setVisibility(View.GONE);
            Intent i = new Intent("server");
            i.putExtra("cancel_card", true);
            broadcast(i);
        });
        m_card_reader_activity.setVisibility(View.VISIBLE);

        com.stripe.stripeterminal.Terminal.initTerminal();
        com.stripe.stripeterminal.Terminal.getInstance().collectPayment(Math.round(dAmount * 100), new com.stripe.stripeterminal.Terminal.Callback()
        {
            @Override
            public void onSuccess(String strPaymentID)
            {
                m_card_reader_activity.setVisibility(View.GONE);
                m_strCardPresentPaymentID = strPaymentID;
                doPlaceOrder();
            }

            @Override
            public void onFailure(String strMessage)
            {
                m_card_reader_activity.setVisibility(View.GONE);
                Intent i = new Intent("server");
                i.putExtra("error", strMessage);
                broadcast(i);
            }
        });
    }

    /**
     * The message of a failed answer, or the connection's when there was none.
     */
    private static String getReplyError(JSONObject reply)
    {
        if (reply == null)
            return "There was a problem connecting to the server.  Please check your Internet connection and try again.";
        return reply.optString("error", "An unexpected error occurred.");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onPaymentReply(String strCommand, String strParams, JSONObject reply)
    {
        if (!strCommand.equals("pw") && !strCommand.equals("pr") && !strCommand.equals("gd") && !strCommand.equals("pa") &&
                !strCommand.equals("ga") && !strCommand.equals("pl") && !strCommand.equals("po"))
            return false;

        Intent i = new Intent("server");
        boolean bSuccess = reply != null && !reply.has("error");
        // every answer of this part carries the user's wallet
        if (bSuccess)
            setWallet(reply);
        switch (strCommand)
        {
            case "pa":
                i.putExtra("success", bSuccess);
                if (bSuccess)
                    i.putExtra("payment_id", reply.optInt("payment_id"));
                else
                    i.putExtra("error", getReplyError(reply));
                break;
            case "ga":
                i.putExtra("success", bSuccess);
                if (bSuccess)
                    i.putExtra("card_id", reply.optString("card_id"));
                else
                    i.putExtra("error", getReplyError(reply));
                break;
            case "pl":
                if (bSuccess)
                    i.putExtra("order_id", reply.optInt("order_id"));
                else
                    i.putExtra("error", getReplyError(reply));
                break;
            case "po":
                if (!bSuccess)
                {
                    i.putExtra("error", getReplyError(reply));
                    i.putExtra("remove_coupon", reply != null && reply.optBoolean("remove_coupon", false));
                    break;
                }
                m_iOrderPaymentID = 0;
                for (int j = 0; j < m_arrayGiftCards.length(); j++)
                {
                    Helpers.JSONObjectPut(m_arrayGiftCards.optJSONObject(j), "use", false);
                    Helpers.JSONObjectPut(m_arrayGiftCards.optJSONObject(j), "applied", 0.0);
                }
                i.putExtra("order_id", reply.optInt("order_id"));
                broadcast(i);
                // the confirmation screen has moved on: the next order starts empty
                doResetOrderData();
                return true;
            default:
                // pw, pr, gd: the wallet alone
                return true;
        }
        broadcast(i);
        return true;
    }

    // endregion payment and placing the order

    // =======================================================================================
    // region after the order

    public final Object orders_lock = new Object();
    public final Object credits_lock = new Object();
    public JSONArray m_arrayCredits;

    /**
     * The signed-in user's orders as the server last sent them, kept in the preference
     * "orders_<uid>", and the uid they belong to (-1 before the first look).
     */
    private JSONArray m_arrayOrders;
    private int m_iOrdersUID = -1;
    private boolean m_bPollServiceStarted = false;

    /**
     * While an order is active its status is fetched again this often.
     */
    private static final long ORDER_REFRESH_MS = 30000;
    private final Runnable m_refreshOrders = () -> DirectPostServerMessage("oh", null);

    /**
     * The cached orders of the signed-in user (null while none are known). The first look for a
     * user loads the saved ones and asks the server for the current ones ("refresh" follows).
     */
    public JSONArray getOrders()
    {
        boolean bRequest = false;
        synchronized (orders_lock)
        {
            if (m_iOrdersUID != getInt("uid"))
            {
                m_iOrdersUID = getInt("uid");
                m_arrayOrders = Helpers.JSONArrayFromString(getString("orders_" + m_iOrdersUID));
                bRequest = (m_iOrdersUID > 0);
            }
        }
        if (bRequest)
            DirectPostServerMessage("oh", null);
        return m_arrayOrders;
    }

    public void saveOrders()
    {
        synchronized (orders_lock)
        {
            if (m_arrayOrders != null)
                setString("orders_" + m_iOrdersUID, m_arrayOrders.toString());
        }
    }

    public int getOrderHistoryCount()
    {
        JSONArray orders = getOrders();
        return (orders == null) ? 0 : orders.length();
    }

    public void doCancelActiveOrder(int iOrderID)
    {
        showProgress("Cancelling your order...");
        DirectPostServerMessage("co", "o=" + iOrderID);
    }

    /**
     * Collects the customer's choice and note for "I'm here" (or the note for calling the staff to
     * the table) in the m_presence overlay, then records and sends it.
     */
    public void showPresence(int iOrderID, View anchor, boolean bAuto, boolean bCallButton)
    {
        JSONObject order = findOrder(iOrderID);
        JSONObject location = (order == null) ? null : getLocation(order.optInt("location_id", -1));
        JSONObject presence = (location == null) ? null : location.optJSONObject("manual_presence");
        if (presence == null)
            return;

        ((TextView) findViewById(R.id.presence_title)).setText(presence.optString(bCallButton ? "call_button_text" : "button_text"));
        TextView prompt = findViewById(R.id.presence_prompt);
        prompt.setText(bCallButton ? "" : presence.optString("choices_prompt"));
        prompt.setVisibility(prompt.getText().length() > 0 ? View.VISIBLE : View.GONE);

        android.widget.RadioGroup choices = findViewById(R.id.presence_choices);
        choices.removeAllViews();
        JSONArray arrayChoices = bCallButton ? null : presence.optJSONArray("choices");
        for (int i = 0; (arrayChoices != null) && (i < arrayChoices.length()); i++)
        {
            android.widget.RadioButton choice = new android.widget.RadioButton(this);
            choice.setId(View.generateViewId());
            choice.setText(arrayChoices.optString(i));
            choices.addView(choice);
        }

        android.widget.EditText note = findViewById(R.id.presence_note);
        note.setText("");
        note.setHint(presence.optString(bCallButton ? "call_note_prompt" : "note_prompt"));
        note.setVisibility(note.getHint().length() > 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.presence_cancel).setOnClickListener(v -> m_presence.setVisibility(View.GONE));
        findViewById(R.id.presence_send).setOnClickListener(v ->
        {
            android.widget.RadioButton checked = choices.findViewById(choices.getCheckedRadioButtonId());
            if ((choices.getChildCount() > 0) && (checked == null))
            {
                doError("Please make a selection.", false);
                return;
            }
            String strPresence = (checked == null) ? "" : checked.getText().toString();
            String strNote = note.getText().toString().trim();
            if (strNote.length() > 0)
                strPresence = (strPresence.length() > 0) ? strPresence + " - " + strNote : strNote;

            synchronized (orders_lock)
            {
                Helpers.JSONObjectPut(order, "customer_presence_timestamp", Helpers.getTimeSQL(false));
                Helpers.JSONObjectPut(order, "customer_presence", strPresence);
            }
            saveOrders();
            QueueServerMessage("he", "o=" + iOrderID + "&c=" + (bCallButton ? 1 : 0) + "&p=" + getEncodedQueryParamValue(strPresence));
            hideKeyboard(this);
            m_presence.setVisibility(View.GONE);
            broadcast(new Intent("server").putExtra("refresh", true));
        });
        m_presence.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the order's items and totals in the m_receipt overlay.
     */
    public void showReceipt(int iOrderID)
    {
        JSONObject order = findOrder(iOrderID);
        if (order == null)
            return;
        JSONObject location = getLocation(order.optInt("location_id", -1));

        StringBuilder sb = new StringBuilder();
        if (location != null)
            sb.append(location.optString("name")).append('\n');
        String strDate = Helpers.SQLdatetimeStringToDisplayString(order.optString("order_date"));
        if (strDate != null)
            sb.append(strDate).append('\n');
        sb.append('\n');

        JSONArray items = order.optJSONArray("items");
        for (int i = 0; (items != null) && (i < items.length()); i++)
        {
            JSONObject item = items.optJSONObject(i);
            if (item == null)
                continue;
            int iQuantity = item.optInt("quantity", 1);
            sb.append(String.format(java.util.Locale.US, "(%d) %s  $%.2f\n", iQuantity, item.optString("name", "Unknown Item"), item.optDouble("item_price", 0) * iQuantity));
            if (item.optString("description").length() > 0)
                sb.append("    ").append(item.optString("description")).append('\n');
        }

        // The totals as the order screen shows them
        double dCoupon = order.optDouble("coupon_total", 0);
        double dShipping = order.optDouble("shipping_method_price", 0);
        sb.append('\n');
        appendReceiptLine(sb, "Subtotal", order.optDouble("item_total", 0) + dCoupon, true);
        appendReceiptLine(sb, "Tax", order.optDouble("tax", 0), true);
        appendReceiptLine(sb, "Tip", order.optDouble("tip", 0), true);
        appendReceiptLine(sb, "Fee", order.optDouble("order_fee", 0), false);
        appendReceiptLine(sb, (dShipping > 0) ? "Shipping Fee" : "Delivery Fee", (dShipping > 0) ? dShipping : order.optDouble("delivery_fee", 0), false);
        appendReceiptLine(sb, "Credits", -(order.optDouble("credit_total", 0) + dCoupon), false);
        appendReceiptLine(sb, "Balance", -order.optDouble("balance_used", 0), false);
        appendReceiptLine(sb, "Gift Cards", -order.optDouble("gift_card_total", 0), false);
        appendReceiptLine(sb, "Meal Plan", -order.optDouble("meal_plan_total", 0), false);
        appendReceiptLine(sb, "Total", order.optDouble("charge_total", 0), true);

        ((TextView) findViewById(R.id.receipt_title)).setText(String.format(java.util.Locale.US, "Order #1%06d", iOrderID));
        ((TextView) findViewById(R.id.receipt_text)).setText(sb.toString().trim());
        findViewById(R.id.receipt_close).setOnClickListener(v -> m_receipt.setVisibility(View.GONE));
        m_receipt.setVisibility(View.VISIBLE);
    }

    private static void appendReceiptLine(StringBuilder sb, String strLabel, double dAmount, boolean bAlways)
    {
        if (bAlways || (dAmount != 0))
            sb.append(String.format(java.util.Locale.US, "%s: %s$%.2f\n", strLabel, (dAmount < 0) ? "-" : "", Math.abs(dAmount)));
    }

    /**
     * Starts a new order at m_oSelectedLocation with the items of an earlier one; the menu of the
     * location follows ("menu" or "menu_error"), then fixOrderItems keeps the items still on it.
     */
    public boolean doReorder(int iOrderID)
    {
        JSONObject order = findOrder(iOrderID);
        JSONArray items = (order == null) ? null : order.optJSONArray("items");
        if ((items == null) || (items.length() == 0) || (m_oSelectedLocation == null))
            return false;

        doResetOrderData();
        if (!doSelectLocation(m_oSelectedLocation.optInt("id"), m_oSelectedLocation.optInt("vendor_id"), false))
            return false;

        m_arrayCart = Helpers.JSONArrayFromString(items.toString());
        m_oOrder = new JSONObject();
        Helpers.JSONObjectPut(m_oOrder, "location_id", m_iCurrentStore);
        Helpers.JSONObjectPut(m_oOrder, "vendor_id", m_iCurrentVendor);
        Helpers.JSONObjectPut(m_oOrder, "items", m_arrayCart);
        return true;
    }

    /**
     * Drops the cart items that are no longer on the current menu; returns how many are kept.
     */
    public int fixOrderItems()
    {
        JSONArray kept = new JSONArray();
        JSONArray menu = (m_oCurrentMenu == null) ? null : m_oCurrentMenu.optJSONArray("menu");
        for (int i = 0; (m_arrayCart != null) && (i < m_arrayCart.length()); i++)
        {
            JSONObject item = m_arrayCart.optJSONObject(i);
            JSONObject menuItem = (item == null) ? null : findMenuItem(menu, item.optInt("id", -1));
            if ((menuItem != null) && !menuItem.optBoolean("hidden", false))
                kept.put(item);
        }
        m_arrayCart = kept;
        if (m_oOrder != null)
            Helpers.JSONObjectPut(m_oOrder, "items", kept);
        return kept.length();
    }

    private JSONObject findOrder(int iOrderID)
    {
        JSONArray orders = getOrders();
        synchronized (orders_lock)
        {
            for (int i = 0; (orders != null) && (i < orders.length()); i++)
            {
                JSONObject order = orders.optJSONObject(i);
                if ((order != null) && (order.optInt("id", -1) == iOrderID))
                    return order;
            }
        }
        return null;
    }

    /**
     * Replaces the cached orders with the server's, saves them, tells the order history, and
     * keeps the status refresh and the location poll service going while an order is active.
     */
    private void setOrders(JSONArray orders)
    {
        boolean bActive = false;
        synchronized (orders_lock)
        {
            m_arrayOrders = orders;
            for (int i = 0; i < orders.length(); i++)
            {
                int iStatus = orders.optJSONObject(i).optInt("status", 0);
                bActive |= (iStatus >= 0) && (iStatus <= 3);
            }
        }
        saveOrders();

        m_handler.removeCallbacks(m_refreshOrders);
        if (bActive)
        {
            m_handler.postDelayed(m_refreshOrders, ORDER_REFRESH_MS);
            // A location service may run in the foreground only with the location permission
            if (!m_bPollServiceStarted && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED))
            {
                ContextCompat.startForegroundService(this, new Intent(this, CurrentLocationPollService.class));
                m_bPollServiceStarted = true;
            }
        }
        else if (m_bPollServiceStarted)
        {
            startService(new Intent(this, CurrentLocationPollService.class).setAction("stop"));
            m_bPollServiceStarted = false;
        }

        if (getForegroundFragment() instanceof order_history)
            broadcast(new Intent("server").putExtra("refresh", true));
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onHistoryReply(String strCommand, String strParams, JSONObject reply)
    {
        switch (strCommand)
        {
            case "oh":
                if ((reply != null) && (reply.optJSONArray("orders") != null))
                {
                    storeLocations(reply.optJSONArray("locations"));
                    setOrders(reply.optJSONArray("orders"));
                }
                else if (m_arrayOrders != null)
                    setOrders(m_arrayOrders);
                return true;

            case "co":
                if ((reply != null) && (reply.optJSONArray("orders") != null))
                {
                    storeLocations(reply.optJSONArray("locations"));
                    setOrders(reply.optJSONArray("orders"));
                }
                else
                {
                    String strError = (reply == null) ? "" : reply.optString("error");
                    if (strError.length() == 0)
                        strError = "Unable to cancel your order. Please check your Internet connection and try again.";
                    broadcast(new Intent("server").putExtra("cancel_error", strError));
                }
                return true;

            case "he":
                return true;

            case "rc":
                if ((reply == null) || reply.has("error"))
                {
                    if (getForegroundFragment() instanceof rewards)
                        broadcast(new Intent("server").putExtra("error", true));
                }
                else
                {
                    synchronized (credits_lock)
                    {
                        m_arrayCredits = reply.optJSONArray("credits");
                        m_arrayRewards = reply.optJSONArray("rewards");
                    }
                    if (getForegroundFragment() instanceof rewards)
                        broadcast(new Intent("server").putExtra("refresh", true));
                }
                return true;
        }
        return false;
    }

    // endregion after the order
}
