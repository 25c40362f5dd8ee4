/*
 * Runs the first-run welcome screen. Get Started goes to the e-mail entry screen. Skip stores
 * fixed guest credentials, goes to the home view and starts a login attempt. Terms and Privacy
 * open web pages in whatever app handles them. All buttons stay unclickable for 500 ms after the
 * view is created. Get Started and Skip make them unclickable again when tapped, so a second quick
 * tap cannot navigate twice.
 */
package com.lorvaro.android;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class first_time_home extends Fragment
{
    private MainActivity m_activity;
    private Button m_buttonDone;
    private Button m_buttonSkip;
    private Button m_buttonTerms;
    private Button m_buttonPrivacy;

    public first_time_home()
    {
    }

    /**
     * Changes only clickability, which is enough to ignore taps without changing the buttons'
     * look.
     */
    private void enableControls(boolean b)
    {
        m_buttonDone.setClickable(b);
        m_buttonSkip.setClickable(b);
        m_buttonTerms.setClickable(b);
        m_buttonPrivacy.setClickable(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_activity = (MainActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_first_time_home, container, false);

        m_activity.setLayoutTheme(v, Color.TRANSPARENT);

        m_buttonDone = v.findViewById(R.id.button_get_started);
        m_buttonDone.setOnClickListener(view ->
        {
            enableControls(false);

            if (isAdded())
            {
                if (m_activity != null)
                    m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_EMAIL, null, false);
            }
        });

        m_buttonTerms = v.findViewById(R.id.tos);
        m_buttonTerms.setOnClickListener(view ->
        {
            // The page is opened only if some installed app can handle the view intent. Otherwise
            // the tap does nothing instead of failing with ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.orderapp.example/termsofservice.html"));
            if (intent.resolveActivity(m_activity.getPackageManager()) != null)
                startActivity(intent);
        });

        m_buttonPrivacy = v.findViewById(R.id.privacy);
        m_buttonPrivacy.setOnClickListener(view ->
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.orderapp.example/privacypolicy.html"));
            if (intent.resolveActivity(m_activity.getPackageManager()) != null)
                startActivity(intent);
        });

        m_buttonSkip = v.findViewById(R.id.skip);
        m_buttonSkip.setOnClickListener(view ->
        {
            enableControls(false);

            // The credentials are written before doTryLogin runs, so that login attempt picks up
            // these values.
            m_activity.setString("username", "newuser@orderapp.example");
            m_activity.setString("password", "GUEST_PASSWORD_PLACEHOLDER");

            if (isAdded())
            {
                if (m_activity != null)
                {
                    // Navigation to the home view happens before the login attempt starts.
                    m_activity.m_nav.doNavigate(NavManager.VIEW_HOME, null, true);
                    m_activity.doTryLogin();
                }
            }
        });

        enableControls(false);

        Handler h;

        h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> enableControls(true), 500);

        return v;
    }
}
