/*
 * Form for a new delivery address: name, two address lines, city, state, zip, phone and note. Done
 * hides the keyboard and passes all eight field texts, with -1 as the first argument, to the
 * activity's doAddDeliveryAddress. The outcome arrives through recieveBroadcast, which runs
 * m_broadcastReceiver on the UI thread. Success resets the activity's selected delivery address id
 * to -1, clears its delivery phone and note, and navigates up. Failure reports the "error" extra
 * and re-enables the form. Fields are looked up by id on each use instead of being kept in fields.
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

import androidx.fragment.app.Fragment;

public class add_delivery_address extends Fragment {

    private View m_view;
    private MainActivity m_activity;
    private Button m_buttonDone;
    private Button m_buttonCancel;

    /**
     * Returns when the fragment has no activity; otherwise it runs the receiver on the UI thread,
     * because the receiver updates views.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
    }

    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_activity.hideProgress();
            boolean bSuccess = intent.getBooleanExtra("success", false);
            if (bSuccess) {
                // These three activity values are reset only on success. On failure they are left
                // as they were.
                m_activity.m_iSelectedDeliveryAddressID = -1;
                m_activity.m_strDeliveryPhone = null;
                m_activity.m_strDeliveryNote = null;
                m_activity.m_nav.doNavigateUp();
            } else {
                String strError = intent.getStringExtra("error");
                // getStringExtra gives null when no "error" extra was sent; doError receives it
                // unchanged.
                m_activity.doError(strError, true);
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

        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }
    }

    /**
     * Depends on m_view, so it cannot run before onCreateView inflates it. Every call repeats the
     * eight id lookups, and only clickability is toggled, for the fields as for the buttons.
     */
    private void enableControls(boolean bEnabled) {
        m_buttonCancel.setClickable(bEnabled);
        m_buttonDone.setClickable(bEnabled);
        EditText edit = m_view.findViewById(R.id.name);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.address1);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.address2);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.city);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.state);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.zip);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.phone);
        edit.setClickable(bEnabled);
        edit = m_view.findViewById(R.id.note);
        edit.setClickable(bEnabled);
    }

    public add_delivery_address() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.fragment_add_delivery_address, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        if (m_activity.m_themeEntryBubble != null) {
            Drawable.ConstantState cs = m_activity.m_themeEntryBubble.getConstantState();
            if (cs != null) {
                // A fresh Drawable is made for each of the eight fields, so no two views share one
                // instance and its bounds.
                Drawable drawable = cs.newDrawable();
                m_view.findViewById(R.id.name).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.address1).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.address2).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.city).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.state).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.zip).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.phone).setBackground(drawable);
                drawable = cs.newDrawable();
                m_view.findViewById(R.id.note).setBackground(drawable);
            }
        }

        m_buttonDone = m_view.findViewById(R.id.done);
        m_buttonDone.setOnClickListener((View view) -> {
            // Controls are blocked before the isAdded and activity checks. If either check returns
            // early, the form stays blocked.
            enableControls(false);
            if (!isAdded()) return;
            if (m_activity == null) return;
            MainActivity.hideKeyboard(m_activity);
            // The texts are sent exactly as entered, with no check here; empty fields go through
            // as empty strings.
            String strName = ((EditText) m_view.findViewById(R.id.name)).getText().toString();
            String strAddress1 = ((EditText) m_view.findViewById(R.id.address1)).getText().toString();
            String strAddress2 = ((EditText) m_view.findViewById(R.id.address2)).getText().toString();
            String strCity = ((EditText) m_view.findViewById(R.id.city)).getText().toString();
            String strState = ((EditText) m_view.findViewById(R.id.state)).getText().toString();
            String strZip = ((EditText) m_view.findViewById(R.id.zip)).getText().toString();
            String strPhone = ((EditText) m_view.findViewById(R.id.phone)).getText().toString();
            String strNote = ((EditText) m_view.findViewById(R.id.note)).getText().toString();
            // Controls stay blocked until the broadcast re-enables them on failure or navigates
            // away on success.
            m_activity.doAddDeliveryAddress(-1, strName, strAddress1, strAddress2, strCity, strState, strZip, strPhone, strNote);
        });

        m_buttonCancel = m_view.findViewById(R.id.cancel);
        m_buttonCancel.setOnClickListener((View v) -> {
            // As with Done, blocking happens before the checks, so a second tap during navigation
            // does nothing.
            enableControls(false);
            if (!isAdded()) return;
            if (m_activity == null) return;
            m_activity.m_nav.doNavigateUp();
        });

        // The form starts blocked and a main-looper Handler unblocks it after 500 ms, so early
        // taps are ignored.
        enableControls(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }
}
