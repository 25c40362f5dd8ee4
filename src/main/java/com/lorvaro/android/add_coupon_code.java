/*
 * Collects a coupon code, submits it through the activity's doAddCouponCode and waits for the
 * outcome, which recieveBroadcast hands to m_broadcastReceiver on the UI thread. On success, the
 * activity's order JSON gets its "coupon" entry set from m_strCouponCode, or removed when that is
 * null or empty, and the screen navigates up. On failure, the "error" extra goes to doError and
 * the controls return. Cancel either leaves directly or, if a coupon is already held, first asks
 * whether to remove it.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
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

public class add_coupon_code extends Fragment {

    private View m_view;
    private MainActivity m_activity;
    private EditText m_editCoupon;
    private Button m_buttonDone;
    private Button m_buttonCancel;

    /**
     * Returns when the fragment has no activity; otherwise it runs the receiver on the UI thread,
     * since the receiver changes views and activity state.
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
                // Reads the activity's m_strCouponCode at the moment the result arrives, not the
                // text in the field. An empty string is treated like null: a code of "" removes
                // "coupon" rather than storing it.
                if ((m_activity.m_strCouponCode != null) && (m_activity.m_strCouponCode.length() > 0)) {
                    Helpers.JSONObjectPut(m_activity.m_oOrder, "coupon", m_activity.m_strCouponCode);
                } else {
                    m_activity.m_oOrder.remove("coupon");
                }

                m_activity.m_nav.doNavigateUp();
            } else {
                enableControls(true);
                // getStringExtra yields null when no "error" extra was sent, and that value is
                // passed to doError as it is.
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
        // The buttons are blocked through clickability, while the field uses setEnabled.
        m_buttonCancel.setClickable(bEnabled);
        m_buttonDone.setClickable(bEnabled);
        m_editCoupon.setEnabled(bEnabled);
    }

    public add_coupon_code() {
        // Required empty public constructor
    }

    /**
     * setCancelable(false) forces a Yes or No choice. Yes removes "coupon" from the order and
     * resets the code to null, the type to -1 and both values to 0, then navigates up. No
     * navigates up and leaves the coupon in place.
     */
    private void doPromptRemoveCode() {
        new AlertDialog.Builder(m_activity)
                .setMessage("Do you want to remove your coupon code from this order?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {
                    m_activity.m_oOrder.remove("coupon");
                    m_activity.m_strCouponCode = null;
                    m_activity.m_iCouponType = -1;
                    m_activity.m_dCouponValue = 0;
                    m_activity.m_dCouponValueMax = 0;
                    m_activity.m_nav.doNavigateUp();
                })
                .setNegativeButton("No", (dialog, which) -> {
                    m_activity.m_nav.doNavigateUp();
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.fragment_add_coupon_code, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_editCoupon = m_view.findViewById(R.id.coupon);
        m_buttonDone = m_view.findViewById(R.id.done);
        m_buttonDone.setOnClickListener((View view) -> {
            if (!isAdded()) return;
            if (m_activity == null) return;
            String strCouponCode = m_editCoupon.getText().toString();
            // An empty field only shows an error and leaves the controls enabled. Only a non-empty
            // code disables them until the broadcast.
            if (strCouponCode.length() == 0) {
                m_activity.doErrorDialog(null, "No coupon code was entered!", false, null);
            } else {
                m_activity.doAddCouponCode(strCouponCode);
                enableControls(false);
            }
        });

        m_buttonCancel = m_view.findViewById(R.id.cancel);
        m_buttonCancel.setOnClickListener((View v) -> {
            if (!isAdded()) return;
            if (m_activity == null) return;
            // The controls are not re-enabled on either path, because both the direct path and
            // both dialog choices navigate away.
            enableControls(false);
            if ((m_activity.m_strCouponCode != null) && (m_activity.m_strCouponCode.length() > 0)) {
                doPromptRemoveCode();
            } else {
                m_activity.m_nav.doNavigateUp();
            }
        });

        // Besides the 500 ms re-enable, the delayed task focuses the field and asks for the soft
        // keyboard. The service lookup is null-checked before use.
        enableControls(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            enableControls(true);
            m_editCoupon.requestFocus();
            InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(m_editCoupon, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);

        return m_view;
    }
}
