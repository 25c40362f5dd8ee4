/*
 * Runs the menu screen of the ordering app as a fragment. A RecyclerView either lists the
 * available menus or shows one menu's categories and items, headed by a store and order-type row,
 * with a checkout button, a customer-name overlay and a brief "item added" notice. Most of the
 * state lives on MainActivity: the selected menu, the single-menu flag, the saved scroll
 * positions, the expanded categories and the order name and type. onCreateView therefore rebuilds
 * the screen from that state through goRoot or selectMenu, which feed
 * tableAdapter.rebuildItemsArray. Taps on rows call selectMenu, selectCategory or activity
 * navigation, and broadcasts forwarded by recieveBroadcast trigger goUp or a row image refresh.
 */
package com.lorvaro.android;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class order_menu extends Fragment {
    /**
     * The adapter is created once in onCreateView and then rebuilt in place through
     * rebuildItemsArray; updateImage and the view-holder code reach it through this field.
     */
    private tableAdapter m_tableAdapter;
    private RecyclerView m_table;
    private NavButtons m_navButtons;
    private Button m_buttonBack;
    private Button m_buttonCheckout;
    private MainActivity m_activity;

    /**
     * Screen positions and sizes cached by doAnimateItemAddedOld on its first run. m_iTipWidth ==
     * 0 means nothing is cached yet, and once filled these values are never refreshed, so they
     * describe the layout at that first call.
     */
    private int[] m_tipPos;
    private int[] m_checkoutPos;
    private View m_view;
    private int m_iTipWidth = 0;
    private int m_iTipHeight = 0;
    private int m_iLayoutPictureWidth = 0;

    /**
     * The customer-name overlay and its controls, looked up in onCreateView.
     * doShowCustomerNameWindow and doHideCustomerNameWindow switch whether they accept input.
     */
    private RelativeLayout m_layoutCustomerName;
    private EditText m_entryCustomerName;
    private EditText m_entryCustomerPhone;
    private RelativeLayout m_layoutCheckboxToGoOrder;
    private CheckBox m_checkboxToGoOrder;
    private Button m_buttonCustomerNameCancel;
    private Button m_buttonCustomerNameContinue;

    /**
     * Created lazily on the first category expansion and then reused; toggleCategory sets a new
     * target position before each scroll.
     */
    private RecyclerView.SmoothScroller smoothScroller = null;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        // onCreateView normally sets m_activity; this only fills it when it is still null, so an
        // existing reference is kept.
        super.onStart();
        if(m_activity == null)
            m_activity = (MainActivity)getActivity();
    }

    /**
     * Entry point for broadcasts delivered from outside the fragment. The handler touches views
     * and the adapter, so it is posted to the UI thread. When the fragment has no activity the
     * broadcast is dropped silently.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
        }
    }

    /**
     * Invoked in this class only through recieveBroadcast, which wraps onReceive in runOnUiThread.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true "back" extra wins, and any "image" extra on the same intent is then ignored.
            boolean bBack = intent.getBooleanExtra("back", false);
            if(bBack) {
                order_menu.this.goUp();
            } else {
                String imageURL = intent.getStringExtra("image");
                if (imageURL != null) {

                    // Rebinds only the rows whose image URL equals the one reported, so other
                    // visible rows keep their state.
                    m_tableAdapter.updateImage(imageURL);
                }
            }
        }
    };

    /**
     * Resets the overlay for a fresh entry. The activity's stored name and phone are cleared
     * first, so until doContinueCustomerName succeeds the activity holds no order name.
     */
    private void doShowCustomerNameWindow() {
        m_activity.m_strOrderName = null;
        m_activity.m_strOrderPhone = null;

        m_entryCustomerPhone.setText("");
        m_entryCustomerName.setText("");
        m_buttonCustomerNameCancel.setEnabled(true);
        m_buttonCustomerNameContinue.setEnabled(true);
        m_entryCustomerName.setClickable(true);
        m_entryCustomerPhone.setClickable(true);
        // The to-go checkbox and its row accept input only when onCreateView has made the row
        // visible, which requires both pickup and dine to be available. onCreateView must
        // therefore set that visibility before calling this method.
        m_checkboxToGoOrder.setEnabled(m_layoutCheckboxToGoOrder.getVisibility() == View.VISIBLE);
        m_checkboxToGoOrder.setClickable(m_layoutCheckboxToGoOrder.getVisibility() == View.VISIBLE);
        m_layoutCheckboxToGoOrder.setClickable(m_layoutCheckboxToGoOrder.getVisibility() == View.VISIBLE);

        // Only a GONE overlay is switched on; an INVISIBLE one would stay as it is.
        if(m_layoutCustomerName.getVisibility() == View.GONE)
            m_layoutCustomerName.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the keyboard, then disables every overlay control so the hidden window cannot take
     * input.
     */
    private void doHideCustomerNameWindow() {
        MainActivity.hideKeyboard(m_activity);

        m_checkboxToGoOrder.setEnabled(false);
        m_checkboxToGoOrder.setClickable(false);
        m_layoutCheckboxToGoOrder.setClickable(false);
        m_buttonCustomerNameCancel.setEnabled(false);
        m_buttonCustomerNameContinue.setEnabled(false);
        m_entryCustomerName.setClickable(false);
        m_entryCustomerPhone.setClickable(false);

        // Controls are re-enabled only on a real visible-to-gone change. Calling this while the
        // overlay is already hidden, as onCreateView can do, leaves enableControls untouched.
        if(m_layoutCustomerName.getVisibility() == View.VISIBLE) {
            enableControls(true);
            m_layoutCustomerName.setVisibility(View.GONE);
        }
    }

    /**
     * The order type is stored before the kiosk checks run, so a rejected name or phone still
     * leaves the new type on the activity; the name and phone are stored only once they pass, so
     * the window comes back until then. The to-go branch and the pickup branch set the same codes
     * (0 and 0); both dine branches set 4 and 11.
     */
    private void doContinueCustomerName() {
        // getCleanPhoneNumber may return null or an empty string. In kiosk mode either result is
        // rejected below, and outside kiosk mode it is stored as is.
        String strOrderPhone = m_activity.getCleanPhoneNumber(m_entryCustomerPhone.getText().toString());
        String strOrderName = m_entryCustomerName.getText().toString();
        // When the to-go row is visible its checkbox decides the type; otherwise pickup is
        // preferred over dine.
        if(m_layoutCheckboxToGoOrder.getVisibility() == View.VISIBLE) {
            // Checked means to-go, which also clears any earlier dine choice. Unchecked means a
            // dine order whose dine-choice text depends on kiosk mode.
            if (m_checkboxToGoOrder.isChecked()) {
                m_activity.m_iCurrentOrderType = 0;
                m_activity.m_iCurrentPickupType = 0;
                m_activity.m_strDineChoice = null;
            } else {
                m_activity.m_iCurrentOrderType = 4;
                m_activity.m_iCurrentPickupType = 11;
                if (m_activity.m_bKioskMode)
                    m_activity.m_strDineChoice = "Self Service Order";
                else
                    m_activity.m_strDineChoice = "Cash Register Order";
            }
            // All three successful branches raise m_bChangedOrderType; only the no-type error path
            // leaves it unchanged.
            m_activity.m_bChangedOrderType = true;
        } else if(m_activity.m_bPickupAvailable) {
            m_activity.m_iCurrentOrderType = 0;
            m_activity.m_iCurrentPickupType = 0;
            m_activity.m_bChangedOrderType = true;
        } else if(m_activity.m_bDineAvailable) {
            m_activity.m_iCurrentOrderType = 4;
            m_activity.m_iCurrentPickupType = 11;
            m_activity.m_bChangedOrderType = true;
        } else {
            // Returns before any name or phone is stored, so the overlay stays open behind the
            // error dialog.
            m_activity.doErrorDialog("No order type available!","Please contact support - this terminal is not configured correctly.", true, null);
            return;
        }

        // Only kiosk mode requires a name and a valid phone. Otherwise an empty name and a null or
        // empty phone are saved and the overlay closes.
        if(m_activity.m_bKioskMode) {
            if (strOrderName.length() == 0) {
                m_activity.doErrorDialog("No name entered!", "Please enter a name to identify your order. First name and last initial is good.", true, null);
                return;
            }
            if (strOrderPhone == null || strOrderPhone.length() == 0) {
                // The dialog offers only a dismiss button and the method has already returned, so
                // the user stays on the overlay to correct the number.
                new AlertDialog.Builder(m_activity)
                        .setTitle("Invalid Phone Number")
                        .setMessage("Please use a 10-digit phone number so that we can send you a text receipt of your order.")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("Go Back", (dialog, whichButton) -> {
                        }).show();
                return;
            }
        }
        // Once m_strOrderName is non-null, onCreateView will not reopen the overlay (see its check
        // on m_iHouseAccountSingleLocationID and m_strOrderName).
        m_activity.m_strOrderName = strOrderName;
        m_activity.m_strOrderPhone = strOrderPhone;
        doHideCustomerNameWindow();
    }

    /**
     * Row kinds used as RecyclerView view types. A row object may carry an explicit row_type: the
     * store row added in buildItemArray carries ROW_TYPE_STORE_AND_ORDER_TYPE. Otherwise
     * getRowType derives the kind from the row's fields. The _EXPANDED values share a view holder
     * with their plain counterparts but count as a separate view type.
     */
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_HEADER = 1;
    private static final int ROW_TYPE_MENU = 2;
    private static final int ROW_TYPE_CATEGORY = 3;
    private static final int ROW_TYPE_ITEM = 4;
    private static final int ROW_TYPE_MENU_NOIMAGE = 5;
    private static final int ROW_TYPE_CATEGORY_NOIMAGE = 6;
    private static final int ROW_TYPE_ITEM_NOIMAGE = 7;
    private static final int ROW_TYPE_STORE_AND_ORDER_TYPE = 8;
    private static final int ROW_TYPE_CATEGORY_EXPANDED = 9;
    private static final int ROW_TYPE_CATEGORY_NOIMAGE_EXPANDED = 10;
    private static final int ROW_TYPE_AFTER_LAST_ITEM = 11;

    /**
     * Copied from the selected menu's collapsed_categories flag in selectMenu. When true, category
     * rows become tappable bars that show or hide their items. Expansion state is looked up on the
     * activity by category id together with this flag.
     */
    private boolean m_bCollapsedCategories;

    /**
     * Writes the store name in bold at the larger size, followed by the address in normal weight
     * at the smaller size, into the given TextView as one spannable text. Colors come from the
     * activity theme.
     */
    private void setStoreText(JSONObject oLocation, final TextView view) {

        ColorStateList colorTextStrong = new ColorStateList(new int[][] {new int[] { }}, new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong)});
        ColorStateList colorText = new ColorStateList(new int[][] {new int[] { }}, new int[] { m_activity.getThemeColor(R.color.colorCardText)});

        int storeSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
        int addressSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

        StringBuilder strStoreAddress = new StringBuilder();

        if(oLocation != null) {

            String strStoreName = oLocation.optString("name", "Unknown Location");

            String strAddress1 = oLocation.optString("address1");
            String strAddress2 = oLocation.optString("address2");
            String strCity = oLocation.optString("city");
            String strState = oLocation.optString("state");

            // Address lines follow the name on a new line, joined by a space. For example,
            // address1 "12 Main St" and address2 "Suite 4" give "\r\n12 Main St Suite 4", and
            // address2 alone gives "\r\n" followed by address2.
            if(strAddress1.length() > 0) {
                strStoreAddress.append("\r\n").append(strAddress1);
                if(strAddress2.length() > 0)
                    strStoreAddress.append(" ").append(strAddress2);
            } else if(strAddress2.length() > 0) {
                strStoreAddress.append("\r\n").append(strAddress2);
            }

            // City and state are added with ", " separators even when no address line was written.
            // For example, name "Downtown" with only city "Springfield" gives "Downtown,
            // Springfield" on one line.
            if(strCity.length() > 0 && strState.length() > 0)
                strStoreAddress.append(", ").append(strCity).append(", ").append(strState);
            else if(strCity.length() > 0)
                strStoreAddress.append(", ").append(strCity);
            else if(strState.length() > 0)
                strStoreAddress.append(", ").append(strState);

            String strStoreAddress2 = strStoreAddress.toString();

            final TextAppearanceSpan storeNameSpan = new TextAppearanceSpan(null, Typeface.BOLD, storeSize, colorTextStrong, null);

            final TextAppearanceSpan storeAddressSpan = new TextAppearanceSpan(null, Typeface.NORMAL, addressSize, colorText, null);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(strStoreName, storeNameSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The weight-based Typeface.create overload exists only from API 28. On older devices
            // the name keeps just the bold span.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // medium weight (500) for the store name
                ssb.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ssb.append(strStoreAddress2, storeAddressSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // With a null location the view's existing text is left unchanged.
            view.setText(ssb, TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Fades the item-added banner in over 0 to 200 ms, holds it opaque, then fades it out from
     * 1550 to 1750 ms. Both animators start together, so the fade-out's start delay sets the hold
     * time.
     */
    private void doShowItemAdded() {
        RelativeLayout layout = m_view.findViewById(R.id.item_added_layout);

        ValueAnimator alphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.addUpdateListener(animation -> layout.setAlpha((Float)animation.getAnimatedValue()));

        ValueAnimator alphaAnimationOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        alphaAnimationOut.setDuration(200);
        alphaAnimationOut.setStartDelay(1550);
        alphaAnimationOut.setInterpolator(new DecelerateInterpolator());
        alphaAnimationOut.addUpdateListener(animation -> layout.setAlpha((Float)animation.getAnimatedValue()));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimation, alphaAnimationOut);

        animatorSet.start();
    }

    /**
     * Moves the banner out from the checkout button, widens it to full size, holds it and shrinks
     * it back, once per m_strItemAdded. The flag is cleared at once so a repeat call does nothing.
     */
    private void doAnimateItemAddedOld() {
        if(m_activity.m_strItemAdded == null)
            return;

        m_activity.m_strItemAdded = null;

        RelativeLayout layout = m_view.findViewById(R.id.item_added_layout);
        // First-run measurement. It takes the center of the checkout button, the banner's size and
        // on-screen position, and the picture-only width (60ssp), and these values are reused on
        // later runs.
        if(m_iTipWidth == 0) {
            m_checkoutPos = new int[2];
            m_buttonCheckout.getLocationOnScreen(m_checkoutPos);
            m_checkoutPos[0] += m_buttonCheckout.getWidth()/2;
            m_checkoutPos[1] += m_buttonCheckout.getHeight()/2;

            m_iTipWidth = layout.getWidth();
            m_iTipHeight = layout.getHeight();

            m_tipPos = new int[2];
            layout.getLocationOnScreen(m_tipPos);

            m_iLayoutPictureWidth = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._60ssp);
        }

        // The start point is centered on the checkout button. For example, a button center of
        // (500, 1800), a picture width of 120 and a banner height of 100 give a start of (440,
        // 1750). The width is cut to the picture width before animating.
        float posX = (float)m_checkoutPos[0] - m_iLayoutPictureWidth/2;
        float posY = (float)m_checkoutPos[1] - m_iTipHeight/2;

        layout.setX(posX);
        layout.setY(posY);

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = m_iLayoutPictureWidth;
        layout.requestLayout();

        // Timeline: fade in over 0 to 50 ms and move to the banner's y over 0 to 100 ms. Widen and
        // move to the banner's x over 100 to 350 ms, then hold. Shrink and return x over 1300 to
        // 1550 ms, and return y and fade out over 1550 to 1650 ms.
        ValueAnimator alphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimation.setDuration(50);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.addUpdateListener(animation -> layout.setAlpha((Float)animation.getAnimatedValue()));

        ValueAnimator positionYAnimationIn = ValueAnimator.ofInt((int)posY, m_tipPos[1]);
        positionYAnimationIn.setDuration(100);
        positionYAnimationIn.setInterpolator(new DecelerateInterpolator());
        positionYAnimationIn.addUpdateListener(animation -> layout.setY((int)animation.getAnimatedValue()));

        ValueAnimator sizeAnimationIn = ValueAnimator.ofInt(m_iLayoutPictureWidth, m_iTipWidth);
        sizeAnimationIn.setDuration(250);
        sizeAnimationIn.setStartDelay(100);
        sizeAnimationIn.setInterpolator(new DecelerateInterpolator());
        sizeAnimationIn.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params1 = layout.getLayoutParams();
            params1.width = (int)animation.getAnimatedValue();
            layout.requestLayout();
        });

        ValueAnimator positionXAnimationIn = ValueAnimator.ofInt((int)posX, m_tipPos[0]);
        positionXAnimationIn.setDuration(250);
        positionXAnimationIn.setStartDelay(100);
        positionXAnimationIn.setInterpolator(new DecelerateInterpolator());
        positionXAnimationIn.addUpdateListener(animation -> layout.setX((int)animation.getAnimatedValue()));

        ValueAnimator positionXAnimationOut = ValueAnimator.ofInt(m_tipPos[0], (int)posX);
        positionXAnimationOut.setDuration(250);
        positionXAnimationOut.setStartDelay(1300);
        positionXAnimationOut.setInterpolator(new DecelerateInterpolator());
        positionXAnimationOut.addUpdateListener(animation -> layout.setX((int)animation.getAnimatedValue()));

        ValueAnimator sizeAnimationOut = ValueAnimator.ofInt(m_iTipWidth, m_iLayoutPictureWidth);
        sizeAnimationOut.setDuration(250);
        sizeAnimationOut.setStartDelay(1300);
        sizeAnimationOut.setInterpolator(new DecelerateInterpolator());
        sizeAnimationOut.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params1 = layout.getLayoutParams();
            params1.width = (int)animation.getAnimatedValue();
            layout.requestLayout();
        });

        ValueAnimator positionYAnimationOut = ValueAnimator.ofInt(m_tipPos[1], (int)posY);
        positionYAnimationOut.setDuration(100);
        positionYAnimationOut.setStartDelay(1550);
        positionYAnimationOut.setInterpolator(new DecelerateInterpolator());
        positionYAnimationOut.addUpdateListener(animation -> layout.setY((int)animation.getAnimatedValue()));

        ValueAnimator alphaAnimationOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        alphaAnimationOut.setDuration(100);
        alphaAnimationOut.setStartDelay(1550);
        alphaAnimationOut.setInterpolator(new DecelerateInterpolator());
        alphaAnimationOut.addUpdateListener(animation -> layout.setAlpha((Float)animation.getAnimatedValue()));

        AnimatorSet animatorSet = new AnimatorSet();
        // All animators start together; their individual start delays produce the sequence above.
        animatorSet.playTogether(alphaAnimation, positionYAnimationIn, sizeAnimationIn, positionXAnimationIn, positionXAnimationOut, sizeAnimationOut, positionYAnimationOut, alphaAnimationOut);

        animatorSet.start();
    }

    /**
     * Tapping anywhere on the to-go row flips the checkbox, so the row works as a larger touch
     * target.
     */
    private void doToggleToGoCheckbox() {
        m_checkboxToGoOrder.setChecked( !m_checkboxToGoOrder.isChecked() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen from activity state on every creation, wires the overlay, back and
        // checkout handlers, then fills the list via goRoot or selectMenu. It also shows a pending
        // item-added banner and any one-time browse-only alert.
        m_activity = (MainActivity)getActivity();

        m_view = inflater.inflate(R.layout.fragment_order_menu, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Expansion state starts empty on each view creation, so categories open by default only
        // if isCategoryExpanded or the single-category rule in buildItemArray opens them.
        m_activity.m_arrayExpandedCategories = new ArrayList<>();
        m_activity.m_bShowMenuOrderTypeTip = false;

        m_table = m_view.findViewById(R.id.table);

        LinearLayout layoutNavButtons = m_view.findViewById(R.id.nav_buttons);
        m_navButtons = new NavButtons(m_activity, this, NavButtons.NAV_BUTTONS_PARENT_TYPE_ORDER_MENU, layoutNavButtons);

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonCheckout = m_view.findViewById(R.id.checkout);

        TextView checkoutBackground = m_view.findViewById(R.id.checkout_background);
        // The checkout button and its backdrop are hidden when the cart is empty.
        if(m_activity.getCartItemCount() <= 0) {
            checkoutBackground.setVisibility(View.GONE);
            m_buttonCheckout.setVisibility(View.GONE);
        } else {
            int currentColor = m_activity.getThemeColor(R.color.colorTableBackground);
            // Masking with 0xffffff clears the alpha byte. The gradient therefore runs from a
            // fully transparent version of the table background color at the top to the opaque
            // color at the bottom.
            int[] colors = {currentColor & 0xffffff,currentColor};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(0f);
            checkoutBackground.setBackground(gradient);
        }

        // The adapter starts with no rows (getItemCount returns 0) until goRoot or selectMenu
        // below rebuilds it.
        m_tableAdapter = new tableAdapter(null, null);

        m_table.setAdapter(m_tableAdapter);
        // Without an item animator, the inserts and removals made by toggleCategory apply
        // immediately instead of through the RecyclerView's default animations.
        m_table.setItemAnimator(null);

        m_layoutCustomerName = m_view.findViewById(R.id.customer_name);
        m_layoutCheckboxToGoOrder = m_view.findViewById(R.id.layoutTogo);
        m_buttonCustomerNameCancel = m_view.findViewById(R.id.button_cancel_customer_name);
        m_buttonCustomerNameContinue = m_view.findViewById(R.id.button_continue_customer_name);
        m_entryCustomerName = m_view.findViewById(R.id.name);
        m_entryCustomerPhone = m_view.findViewById(R.id.phone);
        m_checkboxToGoOrder = m_view.findViewById(R.id.checkbox_togo);
        // The to-go choice is offered only when both pickup and dine are available.
        // doContinueCustomerName reads this visibility to decide which order-type branch applies.
        if(m_activity.m_bPickupAvailable && m_activity.m_bDineAvailable)
            m_layoutCheckboxToGoOrder.setVisibility(View.VISIBLE);
        else
            m_layoutCheckboxToGoOrder.setVisibility(View.GONE);

        m_layoutCheckboxToGoOrder.setOnClickListener(v -> doToggleToGoCheckbox());

        // Cancel behaves like back: it returns to the menu list if one is showing, otherwise it
        // navigates out of the screen.
        m_buttonCustomerNameCancel.setOnClickListener(v -> order_menu.this.goUp());

        m_buttonCustomerNameContinue.setOnClickListener(v -> doContinueCustomerName());

        // The name overlay is shown only for a house account tied to a single location and only
        // while no order name has been stored.
        if(m_activity.m_iHouseAccountSingleLocationID > 0 && m_activity.m_strOrderName == null)
            doShowCustomerNameWindow();
        else
            doHideCustomerNameWindow();

        // isAdded guards against clicks arriving after the fragment has been detached, when
        // m_activity navigation would be invalid.
        m_buttonBack.setOnClickListener(v -> {
            if(isAdded()) {
                order_menu.this.goUp();
            }
        });

        int textButtonSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._15ssp);
        int textButtonSubSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._10ssp);

        ColorStateList colorTextButtonText = new ColorStateList(new int[][] {new int[] { }}, new int[] { m_activity.getThemeColor(R.color.colorNavButtonText)});

        // Checkout is refused in browse-only mode with a reason chosen by m_bOrderingDisabled.
        // Otherwise it saves the scroll position so that returning from the order view restores
        // the list.
        m_buttonCheckout.setOnClickListener(v -> {
            if(isAdded()) {
                if (m_activity.m_bBrowseMenuOnly) {
                    if(m_activity.m_bOrderingDisabled)
                        m_activity.showMessageBox("Unable To Order", "This location has temporarily disabled ordering.");
                    else
                        m_activity.showMessageBox("Unable To Order", "This location is currently closed.");
                    return;
                }

                //save off scroll state
                if(m_activity.m_iSelectedMenuID == -1) {
                    // At the menu list level the root position is saved and any category position
                    // dropped. Inside a menu only the category position is saved, and the root
                    // position stored when the menu was opened is kept. The class check accepts
                    // only a plain LinearLayoutManager and not a subclass.
                    m_activity.m_oLastOrderMenuCategoryScrollState = null;
                    RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                    if (layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class)
                        m_activity.m_oLastOrderMenuScrollState = layoutManager.onSaveInstanceState();
                    else
                        m_activity.m_oLastOrderMenuScrollState = null;
                } else {
                    RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                    if (layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class)
                        m_activity.m_oLastOrderMenuCategoryScrollState = layoutManager.onSaveInstanceState();
                    else
                        m_activity.m_oLastOrderMenuCategoryScrollState = null;
                }


                // The cart is checked again at click time, so emptying the cart elsewhere yields a
                // toast instead of navigation.
                if (m_activity.getCartItemCount() > 0) {
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER, null, false);
                } else {
                    Toast.makeText(m_activity, "There are no items in your cart!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Adds up quantities, with 1 for items lacking one. For example, items with quantity 2 and
        // with no quantity give 3. The result only picks the button's subtitle.
        int iTotalItems = 0;
        if(m_activity.m_oOrder != null) {
            JSONArray arrayListItems = m_activity.m_oOrder.optJSONArray("items");
            if(arrayListItems != null) {
                for (int i = 0; i < arrayListItems.length(); i++) {
                    JSONObject item = arrayListItems.optJSONObject(i);
                    iTotalItems += item.optInt("quantity", 1);
                }
            }
        }

        String buttonText = "VIEW MY ORDER";
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(buttonText, new TextAppearanceSpan(null, Typeface.NORMAL, textButtonSize, colorTextButtonText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(iTotalItems > 0) {
            ssb.append(String.format(Locale.US, "\nItems in order: %d", iTotalItems), new TextAppearanceSpan(null, Typeface.NORMAL, textButtonSubSize, colorTextButtonText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.append("\n(order is empty)", new TextAppearanceSpan(null, Typeface.NORMAL, textButtonSubSize, colorTextButtonText, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        m_buttonCheckout.setText(ssb, TextView.BufferType.SPANNABLE);

        m_activity.getString("username");

        // A saved menu is reopened only when the activity knows there are several menus
        // (m_iSingleMenu is neither 1 nor -1) and a menu id was selected. Otherwise goRoot
        // recomputes everything.
        boolean bSelectMenu = m_activity.m_iSingleMenu != 1 && m_activity.m_iSelectedMenuID != -1 && m_activity.m_iSingleMenu != -1;
        if (!bSelectMenu)
            goRoot(true);
        else {
            JSONArray menus = m_activity.m_oCurrentMenu != null ? m_activity.m_oCurrentMenu.optJSONArray("menus") : null;
            // Reselects with bSetInitialPos true, so no scroll state is overwritten and
            // buildItemArray can restore the saved category position. If the saved id is no longer
            // in the menu list, nothing is selected and the list stays empty.
            for (int i = 0; menus != null && i < menus.length(); i++) {
                JSONObject menu = menus.optJSONObject(i);
                if (menu != null && menu.optInt("menu_id", -1) == m_activity.m_iSelectedMenuID)
                    selectMenu(m_activity.m_iSelectedMenuID, true, true, menu.optBoolean("collapsed_categories", false));
            }
        }

        // A non-null m_strItemAdded means an item was just added elsewhere. The banner shows the
        // item name above an italic caption.
        final RelativeLayout layout = m_view.findViewById(R.id.item_added_layout);
        if(m_activity.m_strItemAdded != null) {
            ColorStateList colorTextHeader = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorGroupButtonText)});

            final TextView textView = m_view.findViewById(R.id.item_added);

            int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
            int textSubSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);


            ssb = new SpannableStringBuilder();
            ssb.append(String.format(Locale.US, "%s \n", m_activity.m_strItemAdded), new TextAppearanceSpan(null, Typeface.NORMAL, textSize, colorTextHeader, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("Item Added to Your Order", new TextAppearanceSpan(null, Typeface.ITALIC, textSubSize, colorTextHeader, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(ssb, TextView.BufferType.SPANNABLE);

            final ImageView imageView = m_view.findViewById(R.id.item_added_image);
            // Uses the cached item picture when available, otherwise a generic receipt icon. A
            // missing picture gets the same fallback.
            if(m_activity.m_strItemAddedImage != null) {
                Bitmap bitmap = m_activity.getCachedImage(m_activity.m_strItemAddedImage);
                if(bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageResource(R.mipmap.button_receipt);
            } else {
                imageView.setImageResource(R.mipmap.button_receipt);
            }

            // The banner is made visible at zero alpha so that doShowItemAdded, posted 300 ms
            // later, can fade it in.
            layout.setAlpha(0);
            layout.setVisibility(View.VISIBLE);

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::doShowItemAdded, 300);

            // Cleared so the banner appears only once per added item, even if the view is
            // recreated.
            m_activity.m_strItemAdded = null;
        } else {
            layout.setVisibility(View.GONE);
        }

        // Controls start disabled and are re-enabled 500 ms after creation by the handler posted
        // below.
        enableControls(false);

        // The browse-only explanation is shown at most once, tracked by the activity's
        // m_bBrowseMenuOnlyAlerted flag.
        if(m_activity.m_bBrowseMenuOnly && !m_activity.m_bBrowseMenuOnlyAlerted) {
            if(m_activity.m_bOrderingDisabled)
                m_activity.showMessageBox("Browsing Menu", "This location has temporarily disabled ordering. Even though you can't order from here at the moment, feel free to browse the menu!");
            else
                m_activity.showMessageBox("Browsing Menu", "This location is currently closed. Even though you can't order from here at the moment, feel free to browse the menu!");
            m_activity.m_bBrowseMenuOnlyAlerted = true;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> enableControls(true), 500);


        return m_view;
    }

    /**
     * Switches back, checkout, list clickability and the nav buttons together. The nav buttons
     * follow through their own enableControls.
     */
    public void enableControls(boolean bEnabled) {
        m_buttonBack.setEnabled(bEnabled);
        m_buttonCheckout.setEnabled(bEnabled);
        m_table.setClickable(bEnabled);

        m_navButtons.enableControls(bEnabled);
    }

    /**
     * Clears the menu selection and decides the list level. With exactly one menu it sets
     * m_iSingleMenu to 1 and opens that menu directly. With any other count, including zero, it
     * sets m_iSingleMenu to 0 and lists the menus. Without a "menus" array m_iSingleMenu stays -1
     * and the list is not rebuilt.
     */
    private void goRoot(boolean bSetInitialPos) {
        m_activity.m_iSingleMenu = -1;
        m_activity.m_iSelectedMenuID = -1;
        m_activity.m_arrayMenuItems = null;
        if(m_activity.m_oCurrentMenu != null) {
            JSONArray menus = m_activity.m_oCurrentMenu.optJSONArray("menus");
            if (menus != null) {
                // With one menu, goUp can never return to a menu list, because it goes back only
                // when m_iSingleMenu is 0.
                if (menus.length() == 1) {
                    m_activity.m_iSingleMenu = 1;
                    JSONObject theMenu = menus.optJSONObject(0);
                    if (theMenu != null) {
                        selectMenu(theMenu.optInt("menu_id"), true, bSetInitialPos, theMenu.optBoolean("collapsed_categories", false));
                    }
                } else {
                    TextView title = m_view.findViewById(R.id.title);
                    title.setText("Select a Menu");
                    m_activity.m_iSingleMenu = 0;
                    m_tableAdapter.rebuildItemsArray(menus, null);
                }
            }
        }
    }

    /**
     * Depth-first search through header rows: rows with no id, or rows marked
     * ROW_TYPE_AFTER_LAST_ITEM. It recurses into their "items" and returns the first header whose
     * category_id matches. With retreiveParent true it returns the enclosing header instead, which
     * is null for a top-level match.
     */
    private JSONObject getCategory(JSONArray arrayItems, int category_id, boolean retreiveParent, JSONObject parent) {
        for (int j = 0; j < arrayItems.length(); j++) {
            JSONObject object = arrayItems.optJSONObject(j);
            int id = object.optInt("id", -1);
            int row_type = object.optInt("row_type", -1);
            // Item rows (id present) are skipped, so only category-like rows are matched or
            // descended into.
            if (id == -1 || row_type == ROW_TYPE_AFTER_LAST_ITEM) {
                int iCategoryId = object.optInt("category_id", -1);
                if(iCategoryId == category_id)
                    if(retreiveParent)
                        return parent;
                    else
                        return object;

                else {
                    JSONArray arrayCategoryItems = object.optJSONArray("items");
                    if(arrayCategoryItems != null) {
                        JSONObject foundItem = getCategory(arrayCategoryItems, category_id, retreiveParent, object);
                        if(foundItem != null)
                            return foundItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Flattens the current menu's categories into one array, each category followed by its items.
     * For example, categories A[1, 2] and B[3] give [A, 1, 2, B, 3]. Returns null when there is no
     * current menu or no "menu" array.
     */
    private JSONArray getMenuItems() {
        if(m_activity.m_oCurrentMenu != null) {
            JSONArray menuCategories = m_activity.m_oCurrentMenu.optJSONArray("menu");
            if(menuCategories != null) {
                JSONArray arrayItems = new JSONArray();
                for(int i=0; i<menuCategories.length(); i++) {
                    JSONObject category = menuCategories.optJSONObject(i);
                    arrayItems.put(category);
                    JSONArray itemList = category.optJSONArray("items");
                    if(itemList != null) {
                        for (int j = 0; j < itemList.length(); j++) {
                            arrayItems.put(itemList.optJSONObject(j));
                        }
                    }
                }
                return arrayItems;
            }
        }
        return null;
    }

    /**
     * Returns the category_id of the category enclosing the given one. It returns -1 when the
     * category is not found or is at top level, since getCategory then gives null.
     */
    private int getParentCategoryID(int id) {
        if(m_activity.m_oCurrentMenu != null) {
            JSONArray arrayCategories = m_activity.m_oCurrentMenu.optJSONArray("menu");
            if(arrayCategories != null) {
                JSONObject categoryItem = getCategory(arrayCategories, id, true, null);
                if(categoryItem != null)
                    return categoryItem.optInt("category_id");
            }
        }
        return -1;
    }

    /**
     * Opens the menu with the given id: it sets the collapse mode and title, stores the menu id
     * and its item-id list on the activity, and rebuilds the adapter with all categories filtered
     * by that list. If no menu matches, nothing changes.
     */
    private void selectMenu(int iMenuID, boolean bRebuildItems, boolean bSetInitialPos, boolean bCollapsedCategories) {
        if(m_activity.m_oCurrentMenu != null) {
            JSONArray arrayMenuLevel = m_activity.m_oCurrentMenu.optJSONArray("menus");
            if(arrayMenuLevel != null) {
                for(int i=0; i<arrayMenuLevel.length(); i++) {
                    JSONObject menu = arrayMenuLevel.optJSONObject(i);
                    if(menu != null) {
                        int iThisMenuID = menu.optInt("menu_id", -1);
                        if(iThisMenuID != -1 && iThisMenuID == iMenuID) {
                            m_bCollapsedCategories = bCollapsedCategories;
                            TextView title = m_view.findViewById(R.id.title);
                            title.setText(menu.optString("name", "Menu"));
                            m_activity.m_iSelectedMenuID = iMenuID;
                            m_activity.m_arrayMenuItems = menu.optJSONArray("items");
                            // When a menu is opened by a tap (bSetInitialPos false), the current
                            // menu-list position is saved for the way back and any old category
                            // position is discarded. The menu therefore opens at the top.
                            if(!bSetInitialPos) {
                                m_activity.m_oLastOrderMenuCategoryScrollState = null;
                                RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                                if(layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class)
                                    m_activity.m_oLastOrderMenuScrollState = layoutManager.onSaveInstanceState();
                                else
                                    m_activity.m_oLastOrderMenuScrollState = null;
                            }
                            // The flattened list holds every category of the current menu, and
                            // m_arrayMenuItems limits which items appear. Categories with no items
                            // in that list are left out.
                            JSONArray menuItems = getMenuItems();
                            m_tableAdapter.rebuildItemsArray(menuItems, m_activity.m_arrayMenuItems);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a tap on a category bar. It finds the header row, flips its arrow, then asks the
     * adapter to expand or collapse it. If the header is not laid out on screen the tap does
     * nothing.
     */
    private void selectCategory(int iCategoryID, JSONObject category) {
        int position = m_tableAdapter.getPositionForCategory(iCategoryID);
        if(position == -1)
            return;

        LinearLayoutManager layoutManager = (LinearLayoutManager)m_table.getLayoutManager();
        View view = null;
        if(layoutManager != null)
            view = layoutManager.findViewByPosition(position);
        if(view == null)
            return;

        ImageView imageView = view.findViewById(R.id.arrow);
        // The arrow is set from the state before toggling: a collapsed category gets arrow_down
        // because it is about to open, and an open one gets arrow_left.
        if(!m_activity.isCategoryExpanded(iCategoryID, m_bCollapsedCategories))
            imageView.setImageResource(R.mipmap.arrow_down);
        else
            imageView.setImageResource(R.mipmap.arrow_left);

        m_tableAdapter.toggleCategory(iCategoryID);
    }

    /**
     * Inside a menu, when several menus exist, back returns to the menu list. In every other case
     * it leaves the screen through the activity's navigation.
     */
    private void goUp() {
        if(m_activity.m_iSingleMenu == 0 && m_activity.m_iSelectedMenuID != -1)
            goRoot(false);
        else
            m_activity.m_nav.doNavigateUp();
    }

    /**
     * Adapter over flat row objects. Rows are menus, category headers, items, the store row or
     * other typed rows, and each row's kind is derived in getRowType. It keeps the shown rows
     * separately from the full filtered set so that categories can be expanded without rebuilding.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * m_items holds the rows currently shown. m_allitems holds every item row that passed the
         * menu filter, whether or not its category is open, plus the store row when present.
         * toggleCategory copies rows from m_allitems into m_items.
         */
        List<JSONObject> m_items;
        List<JSONObject> m_allitems;

        /**
         * A null array leaves both lists null, so the adapter reports zero rows until
         * rebuildItemsArray runs.
         */
        private tableAdapter(JSONArray arrayItems, JSONArray arrayFilteredItems) {
            super();
            if (arrayItems == null)
                return;
            buildItemArray(arrayItems, arrayFilteredItems);
        }

        /**
         * Linear scan for the first header row (no id, or ROW_TYPE_AFTER_LAST_ITEM) with the given
         * category_id; returns -1 when none is shown.
         */
        int getPositionForCategory(int id) {
            for(int i=0; i<m_items.size(); i++) {
                JSONObject item = m_items.get(i);
                int iItemID = item.optInt("id", -1);
                int iRowType = item.optInt("row_type", -1);
                if(iItemID == -1 || iRowType == ROW_TYPE_AFTER_LAST_ITEM) {
                    int iCategoryID = item.optInt("category_id", -1);
                    if (iCategoryID == id)
                        return i;
                }
            }
            return -1;
        }

        /**
         * Finds the category header, flips its expansion state on the activity, then either
         * inserts that category's items after the header or removes the rows that follow it,
         * notifying each position.
         */
        void toggleCategory(int categoryID) {
            boolean bInCategory = false;
            for(int i=0; i<m_items.size(); i++) {
                JSONObject item = m_items.get(i);
                if (!bInCategory) {
                    int iItemID = item.optInt("id", -1);
                    int iRowType = item.optInt("row_type", -1);
                    if(iItemID == -1 || iRowType == ROW_TYPE_AFTER_LAST_ITEM) {
                        int iCategoryID = item.optInt("category_id", -1);
                        if (iCategoryID == categoryID) {
                            boolean bExpanded = m_activity.isCategoryExpanded(categoryID, m_bCollapsedCategories);
                            m_activity.setCategoryExpanded(categoryID, !bExpanded, m_bCollapsedCategories);

                            // Expanding: every item in m_allitems with this category_id is
                            // inserted after the header in m_allitems order. For example, a header
                            // at position 3 with two items puts them at 4 and 5.
                            if (!bExpanded) {
                                //looop down the all-items array and add into the filtered-items array for each item in this category
                                int currentIndex = i;
                                for(JSONObject catitem : m_allitems) {
                                    int iThisItemID = catitem.optInt("id", -1);
                                    if(iThisItemID != -1 ) {
                                        int iThisCategoryID = catitem.optInt("category_id", -1);
                                        if(iThisCategoryID == categoryID) {
                                            m_items.add(currentIndex+1, catitem);
                                            notifyItemInserted(currentIndex+1);
                                            currentIndex++;
                                        }
                                    }
                                }

                                //scroll item to the top of the screen

                                if(smoothScroller == null) {
                                    // SNAP_TO_START aligns the header with the top of the list.
                                    // The speed is 100 / densityDpi ms per pixel, about 0.21 ms
                                    // per pixel at 480 dpi.
                                    smoothScroller = new LinearSmoothScroller(m_activity) {
                                        @Override
                                        protected int getVerticalSnapPreference() {
                                            return LinearSmoothScroller.SNAP_TO_START;
                                        }

                                        @Override
                                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                            return 100f / displayMetrics.densityDpi;
                                        }
                                    };
                                }
                                // Targets the header's position i, so the newly opened category
                                // scrolls to the top.
                                smoothScroller.setTargetPosition(i);
                                RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                                if(layoutManager != null)
                                    layoutManager.startSmoothScroll(smoothScroller);

                                return;
                            } else {
                                // Collapsing: the rows after the header are now consumed by the
                                // branch below.
                                bInCategory = true;
                            }
                        }
                    }

                } else {
                    // Removes following rows while their category_id matches and stops at the
                    // first row of another category, including the next header. Decrementing i
                    // keeps the scan on the row that shifted into the removed slot.
                    int iCategoryID = item.optInt("category_id", -1);
                    if(iCategoryID != categoryID)
                        return;

                    m_items.remove(i);
                    notifyItemRemoved(i);

                    i--;
                }
            }
        }

        void rebuildItemsArray(JSONArray arrayItems, JSONArray arrayFilteredItems) {
            buildItemArray(arrayItems, arrayFilteredItems);
        }

        /**
         * Linear membership test of an item id in the menu's id list. A null list counts as "not
         * in menu", so no item rows are built without a filter.
         */
        boolean isInMenuItems(int item_id, JSONArray arrayFilteredItems) {
            if(arrayFilteredItems == null)
                return false;
            for(int i=0; i<arrayFilteredItems.length(); i++) {
                int iMenuItemID = arrayFilteredItems.optInt(i, -1);
                if(item_id == iMenuItemID)
                    return true;
            }
            return false;
        }

        /**
         * Rebinds rows whose picture matches the URL. Image-bearing menu, category and item rows
         * compare their own "image" field, and the store row compares the current store's location
         * URL. Rows without images are never refreshed here.
         */
        void updateImage(String imageURL) {
            for (int i = 0; i < m_items.size(); i++) {
                JSONObject item = m_items.get(i);
                int iRowType = getRowType(item);
                if(iRowType == ROW_TYPE_MENU || iRowType == ROW_TYPE_CATEGORY || iRowType == ROW_TYPE_ITEM || iRowType == ROW_TYPE_CATEGORY_EXPANDED) {
                    String strImageURL = item.optString("image");
                    if(imageURL.equals(strImageURL))
                        m_tableAdapter.notifyItemChanged(i);
                } else if(iRowType == ROW_TYPE_STORE_AND_ORDER_TYPE) {
                    String strStoreURL = m_activity.getLocationBitmapURL(m_activity.m_iCurrentStore);
                    if(imageURL.equals(strStoreURL))
                        m_tableAdapter.notifyItemChanged(i);
                }
            }
        }

        /**
         * Counts filtered items under a list, recursing into rows without an id that carry
         * "items". For example, [A{items:[1,2]}, B{items:[3]}] with filter [1, 3] gives 2. With a
         * null filter it returns the list's top-level length without recursing.
         */
        int getSubitemCount(JSONArray arrayItems, JSONArray arrayFilteredItems) {
            if(arrayFilteredItems == null)
                return arrayItems.length();

            int iCount = 0;
            for(int i=0;i<arrayItems.length();i++) {
                JSONObject item = arrayItems.optJSONObject(i);
                if(item != null) {
                    int iItemID = item.optInt("id", -1);
                    if(iItemID != -1) {
                        if (isInMenuItems(iItemID, arrayFilteredItems))
                            iCount++;
                    } else {
                        JSONArray arrayCategoryItems = item.optJSONArray("items");
                        if (arrayCategoryItems != null) {
                            int iSubCategoryCount = getSubitemCount(arrayCategoryItems, arrayFilteredItems);
                            iCount += iSubCategoryCount;
                        }
                    }
                }
            }
            return iCount;
        }

        /**
         * Rebuilds both row lists from scratch. It optionally adds the store row, opens the only
         * category that has filtered items, fills the rows, notifies, then restores or resets the
         * scroll position.
         */
        private void buildItemArray(JSONArray arrayItems, JSONArray arrayFilteredItems) {

            // Every old position is reported removed, from last to first, before the lists are
            // replaced.
            boolean bReset = m_items != null;
            if(bReset) {
                int i = m_items.size()-1;
                while(i >= 0) {
                    notifyItemRemoved(i);
                    --i;
                }
                m_items = null;
            }
            m_items = new ArrayList<>();

            m_allitems = new ArrayList<>();

            // The store and order-type row is first unless the account is a house account tied to
            // one location.
            if(m_activity.m_iHouseAccountSingleLocationID <= 0) {
                JSONObject item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_STORE_AND_ORDER_TYPE);
                m_items.add(item);
                m_allitems.add(item);
            }

            //check to see it if we can just expand the categories
            int singleExpandedCategory = -1;
            // Looks for exactly one top-level category with filtered items. A second such category
            // resets the result to -1 and stops the search, so auto-expansion happens only when a
            // menu has a single non-empty category.
            for(int i=0; i<arrayItems.length(); i++) {
                JSONObject item = arrayItems.optJSONObject(i);
                if(item != null) {
                    int iItemID = item.optInt("id", -1);
                    if(iItemID == -1) {
                        JSONArray arrayCategoryItems = item.optJSONArray("items");
                        if (arrayCategoryItems != null && arrayCategoryItems.length() > 0) {
                            if (getSubitemCount(arrayCategoryItems, arrayFilteredItems) > 0) {
                                if (singleExpandedCategory != -1) {
                                    singleExpandedCategory = -1;
                                    break;
                                }
                                singleExpandedCategory = item.optInt("category_id", -1);
                            }
                        }
                    }
                }
            }
            // Only positive ids are expanded, so a lone category with id 0 or without an id stays
            // as it is.
            if(singleExpandedCategory > 0) {
                m_activity.setCategoryExpanded(singleExpandedCategory, true, m_bCollapsedCategories);
            }

            // Walks the flat list in order. Filtered items are always kept in m_allitems but are
            // shown only when their category is expanded. Headers are shown only if they contain
            // at least one filtered item.
            int lastVisibleCategoryId = -1;
            for(int i=0; i<arrayItems.length(); i++) {
                JSONObject item = arrayItems.optJSONObject(i);
                if (item != null) {
                    int iItemID = item.optInt("id", -1);
                    if (iItemID != -1) {
                        if (isInMenuItems(iItemID, arrayFilteredItems)) {
                            int iCategoryID = item.optInt("category_id", -1);

                            if(m_activity.isCategoryExpanded(iCategoryID, m_bCollapsedCategories)) {
                                m_items.add(item);
                                lastVisibleCategoryId = iCategoryID;
                            }

                            m_allitems.add(item);
                        }
                    } else {
                        JSONArray arrayCategoryItems = item.optJSONArray("items");
                        if (arrayCategoryItems != null) {
                            if(lastVisibleCategoryId != -1) {
                                lastVisibleCategoryId = -1;
                            }

                            if (getSubitemCount(arrayCategoryItems, arrayFilteredItems) > 0) {
                                m_items.add(item);
                            }
                        }

                    }
                }
            }

            // A full data-set change follows the per-row removals above, so the RecyclerView
            // rebinds everything.
            notifyDataSetChanged();

            // Inside a menu, a saved category position is restored once and then cleared; at the
            // menu list, the saved root position is used the same way. Without a saved state the
            // list jumps to the top.
            if(m_activity.m_iSelectedMenuID > 0) {
                if(m_activity.m_oLastOrderMenuCategoryScrollState != null) {
                    //restore the saved scroll position
                    RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                    if(layoutManager != null)
                        layoutManager.onRestoreInstanceState(m_activity.m_oLastOrderMenuCategoryScrollState);
                    m_activity.m_oLastOrderMenuCategoryScrollState = null;
                } else
                    m_table.scrollToPosition(0);
            } else {
                if (m_activity.m_oLastOrderMenuScrollState != null) {
                    RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                    if (layoutManager != null)
                        layoutManager.onRestoreInstanceState(m_activity.m_oLastOrderMenuScrollState);
                    m_activity.m_oLastOrderMenuScrollState = null;
                } else
                    m_table.scrollToPosition(0);
            }

            // Replays the RecyclerView's layout animation, if one is configured, for the rebuilt
            // rows.
            m_table.scheduleLayoutAnimation();
        }

        /**
         * An explicit row_type wins. Otherwise a row with an id is an item; a row with a
         * category_id and an "items" array is a category (expanded or not); anything else is a
         * menu. Each is split by whether its "image" string is non-empty.
         */
        private int getRowType(JSONObject item) {
            int iRowType = item.optInt("row_type", ROW_TYPE_UNKNOWN);
            if(iRowType != ROW_TYPE_UNKNOWN)
                return iRowType;

            int iItemID = item.optInt("id", -1);
            if(iItemID != -1) {
                String szImage = item.optString("image");
                if(szImage.length() > 0)
                    return ROW_TYPE_ITEM;
                return ROW_TYPE_ITEM_NOIMAGE;
            }

            int iCategoryID = item.optInt("category_id", -1);
            JSONArray arraySubItems = item.optJSONArray("items");
            if(iCategoryID != -1 && arraySubItems != null) {
                String szImage = item.optString("image");
                if (szImage.length() > 0) {
                    if(m_activity.isCategoryExpanded(iCategoryID, m_bCollapsedCategories))
                        return ROW_TYPE_CATEGORY_EXPANDED;
                    return ROW_TYPE_CATEGORY;
                }
                if(m_activity.isCategoryExpanded(iCategoryID, m_bCollapsedCategories))
                    return ROW_TYPE_CATEGORY_NOIMAGE_EXPANDED;
                return ROW_TYPE_CATEGORY_NOIMAGE;
            }

            String szImage = item.optString("image");
            if(szImage.length() > 0)
                return ROW_TYPE_MENU;
            return ROW_TYPE_MENU_NOIMAGE;
        }

        /**
         * A null row falls back to ROW_TYPE_UNKNOWN, which onCreateViewHolder serves with the
         * default header cell.
         */
        @Override
        public int getItemViewType(int position) {
            final JSONObject item = m_items.get(position);
            if(item != null)
                return getRowType(item);

            return ROW_TYPE_UNKNOWN;
        }

        /**
         * Inflates the cell layout for each row kind, applies the theme with the table background
         * color and wraps it in the matching cell holder. The store row is also configured here
         * once per holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType){
            final LayoutInflater inflater = LayoutInflater.from(parentViewGroup.getContext());
            switch (viewType) {
                case ROW_TYPE_MENU:
                {
                    View view = inflater.inflate(R.layout.cell_menu_menu, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellMenu(view, m_activity);
                }
                case ROW_TYPE_CATEGORY:
                case ROW_TYPE_CATEGORY_EXPANDED:
                {
                    View view;
                    // In collapsed-category mode both image and no-image categories use the same
                    // bar layout with an arrow, and the category picture is not shown.
                    if (m_bCollapsedCategories)
                        view = inflater.inflate(R.layout.cell_menu_category_noimage2, parentViewGroup, false);
                    else
                        view = inflater.inflate(R.layout.cell_menu_category, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellMenuCategory(view, m_activity);
                }
                case ROW_TYPE_ITEM:
                {
                    View view = inflater.inflate(R.layout.cell_menu_item, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellMenuItem(view, m_activity);
                }
                case ROW_TYPE_MENU_NOIMAGE:
                {
                    View view = inflater.inflate(R.layout.cell_menu_menu_noimage, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellMenuNoImage(view, m_activity);
                }
                case ROW_TYPE_CATEGORY_NOIMAGE:
                case ROW_TYPE_CATEGORY_NOIMAGE_EXPANDED:
                {
                    View view;
                    if (m_bCollapsedCategories)
                        view = inflater.inflate(R.layout.cell_menu_category_noimage2, parentViewGroup, false);
                    else
                        view = inflater.inflate(R.layout.cell_menu_category_noimage, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellMenuCategoryNoImage(view, m_activity);
                }
                case ROW_TYPE_ITEM_NOIMAGE:
                {
                    View view = inflater.inflate(R.layout.cell_menu_item_noimage, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellMenuItemNoImage(view, m_activity);
                }
                case ROW_TYPE_STORE_AND_ORDER_TYPE:
                {
                    View view = inflater.inflate(R.layout.cell_menu_order_type_and_store, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    final FragmentCellMenuLocation cellLocation = new FragmentCellMenuLocation(view, m_activity);

                    // With a single configured location, the store details part of the cell is
                    // hidden.
                    if(m_activity.m_iSingleLocationID > 0) {
                        RelativeLayout content = view.findViewById(R.id.content);
                        content.setVisibility(View.GONE);
                    }

                    RelativeLayout layoutOrderType = view.findViewById(R.id.order_type);

                    // The order-type area is hidden when there is no username, when the username
                    // equals the fixed string compared here, or in browse-only mode.
                    String strUsername = m_activity.getString("username");
                    if (strUsername == null || strUsername.equals("newuser@orderapp.example") || m_activity.m_bBrowseMenuOnly) {
                        layoutOrderType.setVisibility(View.GONE);
                        layoutOrderType.setClickable(false);
                    } else {
                        // The order type is changeable when dine is unavailable, when dine choices
                        // exist, or when the location does not offer exactly one service.
                        // Otherwise the "change" label is hidden and taps are ignored.
                        if(!m_activity.m_bDineAvailable || (m_activity.m_arrayDineChoices != null && m_activity.m_arrayDineChoices.length() > 0) || m_activity.getCurrentLocationServicesCount() != 1) {
                            layoutOrderType.setOnClickListener(v -> m_activity.changeOrderType());
                            layoutOrderType.setClickable(true);

                            // The tip runs once per request because the activity flag is cleared
                            // here. It runs when this holder is created, not on later rebinds.
                            if(m_activity.m_bShowMenuOrderTypeTip) {
                                m_activity.m_bShowMenuOrderTypeTip = false;

                                final TextView textTip = view.findViewById(R.id.tip_text);
                                String szPickup = null;
                                String szDelivery = null;
                                String szCurbside = null;
                                String szTableside = null;
                                // Fills up to four name slots in the order pickup, delivery,
                                // curbside, tableside, shifting each available service into the
                                // first empty slot. With delivery and dine only, the slots become
                                // "delivery" and "tableside".
                                if(m_activity.m_bPickupAvailable) {
                                    szPickup = "pick-up";
                                }
                                if(m_activity.m_bDeliveryAvailable || m_activity.m_bLocalDeliveryAvailable || m_activity.m_bShippingAvailable) {
                                    szDelivery = "delivery";
                                    if(szPickup == null) {
                                        szPickup = "delivery";
                                        szDelivery= null;
                                    }
                                }
                                if(m_activity.m_bCurbsideAvailable) {
                                    szCurbside = "curbside";
                                    if(szPickup == null) {
                                        szPickup = "curbside";
                                        szCurbside = null;
                                    } else if(szDelivery == null) {
                                        szDelivery = "curbside";
                                        szCurbside = null;
                                    }
                                }
                                if(m_activity.m_bDineAvailable) {
                                    szTableside = "tableside";
                                    if(szPickup == null) {
                                        szPickup = "tableside";
                                        szTableside = null;
                                    } else if(szDelivery == null) {
                                        szDelivery = "tableside";
                                        szTableside = null;
                                    } else if(szCurbside == null) {
                                        szCurbside = "tableside";
                                        szTableside = null;
                                    }
                                }

                                // The number of filled slots picks the sentence. The
                                // delivery-and-dine case above gives "Tap above to change delivery
                                // or tableside options."
                                String szTextTip;
                                if(szTableside == null) {
                                    if(szCurbside == null) {
                                        if(szDelivery == null) {
                                            if(szPickup == null)
                                                szTextTip = "Tap above to change order options.";
                                            else
                                                szTextTip = String.format(Locale.US, "Tap above to change %s options.", szPickup);
                                        } else {
                                            szTextTip = String.format(Locale.US, "Tap above to change %s or %s options.", szPickup, szDelivery);
                                        }
                                    } else {
                                        szTextTip = String.format(Locale.US, "Tap above to change %s, %s or %s options.", szPickup, szDelivery, szCurbside);
                                    }
                                } else {
                                    szTextTip = String.format(Locale.US, "Tap above to change %s, %s, %s or %s options.", szPickup, szDelivery, szCurbside, szTableside);
                                }

                                textTip.setText(szTextTip);

                                // The tip grows from 0 to 45sdp high over 250 ms after a 750 ms
                                // delay, then shrinks back to 0 starting at 4000 ms.
                                final int[] values = {0, m_activity.getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._45sdp)};
                                final int[] values2 = {m_activity.getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._45sdp), 0};

                                final RelativeLayout layoutTip = view.findViewById(R.id.tip);

                                ValueAnimator sizeAnimation = ValueAnimator.ofInt(values);
                                sizeAnimation.setDuration(250);
                                sizeAnimation.setStartDelay(750);
                                sizeAnimation.setInterpolator(new DecelerateInterpolator());
                                sizeAnimation.addUpdateListener(animation -> {
                                    ViewGroup.LayoutParams params = layoutTip.getLayoutParams();
                                    params.height = (int)animation.getAnimatedValue();
                                    layoutTip.requestLayout();
                                });

                                ValueAnimator sizeAnimation2 = ValueAnimator.ofInt(values2);
                                sizeAnimation2.setDuration(250);
                                sizeAnimation2.setStartDelay(4000);
                                sizeAnimation2.setInterpolator(new DecelerateInterpolator());
                                sizeAnimation2.addUpdateListener(animation -> {
                                    ViewGroup.LayoutParams params = layoutTip.getLayoutParams();
                                    params.height = (int)animation.getAnimatedValue();
                                    layoutTip.requestLayout();
                                });

                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playTogether(sizeAnimation, sizeAnimation2);


                                animatorSet.start();
                                // Records on the activity that the order-type tip has been shown.
                                m_activity.setBoolean("order_type_tip", true);

                            }
                        } else {
                            final TextView textChange = view.findViewById(R.id.change);
                            textChange.setVisibility(View.GONE);
                            layoutOrderType.setClickable(false);
                        }
                    }


                    // Writes the selected location's name and address into the store text, and
                    // leaves it unchanged when no location is selected.
                    setStoreText(m_activity.m_oSelectedLocation, view.findViewById(R.id.store)); //current store name, address

                    final ImageView image = view.findViewById(R.id.image);
                    // When no bitmap is ready, getCachedImage is called with the store's URL and
                    // the image is set to null for now. A later broadcast naming that URL makes
                    // updateImage rebind this row.
                    Bitmap bitmap = m_activity.getLocationBitmap(m_activity.m_iCurrentStore);
                    if(bitmap == null)
                        m_activity.getCachedImage(m_activity.getLocationBitmapURL(m_activity.m_iCurrentStore));
                    image.setImageBitmap(bitmap);

                    return cellLocation;
                }
                case ROW_TYPE_AFTER_LAST_ITEM:
                {
                    View view = inflater.inflate(R.layout.cell_after_last_menu_item, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    return new FragmentCellBlank(view);
                }
                // Header rows and unknown kinds use the header cell with its link hidden.
                default:
                {
                    View view = inflater.inflate(R.layout.cell_header, parentViewGroup, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity,R.color.colorTableBackground));

                    FragmentCellHeader header = new FragmentCellHeader(view, m_activity);

                    header.setLinkVisibility(false);

                    return header;
                }
            }
        }

        /**
         * Finds the price entry for the selected menu in the item's default size. Returns null
         * when the item has no size data or no price for this menu.
         */
        private JSONObject getItemPrice(JSONObject item) {
            JSONObject size = item.optJSONObject("size");
            if(size == null)
                return null;

            int defaultSizeID = size.optInt("default", -1);
            JSONArray sizeChoiceArray = size.optJSONArray("choices");
            if(sizeChoiceArray == null)
                return null;

            for(int i=0; i<sizeChoiceArray.length(); i++) {
                JSONObject sizeChoice = sizeChoiceArray.optJSONObject(i);
                if(sizeChoice != null) {
                    int sizeChoiceID = sizeChoice.optInt("id", -1);
                    // With no default size (-1) any size choice qualifies, so the first choice
                    // that has a price for this menu is used.
                    if (sizeChoiceID == defaultSizeID || defaultSizeID == -1) {
                        JSONArray priceArray = sizeChoice.optJSONArray("prices");
                        if (priceArray != null) {
                            for(int j=0; j<priceArray.length(); j++) {
                                JSONObject price = priceArray.optJSONObject(j);
                                if (price != null) {
                                    // A price without menu_id reads as 0 and so never matches a
                                    // real selected menu id.
                                    int menuID = price.optInt("menu_id");
                                    if (menuID == m_activity.m_iSelectedMenuID) {
                                        return price;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Binds one row by its derived kind. getItemViewType uses the same getRowType, so the
         * holder cast in each case matches what onCreateViewHolder created.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject item  = m_items.get(position);
            int iRowType = getRowType(item);
            switch (iRowType) {
                case ROW_TYPE_HEADER:
                {
                    FragmentCellHeader fragment = (FragmentCellHeader)holder;
                    fragment.setText(item.optString("text"));
                    break;
                }
                case ROW_TYPE_MENU:
                {
                    FragmentCellMenu fragment = (FragmentCellMenu) holder;
                    fragment.setText(item.optString("name"), item.optString("days"),
                            item.optString("start_time"), item.optString("end_time"));
                    // The count shown on a menu card is the number of items of the current menu's
                    // categories that are in this menu's item list.
                    fragment.setCount(getSubitemCount(m_activity.m_oCurrentMenu.optJSONArray("menu"), item.optJSONArray("items")));
                    String strImageURL = item.optString("image");
                    fragment.setImage(strImageURL.length() > 0 ? m_activity.getCachedImage(strImageURL) : null);

                    final int iMenuID = item.optInt("menu_id", -1);

                    final boolean bMenuCollapsed = item.optBoolean("collapsed_categories", false);

                    RelativeLayout card = fragment.getCellView().findViewById(R.id.card);
                    if(m_activity.m_themeCard != null) {
                        // newDrawable gives each card its own drawable built from the theme card's
                        // shared constant state.
                        Drawable.ConstantState constantState = m_activity.m_themeCard.getConstantState();
                        if(constantState != null)
                            card.setBackground(constantState.newDrawable());
                    }
                    card.setClickable(true);
                    // Opening a menu from the list passes bSetInitialPos false, so selectMenu
                    // saves the list position for the way back.
                    card.setOnClickListener(v -> selectMenu(iMenuID, false, false, bMenuCollapsed));

                    break;
                }
                case ROW_TYPE_CATEGORY:
                case ROW_TYPE_CATEGORY_EXPANDED:
                {
                    FragmentCellMenuCategory fragment = (FragmentCellMenuCategory)holder;
                    String szText = item.optString("name");

                    // Only in collapsed mode does a category get the price-text color, an arrow
                    // showing its current state and a tap handler. Otherwise it is a plain heading
                    // in the strong card text color.
                    if (m_bCollapsedCategories) {
                        TextView text = fragment.getCellView().findViewById(R.id.text);
                        fragment.setText(szText, R.color.colorCardPriceText);
                        text.setTextColor(m_activity.getThemeColor(R.color.colorCardPriceText));

                        final int iCategoryID = item.optInt("category_id", -1);
                        ImageView image = fragment.getCellView().findViewById(R.id.arrow);

                        if (m_activity.isCategoryExpanded(iCategoryID, m_bCollapsedCategories))
                            image.setImageResource(R.mipmap.arrow_down);
                        else
                            image.setImageResource(R.mipmap.arrow_left);

                        RelativeLayout bar = fragment.getCellView().findViewById(R.id.card);
                        bar.setClickable(true);
                        bar.setOnClickListener(v -> selectCategory(iCategoryID, item));
                    } else {
                        fragment.setText(szText, R.color.colorCardTextStrong);
                    }
                    break;
                }
                case ROW_TYPE_ITEM:
                {
                    FragmentCellMenuItem fragment = (FragmentCellMenuItem) holder;
                    String szText = item.optString("name");
                    String szDescription = item.optString("description");
                    fragment.setText(szText, szDescription);
                    // A missing price shows as 0 with a null currency, and the cell decides how
                    // that is rendered.
                    JSONObject price = getItemPrice(item);
                    double dPrice = 0;
                    String szPriceCurrency = null;
                    if(price != null) {
                        dPrice = price.optDouble("price", 0);
                        szPriceCurrency = price.optString("units");
                    }
                    fragment.setPrice(dPrice, szPriceCurrency);
                    String strImageURL = item.optString("image");
                    fragment.setImage(strImageURL.length() > 0 ? m_activity.getCachedImage(strImageURL) : null);

                    final int iItemID = item.optInt("id", -1);

                    final View view = fragment.getCellView();

                    // Items flagged hidden are collapsed to GONE but still occupy a position in
                    // the adapter.
                    view.setVisibility(item.optBoolean("hidden", false) ? View.GONE : View.VISIBLE);

                    RelativeLayout card = view.findViewById(R.id.card);
                    if(m_activity.m_themeCard != null) {
                        Drawable.ConstantState constantState = m_activity.m_themeCard.getConstantState();
                        if(constantState != null)
                            card.setBackground(constantState.newDrawable());
                    }
                    card.setClickable(true);
                    // The list position inside the menu is saved before opening the item, so
                    // buildItemArray restores it on return.
                    card.setOnClickListener(v -> {
                        //save off scroll state
                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if(layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class)
                            m_activity.m_oLastOrderMenuCategoryScrollState = layoutManager.onSaveInstanceState();
                        else
                            m_activity.m_oLastOrderMenuCategoryScrollState = null;

                        m_activity.doSelectItem(iItemID, false);
                    });

                    break;
                }
                case ROW_TYPE_MENU_NOIMAGE:
                {
                    FragmentCellMenuNoImage fragment = (FragmentCellMenuNoImage) holder;
                    fragment.setText(item.optString("name"), item.optString("days"),
                            item.optString("start_time"), item.optString("end_time"));
                    fragment.setCount(getSubitemCount(m_activity.m_oCurrentMenu.optJSONArray("menu"), item.optJSONArray("items")));

                    final int iMenuID = item.optInt("menu_id", -1);

                    final boolean bMenuCollapsed = item.optBoolean("collapsed_categories", false);

                    RelativeLayout card = fragment.getCellView().findViewById(R.id.card);
                    if(m_activity.m_themeCard != null) {
                        Drawable.ConstantState constantState = m_activity.m_themeCard.getConstantState();
                        if(constantState != null)
                            card.setBackground(constantState.newDrawable());
                    }
                    card.setClickable(true);
                    card.setOnClickListener(v -> {
                        selectMenu(iMenuID, false, false, bMenuCollapsed);
                    });

                    break;
                }
                case ROW_TYPE_ITEM_NOIMAGE:
                {
                    FragmentCellMenuItemNoImage fragment = (FragmentCellMenuItemNoImage) holder;
                    fragment.setText(item.optString("name"), item.optString("description"));
                    JSONObject price = getItemPrice(item);
                    double dPrice = 0;
                    String szPriceCurrency = null;
                    if(price != null) {
                        dPrice = price.optDouble("price", 0);
                        szPriceCurrency = price.optString("units");
                    }
                    fragment.setPrice(dPrice, szPriceCurrency);

                    final int iItemID = item.optInt("id", -1);

                    RelativeLayout card = fragment.getCellView().findViewById(R.id.card);
                    if(m_activity.m_themeCard != null) {
                        Drawable.ConstantState constantState = m_activity.m_themeCard.getConstantState();
                        if(constantState != null)
                            card.setBackground(constantState.newDrawable());
                    }
                    card.setClickable(true);
                    card.setOnClickListener(v -> {
                        //save off scroll state
                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if(layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class)
                            m_activity.m_oLastOrderMenuCategoryScrollState = layoutManager.onSaveInstanceState();
                        else
                            m_activity.m_oLastOrderMenuCategoryScrollState = null;

                        m_activity.doSelectItem(iItemID, false);
                    });

                    break;
                }
                case ROW_TYPE_CATEGORY_NOIMAGE:
                case ROW_TYPE_CATEGORY_NOIMAGE_EXPANDED:
                {
                    FragmentCellMenuCategoryNoImage fragment = (FragmentCellMenuCategoryNoImage)holder;
                    String szText = item.optString("name");

                    if (m_bCollapsedCategories) {
                        TextView text = fragment.getCellView().findViewById(R.id.text);
                        fragment.setText(szText, R.color.colorCardPriceText);
                        text.setTextColor(m_activity.getThemeColor(R.color.colorCardPriceText));

                        final int iCategoryID = item.optInt("category_id", -1);
                        ImageView image = fragment.getCellView().findViewById(R.id.arrow);

                        if (m_activity.isCategoryExpanded(iCategoryID, m_bCollapsedCategories))
                            image.setImageResource(R.mipmap.arrow_down);
                        else
                            image.setImageResource(R.mipmap.arrow_left);

                        RelativeLayout bar = fragment.getCellView().findViewById(R.id.card);
                        bar.setClickable(true);
                        bar.setOnClickListener(v -> selectCategory(iCategoryID, item));
                    } else {
                        fragment.setText(szText, R.color.colorCardTextStrong);
                    }
                    break;
                }
                // The store row rebinds its picture, which may be null, and the order-type text on
                // each bind. The "change" label shows only when ordering is possible and an order
                // type is set (not -1).
                case ROW_TYPE_STORE_AND_ORDER_TYPE:
                {
                    FragmentCellMenuLocation cellLocation = (FragmentCellMenuLocation)holder;
                    final View view = cellLocation.getCellView();

                    ImageView image = view.findViewById(R.id.image);
                    Bitmap bitmap = m_activity.getLocationBitmap(m_activity.m_iCurrentStore);
                    image.setImageBitmap(bitmap);

                    final TextView textChange = view.findViewById(R.id.change);
                    if(!m_activity.m_bBrowseMenuOnly && m_activity.m_iCurrentOrderType != -1)
                        textChange.setVisibility(View.VISIBLE);
                    else
                        textChange.setVisibility(View.GONE);

                    JSONObject info = m_activity.getOrderTypeCellInfo();
                    cellLocation.setOrderTypeText(info.optString("main"), info.optString("subtext"), info.optInt("icon", 0));
                    break;
                }
            }
        }

        /**
         * Zero until the first build, while m_items is still null.
         */
        @Override public int getItemCount(){
            return m_items != null ? m_items.size() : 0;
        }
    }
}
