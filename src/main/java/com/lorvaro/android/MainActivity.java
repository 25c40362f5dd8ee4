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
import java.util.Date;
import java.util.List;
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
     * Gives a screen or cell its background: a colour resource id, or 0 for the screens' table
     * background. Transparent stays transparent.
     */
    public void setLayoutTheme(View v, int bgColor)
    {
        if (v == null)
            return;
        if (bgColor == 0)
            v.setBackgroundColor(getThemeColor(R.color.colorTableBackground));
        else if (bgColor == android.graphics.Color.TRANSPARENT)
            v.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        else
            v.setBackgroundColor(getThemeColor(bgColor));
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
    // region accounts (issue 3)

    public ArrayList<String> m_arrayHomeURLs = new ArrayList<>();
    public boolean m_bRewardsEnabled = false;
    public boolean m_bPrepaid = false;
    public boolean m_bKioskMode = false;
    public int m_iSingleLocationID = 0;
    public int m_iHouseAccountSingleLocationID = 0;

    public void QueueServerMessage(String strCommand, String strParams)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doTryLogin()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doLogin(boolean bRemember, boolean bNewAccount)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doLogout()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sendResetPasswordEmail()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setProfile(String strName, String strNote, String strPhone)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCleanPhoneNumber(String strPhone)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setNewUsername(String strEmail)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setNewPassword(String strPassword)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void notifyProfileChanged(boolean bRefresh)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void syncNotificationSetting()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean areSystemNotificationsEnabled()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void serverLog(String strLine)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onAccountReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
    }

    /**
     * Intents for the activity itself (the messaging service's new token).
     */
    private void onAccountBroadcast(Intent intent)
    {
    }

    // endregion accounts (issue 3)

    // =======================================================================================
    // region locations (issue 4)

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

    public JSONArray getNearbyLocations()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void refreshNearbyLocations()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void getRecentLocations()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getLocation(int iLocationID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean expireOutdatedLocations()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLocationHoursForToday(JSONObject location)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public Bitmap getLocationBitmap(int iLocationID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLocationBitmapURL(int iLocationID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public Bitmap getCachedImage(String strImage)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void cacheBitmap(String strImage)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isImageInCache(String strImage)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean requestLocationServices(boolean bAsk)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isAppLocationServicesEnabled(boolean bAsk)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isDeviceLocationServicesEnabled(boolean bAsk)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isAnyAppLocationServicesEnabled()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onLocationReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
    }

    // endregion locations (issue 4)

    // =======================================================================================
    // region menu and items (issue 5)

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

    public boolean doSelectLocation(int iLocationID, int iVendorID, boolean bFromList)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCurrentLocationServicesCount()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getOrderTypeCellInfo()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void changeOrderType()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doResetOrderData()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetOrderData(boolean bClearLocation)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doOrderMenu()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCategoryExpanded(int iCategoryID, boolean bCollapsedCategories)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setCategoryExpanded(int iCategoryID, boolean bExpanded, boolean bCollapsedCategories)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSelectItem(int iItemID, boolean bEdit)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getItemSizeChoice()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSelectSize()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSelectIngredient(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSelectGroup(String strTitle, JSONArray arrayOptions, int iMin, int iMax)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSelectChoice(int iChoiceID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setIngredientOption(int iIngredientID, boolean bChecked, boolean bQuiet)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doIncrementIngredient(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doDecrementIngredient(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getIngredient(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getIngredientValue(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getCurrentItemIngredient(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getCategory(int iCategoryID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getGroup(int iGroupID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSelectedIngredientValueString(int iIngredientID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSelectedIngredientGroupValueString(JSONArray arrayOptions)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSpecialInstructions(String strInstructions)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doAddCurrentItemToCart()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCartItemCount()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onMenuReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
    }

    // endregion menu and items (issue 5)

    // =======================================================================================
    // region the order (issue 6)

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

    public void doIncrementItemQuantity(int iIndex)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doDecrementItemQuantity(int iIndex)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doRemoveCartItem(int iIndex)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doEditCartItem(int iIndex)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setOrderTotals(double dTip, double dTipRate)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void cancelOrderType()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasOrderTypeChanged()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getEarliestPickerTimeForOrderType(int iDay, int iOrderType, int iDeliveryAddressID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONArray getPickerTimesForOrderTypeAndDay(int iDay, int iOrderType, int iDeliveryAddressID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getDayOfWeekForOrderDay(int iDay, boolean bAbbreviated)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getDayOfMonthForOrderDay(int iDay)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getMinimumMinutesForOrderType(int iOrderType)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getMaximumMinutesForOrderType(int iOrderType)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSelectTip()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setCustomTip(double dTip)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doAddCouponCode(String strCode)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetCouponCode()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getItemRewards(int iIndex)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getItemRewardsAvailable(int iIndex)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean setRewardForItem(int iIndex, boolean bApply)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onOrderReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
    }

    // endregion the order (issue 6)

    // =======================================================================================
    // region addresses (issue 7)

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

    public JSONArray getDeliveryAddresses()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONObject getDeliveryAddress(int iAddressID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doAddDeliveryAddress(int iAddressID, String strName, String strAddress1, String strAddress2, String strCity, String strState, String strZip, String strPhone, String strNote)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeDeliveryAddress(int iAddressID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean doSetDeliveryAddress(int iAddressID, boolean bRestore)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setLocalDeliveryAddress(JSONArray arrayAddress, String strPhone, String strNote)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void selectLastUsedLocalDeliveryAddress()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getLocalDeliveryAddressString()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void downloadShippingMethods()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONArray getShippingMethods()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setShippingMethod(String strMethodID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getShippingMethod()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getShippingMethodID()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getShippingPrice()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onAddressReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
    }

    // endregion addresses (issue 7)

    // =======================================================================================
    // region payment and placing the order (issue 8)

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
     * Asks the server for the signed-in user's wallet. The lists are emptied first when the user
     * is not the one they belong to.
     */
    private void downloadWallet()
    {
        if (m_iWalletUID != getInt("uid"))
        {
            m_arrayPaymentMethods = new JSONArray();
            m_arrayGiftCards = new JSONArray();
            m_strMealPlan = null;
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
        DirectPostServerMessage("gr", "id=" + getEncodedQueryParamValue(strCardID));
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
     * For setOrderTotals: applies the used meal plan (or the used gift cards and prepaid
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
        sb.append(String.format(java.util.Locale.US, "&tip=%.2f&delivery_fee=%.2f&shipping=%.2f&total=%.2f", m_oOrder.optDouble("tip", 0),
                m_oOrder.optDouble("delivery_fee", 0), m_oOrder.optDouble("shipping_method_price", 0), m_oOrder.optDouble("charge_total", 0)));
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
        if (!strCommand.equals("pw") && !strCommand.equals("pr") && !strCommand.equals("gr") && !strCommand.equals("pa") &&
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
                // pw, pr, gr: the wallet alone
                return true;
        }
        broadcast(i);
        return true;
    }

    // endregion payment and placing the order (issue 8)

    // =======================================================================================
    // region after the order (issue 9)

    public final Object orders_lock = new Object();
    public final Object credits_lock = new Object();
    public JSONArray m_arrayCredits;

    public JSONArray getOrders()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void saveOrders()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getOrderHistoryCount()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doCancelActiveOrder(int iOrderID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showPresence(int iOrderID, View anchor, boolean bAuto, boolean bCallButton)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showReceipt(int iOrderID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean doReorder(int iOrderID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int fixOrderItems()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onHistoryReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
    }

    // endregion after the order (issue 9)
}
