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
        JSONObject settings = getOrderTypeSettings(1);
        m_iMaxDeliveryRangeFt = (m_iCurrentOrderType == 6) ? Integer.MAX_VALUE : settings.optInt("max_range", 0);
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

        JSONObject settings = getOrderTypeSettings(5);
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
     * The selected location's settings for an order type (delivery range, fee, surcharge, free
     * delivery item total, minimum order): its "order_types" entry, else its services' entry of
     * that type; empty when it has neither.
     */
    private JSONObject getOrderTypeSettings(int iOrderType)
    {
        JSONObject settings = null;
        if (m_oSelectedLocation != null)
        {
            JSONObject orderTypes = m_oSelectedLocation.optJSONObject("order_types");
            if (orderTypes != null)
                settings = orderTypes.optJSONObject(String.valueOf(iOrderType));

            JSONObject services = m_oSelectedLocation.optJSONObject("services");
            if (services == null)
                services = Helpers.JSONObjectFromString(m_oSelectedLocation.optString("services"));
            JSONArray types = (services != null) ? services.optJSONArray("types") : null;
            for (int i = 0; settings == null && types != null && i < types.length(); i++)
            {
                if (types.optJSONObject(i).optInt("type", -1) == iOrderType)
                    settings = types.optJSONObject(i);
            }
        }
        return (settings != null) ? settings : new JSONObject();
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

    public JSONArray getPaymentMethods()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doAddPaymentMethod(int iType, String strName, String strNumber, String strMonth, String strYear, String strCCV)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removePaymentMethod(int iPaymentID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clearPaymentMethods()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean doSetPayment(int iPaymentID, boolean bPreload)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doSetOrderPayment(int iPaymentID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setCardText(TextView text, String strName, String strExpires, double dAmount)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSONArray getGiftCards()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doAddGiftCard(String strNumber)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeGiftCard(String strCardID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void useGiftCard(String strCardID, boolean bUse)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clearAllGiftCardUse(boolean bRefresh)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getAvailableGiftCardBalanceForOrder(boolean bMealPlan)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getPrepaidGiftCardID()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doPreload(double dAmount, String strDateTime)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doPlaceOrder()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showOrderConfirmation()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showOrderPlaced(int iOrderID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addOrderToHistory(int iOrderID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initTerminal()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void connectToCardReader(boolean bNewReader)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initiateCardPresentPayment()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Handles the server's answer to a request of this part; false when the request is not one.
     */
    private boolean onPaymentReply(String strCommand, String strParams, JSONObject reply)
    {
        return false;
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
