/*
 * Lets the user change the account password or ask for a password reset e-mail. Done checks the
 * current password against the stored "password" value, requires at least six characters for the
 * new one and an exact match in the verify field, and then calls setNewPassword. Reset calls
 * sendResetPasswordEmail with no checks. A broadcast passed through recieveBroadcast runs
 * m_receiver on the UI thread, which tells the reset outcome from the change outcome by their
 * extras. Controls start disabled and are enabled 500 ms after the view is created.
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

public class account_settings_password extends Fragment   {
    private EditText 	    	m_editNew;
    private EditText 	    	m_editCurrent;
    private EditText 	    	m_editVerify;
    private Button 		    	m_buttonReset;
    private Button 		    	m_buttonBack;
    private Button 		    	m_buttonDone;
    private MainActivity        m_activity;
    private View                m_view;


    // ------------------------------------------------------------------------------------
    // Hands a broadcast to this fragment's receiver on the UI thread
    // ------------------------------------------------------------------------------------
    public void recieveBroadcast(Context context, final Intent intent) {
        final MainActivity activ = (MainActivity)getActivity();
        if (activ != null) activ.runOnUiThread(() -> m_receiver.onReceive(context,intent));
    }
    /**
     * The reset extras are checked first, so if both "reset_success" and "success" are true the
     * reset message wins. A reset result keeps the user on this screen with the controls enabled.
     * If neither reset flag is set, "success" decides the case: true shows a message and navigates
     * up, while false or missing shows a failure message and re-enables the controls.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent)
        {
            m_activity.hideProgress();
            boolean bPwdResetSuccess = intent.getBooleanExtra("reset_success",false);
            boolean bPwdResetFailure = intent.getBooleanExtra("reset_failed",false);
            if ( bPwdResetSuccess ) {
                enableControls(true);
                m_activity.showMessageBox("Password Reset",
                        "The e-mail address registered with this account has been sent a password reset e-mail.");
            }
            else if ( bPwdResetFailure ) {
                enableControls(true);
                m_activity.showMessageBox("Password Reset",
                        "There was a problem sending the password reset e-mail. Check your Internet connection and try again.");
            }
            else {
                boolean bSuccess = intent.getBooleanExtra("success", false);
                if (bSuccess) {
                    m_activity.showMessageBox("Password Change",
                            "Password changed successfully!");
                    m_activity.m_nav.doNavigateUp();
                } else {
                    m_activity.showMessageBox("Password Change",
                            "There was a problem setting your new password. Check your Internet connection and try again.");
                    enableControls(true);
                }
            }
        }};

    @Override public void onStop()  { super.onStop(); }

    @Override public void onStart() {
        super.onStart();
        if ( m_activity == null ) m_activity = (MainActivity)getActivity();
    }

    /**
     * Switches all three buttons and all three fields together. The order does not matter, but
     * every view must already have been looked up in onCreateView.
     */
    private void enableControls(boolean b)
    {
        m_buttonReset.setEnabled(b);
        m_buttonDone.setEnabled(b);
        m_buttonBack.setEnabled(b);
        m_editNew.setEnabled(b);
        m_editCurrent.setEnabled(b);
        m_editVerify.setEnabled(b);
    }

    @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        m_activity = (MainActivity)getActivity();

        m_view = inflater.inflate(R.layout.fragment_account_settings_password, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Gives each of the three entry boxes its own copy of the theme bubble. If there is no
        // drawable or no constant state, the layout's backgrounds are left as they are.
        Drawable thisDrawable = m_activity.m_themeEntryBubble;
        if ( thisDrawable != null ) {
            Drawable.ConstantState dcs = thisDrawable.getConstantState();
            if ( dcs != null ) {
                RelativeLayout rl = m_view.findViewById(R.id.entryPassword);
                rl.setBackground(dcs.newDrawable());
                rl = m_view.findViewById(R.id.entryNewPassword);
                rl.setBackground(dcs.newDrawable());
                rl = m_view.findViewById(R.id.entryVerifyPassword);
                rl.setBackground(dcs.newDrawable());
            }
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonDone = m_view.findViewById(R.id.done);
        m_buttonReset = m_view.findViewById(R.id.reset);
        m_editCurrent = m_view.findViewById(R.id.current_password);
        m_editNew = m_view.findViewById(R.id.new_password);
        m_editVerify = m_view.findViewById(R.id.verify_password);

        m_buttonBack.setOnClickListener(view-> {
            if ( isAdded() ) m_activity.m_nav.doNavigateUp();
        });

        m_buttonReset.setOnClickListener(view-> {
            // Reset does not look at any field, so it works even when the current password is
            // unknown.
            if ( isAdded() ) m_activity.sendResetPasswordEmail();
        });

        m_buttonDone.setOnClickListener(view-> {
            if ( isAdded() ) {
                // Checks run in order and stop at the first failure. A wrong current password is
                // reported before any length check. With the correct current password, "abc12"
                // fails the six-character minimum, and "abc123" with verify "abc124" fails the
                // match check.
                String currentPW = m_editCurrent.getText().toString();
                String savedPW = m_activity.getString("password");
                if (!currentPW.equals(savedPW)) {
                    m_activity.doError("The current password is incorrect!", false);
                    return;
                }
                String newPW = m_editNew.getText().toString();
                if (newPW.length() < 6) {
                    m_activity.doError("The new password isn't long enough (minimum six characters)", false);
                    return;
                }
                String verifyPW = m_editVerify.getText().toString();
                if (!newPW.equals(verifyPW)) {
                    m_activity.doError("Password verify doesn't match the new password!", false);
                    return;
                }
                // Reached only when all three checks pass; the receiver then handles whatever
                // result comes back.
                m_activity.setNewPassword(newPW);
            }
        });
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> enableControls(true),
                500L);

        return m_view;
    }
}
