/*
 * Drives the five-button bottom navigation bar that several fragments embed. The constructor looks
 * up the button, label, icon and highlight views inside the given layout, and paints the bar so
 * that only the button for the activity's current m_iNavButton is highlighted. It then wires each
 * button to a navigation target and hides buttons the account setup does not allow. A tap goes
 * through doNavButton, which disables the host fragment's controls, asks for confirmation when an
 * order is in progress, and finally asks the activity's navigation manager to move. Accounts
 * without a real username are redirected to the first-time email screen.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class NavButtons {
    /**
     * Tells NavButtons which fragment class hosts it, so doEnableParentControls can cast
     * m_fragmentParent correctly. These values are separate from the NavManager view IDs.
     */
    public static final int NAV_BUTTONS_PARENT_TYPE_ORDER_LOCATIONS = 1;
    public static final int NAV_BUTTONS_PARENT_TYPE_ORDER_MENU = 2;
    public static final int NAV_BUTTONS_PARENT_TYPE_ORDER_HISTORY = 3;
    public static final int NAV_BUTTONS_PARENT_TYPE_REWARDS = 4;
    public static final int NAV_BUTTONS_PARENT_TYPE_HOME_SCREEN = 5;
    public static final int NAV_BUTTONS_PARENT_TYPE_ACCOUNT_SETTINGS = 6;

    private final MainActivity m_activity;
    private final Fragment m_fragmentParent;
    /**
     * One of the NAV_BUTTONS_PARENT_TYPE_* constants; it must match the real class of
     * m_fragmentParent or the cast in doEnableParentControls fails.
     */
    private final int m_iParentType;

    private final LinearLayout m_buttonHome;
    private final LinearLayout m_buttonOrder;
    private final LinearLayout m_buttonHistory;
    private final LinearLayout m_buttonLoyalty;
    private final LinearLayout m_buttonMore;
    private final TextView m_textHome;
    private final TextView m_textOrder;
    private final TextView m_textHistory;
    private final TextView m_textLoyalty;
    private final TextView m_textMore;
    private final ImageView m_imageHome;
    private final ImageView m_imageOrder;
    private final ImageView m_imageHistory;
    private final ImageView m_imageLoyalty;
    private final ImageView m_imageMore;
    private final ImageView m_imageHomeHighlight;
    private final ImageView m_imageOrderHighlight;
    private final ImageView m_imageHistoryHighlight;
    private final ImageView m_imageLoyaltyHighlight;
    private final ImageView m_imageMoreHighlight;
    /**
     * Extra background layer drawn only behind the More button's highlight.
     */
    private final ImageView m_imageMoreHighlightBackground;

    /**
     * Resets every button to the subtle text and icon color and hides every highlight, then
     * highlights only the button matching the activity's current m_iNavButton. If the current view
     * is not one of the five targets, nothing ends up highlighted.
     */
    private void updateButtons() {
        int textColorNavTextSubtle = this.m_activity.getThemeColor(R.color.colorNavTextSubtle);
        int textColorNavText = this.m_activity.getThemeColor(R.color.colorNavText);
        int colorNavButton = this.m_activity.getThemeColor(R.color.colorNavButton);

        this.m_textHome.setTextColor(textColorNavTextSubtle);
        this.m_imageHome.setImageTintList(ColorStateList.valueOf(textColorNavTextSubtle));
        this.m_textOrder.setTextColor(textColorNavTextSubtle);
        this.m_imageOrder.setImageTintList(ColorStateList.valueOf(textColorNavTextSubtle));
        this.m_textHistory.setTextColor(textColorNavTextSubtle);
        this.m_imageHistory.setImageTintList(ColorStateList.valueOf(textColorNavTextSubtle));
        this.m_textLoyalty.setTextColor(textColorNavTextSubtle);
        this.m_imageLoyalty.setImageTintList(ColorStateList.valueOf(textColorNavTextSubtle));
        this.m_textMore.setTextColor(textColorNavTextSubtle);
        this.m_imageMore.setImageTintList(ColorStateList.valueOf(textColorNavTextSubtle));

        this.m_imageMoreHighlight.setImageTintList(ColorStateList.valueOf(colorNavButton));
        this.m_imageMoreHighlightBackground.setImageTintList(ColorStateList.valueOf(this.m_activity.getThemeColor(R.color.colorPrimaryDark)));
        this.m_imageHomeHighlight.setImageTintList(ColorStateList.valueOf(colorNavButton));
        this.m_imageOrderHighlight.setImageTintList(ColorStateList.valueOf(colorNavButton));
        this.m_imageHistoryHighlight.setImageTintList(ColorStateList.valueOf(colorNavButton));
        this.m_imageLoyaltyHighlight.setImageTintList(ColorStateList.valueOf(colorNavButton));

        this.m_imageMoreHighlight.setVisibility(View.GONE);
        this.m_imageMoreHighlightBackground.setVisibility(View.GONE);
        this.m_imageHomeHighlight.setVisibility(View.GONE);
        this.m_imageOrderHighlight.setVisibility(View.GONE);
        this.m_imageHistoryHighlight.setVisibility(View.GONE);
        this.m_imageLoyaltyHighlight.setVisibility(View.GONE);

        // highlight the button of the current navigation target
        switch (this.m_activity.m_iNavButton) {
            case NavManager.VIEW_ACCOUNT_SETTINGS:
                this.m_imageMoreHighlight.setVisibility(View.VISIBLE);
                this.m_imageMoreHighlightBackground.setVisibility(View.VISIBLE);
                this.m_textMore.setTextColor(textColorNavText);
                this.m_imageMore.setImageTintList(ColorStateList.valueOf(textColorNavText));
                break;
            case NavManager.VIEW_HOME_SCREEN:
                this.m_imageHomeHighlight.setVisibility(View.VISIBLE);
                this.m_textHome.setTextColor(textColorNavText);
                this.m_imageHome.setImageTintList(ColorStateList.valueOf(textColorNavText));
                break;
            case NavManager.VIEW_ORDER_HISTORY:
                this.m_imageHistoryHighlight.setVisibility(View.VISIBLE);
                this.m_textHistory.setTextColor(textColorNavText);
                this.m_imageHistory.setImageTintList(ColorStateList.valueOf(textColorNavText));
                break;
            case NavManager.VIEW_REWARDS:
                this.m_imageLoyaltyHighlight.setVisibility(View.VISIBLE);
                this.m_textLoyalty.setTextColor(textColorNavText);
                this.m_imageLoyalty.setImageTintList(ColorStateList.valueOf(textColorNavText));
                break;
            case NavManager.VIEW_ORDER_LOCATIONS:
                this.m_imageOrderHighlight.setVisibility(View.VISIBLE);
                this.m_textOrder.setTextColor(textColorNavText);
                this.m_imageOrder.setImageTintList(ColorStateList.valueOf(textColorNavText));
                break;
        }
    }

    /**
     * May swap the requested target before navigating, so every path that leaves this bar goes
     * through here rather than calling doNavigate directly.
     */
    private void doNav(int iNavID) {
        // history, rewards and more require a real account
        if (iNavID == NavManager.VIEW_ORDER_HISTORY || iNavID == NavManager.VIEW_REWARDS || iNavID == NavManager.VIEW_ACCOUNT_SETTINGS) {
            String strUsername = this.m_activity.getString("username");
            if (strUsername == null || strUsername.equals("newuser@orderapp.example")) {
                iNavID = NavManager.VIEW_FIRST_TIME_EMAIL;
            }
        }

        this.m_activity.m_nav.doNavigate(iNavID, null, false);
    }

    /**
     * Returns false when no order is in progress, and the caller then navigates immediately.
     * Otherwise it shows a dialog and returns true, and navigation waits for the user's choice.
     * setCancelable(false) forces one of the two buttons, so the parent's controls are always
     * either re-enabled or left behind by navigation.
     */
    private boolean cancelActiveOrder(int iNavID) {
        if (this.m_activity.m_oOrder == null) { return false; }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);
        AlertDialog.Builder adb = builder
                .setTitle("Cancel Confirmation")
                .setCancelable(false)
                .setMessage("Are you sure you want to cancel this order?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Cancel Order", (dialogInterface, i) -> {
                    // The order data is reset before navigating, so the next screen no longer sees
                    // m_oOrder.
                    this.m_activity.doResetOrderData();
                    doNav(iNavID);
                })
                .setNegativeButton("Go Back", (dialogInterface, i) -> doEnableParentControls(true));
        adb.show();
        return true;
    }

    /**
     * Tapping the button for the current view does nothing and leaves the parent's controls
     * enabled. Any other tap first disables the parent so that further taps cannot start a second
     * navigation while the dialog or navigation is pending.
     */
    private void doNavButton(int iNavID) {
        if (iNavID == this.m_activity.m_iNavButton) { return; }
        doEnableParentControls(false);

        if (!cancelActiveOrder(iNavID)) { doNav(iNavID); }
    }

    /**
     * Forwards the enable or disable to the host fragment's own enableControls by casting it to
     * the class that matches m_iParentType.
     */
    private void doEnableParentControls(boolean bEnable) {
        switch (this.m_iParentType) {
            case NAV_BUTTONS_PARENT_TYPE_ACCOUNT_SETTINGS:
                ((account_settings)this.m_fragmentParent).enableControls(bEnable);
                break;
            case NAV_BUTTONS_PARENT_TYPE_HOME_SCREEN:
                ((home_screen)this.m_fragmentParent).enableControls(bEnable);
                break;
            case NAV_BUTTONS_PARENT_TYPE_ORDER_LOCATIONS:
                // The order-locations parent type covers two different fragments, chosen by
                // whether a single location ID is set.
                if (this.m_activity.m_iSingleLocationID > 0) {
                    ((order_single_location)this.m_fragmentParent).enableControls(bEnable);
                } else {
                    ((order_locations) this.m_fragmentParent).enableControls(bEnable);
                }
                break;
            case NAV_BUTTONS_PARENT_TYPE_ORDER_MENU:
                ((order_menu)this.m_fragmentParent).enableControls(bEnable);
                break;
            case NAV_BUTTONS_PARENT_TYPE_ORDER_HISTORY:
                ((order_history)this.m_fragmentParent).enableControls(bEnable);
                break;
            case NAV_BUTTONS_PARENT_TYPE_REWARDS:
                ((rewards)this.m_fragmentParent).enableControls(bEnable);
                break;
        }
    }

    /**
     * Only visible buttons are touched, so buttons that the constructor hid and made unclickable
     * stay inert when the bar is re-enabled.
     */
    public void enableControls(boolean bEnable) {
        if (m_buttonHome.getVisibility() == View.VISIBLE) {
            m_buttonHome.setClickable(bEnable);
            m_buttonHome.setFocusable(bEnable);
        }
        if (m_buttonOrder.getVisibility() == View.VISIBLE) {
            m_buttonOrder.setClickable(bEnable);
            m_buttonOrder.setFocusable(bEnable);
        }
        if (m_buttonHistory.getVisibility() == View.VISIBLE) {
            m_buttonHistory.setClickable(bEnable);
            m_buttonHistory.setFocusable(bEnable);
        }
        if (m_buttonLoyalty.getVisibility() == View.VISIBLE) {
            m_buttonLoyalty.setClickable(bEnable);
            m_buttonLoyalty.setFocusable(bEnable);
        }
        if (m_buttonMore.getVisibility() == View.VISIBLE) {
            m_buttonMore.setClickable(bEnable);
            m_buttonMore.setFocusable(bEnable);
        }
    }

    public NavButtons(MainActivity activity, Fragment parent, int iNavParent, LinearLayout ll) {
        this.m_activity = activity;
        this.m_fragmentParent = parent;
        this.m_iParentType = iNavParent;

        // All views are looked up once here, so ll must already be inflated with the nav button
        // IDs; the label, icon and highlight views are searched inside their own button.
        this.m_buttonHome = ll.findViewById(R.id.nav_button_home);
        this.m_buttonOrder = ll.findViewById(R.id.nav_button_order);
        this.m_buttonHistory = ll.findViewById(R.id.nav_button_history);
        this.m_buttonLoyalty = ll.findViewById(R.id.nav_button_loyalty);
        this.m_buttonMore = ll.findViewById(R.id.nav_button_more);
        this.m_textHome = this.m_buttonHome.findViewById(R.id.nav_text_home);
        this.m_textOrder = this.m_buttonOrder.findViewById(R.id.nav_text_order);
        this.m_textHistory = this.m_buttonHistory.findViewById(R.id.nav_text_history);
        this.m_textLoyalty = this.m_buttonLoyalty.findViewById(R.id.nav_text_loyalty);
        this.m_textMore = this.m_buttonMore.findViewById(R.id.nav_text_more);
        this.m_imageHome = this.m_buttonHome.findViewById(R.id.nav_image_home);
        this.m_imageOrder = this.m_buttonOrder.findViewById(R.id.nav_image_order);
        this.m_imageHistory = this.m_buttonHistory.findViewById(R.id.nav_image_history);
        this.m_imageLoyalty = this.m_buttonLoyalty.findViewById(R.id.nav_image_loyalty);
        this.m_imageMore = this.m_buttonMore.findViewById(R.id.nav_image_more);
        this.m_imageHomeHighlight = this.m_buttonHome.findViewById(R.id.nav_image_home_highlight);
        this.m_imageOrderHighlight = this.m_buttonOrder.findViewById(R.id.nav_image_order_highlight);
        this.m_imageHistoryHighlight = this.m_buttonHistory.findViewById(R.id.nav_image_history_highlight);
        this.m_imageLoyaltyHighlight = this.m_buttonLoyalty.findViewById(R.id.nav_image_loyalty_highlight);
        this.m_imageMoreHighlight = this.m_buttonMore.findViewById(R.id.nav_image_more_highlight);
        this.m_imageMoreHighlightBackground = this.m_buttonMore.findViewById(R.id.nav_image_more_highlight_background);

        // Highlighting is applied once at construction; a NavButtons built for a new screen
        // repaints from the activity's current m_iNavButton.
        updateButtons();

        this.m_buttonHome.setOnClickListener(view -> doNavButton(NavManager.VIEW_HOME_SCREEN));
        this.m_buttonOrder.setOnClickListener(view -> doNavButton(NavManager.VIEW_ORDER_LOCATIONS));
        this.m_buttonHistory.setOnClickListener(view -> doNavButton(NavManager.VIEW_ORDER_HISTORY));
        this.m_buttonLoyalty.setOnClickListener(view -> doNavButton(NavManager.VIEW_REWARDS));
        this.m_buttonMore.setOnClickListener(view -> doNavButton(NavManager.VIEW_ACCOUNT_SETTINGS));

        // A house account tied to a single location keeps only Home and Order. Otherwise only
        // Loyalty is removed, and only when rewards are disabled. Each hidden button is also made
        // unclickable and unfocusable so it cannot receive input.
        if (this.m_activity.m_iHouseAccountSingleLocationID > 0) {
            this.m_buttonHistory.setClickable(false); this.m_buttonHistory.setFocusable(false);  this.m_buttonHistory.setVisibility(View.GONE);
            this.m_buttonLoyalty.setClickable(false); this.m_buttonLoyalty.setFocusable(false);  this.m_buttonLoyalty.setVisibility(View.GONE);
            this.m_buttonMore.setClickable(false); this.m_buttonMore.setFocusable(false); this.m_buttonMore.setVisibility(View.GONE);
        } else if (!this.m_activity.m_bRewardsEnabled) {
            this.m_buttonLoyalty.setClickable(false); this.m_buttonLoyalty.setFocusable(false); this.m_buttonLoyalty.setVisibility(View.GONE);
        }

    }
}
