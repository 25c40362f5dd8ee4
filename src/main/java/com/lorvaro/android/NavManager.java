/*
 * Drives screen changes for MainActivity. Callers ask for a screen by one of the integer view keys
 * below. doNavigate maps that key to a Navigation-component destination, picks slide animations
 * and updates a private stack of view keys. doNavigateUp decides, screen by screen, which view a
 * back request returns to, then goes there through doNavigate with bPopStack set. The
 * NavController's own stack is trimmed on every move, so the list held here, together with
 * m_iCurrentView, is what the back rules consult; both paths read and write shared MainActivity
 * fields such as the highlighted nav button, filters, item selection and order data.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class NavManager {
    MainActivity m_activity;
    /**
     * Keeps the activity reference; every navigation call reads and writes its fields and finds
     * the NavController through it.
     */
    public NavManager(MainActivity activity)
    {
        m_activity = activity;
    }

    /**
     * Screen keys used throughout this class. They run from 1 to 40, so -1 never collides with a
     * real key; getCurrentView, getLastView, PrevID and m_iLastRootView all use -1 to mean none.
     */
    public static final int VIEW_ACCOUNT_SETTINGS = 1;
    public static final int VIEW_ACCOUNT_SETTINGS_PASSWORD = 2;
    public static final int VIEW_ACCOUNT_SETTINGS_PROFILE = 3;
    public static final int VIEW_ACCOUNT_SETTINGS_EMAIL = 4;
    public static final int VIEW_ADD_COUPON_CODE = 5;
    public static final int VIEW_ADD_GIFT_CARD = 6;
    public static final int VIEW_ADD_DELIVERY_ADDRESS = 7;
    public static final int VIEW_ADD_PAYMENT_METHOD = 8;
    public static final int VIEW_CUSTOM_TIP = 9;
    public static final int VIEW_DELIVERY_ADDRESSES = 10;
    public static final int VIEW_LOCAL_DELIVERY_ADDRESS = 11;
    public static final int VIEW_LOCAL_DELIVERY_SELECTION = 12;
    public static final int VIEW_FIRST_TIME_CREATE = 13;
    public static final int VIEW_FIRST_TIME_EMAIL = 14;
    public static final int VIEW_FIRST_TIME_EXISTING = 15;
    public static final int VIEW_FIRST_TIME_HOME = 16;
    public static final int VIEW_FIRST_TIME_LOCATION = 17;
    public static final int VIEW_FIRST_TIME_NOTIFICATIONS = 18;
    public static final int VIEW_FIRST_TIME_PROFILE = 19;
    public static final int VIEW_HOME = 20;
    public static final int VIEW_ORDER = 21;
    public static final int VIEW_ORDER_CONFIRMATION = 22;
    public static final int VIEW_ORDER_HISTORY = 23;
    public static final int VIEW_ORDER_ITEM = 24;
    public static final int VIEW_ORDER_ITEM_GROUP = 25;
    public static final int VIEW_ORDER_ITEM_SELECTION = 26;
    public static final int VIEW_ORDER_LOCATIONS = 27;
    public static final int VIEW_ORDER_LOCATIONS_FILTERS = 28;
    public static final int VIEW_ORDER_LOCATIONS_MAP = 29;
    public static final int VIEW_ORDER_MENU = 30;
    public static final int VIEW_ORDER_SINGLE_LOCATION = 31;
    public static final int VIEW_ORDER_TYPE = 32;
    public static final int VIEW_ORDER_SHIPPING_METHOD = 33;
    public static final int VIEW_ORDER_SHIPPING_ADDRESSES = 34;
    public static final int VIEW_PAYMENT_METHODS = 35;
    public static final int VIEW_GIFT_CARDS = 36;
    public static final int VIEW_PICKUP_TIME = 37;
    public static final int VIEW_PRELOAD = 38;
    public static final int VIEW_REWARDS = 39;
    public static final int VIEW_HOME_SCREEN = 40;

    /**
     * Destination last handed to the NavController. It is kept apart from the stack top because a
     * back move to a view missing from the stack leaves the stack empty while this field still
     * names the screen being shown.
     */
    public int m_iCurrentView = VIEW_HOME;
    /**
     * Incremented once per doNavigate call and never reset here, so it counts the navigations made
     * through this object.
     */
    public int m_iViewID = 0;
    /**
     * First non-preload view pushed onto an empty stack; VIEW_PRELOAD falls back to it on back
     * when nothing lies below it.
     */
    public int m_iLastRootView = -1;
    /**
     * Screen the login flow was started from. It is captured when VIEW_FIRST_TIME_EMAIL opens from
     * one of the main order screens and is used as that screen's back target; -1 means none was
     * recorded.
     */
    public int m_iLoginParentViewID = -1;

    /**
     * Maps a view key to its navigation destination. Any key not listed, including -1, yields the
     * order_locations destination, so setPopUpTo on an unset current view targets that screen.
     */
    int getResourceIDFromViewID(int ViewID)
    {
        switch (ViewID)
        {
            case VIEW_ACCOUNT_SETTINGS: return R.id.account_settings;
            case VIEW_ACCOUNT_SETTINGS_PASSWORD: return R.id.account_settings_password;
            case VIEW_ACCOUNT_SETTINGS_PROFILE: return R.id.account_settings_profile;
            case VIEW_ACCOUNT_SETTINGS_EMAIL: return R.id.account_settings_email;
            case VIEW_ADD_COUPON_CODE: return R.id.add_coupon_code;
            case VIEW_ADD_GIFT_CARD: return R.id.add_gift_card;
            case VIEW_ADD_DELIVERY_ADDRESS: return R.id.add_delivery_address;
            case VIEW_ADD_PAYMENT_METHOD: return R.id.add_payment_method;
            case VIEW_CUSTOM_TIP: return R.id.custom_tip;
            case VIEW_DELIVERY_ADDRESSES: return R.id.delivery_addresses;
            case VIEW_LOCAL_DELIVERY_ADDRESS: return R.id.local_delivery_address;
            case VIEW_LOCAL_DELIVERY_SELECTION: return R.id.local_delivery_selection;
            case VIEW_FIRST_TIME_CREATE: return R.id.first_time_create;
            case VIEW_FIRST_TIME_EMAIL: return R.id.first_time_email;
            case VIEW_FIRST_TIME_EXISTING: return R.id.first_time_existing;
            case VIEW_FIRST_TIME_HOME: return R.id.first_time_home;
            case VIEW_FIRST_TIME_LOCATION: return R.id.first_time_location;
            case VIEW_FIRST_TIME_NOTIFICATIONS: return R.id.first_time_notifications;
            case VIEW_FIRST_TIME_PROFILE: return R.id.first_time_profile;
            case VIEW_HOME: return R.id.home;
            case VIEW_ORDER: return R.id.order;
            case VIEW_ORDER_CONFIRMATION: return R.id.order_confirmation;
            case VIEW_ORDER_HISTORY: return R.id.order_history;
            case VIEW_ORDER_ITEM: return R.id.order_item;
            case VIEW_ORDER_ITEM_GROUP: return R.id.order_item_group;
            case VIEW_ORDER_ITEM_SELECTION: return R.id.order_item_selection;
            case VIEW_ORDER_LOCATIONS: return R.id.order_locations;
            case VIEW_ORDER_LOCATIONS_FILTERS: return R.id.order_locations_filters;
            case VIEW_ORDER_LOCATIONS_MAP: return R.id.order_locations_map;
            case VIEW_ORDER_MENU: return R.id.order_menu;
            case VIEW_ORDER_SINGLE_LOCATION: return R.id.order_single_location;
            case VIEW_ORDER_TYPE: return R.id.order_type;
            case VIEW_ORDER_SHIPPING_METHOD: return R.id.order_shipping_method;
            case VIEW_ORDER_SHIPPING_ADDRESSES: return R.id.order_shipping_addresses;
            case VIEW_PAYMENT_METHODS: return R.id.payment_methods;
            case VIEW_GIFT_CARDS: return R.id.gift_cards;
            case VIEW_REWARDS: return R.id.rewards;
            case VIEW_PICKUP_TIME: return R.id.pickup_time;
            case VIEW_PRELOAD: return R.id.preload;
            case VIEW_HOME_SCREEN: return R.id.home_screen;
            default: return R.id.order_locations;
        }

    }

    /**
     * History of view keys with the most recent entry at the end; a key is only appended when it
     * differs from the current top.
     */
    private ArrayList<Integer> m_arrayViewStack = new ArrayList<>();

    /**
     * Scans the whole stack, so it reports a view anywhere in the history and not only on top; the
     * back rules use it to learn which flow the user came through.
     */
    public boolean isViewInStack(int ViewID)
    {
        for (Integer view: m_arrayViewStack)
        {
            if (view.intValue() == ViewID)
                return true;
        }
        return false;
    }

    public void pushViewToStack(int ViewID)
    {
        // Records the root only when the stack is empty. For example, pushing VIEW_ORDER_MENU (30)
        // onto [] sets m_iLastRootView to 30, while pushing VIEW_PRELOAD (38) leaves it unchanged.
        if (m_arrayViewStack.size() == 0 && ViewID != VIEW_PRELOAD)
            m_iLastRootView = ViewID;
        // Skips a push equal to the top, so [27, 30] stays [27, 30] when 30 is pushed again; the
        // same view can still appear twice if another view lies between the two.
        if (getCurrentView() != ViewID)
            m_arrayViewStack.add(ViewID);
    }

    /**
     * The Integer parameter selects the remove(Object) overload, which deletes a matching value
     * rather than an index. The loop repeats until remove returns false, so every occurrence goes;
     * for example, [27, 30, 27] with 27 becomes [30].
     */
    public void removeViewFromStack(Integer ViewID)
    {
        while (m_arrayViewStack.remove(ViewID));
    }

    public void popTopViewFromStack()
    {
        // An empty stack is left as it is, so callers may pop without checking the size first.
        if (m_arrayViewStack.size() > 0)
        {
            m_arrayViewStack.remove(m_arrayViewStack.size()-1);
        }
    }

    /**
     * Top of the stack, or -1 when it is empty; pushViewToStack relies on -1 never matching a real
     * key.
     */
    public int getCurrentView()
    {
        if (m_arrayViewStack.size() > 0)
        {
            return m_arrayViewStack.get(m_arrayViewStack.size()-1).intValue();
        }
        else
            return -1;
    }

    /**
     * Entry just below the top, or -1 when there are fewer than two entries; for [27, 30, 24] it
     * returns 30.
     */
    public int getLastView()
    {
        if (m_arrayViewStack.size() > 1)
        {
            return m_arrayViewStack.get(m_arrayViewStack.size()-2).intValue();
        }
        else
            return -1;
    }

    /**
     * Shows the view NavButton with optional Args. When bPopStack is true the move is a back move:
     * the slide direction flips, location filters are kept, and the stack is unwound to the target
     * instead of having it pushed.
     */
    public void doNavigate(int NavButton, Bundle Args, boolean bPopStack)
    {
        // Updates the activity's highlighted nav button for the five root tabs, and the
        // single-location screen highlights the locations tab. This runs before the location
        // redirect below, so the highlight follows the tab that was requested.
        if (NavButton == VIEW_ORDER_LOCATIONS ||
            NavButton == VIEW_ORDER_HISTORY ||
            NavButton == VIEW_REWARDS ||
            NavButton == VIEW_HOME_SCREEN ||
            NavButton == VIEW_ACCOUNT_SETTINGS)
            m_activity.m_iNavButton = NavButton;

        if (NavButton == VIEW_ORDER_SINGLE_LOCATION)
            m_activity.m_iNavButton = VIEW_ORDER_LOCATIONS;

        // The two location screens are interchangeable here and only m_iSingleLocationID decides
        // between them. Asking for VIEW_ORDER_LOCATIONS (27) with an ID of 5 shows
        // VIEW_ORDER_SINGLE_LOCATION (31); with an ID of 0 the reverse applies.
        if (NavButton == VIEW_ORDER_LOCATIONS ||
                NavButton == VIEW_ORDER_SINGLE_LOCATION)
        {
            if (m_activity.m_iSingleLocationID > 0)
                NavButton = VIEW_ORDER_SINGLE_LOCATION;
            else
                NavButton = VIEW_ORDER_LOCATIONS;
        }

        MainActivity.hideKeyboard(m_activity);

        // Login records its parent only when started from one of these screens; from any other
        // screen the earlier m_iLoginParentViewID stays in force.
        if (NavButton == VIEW_FIRST_TIME_EMAIL)
        {
            if (m_iCurrentView == VIEW_ORDER ||
                    m_iCurrentView == VIEW_ORDER_SINGLE_LOCATION ||
                    m_iCurrentView == VIEW_ORDER_LOCATIONS ||
                    m_iCurrentView == VIEW_ORDER_HISTORY ||
                    m_iCurrentView == VIEW_REWARDS ||
                    m_iCurrentView == VIEW_HOME_SCREEN ||
                    m_iCurrentView == VIEW_ORDER_MENU)
                m_iLoginParentViewID = m_iCurrentView;
        }
        else if (NavButton == VIEW_ORDER_MENU)
        {
            // Entering the menu drops any half-configured item, so the next item screen starts
            // fresh.
            m_activity.m_iItemSelection = -1;
            m_activity.m_iCurrentItemSizeChoice = -1;
            m_activity.m_oSelectedItem = null;
            m_activity.m_oCustomizedItem = null;
        }
        else if (NavButton == VIEW_ORDER_LOCATIONS)
        {
            // Only a forward visit clears the filters; a back move keeps what the user set. The
            // delivery-address filter is restored from the stored last_delivery_address_id value.
            if (!bPopStack)
            {
                m_activity.m_strFilterName = null;
                m_activity.m_bFilterPickup = false;
                m_activity.m_bFilterDelivery = false;
                m_activity.m_bFilterCurbside = false;
                m_activity.m_bFilterDine = false;
                m_activity.m_bFilterOpen = false;
                m_activity.m_iFilterDeliveryAddress = m_activity.getInt("last_delivery_address_id");
            }
        }

        // Root screens opened by a forward move appear without animation, unless the current view
        // is VIEW_HOME; back moves and all other screens slide. For example, opening VIEW_REWARDS
        // from VIEW_ORDER_MENU is instant, but returning to it by back slides.
        final boolean bAnimate = !((NavButton == VIEW_ORDER_HISTORY ||
                                      NavButton == VIEW_ACCOUNT_SETTINGS ||
                                      NavButton == VIEW_ORDER_LOCATIONS ||
                                      NavButton == VIEW_ORDER_SINGLE_LOCATION ||
                                      NavButton == VIEW_REWARDS ||
                                      NavButton == VIEW_HOME_SCREEN ||
                                      NavButton == VIEW_ORDER_MENU
                                      ) && !bPopStack && m_iCurrentView != VIEW_HOME);

        NavOptions.Builder nob = new NavOptions.Builder();
        if (bAnimate)
        {
            // Back moves slide in from the left and out to the right; forward moves slide the
            // opposite way.
            nob.setEnterAnim(bPopStack ? R.anim.slide_in_left : R.anim.slide_in_right);
            nob.setPopExitAnim(bPopStack ? R.anim.slide_out_right : R.anim.slide_out_left);
            nob.setPopEnterAnim(bPopStack ? R.anim.slide_in_left : R.anim.slide_in_right);
            nob.setExitAnim(bPopStack ? R.anim.slide_out_right : R.anim.slide_out_left);
        }
        // Single-top, plus popping up to the current destination inclusive, keeps the
        // NavController's back stack from growing; the history lives in m_arrayViewStack instead.
        // The pop target must be read from m_iCurrentView before the next lines overwrite it.
        nob.setLaunchSingleTop(true);
        nob.setPopUpTo(getResourceIDFromViewID(m_iCurrentView), true);
        m_iCurrentView = NavButton;
        m_iViewID += 1;

        // Root screens start a fresh history that holds only themselves, which also makes each of
        // them the new m_iLastRootView.
        if (NavButton == VIEW_ORDER_HISTORY ||
            NavButton == VIEW_ACCOUNT_SETTINGS ||
            NavButton == VIEW_ORDER_LOCATIONS ||
            NavButton == VIEW_ORDER_SINGLE_LOCATION ||
            NavButton == VIEW_REWARDS ||
            NavButton == VIEW_HOME_SCREEN)
        {
            m_arrayViewStack = new ArrayList<Integer>();
            pushViewToStack(NavButton);
        }
        else if (bPopStack)
        {
            // Back moves unwind to the target; for example, [27, 30, 21, 22] going back to 21
            // becomes [27, 30, 21]. If the target is not in the stack, the loop empties it and
            // nothing is pushed.
            while (getCurrentView() != NavButton && m_arrayViewStack.size() > 0)
                popTopViewFromStack();
        }
        else
        {
            // Moving forward from an item to the order replaces the item entry, so [30, 24]
            // becomes [30, 21] and back from the order reaches the menu, not the item.
            if (NavButton == VIEW_ORDER && getCurrentView() == VIEW_ORDER_ITEM)
                popTopViewFromStack();

            pushViewToStack(NavButton);
        }

        LogViewStack();

        // Navigates to the destination for NavButton after any location redirect, using the
        // options built above.
        if (m_activity != null)
            Navigation.findNavController(m_activity,R.id.nav_host_fragment).navigate(getResourceIDFromViewID(NavButton), Args, nob.build());
    }

    /**
     * Handles a back request and returns true only when it starts a navigation itself. Some
     * screens act before returning false, such as the menu's back broadcast or the cancel-order
     * dialog.
     */
    public boolean doNavigateUp()
    {
        // While any of these overlays is visible, back does not change screens.
        if ((m_activity.m_order_confirmation_box.getVisibility() == View.VISIBLE) ||
                (m_activity.m_message_box.getVisibility() == View.VISIBLE) ||
                (m_activity.m_progress.getVisibility() == View.VISIBLE) ||
                (m_activity.m_presence.getVisibility() == View.VISIBLE) ||
                (m_activity.m_card_reader_activity.getVisibility() == View.VISIBLE) ||
                (m_activity.m_receipt.getVisibility() == View.VISIBLE))
            return false;

        // backstack view logic
        int PrevID = -1;
        // Each case sets PrevID to the view to return to. Cases that leave it at -1, such as the
        // home and location roots, make the method return false.
        switch (m_iCurrentView)
        {
            case VIEW_ACCOUNT_SETTINGS: PrevID = VIEW_ORDER_LOCATIONS; break;
            case VIEW_ACCOUNT_SETTINGS_PASSWORD: PrevID = VIEW_ACCOUNT_SETTINGS; break;
            case VIEW_ACCOUNT_SETTINGS_PROFILE: PrevID = VIEW_ACCOUNT_SETTINGS; break;
            case VIEW_ACCOUNT_SETTINGS_EMAIL: PrevID = VIEW_ACCOUNT_SETTINGS; break;
            case VIEW_ADD_COUPON_CODE: PrevID = VIEW_ORDER; break;
            case VIEW_ADD_GIFT_CARD: PrevID = VIEW_GIFT_CARDS; break;
            case VIEW_ADD_DELIVERY_ADDRESS: PrevID = VIEW_DELIVERY_ADDRESSES; break;
            case VIEW_ADD_PAYMENT_METHOD:
            {
                // When a house-account single location is set, back leads to order confirmation
                // instead of the payment list.
                if (m_activity.m_iHouseAccountSingleLocationID > 0)
                    PrevID = VIEW_ORDER_CONFIRMATION;
                else
                    PrevID = VIEW_PAYMENT_METHODS;
                break;
            }
            case VIEW_CUSTOM_TIP: PrevID = VIEW_ORDER; break;
            case VIEW_DELIVERY_ADDRESSES:
            {
                // The first of these screens found in the history decides which flow the address
                // list belongs to, checked in this order; account settings is the fallback.
                if (isViewInStack(VIEW_ORDER_TYPE))
                    PrevID = VIEW_ORDER_TYPE;
                else if (isViewInStack(VIEW_ORDER_LOCATIONS_FILTERS))
                    PrevID = VIEW_ORDER_LOCATIONS_FILTERS;
                else
                    PrevID = VIEW_ACCOUNT_SETTINGS;
                break;
            }
            case VIEW_LOCAL_DELIVERY_ADDRESS: PrevID = VIEW_ORDER_TYPE; break;
            case VIEW_LOCAL_DELIVERY_SELECTION: PrevID = VIEW_LOCAL_DELIVERY_ADDRESS; break;
            case VIEW_FIRST_TIME_CREATE: PrevID = VIEW_FIRST_TIME_EMAIL; break;
            case VIEW_FIRST_TIME_EMAIL:
            {
                // Returns to the screen recorded when login began, or to the first-time home
                // screen when none was recorded.
                if (m_iLoginParentViewID != -1)
                {
                    // without an order there is nothing to return to on the order screens
                    if (m_activity.m_oOrder == null && (m_iLoginParentViewID == VIEW_ORDER || m_iLoginParentViewID == VIEW_ORDER_MENU))
                        PrevID = VIEW_HOME_SCREEN;
                    else
                        PrevID = m_iLoginParentViewID;
                }
                else
                    PrevID = VIEW_FIRST_TIME_HOME;
                break;
            }
            case VIEW_FIRST_TIME_EXISTING:
            {
                // Leaving the existing-account screen clears the saved username and password and
                // turns off auto login before going back to email entry.
                m_activity.setBoolean("autologin", false);
                m_activity.setString("password", null);
                m_activity.setString("username", null);
                PrevID = VIEW_FIRST_TIME_EMAIL;
                break;
            }
            case VIEW_FIRST_TIME_HOME: break;
            case VIEW_FIRST_TIME_LOCATION:
            {
                // Back is offered only when the locations screen is in the history; otherwise the
                // request is declined.
                if (isViewInStack(VIEW_ORDER_LOCATIONS))
                    PrevID = VIEW_ORDER_LOCATIONS;
                else
                    return false;
                break;
            }
            case VIEW_FIRST_TIME_NOTIFICATIONS: break;
            case VIEW_FIRST_TIME_PROFILE: PrevID = VIEW_ORDER_LOCATIONS; break;
            case VIEW_HOME: break;
            case VIEW_HOME_SCREEN: break;
            case VIEW_ORDER: PrevID = VIEW_ORDER_MENU; break;
            case VIEW_ORDER_SINGLE_LOCATION:
            case VIEW_ORDER_LOCATIONS:
            {
                break;
            }
            case VIEW_ORDER_HISTORY:
            case VIEW_REWARDS: PrevID = VIEW_ORDER_LOCATIONS; break;
            case VIEW_ORDER_CONFIRMATION: PrevID = VIEW_ORDER; break;
            case VIEW_ORDER_ITEM:
            {
                PrevID = VIEW_ORDER_MENU;
                // Back from an item goes to the order only when the customized item is the very
                // object stored in the cart, since == compares references, which means a cart
                // entry is being edited. A new item goes back to the menu.
                if (m_activity.m_arrayCart != null)
                {
                    for (int i = 0; i < m_activity.m_arrayCart.length(); i++)
                    {
                        if (m_activity.m_arrayCart.optJSONObject(i) == m_activity.m_oCustomizedItem)
                        {
                            PrevID = VIEW_ORDER;
                            break;
                        }
                    }
                }
                break;
            }
            case VIEW_ORDER_ITEM_GROUP: PrevID = VIEW_ORDER_ITEM; break;
            case VIEW_ORDER_ITEM_SELECTION:
            {
                // Returns to whatever screen opened the selection; with fewer than two stack
                // entries this is -1 and no navigation happens.
                PrevID = getLastView();
                break;
            }
            case VIEW_ORDER_MENU:
            {
                // When m_iSingleMenu is 0 and a menu is selected, the foreground order_menu
                // fragment, if there is one, receives a back broadcast. The method returns false
                // either way.
                if (m_activity.m_iSingleMenu == 0 && m_activity.m_iSelectedMenuID != -1)
                {
                    // let the menu screen handle going back itself
                    Fragment frag = m_activity.getForegroundFragment();
                    if (frag instanceof order_menu)
                    {
                        Intent intent = new Intent("order_menu");
                        intent.putExtra("back", true);
                        ((order_menu) frag).recieveBroadcast(m_activity, intent);
                    }
                    return false;
                }

                // Outside kiosk mode, an empty or absent cart is discarded without asking and back
                // goes to the locations list, or to the home screen when a single location is set;
                // kiosk mode always asks first.
                if (!m_activity.m_bKioskMode && (m_activity.m_arrayCart == null || m_activity.m_arrayCart.length() <= 0))
                {
                    m_activity.doResetOrderData();

                    PrevID = VIEW_ORDER_LOCATIONS;
                    if (m_activity.m_iSingleLocationID > 0)
                        PrevID = VIEW_HOME_SCREEN;
                }
                else
                {
                    // The dialog cannot be dismissed by cancelling. Cancel Order resets the order
                    // and navigates back itself, while Go Back only closes the dialog. False is
                    // returned at once because any navigation happens later, from the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle("Confirm Order Cancel")
                            .setMessage("You've added items to your order. Do you want to cancel this order or go back to the menu?")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setPositiveButton("Cancel Order",
                                    (dialog, whichButton) -> {
                                        m_activity.doResetOrderData();
                                        doNavigate(m_activity.m_iSingleLocationID > 0 ? VIEW_HOME_SCREEN : VIEW_ORDER_LOCATIONS, null, true);
                                    })
                            .setNegativeButton("Go Back", null).show();
                    return false;
                }
                break;
            }
            case VIEW_ORDER_TYPE:
            {
                // A reorder offers no back step from the order-type screen.
                if (m_activity.m_bReorder)
                    return false;

                if (isViewInStack(VIEW_ORDER))
                    PrevID = VIEW_ORDER;
                else
                    PrevID = VIEW_ORDER_MENU;
                break;
            }
            case VIEW_ORDER_LOCATIONS_FILTERS: PrevID = VIEW_ORDER_LOCATIONS; break;
            case VIEW_ORDER_LOCATIONS_MAP: PrevID = VIEW_ORDER_LOCATIONS; break;
            case VIEW_ORDER_SHIPPING_METHOD: PrevID = VIEW_DELIVERY_ADDRESSES; break;
            case VIEW_ORDER_SHIPPING_ADDRESSES: PrevID = VIEW_ORDER_TYPE; break;
            case VIEW_PAYMENT_METHODS:
            {
                // Checks preload, then confirmation, then account settings, and falls back to the
                // entry below the top.
                if (isViewInStack(VIEW_PRELOAD))
                    PrevID = VIEW_PRELOAD;
                else if (isViewInStack(VIEW_ORDER_CONFIRMATION))
                    PrevID = VIEW_ORDER_CONFIRMATION;
                else if (isViewInStack(VIEW_ACCOUNT_SETTINGS))
                    PrevID = VIEW_ACCOUNT_SETTINGS;
                else
                    PrevID = getLastView();
                break;
            }
            case VIEW_GIFT_CARDS:
            {
                if (isViewInStack(VIEW_ORDER_CONFIRMATION))
                    PrevID = VIEW_ORDER_CONFIRMATION;
                else if (isViewInStack(VIEW_ACCOUNT_SETTINGS))
                    PrevID = VIEW_ACCOUNT_SETTINGS;
                else
                    PrevID = getLastView();
                break;
            }
            case VIEW_PICKUP_TIME:
            {
                // Prefers order type, then the order. A reorder with neither in the history
                // declines back; otherwise back goes to the menu.
                if (isViewInStack(VIEW_ORDER_TYPE))
                    PrevID = VIEW_ORDER_TYPE;
                else if (isViewInStack(VIEW_ORDER))
                    PrevID = VIEW_ORDER;
                else if (m_activity.m_bReorder)
                    return false;
                else
                    PrevID = VIEW_ORDER_MENU;
                break;
            }
            // When preload is the only entry, falls back to the root recorded by pushViewToStack.
            case VIEW_PRELOAD: PrevID = getLastView(); if(PrevID == -1) PrevID = m_iLastRootView; break;

        }

        // Returns through doNavigate as a back move, so the stack is unwound to PrevID and the
        // slides run in the back direction.
        if (PrevID != -1)
        {
            if (PrevID == VIEW_ORDER_MENU)
            {
                m_activity.m_iItemSelection = -1;
                m_activity.m_iCurrentItemSizeChoice = -1;
                m_activity.m_oSelectedItem = null;
                m_activity.m_oCustomizedItem = null;
            }

            doNavigate(PrevID, null, true);
            return true;
        }

        return false;
    }

    /**
     * Writes the stack to the debug log, oldest entry first, one line per entry. Keys without a
     * name here, such as VIEW_HOME (20), print as their number.
     */
    private void LogViewStack()
    {
        StringBuilder sb = new StringBuilder();
        for (int ViewID: m_arrayViewStack)
        {
            switch (ViewID)
            {
                case VIEW_ACCOUNT_SETTINGS: sb.append("\naccount_settings"); break;
                case VIEW_ADD_COUPON_CODE: sb.append("\nadd_coupon_code"); break;
                case VIEW_ADD_GIFT_CARD: sb.append("\nadd_gift_card"); break;
                case VIEW_ADD_DELIVERY_ADDRESS: sb.append("\nadd_delivery_address"); break;
                case VIEW_ADD_PAYMENT_METHOD: sb.append("\nadd_payment_method"); break;
                case VIEW_DELIVERY_ADDRESSES: sb.append("\ndelivery_addresses"); break;
                case VIEW_LOCAL_DELIVERY_ADDRESS: sb.append("\nlocal_delivery_address"); break;
                case VIEW_LOCAL_DELIVERY_SELECTION: sb.append("\nlocal_delivery_selection"); break;
                case VIEW_ORDER: sb.append("\norder"); break;
                case VIEW_ORDER_CONFIRMATION: sb.append("\norder_confirmation"); break;
                case VIEW_ORDER_HISTORY: sb.append("\norder_history"); break;
                case VIEW_ORDER_ITEM: sb.append("\norder_item"); break;
                case VIEW_ORDER_ITEM_GROUP: sb.append("\norder_item_group"); break;
                case VIEW_ORDER_ITEM_SELECTION: sb.append("\norder_item_selection"); break;
                case VIEW_ORDER_LOCATIONS: sb.append("\norder_locations"); break;
                case VIEW_ORDER_MENU: sb.append("\norder_menu"); break;
                case VIEW_ORDER_SINGLE_LOCATION: sb.append("\norder_single_location"); break;
                case VIEW_ORDER_TYPE: sb.append("\norder_type"); break;
                case VIEW_ORDER_SHIPPING_METHOD: sb.append("\norder_shipping_method"); break;
                case VIEW_ORDER_SHIPPING_ADDRESSES: sb.append("\norder_shipping_addresses"); break;
                case VIEW_PAYMENT_METHODS: sb.append("\npayment_methods"); break;
                case VIEW_GIFT_CARDS: sb.append("\ngift_cards"); break;
                case VIEW_REWARDS: sb.append("\nrewards"); break;
                case VIEW_PICKUP_TIME: sb.append("\npickup_time"); break;
                case VIEW_PRELOAD: sb.append("\npreload"); break;
                default: sb.append(String.format(Locale.US, "\n%d", ViewID));
            }
        }
        Timber.d(sb.toString());
    }

}
