/*
 * Lets the user pick an amount to add to a balance, either from eight preset buttons or the
 * order's remaining charge, shows the chosen payment method, and submits the pair through the
 * activity's doPreload. onCreateView wires every control, computes the order-amount option and
 * restores the previous amount and payment selection from fields kept on the activity.
 * UpdateAmountButtons keeps the highlighted button, m_dAmount and the activity's
 * m_iSelectedPreloadAmount in step. The result comes back through recieveBroadcast, which runs the
 * private receiver on the UI thread. Controls are made unclickable while a submit or navigation is
 * pending and made clickable again on failure.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class preload extends Fragment {

    /**
     * Selection codes passed to UpdateAmountButtons and stored in the activity's
     * m_iSelectedPreloadAmount; codes 1 to 4 are 20/40/60/80, 5 to 8 are 25/50/75/100, and 9 is
     * the remaining order amount, while -1 matches no case and leaves nothing selected.
     */
    static final int BUTTON_TWENTY = 1;
    static final int BUTTON_FOURTY = 2;
    static final int BUTTON_SIXTY = 3;
    static final int BUTTON_EIGHTY = 4;
    static final int BUTTON_TWENTY_FIVE = 5;
    static final int BUTTON_FIFTY = 6;
    static final int BUTTON_SEVENTY_FIVE = 7;
    static final int BUTTON_ONE_HUNDRED = 8;
    static final int BUTTON_ORDER_AMOUNT = 9;

    private View m_view;
    /**
     * Set in onCreateView and again in onStart if still null; almost every method here
     * dereferences it without a check.
     */
    private MainActivity m_activity;

    private Button m_buttonTwenty;
    private Button m_buttonFourty;
    private Button m_buttonSixty;
    private Button m_buttonEighty;
    private Button m_buttonTwentyFive;
    private Button m_buttonFifty;
    private Button m_buttonSeventyFive;
    private Button m_buttonOneHundred;
    /**
     * Set to null in onCreateView when there is no positive remaining order amount, which is why
     * each later use checks it first.
     */
    private Button m_buttonOrderAmount;
    private Button m_buttonOK;
    private Button m_buttonBack;
    private Button m_buttonCancel;
    private RelativeLayout m_layoutPayment;

    /**
     * m_dOrderAmount is the remaining charge after gift card balance, set only when adding funds
     * to a meal plan; m_dAmount is what OK submits and changes only when UpdateAmountButtons
     * matches a case, so it stays 0.0 until a real selection and OK rejects it.
     */
    private double m_dOrderAmount = 0.0;
    private double m_dAmount = 0.0;

    /**
     * Captured once per created view and passed unchanged to every doPreload call made from that
     * view.
     */
    private String m_strOrderDateTime;

    /**
     * Delivers a preload result to the receiver on the UI thread, since it touches views; if the
     * fragment has no activity at that moment the result is dropped.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only fills in the activity when onCreateView did not already set it.
        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }
    }

    /**
     * Only toggles clickability, so the buttons keep their look while blocked; the order-amount
     * button may be null, and the payment layout is only toggled while visible.
     */
    private void enableControls(boolean bEnable) {
        m_buttonTwenty.setClickable(bEnable);
        m_buttonTwentyFive.setClickable(bEnable);
        m_buttonFourty.setClickable(bEnable);
        m_buttonSixty.setClickable(bEnable);
        m_buttonEighty.setClickable(bEnable);
        m_buttonFifty.setClickable(bEnable);
        m_buttonSeventyFive.setClickable(bEnable);
        m_buttonOneHundred.setClickable(bEnable);
        if (m_buttonOrderAmount != null) {
            m_buttonOrderAmount.setClickable(bEnable);
        }
        m_buttonBack.setClickable(bEnable);
        m_buttonOK.setClickable(bEnable);
        m_buttonCancel.setClickable(bEnable);
        if (m_layoutPayment.getVisibility() == View.VISIBLE) {
            m_layoutPayment.setClickable(bEnable);
        }
    }

    /**
     * Resets every button to the normal drawable and text colour, then highlights the one matching
     * the code and sets m_dAmount; for example code 6 sets 50.0 and highlights the fifty button,
     * while -1 highlights nothing and leaves m_dAmount as it was.
     */
    private void UpdateAmountButtons(int iSelectedAmount) {
        m_activity.m_iSelectedPreloadAmount = iSelectedAmount;

        int colorNormal = m_activity.getThemeColor(R.color.colorGroupButtonText);
        int colorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);

        m_buttonTwenty.setBackground(m_activity.m_themeGroupButton);
        m_buttonTwenty.setTextColor(colorNormal);
        m_buttonFourty.setBackground(m_activity.m_themeGroupButton);
        m_buttonFourty.setTextColor(colorNormal);
        m_buttonSixty.setBackground(m_activity.m_themeGroupButton);
        m_buttonSixty.setTextColor(colorNormal);
        m_buttonEighty.setBackground(m_activity.m_themeGroupButton);
        m_buttonEighty.setTextColor(colorNormal);
        m_buttonTwentyFive.setBackground(m_activity.m_themeGroupButton);
        m_buttonTwentyFive.setTextColor(colorNormal);
        m_buttonFifty.setBackground(m_activity.m_themeGroupButton);
        m_buttonFifty.setTextColor(colorNormal);
        m_buttonSeventyFive.setBackground(m_activity.m_themeGroupButton);
        m_buttonSeventyFive.setTextColor(colorNormal);
        m_buttonOneHundred.setBackground(m_activity.m_themeGroupButton);
        m_buttonOneHundred.setTextColor(colorNormal);
        if (m_buttonOrderAmount != null) {
            // The order-amount button gets its own copy of the drawable when possible
            if (m_activity.m_themeGroupButton != null) {
                // A drawable made from its ConstantState is a separate instance sharing the same
                // resources, so its state and bounds are not shared with the other buttons; when
                // no constant state exists the shared instance is used instead.
                Drawable.ConstantState cs = m_activity.m_themeGroupButton.getConstantState();
                if (cs != null) {
                    m_buttonOrderAmount.setBackground(cs.newDrawable());
                } else {
                    m_buttonOrderAmount.setBackground(m_activity.m_themeGroupButton);
                }
            } else {
                m_buttonOrderAmount.setBackground(m_activity.m_themeGroupButton);
            }

            m_buttonOrderAmount.setTextColor(colorNormal);
        }

        switch (iSelectedAmount) {
            case BUTTON_TWENTY: {
                m_dAmount = 20.0;
                m_buttonTwenty.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonTwenty.setTextColor(colorSelected);
            }
            break;

            case BUTTON_FOURTY: {
                m_dAmount = 40.0;
                m_buttonFourty.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonFourty.setTextColor(colorSelected);
            }
            break;

            case BUTTON_SIXTY: {
                m_dAmount = 60.0;
                m_buttonSixty.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonSixty.setTextColor(colorSelected);
            }
            break;

            case BUTTON_EIGHTY: {
                m_dAmount = 80.0;
                m_buttonEighty.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonEighty.setTextColor(colorSelected);
            }
            break;

            case BUTTON_TWENTY_FIVE: {
                m_dAmount = 25;
                m_buttonTwentyFive.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonTwentyFive.setTextColor(colorSelected);
            }
            break;

            case BUTTON_FIFTY: {
                m_dAmount = 50.0;
                m_buttonFifty.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonFifty.setTextColor(colorSelected);
            }
            break;

            case BUTTON_SEVENTY_FIVE: {
                m_dAmount = 75.0;
                m_buttonSeventyFive.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonSeventyFive.setTextColor(colorSelected);
            }
            break;

            case BUTTON_ONE_HUNDRED: {
                m_dAmount = 100.0;
                m_buttonOneHundred.setBackground(m_activity.m_themeGroupButtonSelected);
                m_buttonOneHundred.setTextColor(colorSelected);
            }
            break;

            // Only takes effect when the order-amount button exists; if it was hidden and nulled,
            // code 9 leaves every button normal and m_dAmount unchanged.
            case BUTTON_ORDER_AMOUNT: {
                if (m_buttonOrderAmount != null) {
                    m_dAmount = m_dOrderAmount;
                    if (m_activity.m_themeGroupButtonSelected != null) {
                        Drawable.ConstantState cs = m_activity.m_themeGroupButtonSelected.getConstantState();
                        if (cs != null) {
                            m_buttonOrderAmount.setBackground(cs.newDrawable());
                        } else {
                            m_buttonOrderAmount.setBackground(m_activity.m_themeGroupButtonSelected);
                        }
                    } else {
                        m_buttonOrderAmount.setBackground(m_activity.m_themeGroupButtonSelected);
                    }
                    m_buttonOrderAmount.setTextColor(colorSelected);
                }
            }
            break;
        }
    }

    /**
     * Being private, this receiver is reached only through recieveBroadcast in this class.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_activity.hideProgress();

            // A missing order_id yields -1, so only a positive id counts as success.
            int iOrderID = intent.getIntExtra("order_id", -1);
            if (iOrderID > 0) {
                // When the order confirmation view is still in the navigation stack, the prepaid
                // gift card is applied to that order before leaving.
                if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_CONFIRMATION)) {
                    m_activity.useGiftCard(m_activity.getPrepaidGiftCardID(), true);
                }
                // Clearing the stored selection means the next visit to this view starts with no
                // amount highlighted.
                m_activity.m_iSelectedPreloadAmount = -1;
                m_activity.m_nav.doNavigateUp();
            } else {
                // The error dialog appears only when the intent carries an error string, but
                // controls are re-enabled in any failure so the user can retry.
                String strError = intent.getStringExtra("error");
                if (strError != null) {
                    m_activity.doErrorDialog(null, strError, true, null);
                }

                enableControls(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Taken before inflation so every submit from this view instance uses the same value.
        m_strOrderDateTime = Helpers.getTimeSQL(false);

        m_view = inflater.inflate(R.layout.fragment_preload, container, false);
        m_activity = (MainActivity) getActivity();
        if (m_activity != null) {
            // Applies the activity's theme to the inflated view with a transparent colour
            // argument.
            m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
        }

        m_buttonTwenty = m_view.findViewById(R.id.twenty);
        m_buttonTwenty.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_TWENTY);
        });

        m_buttonTwentyFive = m_view.findViewById(R.id.twentyfive);
        m_buttonTwentyFive.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_TWENTY_FIVE);
        });

        m_buttonFourty = m_view.findViewById(R.id.fourty);
        m_buttonFourty.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_FOURTY);
        });

        m_buttonFifty = m_view.findViewById(R.id.fifty);
        m_buttonFifty.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_FIFTY);
        });

        m_buttonSixty = m_view.findViewById(R.id.sixty);
        m_buttonSixty.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_SIXTY);
        });

        m_buttonSeventyFive = m_view.findViewById(R.id.seventyfive);
        m_buttonSeventyFive.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_SEVENTY_FIVE);
        });

        m_buttonEighty = m_view.findViewById(R.id.eighty);
        m_buttonEighty.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_EIGHTY);
        });

        m_buttonOneHundred = m_view.findViewById(R.id.onehundred);
        m_buttonOneHundred.setOnClickListener(v -> {
            UpdateAmountButtons(BUTTON_ONE_HUNDRED);
        });

        // Example: a charge_total of 30.00 with 12.50 of usable gift card balance gives 17.50; if
        // the balance covers the charge the result is zero or negative and the button is hidden
        // below.
        if (m_activity.m_bAddFundsToMealPlan) {
            m_dOrderAmount = m_activity.m_oOrder.optDouble("charge_total", 0.0) - m_activity.getAvailableGiftCardBalanceForOrder(true);
        } else {
            m_dOrderAmount = 0.0;
        }

        m_buttonOrderAmount = m_view.findViewById(R.id.order_amount);
        // Gives the order-amount button its own drawable instance from the start, matching what
        // UpdateAmountButtons does later.
        if (m_activity.m_themeGroupButton != null) {
            Drawable.ConstantState cs = m_activity.m_themeGroupButton.getConstantState();
            if (cs != null) {
                m_buttonOrderAmount.setBackground(cs.newDrawable());
            }
        }
        // Only a positive remaining amount gets a click handler; otherwise the button is removed
        // from layout and its field nulled so other methods skip it.
        if (m_dOrderAmount > 0.0) {
            m_buttonOrderAmount.setOnClickListener(v -> {
                UpdateAmountButtons(BUTTON_ORDER_AMOUNT);
            });
        } else {
            m_buttonOrderAmount.setVisibility(View.GONE);
            m_buttonOrderAmount = null;
        }

        m_buttonOK = m_view.findViewById(R.id.ok);
        if (m_buttonOK != null) {
            m_buttonOK.setOnClickListener(v -> {
                // Disabling first stops repeated taps from submitting twice; each validation
                // failure re-enables, and after doPreload the controls stay blocked until the
                // receiver either navigates up or re-enables them.
                enableControls(false);
                if (isAdded()) {
                    if (m_activity != null) {
                        if (m_dAmount <= 0.0) {
                            m_activity.doErrorDialog(null, "Please select an amount to add to your balance.", false, null);
                            enableControls(true);
                            return;
                        }
                        // -1 in the activity's selected payment id means no payment method has
                        // been chosen.
                        if (m_activity.m_iSelectedPreloadPaymentID == -1) {
                            m_activity.doErrorDialog(null, "Please select a payment method to use.", false, null);
                            enableControls(true);
                            return;
                        }

                        m_activity.doPreload(m_dAmount, m_strOrderDateTime);
                    }
                }
            });
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        if (m_buttonBack != null) {
            // Back and Cancel do the same thing: clear the stored amount selection and navigate
            // up.
            m_buttonBack.setOnClickListener(v -> {
                enableControls(false);
                if (isAdded()) {
                    if (m_activity != null) {
                        m_activity.m_iSelectedPreloadAmount = -1;
                        m_activity.m_nav.doNavigateUp();
                    }
                }
            });
        }

        m_buttonCancel = m_view.findViewById(R.id.cancel);
        if (m_buttonCancel != null) {
            m_buttonCancel.setOnClickListener(v -> {
                enableControls(false);
                if (isAdded()) {
                    if (m_activity != null) {
                        m_activity.m_iSelectedPreloadAmount = -1;
                        m_activity.m_nav.doNavigateUp();
                    }
                }
            });
        }

        m_layoutPayment = m_view.findViewById(R.id.paymentLayout);
        if (m_layoutPayment != null) {
            // Opens the payment methods view; the chosen payment lives on the activity, so a later
            // onCreateView reads it back and shows it.
            m_layoutPayment.setOnClickListener(v -> {
                enableControls(false);
                if (isAdded()) {
                    if (m_activity != null) {
                        m_activity.m_nav.doNavigate(NavManager.VIEW_PAYMENT_METHODS, null, false);
                    }
                }
            });
        }

        // Prefers the last payment used for a preload, falls back to the last payment used at all,
        // and applies it only when no preload payment is selected yet.
        int iPaymentID = m_activity.getInt("last_preload_payment_id");
        if (iPaymentID <= 0) {
            iPaymentID = m_activity.getInt("last_payment_id");
        }
        if ((m_activity.m_iSelectedPreloadPaymentID == -1) && (iPaymentID > 0)) {
            m_activity.doSetPayment(iPaymentID, true);
        }

        // Picks a card image from the payment type: 1 amex, 2 visa, 3 mc, 4 discover, 9 googlepay;
        // any other value, including 0, gets the generic grid image.
        if (m_activity.m_iSelectedPreloadPaymentID > 0) {
            Drawable image;
            switch (m_activity.m_iSelectedPreloadPaymentType) {
                default:
                    image = ContextCompat.getDrawable(m_activity, R.mipmap.cc_grid);
                    break;
                case 1:
                    image = ContextCompat.getDrawable(m_activity, R.mipmap.amex);
                    break;
                case 2:
                    image = ContextCompat.getDrawable(m_activity, R.mipmap.visa);
                    break;
                case 3:
                    image = ContextCompat.getDrawable(m_activity, R.mipmap.mc);
                    break;
                case 4:
                    image = ContextCompat.getDrawable(m_activity, R.mipmap.discover);
                    break;
                case 9:
                    image = ContextCompat.getDrawable(m_activity, R.mipmap.googlepay);
                    break;
            }

            ImageView imagePayment = m_view.findViewById(R.id.payment_image);
            if (imagePayment != null) {
                imagePayment.setImageDrawable(image);
            }

            // Shows the selected payment's name and expiry through the activity's shared card
            // formatting.
            TextView text = m_view.findViewById(R.id.payment);
            if (text != null) {
                m_activity.setCardText(text, m_activity.m_strSelectedPreloadPaymentName, m_activity.m_strSelectedPreloadPaymentExpires, -1.0);
            }
        }

        // Restores the highlighted button and m_dAmount from the activity's stored selection, so a
        // value of -1 shows nothing selected.
        UpdateAmountButtons(m_activity.m_iSelectedPreloadAmount);

        // Briefly block input right after the view is shown
        enableControls(false);

        // Re-enables the controls after 500 ms on the main thread; the re-enable runs whether or
        // not anything happened during the delay.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            enableControls(true);
        }, 500);

        return m_view;
    }
}
