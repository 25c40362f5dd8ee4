/*
 * Shows the order-confirmation screen for the order held in the activity's m_oOrder JSON, lets the
 * user choose how to pay, and hands the order to the activity to be placed. onCreateView builds
 * every panel from the activity's state. It reads charge_total, gift_card_total and
 * meal_plan_total, the pay-later and meal-plan labels, the store and delivery details, and the
 * stored payment choice. It then routes taps to setPaymentMethod, doUseGiftCards or navigation.
 * setPaymentMethod, refreshTexts and updatePaymentMethods share m_view, the checkboxes and the
 * activity fields m_iPaymentChoice and m_iSelectedPaymentID, so they need onCreateView to have run
 * first. Each action disables the controls through enableControls, and they stay disabled until
 * recieveBroadcast delivers the outcome on the UI thread, where the receiver either navigates away
 * or re-enables them.
 */
package com.lorvaro.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment whose view references are all looked up in onCreateView; the single-location terminal
 * controls are looked up only in house-account mode and stay null otherwise.
 */
public class order_confirmation extends Fragment {
    /**
     * Set in onCreateView and again in onStart if still null; every handler reads and writes order
     * and payment state through it.
     */
    private MainActivity m_activity;

    private View m_view;

    /**
     * Its visibility splits the controls into two groups in enableControls: VISIBLE enables the
     * terminal options, GONE enables the checkboxes, card layouts, back and place order.
     */
    private RelativeLayout m_layoutTerminalPayment;
    /**
     * These three and m_buttonPayCancel are assigned only when the activity has a single-location
     * house account, so enableControls null-checks them.
     */
    private RelativeLayout m_layoutPayWithCard;
    private RelativeLayout m_layoutPayWithCardManual;
    private RelativeLayout m_layoutPayWithCash;

    /**
     * Tappable cards that open the gift-card, payment-method and meal-plan add-funds screens.
     */
    private RelativeLayout m_layoutPrepaid;
    private RelativeLayout m_layoutPayment;
    private RelativeLayout m_layoutMealPlan;

    private Button  m_buttonPayCancel;
    private CheckBox m_checkboxPayment;
    private CheckBox m_checkboxPrepaid;
    private CheckBox m_checkboxPayLater;
    private CheckBox m_checkboxMealPlan;

    /**
     * Pay-later label chosen by order type in onCreateView; null or empty hides the pay-later row
     * and lets setPaymentMethod force a choice.
     */
    private String  m_strPayLater;
    /**
     * Note shown above the amount due in setPayLaterNote, taken from the same order-type switch as
     * m_strPayLater.
     */
    private String  m_strPayLaterNote;
    /**
     * Meal-plan name, preferring the activity's own value over the location's; null or empty hides
     * the meal-plan row.
     */
    private String  m_strMealPlan;

    /**
     * Place Order is a RelativeLayout used as a button, so it is typed separately from
     * m_buttonBack.
     */
    private RelativeLayout m_buttonPlaceOrder;
    private Button  m_buttonBack;

    /**
     * Entry point for order results. It hops onto the UI thread because the receiver touches
     * views, and it drops the intent when getActivity() returns null because the fragment is
     * detached.
     */
    public void recieveBroadcast(Context context, Intent receivedIntent) {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, receivedIntent));
        }
    }

    /**
     * Never registered with the system here; recieveBroadcast calls onReceive directly. An
     * order_id above zero means success, and otherwise the cancel_card, error and remove_coupon
     * extras decide what happens.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity ma = m_activity;

            // The progress indicator is hidden first, so every outcome below starts with it gone.
            ma.hideProgress();

            // A missing extra yields -1, which takes the failure branch.
            int   iOrderID = intent.getIntExtra("order_id", -1);

            if (iOrderID > 0) {
                // A non-positive house-account location ID means a normal order, which is added to
                // history; single-location orders clear the payment methods instead.
                if (ma.m_iHouseAccountSingleLocationID <= 0)
                    ma.addOrderToHistory(iOrderID);
                else
                    ma.clearPaymentMethods();

                // Kiosk mode wins over the house-account check: it shows the placed order, then
                // returns to the home screen.
                if (ma.m_bKioskMode) {
                    ma.showOrderPlaced(iOrderID);
                    ma.m_nav.doNavigate(NavManager.VIEW_HOME_SCREEN, null, false);
                }
                else if (ma.m_iHouseAccountSingleLocationID > 0)
                    ma.m_nav.doNavigate(NavManager.VIEW_ORDER_SINGLE_LOCATION, null, false);
                else
                    ma.m_nav.doNavigate(NavManager.VIEW_ORDER_HISTORY, null, false);
            }
            else {
                // A cancelled card-present payment only re-enables the controls, with no dialog
                // and no coupon handling.
                boolean bCancelCard = intent.getBooleanExtra("cancel_card", false);

                if (bCancelCard)
                    enableControls(true);
                else {
                    String strError = intent.getStringExtra("error");

                    // The dialog appears only when an error string was sent; processing still goes
                    // on to the remove_coupon check either way.
                    if (strError != null) {
                        ma.doErrorDialog("There was a problem submitting your order!",
                                strError, true, null);
                    }

                    boolean bRemoveCoupon = intent.getBooleanExtra("remove_coupon", false);

                    // When the coupon must be removed, it is reset and the screen is left, without
                    // re-enabling the controls here; otherwise the user can retry.
                    if (bRemoveCoupon) {
                        ma.resetCouponCode();
                        ma.m_nav.doNavigateUp();
                    }
                    else
                        enableControls(true);
                }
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

        // Covers a restart path where onCreateView did not set the activity reference.
        if (m_activity == null)
            m_activity = (MainActivity) getActivity();
    }

    /**
     * Both groups are disabled when bEnable is false. With bEnable true, only the group matching
     * the terminal layout's visibility becomes clickable. In house-account mode (VISIBLE), swipe,
     * manual entry, cash and cancel respond while the checkboxes, back and place order do not. The
     * terminal layout, back and place order are dereferenced without checks, so this needs
     * onCreateView to have run.
     */
    private void enableControls(boolean bEnable) {
        if (m_buttonPayCancel != null)
            m_buttonPayCancel.setClickable(m_layoutTerminalPayment.getVisibility() == View.VISIBLE && bEnable);

        if (m_layoutPayWithCard != null)
            m_layoutPayWithCard.setClickable(m_layoutTerminalPayment.getVisibility() == View.VISIBLE && bEnable);

        if (m_layoutPayWithCardManual != null)
            m_layoutPayWithCardManual.setClickable(m_layoutTerminalPayment.getVisibility() == View.VISIBLE && bEnable);

        // Cash additionally requires its own layout to be visible, not just the terminal panel.
        if (m_layoutPayWithCash != null)
            m_layoutPayWithCash.setClickable(m_layoutPayWithCash.getVisibility() == View.VISIBLE
                    && m_layoutTerminalPayment.getVisibility() == View.VISIBLE && bEnable);

        if (m_checkboxPayLater != null)
            m_checkboxPayLater.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        if (m_checkboxPayment != null)
            m_checkboxPayment.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        if (m_checkboxPrepaid != null)
            m_checkboxPrepaid.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        if (m_checkboxMealPlan != null)
            m_checkboxMealPlan.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        // updatePaymentMethods sets m_layoutPayment to null when nothing is due, so this step is
        // then skipped and the payment layout keeps whatever clickable state it had before.
        if (m_layoutPayment != null)
            m_layoutPayment.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        if (m_layoutPrepaid != null)
            m_layoutPrepaid.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        if (m_layoutMealPlan != null)
            m_layoutMealPlan.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);

        // Back and place order belong to the normal group and follow the same GONE rule.
        m_buttonBack.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);
        m_buttonPlaceOrder.setClickable(m_layoutTerminalPayment.getVisibility() == View.GONE && bEnable);
    }

    /**
     * Choice 1 is card, 2 is pay later, 4 is meal plan, and any other value unchecks all three.
     * The caller's choice is overridden when only one option exists. With no pay-later label, no
     * meal plan, m_bPrepaid false and m_bPayWithCard true, a call with -1 becomes 1. With no
     * pay-later label, a meal-plan name, and neither prepaid nor pay-with-card, it becomes 4.
     */
    private void setPaymentMethod(int iChoice) {
        if ((m_strPayLater == null || m_strPayLater.length() == 0) &&
                (m_strMealPlan == null || m_strMealPlan.length() == 0) && !m_activity.m_bPrepaid && m_activity.m_bPayWithCard)
            iChoice = 1;
        else if ((m_strPayLater == null || m_strPayLater.length() == 0) &&
                (m_strMealPlan != null && m_strMealPlan.length() > 0) && !m_activity.m_bPrepaid && !m_activity.m_bPayWithCard)
            iChoice = 4;
        // The possibly overridden choice goes into the activity, where setPayLaterNote,
        // refreshTexts and the next onCreateView read it.
        m_activity.m_iPaymentChoice = iChoice;

        switch (iChoice) {
            case 1:
                m_checkboxPayment.setChecked(true);
                m_checkboxPayLater.setChecked(false);
                m_checkboxMealPlan.setChecked(false);
                m_view.findViewById(R.id.payLaterCard).setVisibility(View.GONE);
                m_view.findViewById(R.id.paymentLayout).setVisibility(View.VISIBLE);
                m_view.findViewById(R.id.mealplanLayout).setVisibility(View.GONE);
                break;
            case 2:
                m_checkboxPayment.setChecked(false);
                m_checkboxPayLater.setChecked(true);
                m_checkboxMealPlan.setChecked(false);
                m_view.findViewById(R.id.payLaterCard).setVisibility(View.VISIBLE);
                m_view.findViewById(R.id.paymentLayout).setVisibility(View.GONE);
                m_view.findViewById(R.id.mealplanLayout).setVisibility(View.GONE);
                break;
            case 4:
                m_checkboxPayment.setChecked(false);
                m_checkboxPayLater.setChecked(false);
                m_checkboxMealPlan.setChecked(true);
                m_view.findViewById(R.id.payLaterCard).setVisibility(View.GONE);
                m_view.findViewById(R.id.paymentLayout).setVisibility(View.GONE);
                m_view.findViewById(R.id.mealplanLayout).setVisibility(View.VISIBLE);
                break;
            // The unknown-choice branch leaves the three panels' visibility as it was and only
            // clears the checks.
            default:
                m_checkboxPayment.setChecked(false);
                m_checkboxPayLater.setChecked(false);
                m_checkboxMealPlan.setChecked(false);
                break;
        }

        // Texts are rebuilt after the choice is stored, so the pay-later amount due appears for
        // choice 2. The row visibility is then re-applied from the current amounts.
        refreshTexts();
        updatePaymentMethods();
    }

    /**
     * Builds a two-style text: the available gift-card balance in the strong colour at 14ssp, then
     * an italic 12ssp hint. For example, gift_card_total 12.5 adds "Applied to order: $12.50"
     * between the balance and "Tap to add or change."
     */
    private void setPrepaidText() {
        double dGiftCardTotal = m_activity.m_oOrder.optDouble("gift_card_total", 0.0);
        String strTotal = String.format(Locale.US, "Total available: $%.2f ", m_activity.getAvailableGiftCardBalanceForOrder(false));

        // A single empty state set matches every view state, so each ColorStateList is effectively
        // one fixed theme colour.
        ColorStateList primaryText = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});

        ColorStateList secondaryText = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardText)});

        ColorStateList alert = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextAlert)});

        int iFirstTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
        int iSecondTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(strTotal, new TextAppearanceSpan(null, Typeface.NORMAL, iFirstTextSize, primaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only a positive applied amount gets its own line; zero or a missing key shows just the
        // hint after a blank line.
        if (dGiftCardTotal > 0.0) {
            String strToOrder = String.format(Locale.US, "\nApplied to order: $%.2f\n\nTap to add or change.", dGiftCardTotal);
            builder.append(strToOrder, new TextAppearanceSpan(null, Typeface.ITALIC, iSecondTextSize, secondaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
            builder.append("\n\nTap to add or change.", new TextAppearanceSpan(null, Typeface.ITALIC, iSecondTextSize, secondaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView text = m_view.findViewById(R.id.prepaidText);
        text.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * This uses the same layout as setPrepaidText, but with the meal-plan balance and
     * meal_plan_total.
     */
    private void setMealPlanText() {
        double dMealPlanTotal = m_activity.m_oOrder.optDouble("meal_plan_total", 0.0);
        String strTotal = String.format(
                Locale.US,
                "Total available: $%.2f ",
                m_activity.getAvailableGiftCardBalanceForOrder(true)
        );

        ColorStateList primaryText = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});

        ColorStateList secondaryText = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardText)});

        ColorStateList alert = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextAlert)});

        int iFirstTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
        int iSecondTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(strTotal, new TextAppearanceSpan(null, Typeface.NORMAL, iFirstTextSize, primaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The "add funds" wording matches the meal-plan card's tap, which sets
        // m_bAddFundsToMealPlan and opens the preload screen.
        if (dMealPlanTotal > 0.0) {
            String strToOrder = String.format(Locale.US, "\nApplied to order: $%.2f\n\nTap to add funds.", dMealPlanTotal);
            builder.append(strToOrder, new TextAppearanceSpan(null, Typeface.ITALIC, iSecondTextSize, secondaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
            builder.append("\n\nTap to add funds.", new TextAppearanceSpan(null, Typeface.ITALIC, iSecondTextSize, secondaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView text = m_view.findViewById(R.id.mealplan);
        text.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows the pay-later note in the strong style, plus the amount due only while pay later is
     * the chosen method (2). For example, charge_total 18.4 adds "Amount due in person: $18.40" in
     * italic.
     */
    public void setPayLaterNote() {
        ColorStateList primaryText = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});

        ColorStateList secondaryText = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardText)});

        int iFirstTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
        int iSecondTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(m_strPayLaterNote, new TextAppearanceSpan(null, Typeface.NORMAL, iFirstTextSize, primaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (m_activity.m_iPaymentChoice == 2) {
            double dChargeTotal = m_activity.m_oOrder.optDouble("charge_total", 0.0);
            String strAmountDue = String.format(Locale.US, "\nAmount due in person: $%.2f", dChargeTotal);

            builder.append(strAmountDue, new TextAppearanceSpan(null, Typeface.ITALIC, iSecondTextSize, secondaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView text = m_view.findViewById(R.id.pay_later_note);
        text.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Re-applies the rows from the current amounts. When charge_total is zero or less, the card
     * and pay-later rows are hidden, and the gift-card row stays only if gift cards cover part of
     * the order. When money is due, the gift-card and card rows are shown, and pay later is shown
     * only if it has a label. Otherwise that row stays as onCreateView left it. The header wording
     * depends on whether Google Pay is enabled.
     */
    public void updatePaymentMethods() {
        double  dCreditCardAmt = m_activity.m_oOrder.optDouble("charge_total", 0.0);
        double  dGiftCardTotal = m_activity.m_oOrder.optDouble("gift_card_total", 0.0);
        double  dMealPlanTotal = m_activity.m_oOrder.optDouble("meal_plan_total", 0.0);
        ((TextView) m_view.findViewById(R.id.payment_header)).setText(m_activity.m_bGooglePayEnabled ? "Google Pay or Credit/Debit Card" : "Pay with Credit or Debit Card");

        if (dCreditCardAmt <= 0.0) {
            // This drops the reference, so enableControls stops managing the payment layout
            // until money is due again.
            m_layoutPayment = null;

            RelativeLayout  r = m_view.findViewById(R.id.paymentCheckboxLayout);
            if (r != null) {
                r.setVisibility(View.GONE);

                m_checkboxPayment.setEnabled(false);
                m_checkboxPayment.setClickable(false);
            }

            r = m_view.findViewById(R.id.layoutPayLaterCheck);
            if (r != null) {
                r.setVisibility(View.GONE);

                m_checkboxPayLater.setEnabled(false);
                m_checkboxPayLater.setClickable(false);
            }

            r = m_view.findViewById(R.id.prepaidCheckboxLayout);
            if (r != null) {
                if (dGiftCardTotal <=0.0) {
                    r.setVisibility(View.GONE);

                    m_checkboxPrepaid.setEnabled(false);
                    m_checkboxPrepaid.setClickable(false);
                }
                else {
                    r.setVisibility(View.VISIBLE);

                    m_checkboxPrepaid.setEnabled(true);
                    m_checkboxPrepaid.setClickable(true);
                }
            }
        }
        else {
            RelativeLayout r = m_view.findViewById(R.id.prepaidCheckboxLayout);
            if (r != null) {
                r.setVisibility(View.VISIBLE);

                m_checkboxPrepaid.setEnabled(true);
                m_checkboxPrepaid.setClickable(true);
            }

            // Restoring the reference lets enableControls manage the payment layout again.
            m_layoutPayment = m_view.findViewById(R.id.paymentLayout);

            r = m_view.findViewById(R.id.paymentCheckboxLayout);
            if (r != null) {
                r.setVisibility(View.VISIBLE);

                m_checkboxPayment.setEnabled(true);
                m_checkboxPayment.setClickable(true);
            }

            if (m_strPayLater != null && m_strPayLater.length() > 0) {
                r = m_view.findViewById(R.id.layoutPayLaterCheck);
                if (r != null) {
                    r.setVisibility(View.VISIBLE);

                    m_checkboxPayLater.setEnabled(true);
                    m_checkboxPayLater.setClickable(true);
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework attaches the returned view.
        m_view = inflater.inflate(R.layout.fragment_order_confirmation, container, false);

        m_layoutTerminalPayment = m_view.findViewById(R.id.layoutTerminalPayment);

        m_activity = (MainActivity) getActivity();

        double  dCreditCardAmt = 0.0;
        double  dGiftCardTotal = 0.0;
        double  dMealPlanTotal = 0.0;

        if (m_activity != null) {
            // House-account single-location mode shows the terminal panel. It offers swiping a
            // card, paying cash, entering a card manually, or cancelling.
            if (m_activity.m_iHouseAccountSingleLocationID > 0) {
                m_layoutTerminalPayment.setVisibility(View.VISIBLE);

                m_layoutPayWithCard = m_view.findViewById(R.id.layoutSwipeCard);
                if (m_layoutPayWithCard != null) {
                    if (m_activity.m_themeCard != null) {
                        // newDrawable gives each view its own drawable built from the shared
                        // constant state, so the themed background is not one instance shared by
                        // several views.
                        ConstantState state = m_activity.m_themeCard.getConstantState();
                        if (state != null)
                            m_layoutPayWithCard.setBackground(state.newDrawable());
                    }

                    m_layoutPayWithCard.setClickable(true);
                    // Controls stay disabled until recieveBroadcast reports the card-present
                    // result, which re-enables them on cancel_card.
                    m_layoutPayWithCard.setOnClickListener(v -> {
                        enableControls(false);

                        m_activity.initiateCardPresentPayment();
                    });
                }

                m_layoutPayWithCash = m_view.findViewById(R.id.layoutPayCash);
                if (m_layoutPayWithCash != null) {
                    if (m_activity.m_themeCard != null) {
                        ConstantState state = m_activity.m_themeCard.getConstantState();
                        if (state != null)
                            m_layoutPayWithCash.setBackground(state.newDrawable());
                    }

                    m_layoutPayWithCash.setClickable(true);
                    m_layoutPayWithCash.setOnClickListener(v -> {
                        enableControls(false);

                        // Cash uses the same -1 payment ID that the place-order path uses for pay
                        // later, and then places the order at once.
                        m_activity.doSetOrderPayment(-1);
                        m_activity.doPlaceOrder();
                    });
                }

                m_layoutPayWithCardManual = m_view.findViewById(R.id.layoutEnterCard);
                if (m_layoutPayWithCardManual != null) {
                    // Manual card entry is hidden in kiosk mode but still wired, and
                    // enableControls may still make it clickable.
                    m_layoutPayWithCardManual.setVisibility(m_activity.m_bKioskMode ? View.GONE : View.VISIBLE);

                    if (m_activity.m_themeCard != null) {
                        ConstantState state = m_activity.m_themeCard.getConstantState();
                        if (state != null)
                            m_layoutPayWithCardManual.setBackground(state.newDrawable());
                    }

                    m_layoutPayWithCardManual.setClickable(true);
                    m_layoutPayWithCardManual.setOnClickListener(v -> {
                        enableControls(false);

                        m_activity.m_nav.doNavigate(NavManager.VIEW_ADD_PAYMENT_METHOD, null, false);
                    });
                }

                m_buttonPayCancel = m_view.findViewById(R.id.pay_cancel);
                if (m_buttonPayCancel != null) {
                    if (m_activity.m_themeCardButton != null) {
                        ConstantState state = m_activity.m_themeCardButton.getConstantState();
                        if (state != null)
                            m_buttonPayCancel.setBackground(state.newDrawable());
                    }

                    m_buttonPayCancel.setOnClickListener(v -> {
                        enableControls(false);

                        // The attach check avoids navigating from a fragment that has already been
                        // removed.
                        if (order_confirmation.this.isAdded() && order_confirmation.this.m_activity != null)
                            order_confirmation.this.m_activity.m_nav.doNavigateUp();
                    });
                }
            }

            // Asks for coarse location once per view creation if not yet granted, with request
            // code 1; the result is not handled in this fragment.
            if (ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String [] astrPermissions = {
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };

                ActivityCompat.requestPermissions(getActivity(), astrPermissions, 1);
            }
            m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

            dCreditCardAmt = m_activity.m_oOrder.optDouble("charge_total", 0.0);
            dGiftCardTotal = m_activity.m_oOrder.optDouble("gift_card_total", 0.0);
            dMealPlanTotal = m_activity.m_oOrder.optDouble("meal_plan_total", 0.0);

            // Order types 0, 3 and 4 each have their own pay-later label and note; any other type,
            // such as 1, 5 or 6, has none, which hides pay later.
            switch (m_activity.m_iCurrentOrderType) {
                case 0:
                    m_strPayLater = m_activity.m_strPickupPayLater;
                    m_strPayLaterNote = m_activity.m_strPickupPayLaterNote;
                    break;
                case 3:
                    m_strPayLater = m_activity.m_strCurbsidePayLater;
                    m_strPayLaterNote = m_activity.m_strCurbsidePayLaterNote;
                    break;
                case 4:
                    m_strPayLater = m_activity.m_strDinePayLater;
                    m_strPayLaterNote = m_activity.m_strDinePayLaterNote;
                    break;
                default:
                    m_strPayLater = null;
                    m_strPayLaterNote = null;
                    break;
            }

            if (m_activity.m_strMealPlan != null && m_activity.m_strMealPlan.length() > 0)
                m_strMealPlan = m_activity.m_strMealPlan;
            else if (m_activity.m_strLocationMealPlan != null && m_activity.m_strLocationMealPlan.length() > 0)
                m_strMealPlan = m_activity.m_strLocationMealPlan;
            else
                m_strMealPlan = null;
        }

        // The shown total is the card charge plus gift cards; the meal-plan amount is not added.
        // For example, charge 10.00 and gift cards 5.00 give "Order Total: $15.00".
        TextView  textTotal = m_view.findViewById(R.id.total);
        if (textTotal != null)
            textTotal.setText(String.format(Locale.US, "Order Total: $%.2f", dCreditCardAmt + dGiftCardTotal));

        m_checkboxPayment = m_view.findViewById(R.id.payment_checkbox);
        m_checkboxPrepaid = m_view.findViewById(R.id.prepaid_checkbox);
        m_checkboxPayLater = m_view.findViewById(R.id.pay_later_checkbox);
        m_checkboxMealPlan = m_view.findViewById(R.id.mealplan_checkbox);

        // The card checkbox uses a click listener, so setChecked calls elsewhere do not re-enter
        // setPaymentMethod.
        m_checkboxPayment.setOnClickListener(v -> setPaymentMethod(1));

        m_layoutPrepaid = m_view.findViewById(R.id.prepaidLayout);
        if (m_activity.m_themeCard != null) {
            ConstantState state = m_activity.m_themeCard.getConstantState();
            if (state != null)
                m_layoutPrepaid.setBackground(state.newDrawable());
        }
        // The attach check stops a late tap from navigating after the fragment is gone.
        m_layoutPrepaid.setOnClickListener(v -> {
            if (isAdded() && m_activity != null) {
                enableControls(false);

                m_activity.m_nav.doNavigate(NavManager.VIEW_GIFT_CARDS, null, false);
            }
        });

        m_layoutPayment = m_view.findViewById(R.id.paymentLayout);
        if (m_activity.m_themeCard != null) {
            ConstantState state = m_activity.m_themeCard.getConstantState();
            if (state != null)
                m_layoutPayment.setBackground(state.newDrawable());
        }
        m_layoutPayment.setOnClickListener(v -> {
            if (isAdded() && m_activity != null) {
                enableControls(false);

                m_activity.m_nav.doNavigate(NavManager.VIEW_PAYMENT_METHODS, null, false);
            }
        });

        m_layoutMealPlan = m_view.findViewById(R.id.mealplanLayout);
        if (m_activity.m_themeCard != null) {
            ConstantState state = m_activity.m_themeCard.getConstantState();
            if (state != null)
                m_layoutMealPlan.setBackground(state.newDrawable());
        }
        // The flag is set before navigating, so the preload screen opens in add-funds mode for the
        // meal plan.
        m_layoutMealPlan.setOnClickListener(v -> {
            if (isAdded() && m_activity != null) {
                enableControls(false);
                m_activity.m_bAddFundsToMealPlan = true;

                m_activity.m_nav.doNavigate(NavManager.VIEW_PRELOAD, null, false);
            }
        });

        // Initial check state only; the setPaymentMethod call further down may replace it.
        m_checkboxMealPlan.setChecked(dMealPlanTotal > 0.0);

        if (m_strMealPlan != null && m_strMealPlan.length() > 0) {
            ((TextView) m_view.findViewById(R.id.mealplan_header)).setText("Pay with " + m_strMealPlan);
            // The click listener is attached only when a meal-plan name exists; otherwise the
            // whole row is hidden.
            m_checkboxMealPlan.setOnClickListener(v -> setPaymentMethod(4));
        }
        else {
            RelativeLayout l = m_view.findViewById(R.id.mealplanCheckboxLayout);
            if (l != null)
                l.setVisibility(View.GONE);
        }

        // Checked before the listener is attached, so this initial state does not trigger
        // doUseGiftCards.
        m_checkboxPrepaid.setChecked(dGiftCardTotal > 0.0);

        // A checked-change listener also fires on programmatic changes, which is why
        // doUseGiftCards checks the current view.
        m_checkboxPrepaid.setOnCheckedChangeListener((buttonView, isChecked) -> doUseGiftCards(isChecked));

        if (m_strPayLater != null && m_strPayLater.length() > 0) {
            ((TextView) m_view.findViewById(R.id.pay_later_header)).setText(m_strPayLater);

            RelativeLayout l = m_view.findViewById(R.id.payLaterCard);
            if (m_activity.m_themeCard != null) {
                ConstantState state = m_activity.m_themeCard.getConstantState();
                if (state != null)
                    l.setBackground(state.newDrawable());
            }

            m_checkboxPayLater.setOnClickListener(v -> setPaymentMethod(2));
        }
        else {
            RelativeLayout  r = m_view.findViewById(R.id.layoutPayLaterCheck);

            if (r != null)
                r.setVisibility(View.GONE);
        }

        // The prepaid header keeps its layout text for prepaid accounts.
        if (!m_activity.m_bPrepaid)
            ((TextView) m_view.findViewById(R.id.prepaid_header)).setText("Use Gift Card(s)");

        // Positive IDs and -1000 are treated as a valid selection, as in the checks below.
        int iPayID = m_activity.getInt("last_payment_id");
        // Restores the saved payment into the activity before the choice logic below reads
        // m_iSelectedPaymentID.
        if (iPayID > 0 || iPayID == -1000)
            m_activity.doSetPayment(iPayID, false);

        @SuppressWarnings("unused") double  dGCAmt = m_activity.getAvailableGiftCardBalanceForOrder(false);

        // A choice of -1 means nothing is stored. Prepaid accounts then pick card only with a
        // valid selected ID. Other accounts leave the choice open when pay later exists and pick
        // card otherwise. A stored card choice is kept only with a valid ID, and pay later is
        // always kept. Everything else, including a stored meal-plan choice, becomes -1, which
        // setPaymentMethod may still force to 1 or 4.
        if (m_activity.m_iPaymentChoice == -1) {
            if (m_activity.m_bPrepaid) {
                if (m_activity.m_iSelectedPaymentID > 0 || m_activity.m_iSelectedPaymentID == -1000) {
                    setPaymentMethod(1);
                } else
                    setPaymentMethod(-1);
            }
            else {
                if (m_strPayLater != null && m_strPayLater.length() != 0)
                    setPaymentMethod(-1);
                else
                    setPaymentMethod(1);
            }
        }
        else if (m_activity.m_iPaymentChoice == 1 && (m_activity.m_iSelectedPaymentID > 0 || m_activity.m_iSelectedPaymentID == -1000)) {
            setPaymentMethod(1);
        }
        else if (m_activity.m_iPaymentChoice == 2) {
            setPaymentMethod(2);
        }
        else
            setPaymentMethod(-1);

        Drawable    imagePay;

        // Type 2 shows the Visa icon, 3 Mastercard, 4 Discover, 1 Amex and 9 Google Pay; any other
        // type gets the generic card grid.
        switch (m_activity.m_iSelectedPaymentType) {
            case 2:
                imagePay = ContextCompat.getDrawable(m_activity, R.mipmap.visa);
                break;
            case 3:
                imagePay = ContextCompat.getDrawable(m_activity, R.mipmap.mc);
                break;
            case 4:
                imagePay = ContextCompat.getDrawable(m_activity, R.mipmap.discover);
                break;
            case 1:
                imagePay = ContextCompat.getDrawable(m_activity, R.mipmap.amex);
                break;
            case 9:
                imagePay = ContextCompat.getDrawable(m_activity, R.mipmap.googlepay);
                break;
            default:
                imagePay = ContextCompat.getDrawable(m_activity, R.mipmap.cc_grid);
                break;
        }

        ImageView   image = m_view.findViewById(R.id.payment_image);
        if (image != null)
            image.setImageDrawable(imagePay);

        m_buttonPlaceOrder = m_view.findViewById(R.id.place_order);
        if (m_buttonPlaceOrder != null) {
            // Controls are disabled first so a double tap cannot place the order twice. When money
            // is due, either a checked card with a valid ID or a checked pay later is required.
            // Otherwise a message appears and the controls come back. With charge_total 0, for
            // example when fully covered by gift cards, no payment is set and the order is placed
            // directly.
            m_buttonPlaceOrder.setOnClickListener(v -> {
                enableControls(false);

                if (isAdded() && m_activity != null) {
                    double dAmt = m_activity.m_oOrder.optDouble("charge_total", 0.0);

                    if (dAmt > 0.0) {
                        if (m_checkboxPayment.isChecked() && (m_activity.m_iSelectedPaymentID > 0 || m_activity.m_iSelectedPaymentID == -1000))
                            m_activity.doSetOrderPayment(m_activity.m_iSelectedPaymentID);
                        else if (m_checkboxPayLater.isChecked()) {
                            m_activity.doSetOrderPayment(-1);
                        }
                        else {
                            m_activity.showMessageBox("Unable to order", "No payment method is selected!");

                            enableControls(true);
                            return;
                        }
                    }

                    m_activity.doPlaceOrder();
                }
            });
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        if (m_buttonBack != null) {
            m_buttonBack.setOnClickListener(v -> {
                enableControls(false);

                if (isAdded() && m_activity != null)
                    m_activity.m_nav.doNavigateUp();
            });
        }

        ImageView imageStore = m_view.findViewById(R.id.image);
        if (imageStore != null)
            imageStore.setImageBitmap(m_activity.getLocationBitmap(m_activity.m_iCurrentStore));

        JSONObject oLocation = m_activity.getLocation(m_activity.m_iCurrentStore);

        // Store name in bold at 14ssp, then the address at 11ssp on the next line. address1 A with
        // address2 B is joined as "A B", and city C with state S is appended as ", C, S". A
        // missing oLocation shows a fixed fallback text.
        TextView textStore = m_view.findViewById(R.id.store);
        if (textStore != null) {
            ColorStateList primaryText = new ColorStateList(new int[][]{new int[]{}},
                    new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});

            ColorStateList secondaryText = new ColorStateList(new int[][]{new int[]{}},
                    new int[]{m_activity.getThemeColor(R.color.colorCardText)});

            StringBuilder sb = new StringBuilder();
            @SuppressWarnings("UnusedAssignment") String address1 = "";
            @SuppressWarnings("UnusedAssignment") String address2 = "";
            @SuppressWarnings("UnusedAssignment") String city = "";
            @SuppressWarnings("UnusedAssignment") String state = "";

            if (oLocation != null) {
                String  strName = oLocation.optString("name", "Unknown Location");

                address1 = oLocation.optString("address1");
                address2 = oLocation.optString("address2");
                city = oLocation.optString("city");
                state = oLocation.optString("state");

                if (address1.length() > 0) {
                    sb.append("\r\n").append(address1);

                    if (address2.length() > 0)
                        sb.append(" ").append(address2);
                } else if (address2.length() > 0)
                    sb.append("\r\n").append(address2);

                if (city.length() > 0 && state.length() > 0) {
                    sb.append(", ").append(city).append(", ").append(state);
                } else if (city.length() > 0) {
                    sb.append(", ").append(city);
                } else if (state.length() > 0) {
                    sb.append(", ").append(state);
                }

                String strAddress = sb.toString();

                int iFirstTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
                int iSecondTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

                SpannableStringBuilder builder = new SpannableStringBuilder();

                builder.append(strName, new TextAppearanceSpan(null, Typeface.BOLD, iFirstTextSize, primaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Weight-based Typeface.create needs API 28, so older devices keep only the bold
                // span. At this point the builder holds only the name, so the span covers just the
                // name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                builder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, secondaryText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textStore.setText(builder, TextView.BufferType.SPANNABLE);
            }
            else
                textStore.setText("Unknown Location?");
        }

        // Builds the order-detail card: a bold title from the order type, then the timing line,
        // address lines, phone and instructions, each on its own line. Types 1 (delivery) and 6
        // (shipping) fill the address, phone and note from the selected delivery address. Type 5
        // gives only a first address line, type 4 adds the dine choice, and types 0, 3 and 5 keep
        // an empty address.
        TextView  textDetail = m_view.findViewById(R.id.detail);
        if (textDetail != null) {
            String  strTitle = "";
            String  address1 = "";
            String  address2 = "";
            String  city = "";
            String  state = "";
            String  zip = "";
            String  phone = "";
            String  instructions = "";
            // The bag icon is the fallback; types 0 and 5 keep it.
            int iIcon = R.mipmap.icon_bag;
            String  strPickupText = null;

            switch (m_activity.m_iCurrentOrderType) {
                case 0:
                default:
                    strTitle = m_activity.m_iOrderAdvanceDay > 0 ? "Preorder for Pick-Up" : "Order for Pick-Up";
                    break;
                case 1:
                    strTitle = m_activity.m_iOrderAdvanceDay > 0 ? "Preorder for Delivery" : "Order for Delivery";
                    iIcon = R.mipmap.icon_delivery;

                    oLocation = m_activity.getDeliveryAddress(m_activity.m_iSelectedDeliveryAddressID);
                    if (oLocation != null) {
                        address1 = oLocation.optString("address1");
                        address2 = oLocation.optString("address2");
                        city = oLocation.optString("city");
                        state = oLocation.optString("state");
                        zip = oLocation.optString("zip");

                        phone = m_activity.m_strDeliveryPhone;
                        instructions = m_activity.m_strDeliveryNote;
                    }
                    break;
                case 3:
                    strTitle = m_activity.m_iOrderAdvanceDay > 0 ? "Preorder Curbside Takeaway" : "Order for Curbside Takeaway";
                    iIcon = R.mipmap.icon_resturant;
                    break;
                case 4:
                    strTitle = m_activity.m_strDineChoice != null ? String.format(Locale.US, "Order for Dine-In - %s", m_activity.m_strDineChoice) : "Order for Dine-In";
                    iIcon = R.mipmap.icon_server;
                    break;
                case 5:
                    strTitle = m_activity.m_iOrderAdvanceDay > 0 ? "Preorder for Delivery" : "Order for Delivery";

                    // the local delivery address takes the first address line
                    address1 = m_activity.getLocalDeliveryAddressString();
                    break;
                case 6:
                    strTitle = "Order for Shipping";

                    iIcon = R.mipmap.icon_delivery;

                    oLocation = m_activity.getDeliveryAddress(m_activity.m_iSelectedDeliveryAddressID);
                    if (oLocation != null) {
                        address1 = oLocation.optString("address1");
                        address2 = oLocation.optString("address2");
                        city = oLocation.optString("city");
                        state = oLocation.optString("state");
                        zip = oLocation.optString("zip");

                        phone = m_activity.m_strDeliveryPhone;
                        instructions = m_activity.m_strDeliveryNote;
                    }
                    break;
            }

            // Pickup types 0, 3, 8 and 13 read "ASAP (about time)", and 1 and 9 read "Estimate my
            // arrival after time". Type 15 names the shipping method, and 11 shows no timing. Any
            // other type gives a scheduled day: an advance day of 1 is "Tomorrow", 2 to 4 is the
            // weekday name, and anything else is "Today". For example, advance day 3 gives
            // "\n<weekday> at about <time>".
            switch (m_activity.m_iCurrentPickupType) {
                case 0:
                    strPickupText = String.format(Locale.US, "\nASAP (about %s)", Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                    break;
                case 1:
                    strPickupText = String.format(Locale.US, "\nEstimate my arrival after %s", Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                    break;
                case 9:
                    strPickupText = String.format(Locale.US, "\nEstimate my arrival after %s", Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                    break;
                case 3:
                    strPickupText = String.format(Locale.US, "\nASAP (about %s)", Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                    break;
                case 13:
                    strPickupText = String.format(Locale.US, "\nASAP (about %s)", Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                    break;
                case 8:
                    strPickupText = String.format(Locale.US, "\nASAP (about %s)", Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                    break;
                default: {
                    String  strDay;

                    if (m_activity.m_iOrderAdvanceDay == 1)
                        strDay = "Tomorrow";
                    else if (m_activity.m_iOrderAdvanceDay > 1 && m_activity.m_iOrderAdvanceDay < 5)
                        strDay = m_activity.getDayOfWeekForOrderDay(m_activity.m_iOrderAdvanceDay, false);
                    else
                        strDay = "Today";

                    strPickupText = String.format(Locale.US, "\n%s at about %s", strDay, Helpers.SQLDatetimeStringToTimeDisplayString(m_activity.m_strCurrentPickupSQLDateTime));
                }
                    break;
                case 15:
                    // An empty string here is skipped by the length check below, so no blank
                    // timing line is added.
                    strPickupText = m_activity.getShippingMethod() != null ? "\nvia " + m_activity.getShippingMethod() : "";
                    break;
                case 11:
                    strPickupText = null;
                    break;
            }

            ColorStateList colorText = new ColorStateList(new int[][]{new int[]{}},
                    new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});

            int iFirstTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
            int iSecondTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(strTitle, new TextAppearanceSpan(null, Typeface.BOLD, iFirstTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (strPickupText != null && strPickupText.length() > 0) {
                builder.append(strPickupText, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The builder already holds the title, so address1 is preceded by a blank line; later
            // parts get a single newline.
            if (address1 != null && address1.length() > 0) {
                builder.append("\n");

                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(address1, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (address2.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(address2, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Uses the fullest combination available: "city, state zip", then "city, state", "city
            // zip", "state zip", and finally any one part alone.
            if (city.length() > 0 && state.length() > 0 && zip.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                String strAddress = String.format(Locale.US, "%s, %s %s", city, state, zip);
                builder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (city.length() > 0 && state.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                String strAddress = String.format(Locale.US, "%s, %s", city, state);
                builder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (city.length() > 0 && zip.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                String strAddress = String.format(Locale.US, "%s %s", city, zip);
                builder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (state.length() > 0 && zip.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                String strAddress = String.format(Locale.US, "%s %s", state, zip);
                builder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (city.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(city, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (state.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(state, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (zip.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(zip, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (phone != null && phone.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n");

                builder.append(phone, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Instructions are set apart from the address and phone by a blank line.
            if (instructions != null && instructions.length() > 0) {
                if (builder.length() > 0)
                    builder.append("\n\n");

                builder.append(instructions, new TextAppearanceSpan(null, Typeface.NORMAL, iSecondTextSize, colorText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textDetail.setText(builder, TextView.BufferType.SPANNABLE);

            ((ImageView) m_view.findViewById(R.id.imageOrder)).setImageResource(iIcon);
        }

        // Texts are refreshed and everything is disabled, then re-enabled after 500 ms. If the
        // order type or pickup type is still -1, meaning not configured, the screen shows an error
        // and navigates back instead.
        refreshTexts();
        enableControls(false);

        if (m_activity != null && (m_activity.m_iCurrentOrderType == -1 || m_activity.m_iCurrentPickupType == -1)) {
            m_activity.showMessageBox("Order Error!","Please configure your desired order type/time before placing an order.");

            new Handler(Looper.getMainLooper()).postDelayed(() -> m_activity.m_nav.doNavigateUp(), 500);
        }
        else {
        // Don't allow button clicks if user taps faster than screen changes
            new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);
        }

        return m_view;
    }

    /**
     * Acts only while this confirmation screen is current, so check changes made while another
     * screen is showing do not navigate. Checking opens the gift-card screen. Unchecking clears
     * gift-card use and refreshes the texts and rows, since the amounts may have shifted.
     */
    public void  doUseGiftCards(boolean bEnabled) {
        if (m_activity.m_nav.getCurrentView() == NavManager.VIEW_ORDER_CONFIRMATION) {
            if (bEnabled)
                m_activity.m_nav.doNavigate(NavManager.VIEW_GIFT_CARDS, null, false);
            else {
                m_activity.clearAllGiftCardUse(false);

                refreshTexts();
                updatePaymentMethods();
            }
        }
    }

    /**
     * The gift-card text is always rebuilt. Meal-plan and pay-later texts are rebuilt only when
     * their labels exist, because their views are hidden otherwise. The card text shows
     * charge_total as its amount only when card is the chosen method (1); otherwise -1.0 is passed
     * to setCardText.
     */
    public void refreshTexts() {
        setPrepaidText();

        if (m_strMealPlan != null && m_strMealPlan.length() > 0)
            setMealPlanText();

        if (m_strPayLater != null && m_strPayLater.length() > 0)
            setPayLaterNote();

        if (m_activity.m_bPayWithCard) {
            TextView  text = m_view.findViewById(R.id.payment);
            if (m_activity.m_iPaymentChoice == 1) {
                double dAmt = m_activity.m_oOrder.optDouble("charge_total", 0.0);

                m_activity.setCardText(text, m_activity.m_strSelectedPaymentName, m_activity.m_strSelectedPaymentExpires, dAmt);
            }
            else
                m_activity.setCardText(text, m_activity.m_strSelectedPaymentName, m_activity.m_strSelectedPaymentExpires, -1.0);
        }
    }
}
