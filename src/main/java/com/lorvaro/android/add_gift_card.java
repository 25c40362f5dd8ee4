/*
 * Collects a gift card number and submits it through the activity's doAddGiftCard. The result
 * comes back through recieveBroadcast, which runs m_broadcastReceiver on the UI thread. A
 * successful result carrying a card id applies that card through useGiftCard and navigates up. Any
 * other result re-enables the controls and reports the "error" extra.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class add_gift_card extends Fragment {

    private View m_view;
    private MainActivity m_activity;
    private EditText m_editCard;
    private Button m_buttonDone;
    private Button m_buttonCancel;

    /**
     * Returns when the fragment has no activity; otherwise it moves the result handling onto the
     * UI thread.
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
            String strGiftCardID = intent.getStringExtra("card_id");
            // Both conditions are needed: for example, success=true with an empty or missing
            // "card_id" still takes the error branch.
            if (bSuccess && (strGiftCardID != null) && (strGiftCardID.length() > 0)) {
                // The returned id, not the typed number, is applied before leaving the screen.
                m_activity.useGiftCard(strGiftCardID, true);
                m_activity.m_nav.doNavigateUp();
            } else {
                enableControls(true);
                String strError = intent.getStringExtra("error");
                m_activity.doError(strError, true);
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

    private void enableControls(boolean bEnabled) {
        m_buttonCancel.setClickable(bEnabled);
        m_buttonDone.setClickable(bEnabled);
        m_editCard.setEnabled(bEnabled);
    }

    public add_gift_card() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.fragment_add_gift_card, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_editCard = m_view.findViewById(R.id.gift_card);
        m_buttonDone = m_view.findViewById(R.id.done);
        m_buttonDone.setOnClickListener((View view) -> {
            if (!isAdded()) return;
            if (m_activity == null) return;
            String strGiftCard = m_editCard.getText().toString();
            // An empty entry only shows an error and keeps the controls enabled. A non-empty one
            // disables them until the broadcast returns.
            if (strGiftCard.length() == 0) {
                m_activity.doErrorDialog(null, "No gift card number was entered!", false, null);
            } else {
                m_activity.doAddGiftCard(strGiftCard);
                enableControls(false);
            }
        });

        m_buttonCancel = m_view.findViewById(R.id.cancel);
        m_buttonCancel.setOnClickListener((View v) -> {
            if (!isAdded()) return;
            if (m_activity == null) return;
            // Cancel never re-enables the controls, because it always navigates away.
            enableControls(false);
            m_activity.m_nav.doNavigateUp();
        });

        // The controls unblock after 500 ms, when the card field also takes focus and the soft
        // keyboard is requested if the service is available.
        enableControls(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            enableControls(true);
            m_editCard.requestFocus();
            InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(m_editCard, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);

        return m_view;
    }
}
