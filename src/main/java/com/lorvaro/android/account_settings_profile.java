/*
 * Lets the user edit a profile name, note and phone number, prefilled from the activity's values
 * for the "profile_name", "profile_note" and "profile_phone" keys. onCreateView binds the views
 * and click handlers. Done checks the phone number, disables the controls and passes the values to
 * the activity's setProfile. The result arrives later through recieveBroadcast, which runs
 * m_receiver on the UI thread: success navigates up, and failure shows an error dialog and
 * re-enables the controls.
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

public class account_settings_profile extends Fragment {

    private View m_view;
    private MainActivity m_activity;

    Button m_buttonDone;
    Button m_buttonBack;
    EditText m_editName;
    EditText m_editNote;
    EditText m_editPhone;

    /**
     * Entry point for the update result. It returns quietly when the fragment has no activity.
     * Otherwise runOnUiThread runs the receiver at once on the UI thread, or posts it there from
     * another thread, because the receiver touches views.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> m_receiver.onReceive(context, intent));
    }

    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_activity.hideProgress();
            // A missing "success" extra counts as failure.
            boolean bSuccess = intent.getBooleanExtra("success", false);
            if (bSuccess) {
                m_activity.m_nav.doNavigateUp();
            } else {
                m_activity.doErrorDialog("There was a problem updating your profile.", "Check your Internet connection and try again.", true, null);
                // The controls were disabled when Done submitted, so they come back here to let
                // the user retry.
                enableControls(true);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreateView normally sets this already; the null check only refills it.
        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }
    }

    /**
     * Toggles both buttons and all three fields together, blocking edits and repeat submits while
     * a request is pending and during the first half second after inflation.
     */
    private void enableControls(boolean bEnabled) {
        m_buttonDone.setEnabled(bEnabled);
        m_buttonBack.setEnabled(bEnabled);
        m_editName.setEnabled(bEnabled);
        m_editNote.setEnabled(bEnabled);
        m_editPhone.setEnabled(bEnabled);
    }

    public account_settings_profile() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.fragment_account_settings_profile, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        if (m_activity.m_themeEntryBubble != null) {
            // Each container gets its own Drawable from the shared constant state, so the two
            // backgrounds do not share one instance and its bounds.
            Drawable.ConstantState cs = m_activity.m_themeEntryBubble.getConstantState();
            if (cs != null) {
                Drawable drawable = cs.newDrawable();
                RelativeLayout textcontainer = m_view.findViewById(R.id.entryName);
                textcontainer.setBackground(drawable);
                drawable = cs.newDrawable();
                textcontainer = m_view.findViewById(R.id.entryNote);
                textcontainer.setBackground(drawable);
            }
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonDone = m_view.findViewById(R.id.done);

        m_editName = m_view.findViewById(R.id.name);
        m_editNote = m_view.findViewById(R.id.note);
        m_editPhone = m_view.findViewById(R.id.phone);
        m_editName.setText(m_activity.getString("profile_name"));
        m_editNote.setText(m_activity.getString("profile_note"));
        m_editPhone.setText(m_activity.getString("profile_phone"));

        m_buttonBack.setOnClickListener((View v) -> {
            if (isAdded()) {
                m_activity.m_nav.doNavigateUp();
            }
        });

        m_buttonDone.setOnClickListener((View view) -> {
            if (isAdded()) {
                // A null result counts as an invalid number. The method returns before anything is
                // disabled, so the user can correct the number at once.
                String strPhoneNumber = m_activity.getCleanPhoneNumber(m_editPhone.getText().toString());
                if (strPhoneNumber == null) {
                    m_activity.showMessageBox("Invalid Phone Number!", "Please enter a valid ten digit phone number so we can contact you if there is a problem with your order.");
                    return;
                }
                enableControls(false);
                // If setProfile returns true, the controls stay disabled until the broadcast
                // arrives. If it returns false, they are re-enabled at once and a not-logged-in
                // message is shown.
                if (!m_activity.setProfile(m_editName.getText().toString(), m_editNote.getText().toString(), strPhoneNumber)) {
                    enableControls(true);
                    m_activity.showMessageBox("Error", "You aren't logged in!  Unable to set profile info.");
                }
            }
        });

        // Controls start disabled, and a main-looper Handler re-enables them after 500 ms, so taps
        // in that first half second are ignored.
        enableControls(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }
}
