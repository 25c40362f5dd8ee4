/*
 * Shows the app's home page in a WebView under a New Order button and a row of nav buttons, and
 * reacts to broadcasts from MainActivity. onCreateView configures the web view, loads the first
 * home URL (optionally with app and user details appended as JSON) and keeps the controls disabled
 * until settings are ready. A load error replaces the page with about:blank, and onPageFinished
 * then reloads the home page once, tracked by m_bReloadedFromBlank until a refresh broadcast
 * resets it. Geolocation prompts that need a runtime permission are parked in two fields and
 * answered when a gps_permission broadcast arrives through recieveBroadcast.
 */
package com.lorvaro.android;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.stripe.stripeterminal.Terminal;

import org.json.JSONObject;

public class home_screen extends Fragment {

    private View m_view;
    private Button m_buttonNewOrder;
    private WebView m_webview;
    private MainActivity m_activity;
    private NavButtons m_navButtons;
    /**
     * Origin and callback of a geolocation prompt still waiting for the runtime permission result;
     * both are null when nothing is pending and are reset at the start of each new prompt.
     */
    private String m_strLocationRequestOrigin = null;
    private GeolocationPermissions.Callback m_callbackLocationRequest = null;
    /**
     * True once the home page has been reloaded from about:blank; blocks further reloads until a
     * refresh broadcast sets it back to false.
     */
    private boolean m_bReloadedFromBlank = false;

    /**
     * Pauses the page and its timers, destroys the view and nulls the field, after which
     * refreshHomePage and enableControls return early on their null checks.
     */
    public void destroyWebView() {
        m_webview.clearHistory();
        m_webview.clearCache(false);
        m_webview.onPause();

        m_webview.removeAllViews();
        m_webview.pauseTimers();
        m_webview.destroy();
        // Timers paused here are resumed by resumeTimers in onCreateView when a new view is built.
        m_webview = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps the page's scripts and media paused while the fragment is not in the foreground.
        m_webview.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_webview.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        destroyWebView();
    }

    /**
     * Only the first entry of the activity's home URL list is used; with no list, an empty list or
     * a null first entry nothing is loaded.
     */
    private void refreshHomePage()
    {
        if (m_webview == null) return;

        String strAccountURL = null;
        if (m_activity.m_arrayHomeURLs != null && m_activity.m_arrayHomeURLs.size() > 0) {
            strAccountURL = m_activity.m_arrayHomeURLs.get(0);
        }

        if (strAccountURL == null) {
            return;
        }

        // URLs ending in a "data" parameter get the app/user info appended as encoded JSON
        if (strAccountURL.endsWith("?data=") || strAccountURL.endsWith("&data=")) {
            JSONObject jsonObjectParams = new JSONObject();
            Helpers.JSONObjectPut(jsonObjectParams, "appversion", m_activity.getAppVersion());
            Helpers.JSONObjectPut(jsonObjectParams, "bid", m_activity.getPackageName());
            Helpers.JSONObjectPut(jsonObjectParams, "did", m_activity.m_strDeviceID);
            Helpers.JSONObjectPut(jsonObjectParams, "prid", m_activity.m_iProductID);
            // Email, uid and name are sent only when a stored username exists and is not the one
            // excluded value; uid is added only if positive and name only if non-empty.
            String str = m_activity.getString("username");
            if (str != null && !str.equals("newuser@orderapp.example")) {
                Helpers.JSONObjectPut(jsonObjectParams, "email", str);

                int numVal = m_activity.getInt("uid");
                if (numVal > 0) {
                    Helpers.JSONObjectPut(jsonObjectParams, "uid", numVal);
                }
                str = m_activity.getString("profile_name");
                if (str != null && str.length() > 0) {
                    Helpers.JSONObjectPut(jsonObjectParams, "name", str);
                }
            }
            strAccountURL += m_activity.getEncodedQueryParamValue(jsonObjectParams.toString());
        }

        m_webview.loadUrl(strAccountURL);
    }

    /**
     * Each intent is handled by exactly one branch, tested in this order: refresh, gps_permission,
     * error, reader_error, gln; the first flag that is set wins and the rest are ignored.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("refresh", false)) {
                // Clearing the flag first gives the refreshed load its own single retry from
                // about:blank.
                m_bReloadedFromBlank = false;
                refreshHomePage();
            } else if (intent.getBooleanExtra("gps_permission", false)) {
                if (m_callbackLocationRequest != null) {
                    // The permission is re-checked here rather than read from the intent, and
                    // retain is false, so the answer is not remembered for later prompts.
                    boolean bAccessLocation = (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                    m_callbackLocationRequest.invoke(m_strLocationRequestOrigin, bAccessLocation, false);
                }
            } else if (intent.getBooleanExtra("error", false)) {
                m_activity.hideProgress();
                new AlertDialog.Builder(m_activity)
                        .setTitle("Internet Error")
                        .setMessage("There was a problem connecting to the server.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton("Retry", (dialog, which) -> {
                            // Retry restarts the nearby-locations request that the failed settings
                            // load depended on.
                            m_activity.showProgress("Updating App Settings");
                            m_activity.getNearbyLocations();
                        })
                        .show();
            }
            else if (intent.getStringExtra("reader_error") != null) {
                m_activity.hideProgress();
                new AlertDialog.Builder(m_activity)
                    .setTitle("Card Reader Error")
                    .setMessage(intent.getStringExtra("reader_error"))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry", (dialog, which) -> {
                        // The reader is reconnected with false on Retry and with true on Use New
                        // Reader.
                        m_activity.connectToCardReader(false);
                    })
                    .setNegativeButton("Use New Reader", (dialog, which) -> {
                        m_activity.connectToCardReader(true);
                    })
                    .show();
            }
            else if (intent.getBooleanExtra("gln", false)) {
                // Same end state as the non-fetching path of onCreateView: progress hidden,
                // controls enabled and terminal setup started for a single-location house account.
                m_activity.hideProgress();
                m_activity.runOnUiThread(() -> {
                    enableControls(true);
                });
                if (m_activity.m_iHouseAccountSingleLocationID > 0) {
                    doTerminalInit();
                }
            }
        }
    };

    /**
     * Public entry point for the activity's broadcasts; hops to the UI thread because the receiver
     * shows dialogs and touches views, and drops the intent if the fragment is no longer attached.
     */
    public void recieveBroadcast(Context context, Intent intent)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                m_RefreshReceiver.onReceive(context, intent);
            });
        }
    }

    /**
     * Runs on the UI thread: switches the Bluetooth adapter on if it is off, then either asks for
     * fine location permission with request code 1 (Terminal already initialized, or location
     * services not enabled) or starts terminal initialization.
     */
    private void doTerminalInit()
    {
        m_activity.runOnUiThread(() -> {
            BluetoothManager btManager = (BluetoothManager) m_activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager != null && btManager.getAdapter() != null && !btManager.getAdapter().isEnabled()) {
                btManager.getAdapter().enable();
            }
            if (Terminal.isInitialized() || !m_activity.isAppLocationServicesEnabled(true)) {
                String strPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(m_activity, strPermissions, 1);
            } else {
                m_activity.initTerminal();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the activity reference if onCreateView has not set it yet.
        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }
    }

    private boolean isHomeOrigin(Uri uriOrigin)
    {
        // Origins without a host, such as file or data URLs, never count as home.
        if (uriOrigin == null || uriOrigin.getHost() == null) return false;
        if (m_activity == null || m_activity.m_arrayHomeURLs == null) return false;
        for (int i = 0; i < m_activity.m_arrayHomeURLs.size(); i++) {
            String strHomeURL = m_activity.m_arrayHomeURLs.get(i);
            if (strHomeURL == null) continue;
            Uri uriHome = Uri.parse(strHomeURL);
            if (uriHome.getScheme() != null && uriHome.getScheme().equalsIgnoreCase(uriOrigin.getScheme())
                    && uriHome.getHost() != null && uriHome.getHost().equalsIgnoreCase(uriOrigin.getHost())
                    && uriHome.getPort() == uriOrigin.getPort()) {
                return true;
            }
        }
        return false;
    }

    public void setFileCookies()
    {
        // The static file-scheme cookie switch is applied only below API level 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            CookieManager.setAcceptFileSchemeCookies(true);
        }
    }

    public void enableControls(boolean bEnable)
    {
        // Requires onCreateView to have run; all four views are set there. Once the web view is
        // destroyed (the 500 ms timer can fire after onDestroy) there is nothing to enable.
        if (m_webview == null) return;
        // The web view stays visible while disabled; only its clickable and focusable flags
        // change.
        m_webview.setClickable(bEnable);
        m_webview.setFocusable(bEnable);
        m_buttonNewOrder.setEnabled(bEnable);
        m_navButtons.enableControls(bEnable);
    }

    /**
     * Builds the views and web view, disables the controls, loads the home page, then either
     * fetches locations (controls re-enabled later by the gln broadcast) or enables the controls
     * after 500 ms.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        m_activity = (MainActivity) getActivity();
        m_view = inflater.inflate(R.layout.fragment_homescreen, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
        m_navButtons = new NavButtons(
            m_activity,
            this,
            NavButtons.NAV_BUTTONS_PARENT_TYPE_HOME_SCREEN,
            m_view.findViewById(R.id.nav_buttons)
        );
        m_buttonNewOrder = m_view.findViewById(R.id.order);
        // New Order always opens the order-locations view with no extra data.
        m_buttonNewOrder.setOnClickListener(view -> m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false));
        m_webview = m_view.findViewById(R.id.webview);
        // pauseTimers acts on every WebView in the process, so timers paused by an earlier
        // destroyWebView must be resumed for the new view.
        m_webview.resumeTimers();
        // With false only the in-memory cache is cleared; disk cache files are kept.
        m_webview.clearCache(false);
        WebSettings webSettings = m_webview.getSettings();
        // Lets the page start audio or video without a tap first.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // For example "Android com.lorvaro.android av_" followed by the app version, which
        // lets the server tell app traffic from browsers.
        webSettings.setUserAgentString("Android " + m_activity.getPackageName() + " av_" + m_activity.getAppVersion());

        m_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // The request-based overload delegates to the string overload so both API paths
                // follow one rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (intent.resolveActivity(m_activity.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                } else if (url.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    if (intent.resolveActivity(m_activity.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                } else if (url.startsWith("geo:") || url.contains("google.com/maps") || url.startsWith("maps:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(m_activity.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                // Any other URL is loaded by the web view as usual.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if (url.length() == 0) {
                    return;
                }
                // load errors redirect to about:blank; reload the home page from there once, so a
                // home page that keeps failing stays blank until the next refresh
                if (url.equals("about:blank") && !m_bReloadedFromBlank) {
                    m_bReloadedFromBlank = true;
                    refreshHomePage();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);

                // This callback fires for subresources as well as the main page, so an error
                // status on any request other than favicon.ico blanks the whole page.
                if (request == null) return;
                final Uri uri = request.getUrl();
                if (uri == null) return;
                final String strURL = uri.toString();

                if (strURL.length() == 0) {
                    return;
                }
                if (strURL.contains("favicon.ico")) {
                    return;
                }
                try {
                    // Exceptions from stopLoading are swallowed so the switch to about:blank still
                    // happens.
                    view.stopLoading();
                } catch (Exception ex) {
                }
                view.loadUrl("about:blank");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The base implementation cancels the request before the page is replaced by
                // about:blank.
                super.onReceivedSslError(view, handler, error);

                if (error == null) return;
                final String strURL = error.getUrl();
                if (strURL.length() == 0) {
                    return;
                }
                try {
                    view.stopLoading();
                } catch (Exception ex) {
                }
                view.loadUrl("about:blank");
            }

            // Older, URL-based error callback used on API levels before 23; the request-based
            // overload below takes over from 23 on.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (failingUrl == null || failingUrl.length() == 0) {
                    return;
                }
                try {
                    view.stopLoading();
                } catch (Exception ex) {
                }
                view.loadUrl("about:blank");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);

                if (request == null) return;
                final Uri uri = request.getUrl();
                if (uri == null) return;
                final String strURL = uri.toString();

                if (strURL.length() == 0) {
                    return;
                }
                try {
                    view.stopLoading();
                } catch (Exception ex) {
                }
                view.loadUrl("about:blank");
            }
        });

        // Long presses are consumed, so no text selection or context menu appears.
        m_webview.setOnLongClickListener(view -> true);
        m_webview.setLongClickable(false);
        m_webview.setHapticFeedbackEnabled(false);
        // Cookies are accepted for the web view; file-scheme cookies are handled by
        // setFileCookies.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        setFileCookies();
        cookieManager.setAcceptCookie(true);
        m_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Home origins get every resource they ask for, granted on the UI thread; other
                // origins go to the base class, which denies the request.
                if (isHomeOrigin(request.getOrigin())) {
                    m_activity.runOnUiThread(() -> {
                        request.grant(request.getResources());
                    });
                } else {
                    super.onPermissionRequest(request);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Any earlier pending prompt is dropped before the new one is handled.
                m_strLocationRequestOrigin = null;
                m_callbackLocationRequest = null;
                if (origin == null || !isHomeOrigin(Uri.parse(origin))) {
                    // Prompts from non-home or missing origins are refused without being
                    // remembered.
                    callback.invoke(origin, false, false);
                    return;
                }
                boolean bAccessLocation = (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (bAccessLocation) {
                    callback.invoke(origin, true, false);
                } else {
                    // remember the request; answered once the permission result is broadcast
                    m_strLocationRequestOrigin = origin;
                    m_callbackLocationRequest = callback;
                    // Request code 3; the outcome reaches the web page through the gps_permission
                    // broadcast branch.
                    ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // JavaScript alerts show as a native dialog titled with the app name; it cannot be
                // cancelled, so OK is the only way to release the waiting script, and returning
                // true tells the web view the alert is handled here.
                new AlertDialog.Builder(m_activity)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Cancel and OK map to result.cancel and result.confirm, the false and true
                // answers of the page's confirm() call.
                new AlertDialog.Builder(m_activity)
                        .setCancelable(true)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(message)
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            result.cancel();
                            dialog.dismiss();
                        })
                        .setPositiveButton("OK", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        })
                        .create()
                        .show();
                return true;
            }
        });

        // Controls stay disabled until the settings or location data they rely on are known.
        enableControls(false);
        refreshHomePage();

        // A single-location house account whose location is not loaded yet needs nearby locations
        // fetched first; the gln broadcast then enables the controls and starts terminal setup.
        if (m_activity.m_iHouseAccountSingleLocationID > 0 && m_activity.getLocation(m_activity.m_iHouseAccountSingleLocationID) == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting on the main looper runs the fetch only after this method returns and the
            // view has been attached.
            handler.postDelayed(() -> {
                m_activity.showProgress("Updating App Settings");
                m_activity.getNearbyLocations();
            }, 1);
        } else {
            if (m_activity.m_iHouseAccountSingleLocationID > 0) {
                doTerminalInit();
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // Without a fetch pending, the controls are enabled after a 500 ms delay.
            handler.postDelayed(() -> enableControls(true), 500);
        }

        return m_view;
    }
}
