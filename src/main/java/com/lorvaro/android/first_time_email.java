/*
 * Collects an email address, checks its form loosely, and posts a "gu" request with the
 * URL-encoded address to the server. The reply comes back as a broadcast passed to
 * recieveBroadcast, which runs m_RefreshReceiver on the UI thread. The receiver saves the address
 * as "username" and routes by "user_id": 0 leads to account creation, and any other id leads to
 * the existing-account screen with that id saved as "uid". m_strUsername links the two halves, so
 * the receiver saves whichever address was submitted last.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class first_time_email extends Fragment {
    private View m_view;
    private MainActivity m_activity;
    /**
     * Written by the Next handler and read later by the broadcast receiver.
     */
    private String m_strUsername;
    private Button m_buttonNext;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void enableControls(boolean bIsEnabled) {
        // Only clickability is toggled; the button's look does not change.
        m_buttonNext.setClickable(bIsEnabled);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {
        // Called directly by recieveBroadcast on the UI thread; it first hides the progress
        // indicator that Next started.
        @Override public void onReceive(Context context, Intent intent) {
            int iUserID;

            m_activity.hideProgress();

            // A reply without "user_id" reads as 0 and is handled as "no account yet".
            iUserID = intent.getIntExtra("user_id", 0);

            m_activity.setString("username", m_strUsername);

            if (iUserID == 0) {
                m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_CREATE, null, false);
            }
            else {
                m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_EXISTING, null, false);
                // The existing user's id is stored right after requesting navigation to the
                // existing-account screen.
                m_activity.setInt("uid", iUserID);
            }
        }};

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void recieveBroadcast(Context context, Intent intent) {
        // The receiver touches views and navigation, so it is posted to the UI thread; if the
        // fragment is no longer attached, getActivity is null and the broadcast is dropped.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> m_RefreshReceiver.onReceive(context, intent));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onStop() {
        super.onStop();
    }

    public void onStart() {
        super.onStart();

        // Picks up the activity reference if it has not been set yet.
        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_first_time_email, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        Drawable drawable = m_activity.m_themeEntryBubble;
        if (drawable != null) {
            Drawable.ConstantState constantState = drawable.getConstantState();
            if (constantState != null) {
                RelativeLayout layoutEmail = m_view.findViewById(R.id.entryEmail);
                layoutEmail.setBackground(constantState.newDrawable());
            }
        }

        Button button = m_view.findViewById(R.id.back);
        button.setOnClickListener(view -> {
            if (isAdded() && m_activity != null) {
                m_activity.m_nav.doNavigateUp();
            }
        });

        // Debug builds prefill the email field.
        if (m_activity.m_bIsDebug) {
            EditText edit = m_view.findViewById(R.id.email);
            edit.setText("tester@mail.example");
        }

        m_buttonNext = m_view.findViewById(R.id.next);
        m_buttonNext.setOnClickListener(view -> {
            if (isAdded() && m_activity != null) {
                EditText edit = m_view.findViewById(R.id.email);
                m_strUsername = edit.getText().toString();
                if (m_strUsername.length() < 6 || !m_strUsername.contains("@") || !m_strUsername.contains(".")) {
                    m_activity.doErrorDialog("E-Mail Address Error", "The e-mail address you've entered doesn't appear to be valid!", true, null);
                    return;
                }

                m_activity.showProgress("Checking e-mail address...");

                // Locale.US keeps the formatting independent of the device locale; the result
                // arrives later through the broadcast path, not as a return value.
                String strHTTP = String.format(Locale.US, "email=%s", m_activity.getEncodedQueryParamValue(m_strUsername));
                m_activity.DirectPostServerMessageWithAuth("gu", strHTTP, "");
            }
        });

        // Next is not clickable for the first 500 ms, so early taps are ignored.
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            enableControls(true);
        }, 500);

        return m_view;
    }
}
