/*
 * Lets a first-time user set a search area. The user can type a city and state or a zip code,
 * which is sent to the server for checking, or turn on location services. The server's reply comes
 * back through recieveBroadcast, which passes it to m_broadcastReceiver on the UI thread. On
 * success, both paths go to the order-locations view if it is already in the navigation stack, and
 * to the home screen otherwise. The search box is pre-filled from the saved "search_area"
 * preference and, like the buttons, is blocked for the first 500 ms.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class first_time_location extends Fragment
{
    private View m_view;
    private MainActivity m_activity;
    private Button m_buttonLocationServices;
    private EditText m_editSearch;
    private Button m_buttonSearch;

    /**
     * Forwards a broadcast to the receiver on the UI thread, which it needs because it shows
     * dialogs and navigates. The intent is dropped if the fragment has no activity.
     */
    public void recieveBroadcast(Context context,
                                 Intent intent)
    {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
            activity.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (m_activity == null)
            m_activity = (MainActivity) getActivity();
    }

    /**
     * The text field is disabled with setEnabled rather than made unclickable, so it cannot take
     * typing while the controls are blocked.
     */
    private void enableControls(boolean b)
    {
        m_buttonLocationServices.setClickable(b);
        m_buttonSearch.setClickable(b);
        m_editSearch.setEnabled(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_activity = (MainActivity) getActivity();
        m_view = inflater.inflate(R.layout.fragment_first_time_location, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_editSearch = m_view.findViewById(R.id.search_text);

        m_buttonSearch = m_view.findViewById(R.id.search_button);
        m_buttonSearch.setOnClickListener(v ->
        {
            if (isAdded())
            {
                if (m_activity != null)
                {
                    String s = m_editSearch.getText().toString();
                    // Only completely empty input is rejected here, so text made only of spaces is
                    // still sent to the server.
                    if (s.length() == 0)
                        m_activity.doError("Please enter your City and State or Zip!", false);
                    else
                    {
                        m_activity.showProgress("Validating search location...");
                        // Sends the text under the "s" key, run through the activity's encoding
                        // helper, with the "ls" message. Locale.US keeps the formatting the same
                        // on every device locale. The reply hides this progress indicator in the
                        // receiver.
                        m_activity.DirectPostServerMessage("ls", String.format(Locale.US, "s=%s", m_activity.getEncodedQueryParamValue(s)));
                    }
                }
            }
        });

        m_buttonLocationServices = m_view.findViewById(R.id.location_enable);
        m_buttonLocationServices.setOnClickListener(v ->
        {
            if (isAdded())
            {
                if (m_activity != null)
                {
                    // Navigation happens only when requestLocationServices returns true. The saved
                    // search area and the GPS coordinates are cleared either way, so a false
                    // return still discards any earlier typed area.
                    if (m_activity.requestLocationServices(false))
                    {
                        if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS))
                            m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, true);
                        else
                            m_activity.m_nav.doNavigate(NavManager.VIEW_HOME_SCREEN, null, false);
                    }

                    m_activity.removePref("search_area");
                    m_activity.removePref("search_area_x");
                    m_activity.removePref("search_area_y");

                    m_activity.m_dSearchArea_GPS_X = 0;
                    m_activity.m_dSearchArea_GPS_Y = 0;
                }
            }
        });

        enableControls(false);

        // The saved area is filled in even though the field is disabled at this point, because
        // setText does not depend on the enabled state.
        String s = m_activity.getString("search_area");
        if (s != null && s.length() > 0)
            m_editSearch.setText(s);

        Handler h;

        h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * On failure it passes the server's "error" extra straight to doError. That extra can be null
     * if the broadcast leaves it out.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_activity.hideProgress();

            if (intent.getBooleanExtra("success", false))
            {
                m_activity.hideProgress();

                if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS))
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, true);
                else
                    m_activity.m_nav.doNavigate(NavManager.VIEW_HOME_SCREEN, null, false);
            }
            else
            {
                String strMessage = intent.getStringExtra("error");
                m_activity.doError(strMessage, true);
            }
        }
    };
}
