/*
 * Shows a password screen for an account whose e-mail is already stored under the "username"
 * preference, checks the typed password, signs in through Firebase Authentication and turns each
 * kind of failure into a message for the user. onCreateView inflates and themes the layout and
 * wires the Done, Back and Reset buttons. Those buttons cannot be clicked until 500 ms after
 * creation. Password-reset results arrive through recieveBroadcast, which hands the intent to
 * m_receiver on the UI thread. m_activity is captured in onCreateView, refilled in onStart if
 * still null, and used by every click handler and the receiver.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

public class first_time_existing extends Fragment
{
    /**
     * Kept so the Done handler can read the password field when it is tapped rather than when the
     * view is inflated.
     */
    private View m_view;
    private MainActivity m_activity;
    private Button m_buttonDone;
    private Button m_buttonBack;
    private Button m_buttonReset;
    /**
     * Holds the password that was submitted, so the asynchronous sign-in callback saves exactly
     * the value that was sent to Firebase.
     */
    private String m_strPassword;

    /**
     * Posts to the UI thread because the receiver shows dialogs and changes views. If the fragment
     * is detached, getActivity returns null and the intent is dropped.
     */
    public void recieveBroadcast(Context context,
                                 Intent intent)
    {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
            activity.runOnUiThread(() -> m_receiver.onReceive(context, intent));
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
     * Changes only whether the buttons can be clicked, so they keep their normal look while
     * ignoring taps.
     */
    private void enableControls(boolean b)
    {
        m_buttonDone.setClickable(b);
        m_buttonBack.setClickable(b);
        m_buttonReset.setClickable(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_first_time_existing, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Each newDrawable call makes a separate drawable from the shared constant state, so this
        // entry's background shares no mutable drawable state with other views that use the theme
        // bubble.
        if (m_activity.m_themeEntryBubble != null)
        {
            Drawable.ConstantState bubble = m_activity.m_themeEntryBubble.getConstantState();
            if (bubble != null)
            {
                RelativeLayout v = m_view.findViewById(R.id.entryPassword);
                v.setBackground(bubble.newDrawable());
            }
        }

        ((TextView)m_view.findViewById(R.id.email)).setText(m_activity.getString("username"));

        // In debug builds the password field is pre-filled so the screen can be submitted without
        // typing.
        if (m_activity.m_bIsDebug)
            ((EditText)m_view.findViewById(R.id.password)).setText("DEBUG_PASSWORD_PLACEHOLDER");

        m_buttonDone = m_view.findViewById(R.id.next);
        m_buttonDone.setOnClickListener(v ->
        {
            if (isAdded())
            {
                if (m_activity != null)
                {
                    m_strPassword = ((EditText) m_view.findViewById(R.id.password)).getText().toString();
                    // Length is checked before whitespace, so "ab c" (4 characters) gets the
                    // six-character message rather than the spaces message.
                    if (m_strPassword.length() < 6)
                    {
                        m_activity.showMessageBox("Invalid Password", "Please enter a password at least 6 characters long.");
                        return;
                    }
                    else
                        if (m_strPassword.contains(" ") ||
                             m_strPassword.contains("\t") ||
                             m_strPassword.contains("\n") ||
                             m_strPassword.contains("\r"))
                        {
                            m_activity.showMessageBox("Invalid Password", "Spaces aren't allowed in passwords.");
                            return;
                        }

                    // Without a stored e-mail there is nothing to sign in with, so the user is
                    // sent back to the previous screen.
                    String strUsername = m_activity.getString("username");
                    if (strUsername == null || strUsername.length() == 0)
                    {
                        m_activity.m_nav.doNavigateUp();
                        return;
                    }

                    // The completion listener hides this indicator first, on both the success path
                    // and the failure path.
                    m_activity.showProgress("Logging in...");

                    FirebaseAuth.getInstance().signInWithEmailAndPassword(strUsername,  m_strPassword).addOnCompleteListener(task ->
                    {
                        m_activity.hideProgress();

                        if (task.isSuccessful())
                        {
                            // The password and the autologin flag are saved before doLogin runs,
                            // so the login that follows can read them.
                            m_activity.setString("password", m_strPassword);
                            m_activity.setBoolean("autologin", true);
                            m_activity.doLogin(true, false);
                        }
                        else
                        {
                            try
                            {
                                // Rethrowing the task's exception lets the catch clauses choose a
                                // message by exception type. A failed task with no exception, and
                                // any other exception type, both get the generic server message.
                                Exception e = task.getException();
                                if (e != null)
                                    throw e;
                                else
                                    m_activity.doError("There was a problem communicating with the server.", false);
                            }
                            catch (FirebaseAuthInvalidUserException invalidEmail)
                            {
                                m_activity.doError("The e-mail address is invalid. Click back and retry.", false);
                            }
                            catch (FirebaseAuthInvalidCredentialsException invalidPassword)
                            {
                                m_activity.doError("The password specified is invalid.", false);
                            }
                            catch (Exception e)
                            {
                                m_activity.doError("There was a problem communicating with the server.", false);
                            }
                        }
                    });
                }
            }
        });

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonBack.setOnClickListener(v ->
        {
            if (isAdded())
            {
                if (m_activity != null)
                    m_activity.m_nav.doNavigateUp();
            }
        });

        m_buttonReset = m_view.findViewById(R.id.reset);
        m_buttonReset.setOnClickListener(v ->
        {
            if (isAdded())
            {
                if (m_activity != null)
                    m_activity.sendResetPasswordEmail();
            }
        });

        // Controls start out unclickable and a main-looper post turns them back on after 500 ms,
        // so taps made while the screen is appearing are ignored.
        enableControls(false);

        Handler h;

        h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * Handles the outcome of a password-reset request. Both outcomes make the controls clickable
     * and show a message box. An intent with neither "reset_success" nor "reset_failed" set only
     * hides the progress indicator.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_activity.hideProgress();

            if (intent.getBooleanExtra("reset_success", false))
            {
                enableControls(true);

                m_activity.showMessageBox("Password Reset", "The e-mail address registered with this account has been sent a password reset e-mail.");
            }
            else
                if (intent.getBooleanExtra("reset_failed", false))
                {
                    enableControls(true);

                    m_activity.showMessageBox("Password Reset", "There was a problem sending the password reset e-mail. Check your Internet connection and try again.");
                }
        }
    };
}
