/*
 * Collects a name, phone number and note on first run and submits them with the activity's
 * setProfile. The Done handler cleans the phone number with getCleanPhoneNumber and rejects a null
 * result. It shows a not-logged-in message if setProfile returns false. The outcome comes back as
 * a broadcast, which recieveBroadcast passes to m_receiver on the UI thread. On success the
 * receiver may log an item-add event and then logs in. On failure it shows an error dialog and
 * makes the controls usable again.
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

public class first_time_profile extends Fragment
{
    private View m_view;
    private MainActivity m_activity;
    private Button m_buttonDone;
    private EditText m_editName;
    private EditText m_editPhone;
    private EditText m_editNote;

    /**
     * The intent is dropped when getActivity returns null, because the receiver needs the activity
     * for dialogs and navigation.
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
     * The buttons are made unclickable but the text fields are disabled, so the fields also refuse
     * typing while blocked.
     */
    private void enableControls(boolean b)
    {
        m_buttonDone.setClickable(b);
        m_editName.setEnabled(b);
        m_editPhone.setEnabled(b);
        m_editNote.setEnabled(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_first_time_profile, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Only the name and note entries get the themed bubble background. The phone entry keeps
        // the background from its layout.
        if (m_activity.m_themeEntryBubble != null)
        {
            Drawable.ConstantState bubble = m_activity.m_themeEntryBubble.getConstantState();
            if (bubble != null)
            {
                RelativeLayout v = m_view.findViewById(R.id.entryName);
                v.setBackground(bubble.newDrawable());

                v = m_view.findViewById(R.id.entryNote);
                v.setBackground(bubble.newDrawable());
            }
        }

        m_editName = m_view.findViewById(R.id.name);
        m_editNote = m_view.findViewById(R.id.note);
        m_editPhone = m_view.findViewById(R.id.phone);

        m_buttonDone = m_view.findViewById(R.id.done);
        m_buttonDone.setOnClickListener(v ->
        {
            if (isAdded())
            {
                if (m_activity != null)
                {
                    String strName = m_editName.getText().toString();
                    String strNotes = m_editNote.getText().toString();
                    // A null result means the number cannot be used. Name and notes are not
                    // checked, so empty values are submitted as they are.
                    String strPhone = m_activity.getCleanPhoneNumber(m_editPhone.getText().toString());
                    if (strPhone == null)
                    {
                        m_activity.showMessageBox("Invalid Phone Number!", "Please enter a valid ten digit phone number so we can contact you if there is a problem with your order.");
                        return;
                    }
                    // If setProfile returns true the handler does nothing more. The receiver below
                    // reacts to the outcome broadcast.
                    if (!m_activity.setProfile(strName, strNotes, strPhone))
                        m_activity.showMessageBox("Error", "You aren't logged in!  Unable to set profile info.");
                }
            }
        });

        enableControls(false);

        Handler h;

        h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    private final BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_activity.hideProgress();

            if (intent.getBooleanExtra("success", false))
            {
                // Logs only when the login flow started from the order view and m_iProductID is
                // below 3. For example, with m_iCurrentStore 12 it sends "ADDITEM:12". Locale.US
                // keeps the digits in ASCII.
                if (m_activity.m_nav.m_iLoginParentViewID == NavManager.VIEW_ORDER && m_activity.m_iProductID < 3)
                    m_activity.serverLog(String.format(Locale.US, "ADDITEM:%d", m_activity.m_iCurrentStore));

                m_activity.doLogin(true, true);

                return;
            }
            else
            {
                // The trailing true is passed to doErrorDialog in the same position doError uses
                // for its own flag.
                m_activity.doErrorDialog("There was a problem updating your profile.", "Check your Internet connection and try again.", true, null);
                // The controls are made clickable again after the failure dialog is requested, so
                // the user can edit the fields and resubmit.
                enableControls(true);
            }
        }
    };
}
