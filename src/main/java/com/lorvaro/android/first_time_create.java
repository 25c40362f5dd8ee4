/*
 * Creates an email/password account for the username an earlier step stored in settings. Next
 * checks that the password has at least six characters and matches the verify field, then calls
 * FirebaseAuth.createUserWithEmailAndPassword under a progress indicator. On success it stores the
 * password, turns on autologin and notifications, queues a server update and opens the first-time
 * profile screen; on failure it maps the Firebase exception type to a message. Back clears the
 * stored credentials, and the terms button opens the terms page in whatever app can view it.
 */
package com.lorvaro.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;

public class first_time_create extends Fragment {
    private MainActivity m_activity;
    private View m_view;
    /**
     * Kept in a field so the asynchronous completion callback can save the same password that was
     * submitted.
     */
    private String m_strPassword;

    private Button m_buttonNext;
    private Button m_buttonTerms;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public first_time_create() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void enableControls(boolean bIsEnabled) {
        // Only clickability is toggled, so the buttons keep their enabled look during the startup
        // delay.
        m_buttonNext.setClickable(bIsEnabled);
        m_buttonTerms.setClickable(bIsEnabled);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_first_time_create, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Both entry fields get their own copy of the theme's entry bubble, made from the
        // ConstantState.
        Drawable drawable = m_activity.m_themeEntryBubble;
        if (drawable != null) {
            Drawable.ConstantState constantState = drawable.getConstantState();
            if (constantState != null) {
                RelativeLayout layoutPassword = m_view.findViewById(R.id.entryPassword);
                layoutPassword.setBackground(constantState.newDrawable());

                RelativeLayout layoutVerify = m_view.findViewById(R.id.entryVerify);
                layoutVerify.setBackground(constantState.newDrawable());
            }
        }

        TextView textEmail = m_view.findViewById(R.id.email);
        textEmail.setText(m_activity.getString("username"));

        m_buttonTerms = m_view.findViewById(R.id.tos);
        m_buttonTerms.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/termsofservice.html"));
            // The intent is started only when some app can resolve it, which avoids
            // ActivityNotFoundException on devices without a browser.
            if (intent.resolveActivity(m_activity.getPackageManager()) != null) {
                startActivity(intent);
            }
        });

        m_buttonNext = m_view.findViewById(R.id.next);
        m_buttonNext.setOnClickListener(view -> {
            if (!isAdded() || m_activity == null) return;

            EditText edit = m_view.findViewById(R.id.password);
            m_strPassword = edit.getText().toString();
            // Checked locally before any network call: "12345" is rejected here, while "123456"
            // goes on to the match check.
            if (m_strPassword.length() < 6) {
                m_activity.doErrorDialog("Password Error", "Password must be at least six characters long!", true, null);
                return;
            }

            edit = m_view.findViewById(R.id.verify);
            String strVerify = edit.getText().toString();
            if (!strVerify.equals(m_strPassword)) {
                m_activity.doErrorDialog("Password Error", "Passwords don't match!", true, null);
                return;
            }

            // The username comes from settings, where the email step stores it; null means that
            // step never completed.
            String strUsername = m_activity.getString("username");
            if (strUsername == null) {
                m_activity.doError("E-mail address not set?  Go back and retry.", false);
                return;
            }

            FirebaseAuth auth = FirebaseAuth.getInstance();

            // The progress indicator stays up until the completion listener hides it, whatever the
            // outcome.
            m_activity.showProgress("Creating account...");

            auth.createUserWithEmailAndPassword(strUsername, m_strPassword).addOnCompleteListener(task -> {
                m_activity.hideProgress();
                if (task.isSuccessful()) {
                    // Password and autologin are stored so later launches can sign in;
                    // notifications are switched on locally and queued to the server as an "up"
                    // message.
                    m_activity.setString("password", m_strPassword);
                    m_activity.setBoolean("autologin", true);
                    m_activity.setBoolean("allow_notifications", true);
                    m_activity.QueueServerMessage("up", "name=notifications&value=1");

                    m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_PROFILE, null, false);
                    m_activity.notifyProfileChanged(false);
                }
                else {
                    // The task's exception is rethrown so the catch clauses can pick a message by
                    // type; the weak-password exception subclasses the invalid-credentials one, so
                    // its clause must stay first, and a missing exception falls to the generic
                    // message.
                    try {
                        Exception exception = task.getException();
                        if (exception != null) {
                            throw exception;
                        }

                        m_activity.doError("There was a problem communicating with the server.", false);
                    }
                    catch (FirebaseAuthWeakPasswordException e) {
                        m_activity.doError("The password specified is invalid", false);
                    }
                    catch (FirebaseAuthInvalidCredentialsException e) {
                        m_activity.doError("The e-mail address specified is invalid", false);
                    }
                    catch (FirebaseAuthUserCollisionException e) {
                        m_activity.doError("The e-mail address specified is already in use!", false);
                    }
                    catch (Exception e) {
                        m_activity.doError("There was a problem communicating with the server.", false);
                    }
                }
            });
        });

        Button button = m_view.findViewById(R.id.back);
        button.setOnClickListener(view -> {
            if (isAdded() && m_activity != null) {
                // Backing out of signup clears the stored username and password and turns off
                // autologin, so an abandoned signup leaves no saved credentials.
                m_activity.setString("username", null);
                m_activity.setString("password", null);
                m_activity.setBoolean("autologin", false);

                m_activity.m_nav.doNavigateUp();
            }
        });

        // Buttons are not clickable for the first 500 ms, so early taps are ignored.
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            enableControls(true);
        }, 500);

        return m_view;
    }
}
