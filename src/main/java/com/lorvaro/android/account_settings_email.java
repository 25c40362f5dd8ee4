/*
 * Lets the user change the account e-mail address. The screen shows the stored "username", takes a
 * new address and the current password, checks both locally, and then passes the address to the
 * activity's setNewUsername. A broadcast passed in through recieveBroadcast runs m_receiver on the
 * UI thread. A true "success" extra navigates back up; otherwise an error is shown and the
 * controls are enabled again. Controls start disabled and are enabled 500 ms after the view is
 * created.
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

public class account_settings_email extends Fragment   {
    private View    	        m_view;
    private MainActivity        m_activity;
    /**
     * These fields are assigned in onCreateView, so enableControls must not run before that.
     */
    Button 	   		m_buttonBack;
    Button 	   		m_buttonDone;
    EditText 	   		m_editNew;
    EditText	   		m_editPassword;

    @Override public void onStop()  { super.onStop(); }

    @Override public void onStart() {
        super.onStart();
        if ( m_activity == null ) m_activity = (MainActivity)getActivity();
    }

    // ------------------------------------------------------------------------------------
    // Hands a broadcast to this fragment's receiver on the UI thread
    // ------------------------------------------------------------------------------------
    public void recieveBroadcast(Context context, final Intent intent) {
        final MainActivity activ = (MainActivity)getActivity();
        if (activ != null) activ.runOnUiThread(() -> m_receiver.onReceive(context,intent));
    }
    /**
     * Hides the activity's progress indicator first. An intent with no "success" extra counts as a
     * failure.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent)
        {
            m_activity.hideProgress();
            boolean bSuccess = intent.getBooleanExtra("success",false);
            if ( bSuccess ) {
                m_activity.m_nav.doNavigateUp();
            }
            else {
                m_activity.doError("There was a problem setting your new e-mail address. Check your Internet connection and try again.", true);
                enableControls(true);
            }
        }};

    private void enableControls(boolean b)
    {
        m_buttonDone.setEnabled(b);
        m_buttonBack.setEnabled(b);
        m_editNew.setEnabled(b);
        m_editPassword.setEnabled(b);
    }

    @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        m_activity = (MainActivity)getActivity();

        m_view = inflater.inflate(R.layout.fragment_account_settings_email, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Each entry box gets its own drawable from the shared constant state, so the two
        // backgrounds do not share one instance. If the theme drawable or its state is null, the
        // layout's own backgrounds stay.
        Drawable thisDrawable = m_activity.m_themeEntryBubble;
        if ( thisDrawable != null ) {
            Drawable.ConstantState dcs = thisDrawable.getConstantState();
            if ( dcs != null ) {
                RelativeLayout rl = m_view.findViewById(R.id.entryEmail);
                rl.setBackground(dcs.newDrawable());
                rl = m_view.findViewById(R.id.entryPassword);
                rl.setBackground(dcs.newDrawable());
            }
        }
        TextView tvEmail = m_view.findViewById(R.id.current);

        tvEmail.setText(m_activity.getString("username"));

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonDone = m_view.findViewById(R.id.done);
        m_editNew = m_view.findViewById(R.id.email);
        m_editPassword = m_view.findViewById(R.id.password);

        m_buttonBack.setOnClickListener(view-> {
            // isAdded stops a late click from navigating after the fragment has left its activity.
            if ( isAdded() ) {
                m_activity.m_nav.doNavigateUp();
            }
        });
        m_buttonDone.setOnClickListener(view-> {
            if ( isAdded() ) {
                String strEmail = m_editNew.getText().toString();
                if(    !strEmail.contains("@")
                        || !strEmail.contains(".")
                        || strEmail.length() < 6 ) {
                    m_activity.doError("This isn't a valid e-mail address!", false);
                    return;
                }
                // The entered password must exactly equal the stored "password" value;
                // setNewUsername is reached only after both checks pass.
                if ( !m_editPassword.getText().toString().equals(m_activity.getString("password")) ) {
                    m_activity.doError("The password is incorrect!", false);
                    return;
                }
                m_activity.setNewUsername(strEmail);
            }
        });

        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> enableControls(true),
                500L);

        return m_view;
    }
}
