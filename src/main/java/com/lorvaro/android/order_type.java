/*
 * Lets the user choose how an order is fulfilled (pickup 0, delivery 1, curbside 3, dine in 4,
 * local delivery 5, shipping 6, or -1 while nothing is chosen) and, for the three delivery kinds,
 * set where it goes before moving on. The order state it works on lives on the host MainActivity:
 * the fragment reads and writes fields such as m_iCurrentOrderType, m_iSelectedDeliveryAddressID
 * and m_arrayLocalDeliveryAddress, and calls the activity's helpers to change the cart, totals and
 * navigation. onCreateView binds every view, wires the listeners and dims or hides unavailable
 * types. A tap on a type goes through doOrderTypeGroupButtonSelect, which may first confirm
 * removing incompatible cart items; updatePickupButtons then repaints the type buttons and calls
 * updateAddress, which shows the matching address panel with its fee text. The OK button checks
 * the choice and routes to the pickup time, order or menu screen, and enableControls gates clicks
 * while dialogs or navigation are pending.
 */
package com.lorvaro.android;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The host must be a MainActivity, because onCreateView casts getActivity() to it with no check
 * and every method here then uses that reference.
 */
public class order_type extends Fragment {

	/**
	 * Host activity, set at the start of onCreateView; every method below dereferences it, so none
	 * of them may run before the view is created.
	 */
	private MainActivity m_activity;
	/**
	 * Root of the inflated layout; updatePickupButtons and updateAddress look their labels and
	 * icons up through it on each call rather than caching them in fields.
	 */
	private View m_view;
	/**
	 * Card that shows the chosen delivery address and fee text for type 1; it is faded by
	 * setAddressVisibility and opens the address list when tapped.
	 */
	private RelativeLayout m_layoutAddress;
	/**
	 * Card that shows the chosen shipping address and estimated fee for type 6, faded by
	 * setShippingSelectedAddressVisibility.
	 */
	private RelativeLayout m_layoutSelectedShippingAddress;
	/**
	 * Delivery section that holds the set-address row and the address card; updateAddress hides it
	 * for every type except 1.
	 */
	private LinearLayout m_layoutDeliveryAddress;
	/**
	 * Shipping section holding the set-shipping row and the shipping card; updateAddress hides it
	 * for every type except 6.
	 */
	private LinearLayout m_layoutShippingAddress;
	/**
	 * The six type buttons below are RelativeLayouts used as a group of buttons;
	 * updatePickupButtons swaps their backgrounds to mark the chosen one.
	 */
	private RelativeLayout m_layoutPickup;
	private RelativeLayout m_layoutDelivery;
	private RelativeLayout m_layoutDeliveryOptions;
	private RelativeLayout m_layoutDine;
	private RelativeLayout m_layoutCurbside;
	private RelativeLayout m_layoutShipping;
	private RelativeLayout m_layoutLocalDelivery;
	private RelativeLayout m_layoutSelectAddress;
	private RelativeLayout m_layoutShippingOptions;
	private RelativeLayout m_layoutShippingSelectAddress;
	/**
	 * Container of the local delivery row and card; setLocalDeliverySelectAddressVisibility fades
	 * this whole container, not only the row.
	 */
	private RelativeLayout m_layoutLocalDeliveryOptions;
	private RelativeLayout m_layoutLocalDeliverySelectAddress;
	/**
	 * Card that shows the chosen local delivery location and fee text for type 5, faded by
	 * setLocalAddressVisibility.
	 */
	private RelativeLayout m_layoutLocalAddress;
	private LinearLayout m_layoutLocalDeliveryAddress;
	private Button m_buttonOK;
	private Button m_buttonBack;
	/**
	 * Text views inside the three address cards; updateAddress writes styled, multi-line text into
	 * whichever card is visible.
	 */
	private TextView m_textAddress;
	private TextView m_textShippingAddress;
	private TextView m_textLocalDeliveryAddress;
	/**
	 * Last target alpha each animated panel was sent to, one field per panel. All start at 1.0, so
	 * every panel counts as visible before the first updateAddress call: the first hide runs a
	 * fade, and a first show returns early without touching the view.
	 */
	private float m_fAddressAlpha = 1.0f;
	private float m_fDeliveryAddressAlpha = 1.0f;
	private float m_fShippingAddressAlpha = 1.0f;
	private float m_fShippingSelectedAddressAlpha = 1.0f;
	private float m_fLocalAddressAlpha = 1.0f;
	private float m_fLocalDeliveryAddressAlpha = 1.0f;
	private float m_fLocalDeliverySelectAddressAlpha = 1.0f;

	/**
	 * Turns clicks on or off for the type buttons, OK and Back together. The address rows of
	 * delivery (1), local delivery (5) and shipping (6) follow the flag only while their type is
	 * current and are forced off otherwise, so a hidden row cannot take a tap. Only clickability
	 * changes, never alpha or visibility, and all the fields it touches are assigned in
	 * onCreateView, so it must not run before they are bound.
	 */
	private void enableControls(boolean enable) {
		m_layoutPickup.setClickable(enable);
		m_layoutDelivery.setClickable(enable);
		m_layoutCurbside.setClickable(enable);
		m_layoutDine.setClickable(enable);
		m_layoutShipping.setClickable(enable);
		m_layoutLocalDelivery.setClickable(enable);
		m_buttonBack.setClickable(enable);
		m_buttonOK.setClickable(enable);
		// The delivery set-address row and the delivery section take the flag only while delivery
		// is the current type.
		if (m_activity.m_iCurrentOrderType == 1) {
			m_layoutSelectAddress.setClickable(enable);
			m_layoutDeliveryAddress.setClickable(enable);
		}
		else {
			m_layoutSelectAddress.setClickable(false);
			m_layoutDeliveryAddress.setClickable(false);
		}
		// The local delivery row and its section take the flag only while local delivery is
		// current.
		if (m_activity.m_iCurrentOrderType == 5) {
			m_layoutLocalDeliverySelectAddress.setClickable(enable);
			m_layoutLocalDeliveryAddress.setClickable(enable);
		}
		else {
			m_layoutLocalDeliverySelectAddress.setClickable(false);
			m_layoutLocalDeliveryAddress.setClickable(false);
		}
		// The shipping card and the set-shipping row take the flag only while shipping is current.
		if (m_activity.m_iCurrentOrderType == 6) {
			m_layoutSelectedShippingAddress.setClickable(enable);
			m_layoutShippingSelectAddress.setClickable(enable);
		}
		else {
			m_layoutSelectedShippingAddress.setClickable(false);
			m_layoutShippingSelectAddress.setClickable(false);
		}
	}

	/**
	 * Repaints all six type buttons so only the current type has the selected background and the
	 * selected label and icon color, and makes OK clickable only once a type is chosen. Every path
	 * ends in updateAddress, so the address panels always match the painted type. A type value
	 * with no case here, such as 2, leaves the buttons as they were but still refreshes the
	 * address area.
	 */
	private void updatePickupButtons() {
		int textColor;
		Drawable.ConstantState state;
		switch (m_activity.m_iCurrentOrderType) {
			case -1: // no order type selected yet
				// With no type chosen, OK is not clickable and every button gets the plain look.
				m_buttonOK.setClickable(false);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				// Each view gets its own Drawable from the shared constant state through
				// newDrawable; one Drawable set as the background of several views would share
				// bounds and state between them. A null constant state leaves that button's
				// background as it was.
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				// Icons are tinted with the same color as the labels, so icon and text always
				// match on each button.
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColor);
				break;
			case 0: // pickup
				// Pickup chosen: OK becomes clickable, since a type now exists to submit.
				m_buttonOK.setClickable(true);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				// textColorSelected is declared in this case but is scoped to the whole switch
				// block, so the later cases only assign it before use.
				int textColorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				// The selected drawable is set last, on the pickup button only; resetting the
				// other five first also clears the highlight left by whatever type was chosen
				// before.
				state = m_activity.m_themeGroupButtonSelected.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				// Selected color on the pickup icon and labels, plain color on all the others.
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColorSelected));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColor);
				break;
			case 1: // delivery
				// Delivery chosen: the same reset-then-highlight steps, with the delivery button
				// marked.
				m_buttonOK.setClickable(true);
				textColorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				// Only the delivery button gets the selected background; the other five were reset
				// above.
				state = m_activity.m_themeGroupButtonSelected.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColorSelected));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColor);
				break;
			case 3: // curbside pickup
				// Curbside chosen; here the selected drawable is set on the curbside button in the
				// middle of the resets, which is harmless because each view gets its own drawable.
				m_buttonOK.setClickable(true);
				textColorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButtonSelected.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColor));
				// Curbside icon and labels take the selected color; the rest take the plain color.
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColorSelected));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColor);
				break;
			case 4: // dine in
				// Dine in chosen: dine button highlighted, the other five reset.
				m_buttonOK.setClickable(true);
				textColorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				// The selected background goes only to the dine button.
				state = m_activity.m_themeGroupButtonSelected.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColorSelected));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColor);
				break;
			case 5: // local delivery
				// Local delivery chosen: local delivery button highlighted, the other five reset.
				m_buttonOK.setClickable(true);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				textColorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				// The selected background goes only to the local delivery button.
				state = m_activity.m_themeGroupButtonSelected.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColorSelected));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColor);
				break;
			case 6: // shipping
				// Shipping chosen: shipping button highlighted, the other five reset.
				m_buttonOK.setClickable(true);
				textColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
				textColorSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutCurbside.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutDine.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutLocalDelivery.setBackground(state.newDrawable());
				state = m_activity.m_themeGroupButton.getConstantState();
				if (state != null)
					m_layoutPickup.setBackground(state.newDrawable());
				// The selected background goes only to the shipping button.
				state = m_activity.m_themeGroupButtonSelected.getConstantState();
				if (state != null)
					m_layoutShipping.setBackground(state.newDrawable());
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageShipping), ColorStateList.valueOf(textColorSelected));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageLocalDelivery), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imagePickup), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageCurbside), ColorStateList.valueOf(textColor));
				ImageViewCompat.setImageTintList(m_view.findViewById(R.id.imageDine), ColorStateList.valueOf(textColor));
				((TextView)m_view.findViewById(R.id.textPickupPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textPickupSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliveryPrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textLocalDeliverySecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsidePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textCurbsideSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDinePrimary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textDineSecondary)).setTextColor(textColor);
				((TextView)m_view.findViewById(R.id.textShippingPrimary)).setTextColor(textColorSelected);
				((TextView)m_view.findViewById(R.id.textShippingSecondary)).setTextColor(textColorSelected);
				break;
		}

		// Runs for every type, including -1, so choosing or clearing a type always hides or fills
		// the address panels in step with the buttons.
		updateAddress();
	}

	/**
	 * Fills the store card with the current store's name and a one-line address built from the
	 * location JSON; when there is no location the whole store_info block is hidden instead.
	 * Example: address1 A, address2 B, city C, state D give the name, then a line break and A B,
	 * C, D. With both address lines empty and only city C, the text is the name followed directly
	 * by , C on the same line.
	 */
	private void setStoreAddress() {

		// add the store address

		JSONObject jsonLocation = m_activity.getLocation(m_activity.m_iCurrentStore);
		// Single-entry color lists whose empty state set matches every state, so
		// TextAppearanceSpan applies one fixed theme color.
		ColorStateList textColorStrong = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });
		ColorStateList textColorLight = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardText) });
		StringBuilder sbAddress = new StringBuilder();
		String strStoreName;
		if (jsonLocation != null) {
			// optString returns an empty string for an absent key, so the length checks below
			// treat missing and blank fields alike; only the name has its own fallback label.
			strStoreName = jsonLocation.optString("name", "Unknown Location");
			String strAddress1 = jsonLocation.optString("address1");
			String strAddress2 = jsonLocation.optString("address2");
			String strCity = jsonLocation.optString("city");
			String strState = jsonLocation.optString("state");
			// address2 follows address1 on the same line after a space; if address1 is empty,
			// address2 starts the new line by itself.
			if (strAddress1.length() > 0) {
				sbAddress.append("\r\n").append(strAddress1);
				if (strAddress2.length() > 0)
					sbAddress.append(" ").append(strAddress2);
			}
			else if (strAddress2.length() > 0)
				sbAddress.append("\r\n").append(strAddress2);
			// City and state are joined with a comma and added after the street part with another
			// comma; if the street part is empty they attach to the name line.
			if (strCity.length() > 0 && strState.length() > 0)
				sbAddress.append(", ").append(strCity).append(", ").append(strState);
			else if (strCity.length() > 0)
				sbAddress.append(", ").append(strCity);
			else if (strState.length() > 0)
				sbAddress.append(", ").append(strState);
			String strAddress = sbAddress.toString();

			// Text sizes come from scalable sp dimension resources, resolved to pixels because
			// TextAppearanceSpan takes its size in pixels.
			int textSizeFourteenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
			int textSizeElevenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			// Bold 14ssp store name in the strong card color; the span covers only the name just
			// appended.
			ssBuilder.append(strStoreName, new TextAppearanceSpan(null, Typeface.BOLD, textSizeFourteenSP, textColorStrong, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// On API 28 and later a sans-serif span of weight 500 is laid over the name. At this
			// point the builder holds only the name, so the range 0 to length covers just it;
			// Typeface.create with a weight needs API 28, hence the check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				ssBuilder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, ssBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The address follows in normal 11ssp with the lighter card color; an empty address
			// adds no characters.
			ssBuilder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeElevenSP, textColorLight, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView store = m_view.findViewById(R.id.store);
			store.setText(ssBuilder, TextView.BufferType.SPANNABLE);
		}
		else {
			// No location for the current store: the card is hidden rather than shown with empty
			// text.
			RelativeLayout storeView = m_view.findViewById(R.id.store_info);
			storeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the delivery section with a 250 ms alpha fade. Any visibility other than
	 * VISIBLE, GONE or INVISIBLE alike, targets alpha 0. The tracked field, not the view's live
	 * alpha, decides both the early return and the start of the fade, and it is updated at once,
	 * so a call made during a running fade starts a new animation from the previous target.
	 */
	private void setDeliveryAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE)
			fNeedAlpha = 1.0f;
		else
			fNeedAlpha = 0.0f;

		if (fNeedAlpha == m_fDeliveryAddressAlpha)  // we're already in the state we need to be
			return;

		// Fades from the last target to the new one, for example 1.0 down to 0.0 on a hide.
		ValueAnimator animatorDelivery = ValueAnimator.ofFloat(m_fDeliveryAddressAlpha, fNeedAlpha);
		animatorDelivery.setDuration(250);
		animatorDelivery.addUpdateListener(valueAnimator -> m_layoutDeliveryAddress.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorDelivery.start();

		// Visibility is set as soon as the fade starts, so on a hide the section leaves the layout
		// straight away, and on a show it joins the layout and fades from 0 to 1.
		m_layoutDeliveryAddress.setVisibility(visibility);
		m_fDeliveryAddressAlpha = fNeedAlpha;
	}

	/**
	 * Same fade-and-track steps as setDeliveryAddressVisibility, for the whole shipping section,
	 * tracked in m_fShippingAddressAlpha.
	 */
	private void setShippingAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE)
			fNeedAlpha = 1.0f;
		else
			fNeedAlpha = 0.0f;

		if (fNeedAlpha == m_fShippingAddressAlpha)  // we're already in the state we need to be
			return;

		ValueAnimator animatorShippingAddress = ValueAnimator.ofFloat(m_fShippingAddressAlpha, fNeedAlpha);
		animatorShippingAddress.setDuration(250);
		animatorShippingAddress.addUpdateListener(valueAnimator -> m_layoutShippingAddress.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorShippingAddress.start();

		m_layoutShippingAddress.setVisibility(visibility);
		m_fShippingAddressAlpha = fNeedAlpha;
	}

	/**
	 * Same fade-and-track steps for the shipping card inside the shipping section, tracked in
	 * m_fShippingSelectedAddressAlpha.
	 */
	private void setShippingSelectedAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE)
			fNeedAlpha = 1.0f;
		else
			fNeedAlpha = 0.0f;

		if (fNeedAlpha == m_fShippingSelectedAddressAlpha)  // we're already in the state we need to be
			return;

		ValueAnimator animatorShippingSelectedAddress = ValueAnimator.ofFloat(m_fShippingSelectedAddressAlpha, fNeedAlpha);
		animatorShippingSelectedAddress.setDuration(250);
		animatorShippingSelectedAddress.addUpdateListener(valueAnimator -> m_layoutSelectedShippingAddress.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorShippingSelectedAddress.start();

		m_layoutSelectedShippingAddress.setVisibility(visibility);
		m_fShippingSelectedAddressAlpha = fNeedAlpha;
	}

	/**
	 * Same fade-and-track steps for the delivery address card, tracked in m_fAddressAlpha.
	 */
	private void setAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE)
			fNeedAlpha = 1.0f;
		else
			fNeedAlpha = 0.0f;

		if (fNeedAlpha == m_fAddressAlpha)  // we're already in the state we need to be
			return;

		ValueAnimator animatorSelectedDeliveryAddress = ValueAnimator.ofFloat(m_fAddressAlpha, fNeedAlpha);
		animatorSelectedDeliveryAddress.setDuration(250);
		animatorSelectedDeliveryAddress.addUpdateListener(valueAnimator -> m_layoutAddress.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorSelectedDeliveryAddress.start();

		m_layoutAddress.setVisibility(visibility);
		m_fAddressAlpha = fNeedAlpha;
	}


	/**
	 * Same fade-and-track steps, with two differences: the clickability of the local delivery
	 * select row is set on every call, before the early return, so it follows the request even
	 * when the panel is already in that state; and the fade and visibility apply to the whole
	 * m_layoutLocalDeliveryOptions container, not to the row.
	 */
	private void setLocalDeliverySelectAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE) {
			fNeedAlpha = 1.0f;
			m_layoutLocalDeliverySelectAddress.setClickable(true);
		}
		else {
			fNeedAlpha = 0.0f;
			m_layoutLocalDeliverySelectAddress.setClickable(false);
		}

		if (fNeedAlpha == m_fLocalDeliverySelectAddressAlpha)  // we're already in the state we need to be
			return;

		ValueAnimator animatorLocalDeliverySelectAddress = ValueAnimator.ofFloat(m_fLocalDeliverySelectAddressAlpha, fNeedAlpha);
		animatorLocalDeliverySelectAddress.setDuration(250);
		animatorLocalDeliverySelectAddress.addUpdateListener(valueAnimator -> m_layoutLocalDeliveryOptions.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorLocalDeliverySelectAddress.start();

		m_layoutLocalDeliveryOptions.setVisibility(visibility);
		m_fLocalDeliverySelectAddressAlpha = fNeedAlpha;
	}

	/**
	 * Same fade-and-track steps for the local delivery section, tracked in
	 * m_fLocalDeliveryAddressAlpha.
	 */
	private void setLocalDeliveryAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE)
			fNeedAlpha = 1.0f;
		else
			fNeedAlpha = 0.0f;

		if (fNeedAlpha == m_fLocalDeliveryAddressAlpha)  // we're already in the state we need to be
			return;

		ValueAnimator animatorLocalDeliveryAddress = ValueAnimator.ofFloat(m_fLocalDeliveryAddressAlpha, fNeedAlpha);
		animatorLocalDeliveryAddress.setDuration(250);
		animatorLocalDeliveryAddress.addUpdateListener(valueAnimator -> m_layoutLocalDeliveryAddress.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorLocalDeliveryAddress.start();

		m_layoutLocalDeliveryAddress.setVisibility(visibility);
		m_fLocalDeliveryAddressAlpha = fNeedAlpha;
	}

	/**
	 * Same fade-and-track steps for the local delivery card, tracked in m_fLocalAddressAlpha.
	 */
	private void setLocalAddressVisibility(int visibility) {

		float fNeedAlpha = 1.0f;
		if (visibility == View.VISIBLE)
			fNeedAlpha = 1.0f;
		else
			fNeedAlpha = 0.0f;

		if (fNeedAlpha == m_fLocalAddressAlpha)  // we're already in the state we need to be
			return;

		ValueAnimator animatorLocalAddress = ValueAnimator.ofFloat(m_fLocalAddressAlpha, fNeedAlpha);
		animatorLocalAddress.setDuration(250);
		animatorLocalAddress.addUpdateListener(valueAnimator -> m_layoutLocalAddress.setAlpha((float)valueAnimator.getAnimatedValue()));
		animatorLocalAddress.start();

		m_layoutLocalAddress.setVisibility(visibility);
		m_fLocalAddressAlpha = fNeedAlpha;
	}

	/**
	 * Picks which address panels to show for the current type and fills the visible card's text.
	 * Each case first hides the panels of the other types and resets their choice on the activity,
	 * passing 0 to doSetDeliveryAddress or nulls to setLocalDeliveryAddress, so switching types
	 * does not leave another type's address on screen. Delivery and shipping share
	 * m_iSelectedDeliveryAddressID and the same restore steps, while local delivery uses
	 * m_arrayLocalDeliveryAddress.
	 */
	private void updateAddress() {

		// update the address area
		switch (m_activity.m_iCurrentOrderType) {
			// None of these types needs an address, so every address panel is hidden and both the
			// shared delivery address and the local delivery location are reset on the activity.
			case -1: // we haven't selected an order type yet, so hide the address
			case 0: // pickup
			case 3: // curbside pickup
			case 4: // dine in
				setDeliveryAddressVisibility(View.GONE);
				setAddressVisibility(View.GONE);
				m_activity.doSetDeliveryAddress(0, false);
				setShippingAddressVisibility(View.GONE);
				setShippingSelectedAddressVisibility(View.GONE);
				setLocalDeliveryAddressVisibility(View.GONE);
				setLocalAddressVisibility(View.GONE);
				setLocalDeliverySelectAddressVisibility(View.GONE);
				m_activity.setLocalDeliveryAddress(null, null, null);
				break;
			case 1: { // delivery
				// Delivery: the local delivery and shipping panels are hidden and the local
				// location is reset before the delivery panel is filled.
				setLocalDeliveryAddressVisibility(View.GONE);
				setLocalAddressVisibility(View.GONE);
				setLocalDeliverySelectAddressVisibility(View.GONE);
				setShippingAddressVisibility(View.GONE);
				setShippingSelectedAddressVisibility(View.GONE);
				m_activity.setLocalDeliveryAddress(null, null, null);
				// This row label switches between Set and Change depending on whether an address
				// ends up chosen.
				TextView setAddressText = m_view.findViewById(R.id.set_address_text);
				// -1 means no address has been chosen yet. The last-used ID is read back through
				// m_activity.getInt and reused only if getDeliveryAddress still finds it, together
				// with the saved note and phone; blank saved strings become null. If that address
				// is gone, -1 is set again.
				if (m_activity.m_iSelectedDeliveryAddressID == -1) {
					int iLastAddressID = m_activity.getInt("last_delivery_address_id");
					JSONObject jsonLastAddress = m_activity.getDeliveryAddress(iLastAddressID);
					if (jsonLastAddress != null) {
						m_activity.doSetDeliveryAddress(iLastAddressID, false);
						String strLastNote = m_activity.getString("last_delivery_note");
						if (strLastNote != null && strLastNote.length() > 0)
							m_activity.m_strDeliveryNote = strLastNote;
						else
							m_activity.m_strDeliveryNote = null;
						String strLastPhone = m_activity.getString("last_delivery_phone");
						if (strLastPhone != null && strLastPhone.length() > 0)
							m_activity.m_strDeliveryPhone = strLastPhone;
						else
							m_activity.m_strDeliveryPhone = null;

					}
					else
						m_activity.doSetDeliveryAddress(-1, false);
				}
				else if (m_activity.m_iSelectedDeliveryAddressID > 0) {
					// An ID above 0 is applied again with true as the second argument; an ID of
					// exactly 0 takes neither branch and is kept as it is.
					m_activity.doSetDeliveryAddress(m_activity.m_iSelectedDeliveryAddressID, true);
				}

				// The ID is read again after the restore above, so a restored last-used address
				// shows straight away on this same call.
				if (m_activity.m_iSelectedDeliveryAddressID > -1) {
					setAddressVisibility(View.VISIBLE);
					// add address information
					JSONObject addressObject = m_activity.getDeliveryAddress(m_activity.m_iSelectedDeliveryAddressID);
					// Stays empty when the ID no longer maps to a stored address, and the card
					// then shows only the fee text.
					String strAddress = "";
					if (addressObject != null) {
						String strAddress1 = addressObject.optString("address1");
						String strAddress2 = addressObject.optString("address2");
						String strCity = addressObject.optString("city");
						String strState = addressObject.optString("state");
						String strZip = addressObject.optString("zip");

						String strPhone = m_activity.m_strDeliveryPhone;
						String strNote = m_activity.m_strDeliveryNote;

						// Parts are joined with line breaks, and the city/state/zip line uses the
						// first pattern whose parts are all present. Example: city C, state D, zip
						// E give C, D E; city C and zip E without a state give C E; state D alone
						// gives D.
						strAddress = strAddress1;
						if (strAddress2.length() > 0)
							strAddress += "\n" + strAddress2;
						if (strCity.length() > 0 && strState.length() > 0 && strZip.length() > 0)
							strAddress += "\n" + strCity + ", " + strState + " " + strZip;
						else if (strCity.length() > 0 && strState.length() > 0)
							strAddress += "\n" + strCity + ", " + strState;
						else if (strCity.length() > 0 && strZip.length() > 0)
							strAddress += "\n" + strCity + " " + strZip;
						else if (strState.length() > 0 && strZip.length() > 0)
							strAddress += "\n" + strState + " " + strZip;
						else if (strCity.length() > 0)
							strAddress += "\n" + strCity;
						else if (strState.length() > 0)
							strAddress += "\n" + strState;
						else if (strZip.length() > 0)
							strAddress += "\n" + strZip;

						// Phone and note each get their own line only when non-empty; they come
						// from the activity fields restored above, not from the address JSON.
						if (strPhone != null && strPhone.length() > 0)
							strAddress += "\n" + strPhone;
						if (strNote != null && strNote.length() > 0)
							strAddress += "\n" + strNote;
					}

					// strDeliverySurcharge holds the main fee line, shown in normal 13ssp, and
					// strDeliveryFee the small italic note under it; either may stay null and is
					// then left out. Example with fee 3, free-delivery total 25, surcharge 0 and
					// minimum 10: main line Free delivery for orders $25.00 or more., and a note
					// reading $10.00 Minimum Order for Deliveries, then $3.00 delivery fee for
					// orders under $25.00. on the next line.
					String strDeliveryFee = null;
					String strDeliverySurcharge = null;
					// A zero fee skips the threshold wording, and only a minimum order, if set, is
					// shown, as the main line rather than the note.
					if (m_activity.m_dDeliveryFee > 0) {
						if (m_activity.m_dFreeDeliveryItemTotal > 0) {
							// Locale.US keeps the dot as decimal separator whatever the device
							// locale, in line with the dollar sign in the text.
							strDeliveryFee = String.format(Locale.US, "\n$%.2f delivery fee for orders under $%.2f.", m_activity.m_dDeliveryFee, m_activity.m_dFreeDeliveryItemTotal);
							if (m_activity.m_dDeliverySurcharge > 0)
								strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f delivery fee for orders $%.2f or more.", m_activity.m_dDeliverySurcharge, m_activity.m_dFreeDeliveryItemTotal);
							else
								strDeliverySurcharge = String.format(Locale.US, "\n\nFree delivery for orders $%.2f or more.", m_activity.m_dFreeDeliveryItemTotal);
						}
						else
							strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f delivery fee for orders to this address.", (m_activity.m_dDeliveryFee + m_activity.m_dDeliverySurcharge));

						// The minimum order line is put in front of any existing note, so it
						// always comes first in the italic text.
						if (m_activity.m_dMinDeliveryOrderTotal > 0) {
							if (strDeliveryFee != null)
								strDeliveryFee = String.format(Locale.US, "\n$%.2f Minimum Order for Deliveries%s", m_activity.m_dMinDeliveryOrderTotal, strDeliveryFee);
							else
								strDeliveryFee = String.format(Locale.US, "\n$%.2f Minimum Order for Deliveries", m_activity.m_dMinDeliveryOrderTotal);
						}
					}
					else if (m_activity.m_dMinDeliveryOrderTotal > 0)
						strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f Minimum Order for Deliveries", m_activity.m_dMinDeliveryOrderTotal);

					// Both light lists use the same subtle theme color, so the note differs from
					// the main fee line only by its italic style and smaller size.
					ColorStateList textColorStrong = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });
					ColorStateList textColorLight = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextSubtleColor) });
					ColorStateList textColorLight2 = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextSubtleColor) });
					int textSizeThirteenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
					int textSizeElevenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
					SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
					// Address, main fee line and note are appended in that order, each with its
					// own span, so one TextView shows three styles.
					ssBuilder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeThirteenSP, textColorStrong, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (strDeliverySurcharge != null)
						ssBuilder.append(strDeliverySurcharge, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeThirteenSP, textColorLight, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (strDeliveryFee != null)
						ssBuilder.append(strDeliveryFee, new TextAppearanceSpan(null, Typeface.ITALIC, textSizeElevenSP, textColorLight2, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// SPANNABLE buffer type keeps the spans when the text is set on the card.
					m_textAddress.setText(ssBuilder, TextView.BufferType.SPANNABLE);

					// Shown only after the card text is filled; setAddressVisibility already ran
					// with VISIBLE above, so the call after this one returns early.
					setDeliveryAddressVisibility(View.VISIBLE);
					setAddressVisibility(View.VISIBLE);
					setAddressText.setText("Change delivery address");
				}
				else {
					// No address yet: the section stays visible so its set-address row can be
					// tapped, while the empty card is hidden.
					setDeliveryAddressVisibility(View.VISIBLE);
					setAddressVisibility(View.GONE);
					setAddressText.setText("Set delivery address");
				}
				break;
			}
			// Shipping uses the same shared address ID and restore steps as delivery, but its card
			// also needs a chosen shipping method; without one, the row label asks for shipping
			// options.
			case 6: { // shipping
				setLocalDeliveryAddressVisibility(View.GONE);
				setLocalAddressVisibility(View.GONE);
				setLocalDeliverySelectAddressVisibility(View.GONE);
				setDeliveryAddressVisibility(View.GONE);
				setAddressVisibility(View.GONE);
				m_activity.setLocalDeliveryAddress(null, null, null);
				// The shipping section has its own row label, separate from the delivery one.
				TextView setAddressText = m_view.findViewById(R.id.set_shipping_text);
				if (m_activity.m_iSelectedDeliveryAddressID == -1) {
					int iLastAddressID = m_activity.getInt("last_delivery_address_id");
					JSONObject jsonLastAddress = m_activity.getDeliveryAddress(iLastAddressID);
					if (jsonLastAddress != null) {
						m_activity.doSetDeliveryAddress(iLastAddressID, false);
						String strLastNote = m_activity.getString("last_delivery_note");
						if (strLastNote != null && strLastNote.length() > 0)
							m_activity.m_strDeliveryNote = strLastNote;
						else
							m_activity.m_strDeliveryNote = null;
						String strLastPhone = m_activity.getString("last_delivery_phone");
						if (strLastPhone != null && strLastPhone.length() > 0)
							m_activity.m_strDeliveryPhone = strLastPhone;
						else
							m_activity.m_strDeliveryPhone = null;

					}
					else
						m_activity.doSetDeliveryAddress(-1, false);
				}
				else if (m_activity.m_iSelectedDeliveryAddressID > 0) {
					m_activity.doSetDeliveryAddress(m_activity.m_iSelectedDeliveryAddressID, true);
				}

				// Both an address and a non-null getShippingMethodID are needed before the card is
				// filled.
				if (m_activity.m_iSelectedDeliveryAddressID > -1 && m_activity.getShippingMethodID() != null) {
					setShippingAddressVisibility(View.VISIBLE);
					// add address information
					JSONObject addressObject = m_activity.getDeliveryAddress(m_activity.m_iSelectedDeliveryAddressID);
					String strAddress = "";
					if (addressObject != null) {
						String strAddress1 = addressObject.optString("address1");
						String strAddress2 = addressObject.optString("address2");
						String strCity = addressObject.optString("city");
						String strState = addressObject.optString("state");
						String strZip = addressObject.optString("zip");

						String strPhone = m_activity.m_strDeliveryPhone;
						String strNote = m_activity.m_strDeliveryNote;

						strAddress = strAddress1;
						if (strAddress2.length() > 0)
							strAddress += "\n" + strAddress2;
						if (strCity.length() > 0 && strState.length() > 0 && strZip.length() > 0)
							strAddress += "\n" + strCity + ", " + strState + " " + strZip;
						else if (strCity.length() > 0 && strState.length() > 0)
							strAddress += "\n" + strCity + ", " + strState;
						else if (strCity.length() > 0 && strZip.length() > 0)
							strAddress += "\n" + strCity + " " + strZip;
						else if (strState.length() > 0 && strZip.length() > 0)
							strAddress += "\n" + strState + " " + strZip;
						else if (strCity.length() > 0)
							strAddress += "\n" + strCity;
						else if (strState.length() > 0)
							strAddress += "\n" + strState;
						else if (strZip.length() > 0)
							strAddress += "\n" + strZip;

						if (strPhone != null && strPhone.length() > 0)
							strAddress += "\n" + strPhone;
						if (strNote != null && strNote.length() > 0)
							strAddress += "\n" + strNote;
					}

					String strDeliveryFee = null;
					String strDeliverySurcharge = null;
					// Fee text appears only when getShippingPrice is above zero: the main line
					// gives the estimate and the italic note says the final fee is worked out at
					// checkout. Example: a price of 7.5 gives $7.50 estimated shipping fee.
					double dShippingPrice = m_activity.getShippingPrice();
					if (dShippingPrice > 0) {
						strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f estimated shipping fee.", dShippingPrice);
						strDeliveryFee = "\nFinal shipping fee calculated at checkout.";
					}

					ColorStateList textColorStrong = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });
					ColorStateList textColorLight = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextSubtleColor) });
					ColorStateList textColorLight2 = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextSubtleColor) });
					int textSizeThirteenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
					int textSizeElevenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
					SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
					ssBuilder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeThirteenSP, textColorStrong, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (strDeliverySurcharge != null)
						ssBuilder.append(strDeliverySurcharge, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeThirteenSP, textColorLight, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (strDeliveryFee != null)
						ssBuilder.append(strDeliveryFee, new TextAppearanceSpan(null, Typeface.ITALIC, textSizeElevenSP, textColorLight2, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					m_textShippingAddress.setText(ssBuilder, TextView.BufferType.SPANNABLE);

					setShippingAddressVisibility(View.VISIBLE);
					setShippingSelectedAddressVisibility(View.VISIBLE);
					setAddressText.setText("Change shipping options");
				}
				else {
					// Without both an address and a method, the section stays visible for its row
					// while the card is hidden.
					setShippingAddressVisibility(View.VISIBLE);
					setShippingSelectedAddressVisibility(View.GONE);
					setAddressText.setText("Set shipping options");
				}
				break;
			}
			// Local delivery hides the delivery and shipping panels, passes 0 to
			// doSetDeliveryAddress and works only on m_arrayLocalDeliveryAddress.
			case 5: { // local delivery
				setDeliveryAddressVisibility(View.GONE);
				setShippingAddressVisibility(View.GONE);
				setShippingSelectedAddressVisibility(View.GONE);
				setAddressVisibility(View.GONE);
				m_activity.doSetDeliveryAddress(0, false);
				TextView setAddressText = m_view.findViewById(R.id.set_local_address_text);
				// With no local location set, the activity is asked to select the last used one,
				// and the null check below is repeated to see whether that produced a location.
				if (m_activity.m_arrayLocalDeliveryAddress == null)
					m_activity.selectLastUsedLocalDeliveryAddress();
				if (m_activity.m_arrayLocalDeliveryAddress != null) {
					setLocalAddressVisibility(View.VISIBLE);
					// The address text comes from the activity already formatted, not from JSON
					// fields read here.
					String strAddress = m_activity.getLocalDeliveryAddressString();
					String strDeliverySurcharge = null;
					String strDeliveryFee = null;
					// Same fee and minimum wording as delivery, driven by the local delivery fee,
					// surcharge, free total and minimum fields; for example a local fee of 2 with
					// surcharge 1 and no free total gives $3.00 delivery fee for orders to this
					// address.
					if (m_activity.m_dLocalDeliveryFee > 0) {
						if (m_activity.m_dFreeLocalDeliveryItemTotal > 0) {
							strDeliveryFee = String.format(Locale.US, "\n$%.2f delivery fee for orders under $%.2f.", m_activity.m_dLocalDeliveryFee, m_activity.m_dFreeLocalDeliveryItemTotal);
							if (m_activity.m_dLocalDeliverySurcharge > 0)
								strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f delivery fee for orders $%.2f or more.", m_activity.m_dLocalDeliverySurcharge, m_activity.m_dFreeLocalDeliveryItemTotal);
							else
								strDeliverySurcharge = String.format(Locale.US, "\n\nFree delivery for orders $%.2f or more.", m_activity.m_dFreeLocalDeliveryItemTotal);
						}
						else
							strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f delivery fee for orders to this address.", (m_activity.m_dLocalDeliveryFee + m_activity.m_dLocalDeliverySurcharge));

						if (m_activity.m_dMinLocalDeliveryOrderTotal > 0) {
							if (strDeliveryFee != null)
								strDeliveryFee = String.format(Locale.US, "\n$%.2f Minimum Order for Deliveries%s", m_activity.m_dMinLocalDeliveryOrderTotal, strDeliveryFee);
							else
								strDeliveryFee = String.format(Locale.US, "\n$%.2f Minimum Order for Deliveries", m_activity.m_dMinLocalDeliveryOrderTotal);
						}
					}
					else if (m_activity.m_dMinLocalDeliveryOrderTotal > 0)
						strDeliverySurcharge = String.format(Locale.US, "\n\n$%.2f Minimum Order for Deliveries", m_activity.m_dMinLocalDeliveryOrderTotal);

					ColorStateList textColorStrong = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });
					ColorStateList textColorLight = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextSubtleColor) });
					ColorStateList textColorLight2 = new ColorStateList(new int[][] { new int[] {} }, new int[] { m_activity.getThemeColor(R.color.colorCardTextSubtleColor) });
					int textSizeThirteenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
					int textSizeElevenSP = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
					SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
					ssBuilder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeThirteenSP, textColorStrong, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (strDeliverySurcharge != null)
						ssBuilder.append(strDeliverySurcharge, new TextAppearanceSpan(null, Typeface.NORMAL, textSizeThirteenSP, textColorLight, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (strDeliveryFee != null)
						ssBuilder.append(strDeliveryFee, new TextAppearanceSpan(null, Typeface.ITALIC, textSizeElevenSP, textColorLight2, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					m_textLocalDeliveryAddress.setText(ssBuilder, TextView.BufferType.SPANNABLE);

					setLocalDeliveryAddressVisibility(View.VISIBLE);
					// The local delivery row stays visible and, through this call, clickable next
					// to the filled card.
					setLocalDeliverySelectAddressVisibility(View.VISIBLE);
					setLocalAddressVisibility(View.VISIBLE);
					setAddressText.setText("Change delivery location");
				}
				else {
					// No location yet: the section and its row are shown so the user can set one,
					// while the empty card stays hidden.
					setLocalDeliveryAddressVisibility(View.VISIBLE);
					setLocalDeliverySelectAddressVisibility(View.VISIBLE);
					setLocalAddressVisibility(View.GONE);
					setAddressText.setText("Set delivery location");
				}
			}
		}
	}

	/**
	 * Commits a type change: removes cart items whose shipping flag conflicts with the new type,
	 * refreshes the order totals, stores the type and repaints. Controls stay disabled throughout
	 * and are re-enabled at the end. Flag 0 marks an item that cannot ship and is removed when
	 * switching to 6; flag 2 marks a ship-only item and is removed for every other type; items
	 * with any other flag value are kept.
	 */
	private void doOrderTypeGroupButtonSelectActual(int iNewOrderType) {
		enableControls(false);
		if (m_activity.m_arrayCart != null) {
			for (int i = 0; i < m_activity.m_arrayCart.length(); i++) {
				// A missing shipping key reads as 0, so an item without the flag counts as not
				// shippable.
				int iForShipping = m_activity.m_arrayCart.optJSONObject(i).optInt("shipping", 0);
				// if we're not for shipping and we've selected a shipping pickup, or
				// if we're for shipping only and we've slected another pickup method
				// then get rid of the item from the cart.
				if (iForShipping == 0 && iNewOrderType == 6 ||
					iForShipping == 2 && iNewOrderType != 6) {
					// If the removal shifts later items down, stepping i back makes the next pass
					// look at the item now at i instead of skipping it.
					m_activity.doRemoveCartItem(i);
					i--;
				}
			}
		}

		// update the tip first
		m_activity.setOrderTotals(m_activity.m_oOrder.optDouble("tip", 0), m_activity.m_oOrder.optDouble("tip_rate", 0));

		// The type is stored only after the cart and totals are updated, then updatePickupButtons
		// repaints the buttons and refreshes the address area for it.
		m_activity.m_iCurrentOrderType = iNewOrderType;
		updatePickupButtons();
		enableControls(true);
	}

	/**
	 * Entry point for taps on a type button; tapping the current type again does nothing.
	 * Otherwise the cart is scanned for the first item that conflicts with the new type. If one is
	 * found, a dialog that cannot be dismissed asks the user: Continue hands over to
	 * doOrderTypeGroupButtonSelectActual, and Cancel only re-enables controls, leaving type and
	 * cart as they were. With no conflict, or no cart, the change is applied at once.
	 */
	private void doOrderTypeGroupButtonSelect(int iNewOrderType) {
		if (m_activity.m_iCurrentOrderType == iNewOrderType) // we've selected the item we've already selected, so just quit out quietly.
			return;

		enableControls(false);
		if (m_activity.m_arrayCart != null) {
			String strMessage = null;
			for (int i = 0; i < m_activity.m_arrayCart.length(); i++) {
				int iForShipping = m_activity.m_arrayCart.optJSONObject(i).optInt("shipping", 0);
				// if we're not for shipping and we're going to shipping, or
				// if we're for shipping only and we're going to a non-shipping type then we have potential issues.
				if (iForShipping == 0 && iNewOrderType == 6) {
					strMessage = "You have one or more items in your order that cannot be shipped. If you continue, those items will be removed.";
				}
				else if (iForShipping == 2 && iNewOrderType != 6) {
					strMessage = "You have one or more items in your order that can only be shipped. If you continue, those items will be removed.";
				}

				// The scan stops at the first conflict; one dialog is enough because the commit
				// step removes every conflicting item, not just this one.
				if (strMessage != null) {
					// tell the user that we're going to remove any cart items that are incompatible with this order type
					AlertDialog alert = new AlertDialog.Builder(m_activity).
							setTitle("Incompatible Items").setMessage(strMessage).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).
							setPositiveButton("Continue", (dialogInterface, which) -> doOrderTypeGroupButtonSelectActual(iNewOrderType)).
							setNegativeButton("Cancel", (dialogInterface, which) -> enableControls(true)).
							show();
					// Controls stay disabled until one of the dialog buttons runs.
					return;
				}
			}
		}

		doOrderTypeGroupButtonSelectActual(iNewOrderType);
	}

	/**
	 * Inflates and wires the screen. Every field used by enableControls, updatePickupButtons and
	 * updateAddress is assigned before those are first called near the end, and controls stay
	 * disabled until a delayed task 500 ms later hides the activity's progress indicator.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		m_activity = (MainActivity) getActivity();
		m_view = inflater.inflate(R.layout.fragment_order_type, container, false);
		m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
		// A dine-in note from the activity replaces the layout's secondary text on the dine
		// button; the unavailable notice below, if any, is added after it.
		if (m_activity.m_strDineNote != null) {
			TextView txt = m_view.findViewById(R.id.textDineSecondary);
			if (txt != null)
				txt.setText(m_activity.m_strDineNote);
		}

		m_buttonOK = m_view.findViewById(R.id.ok);
		// Checks the chosen type and routes on. Each failed check shows a toast and re-enables
		// controls; every successful path navigates away and leaves controls disabled.
		m_buttonOK.setOnClickListener(v -> {
				enableControls(false);
				if (isAdded() && m_activity != null) {
					if (m_activity.m_iCurrentOrderType == -1) {
						// we can't continue because we haven't selected an order type yet.
						Toast.makeText(m_activity, "Please select an order type.", Toast.LENGTH_SHORT).show();
						enableControls(true);
						return;
					}
					// The dine choice is kept only for dine in (4).
					if (m_activity.m_iCurrentOrderType != 4)
						m_activity.m_strDineChoice = null;
					// Local delivery needs a location; every other type drops the local delivery
					// note, phone and location.
					if (m_activity.m_iCurrentOrderType == 5) {
						if (m_activity.m_arrayLocalDeliveryAddress == null) {
							// we can't continue because we haven't set a delivery address yet.
							Toast.makeText(m_activity, "You haven't set a delivery location!", Toast.LENGTH_SHORT).show();
							enableControls(true);
							return;
						}
					}
					else {
						m_activity.m_strLocalDeliveryNote = null;
						m_activity.m_strLocalDeliveryPhone = null;
						m_activity.m_arrayLocalDeliveryAddress = null;
					}
					// Shipping needs both an address and a shipping method, then skips the pickup
					// time screen: it clears the reorder flag, takes this screen off the
					// navigation stack, marks the order type as changed, sets m_iCurrentPickupType
					// to 15 and goes to the order view when that view is already in the stack and
					// the cart has items, otherwise to the menu.
					if (m_activity.m_iCurrentOrderType == 6) {
						boolean bBailOut = false;
						if (m_activity.m_iSelectedDeliveryAddressID == -1) {
							// we can't continue because we haven't selected a delivery address yet.
							Toast.makeText(m_activity, "You haven't set a shipping address!", Toast.LENGTH_SHORT).show();
							bBailOut = true;
						}
						else if (m_activity.getShippingMethodID() == null) {
							// we can't continue because we haven't selected a shipping method yet.
							Toast.makeText(m_activity, "You haven't set your shipping options!", Toast.LENGTH_SHORT).show();
							bBailOut = true;
						}
						if (bBailOut) {
							enableControls(true);
							return;
						}
						m_activity.m_bReorder = false;
						m_activity.m_nav.removeViewFromStack(NavManager.VIEW_ORDER_TYPE);
						m_activity.m_bChangedOrderType = true;
						m_activity.m_iCurrentPickupType = 15;
						if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER) && m_activity.m_arrayCart != null && m_activity.m_arrayCart.length() > 0)
							m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER, null, false);
						else
							m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, false);
						return;
					}
					else if (m_activity.m_iCurrentOrderType == 1) {
						if (m_activity.m_iSelectedDeliveryAddressID == -1) {
							// we can't continue because we haven't set a delivery address yet.
							Toast.makeText(m_activity, "You haven't set a delivery address!", Toast.LENGTH_SHORT).show();
							enableControls(true);
							return;
						}
						m_activity.setShippingMethod(null);
					}
					else {
						// Pickup, curbside and dine in keep no shipping method, delivery note,
						// phone or address; -1 marks the shared address as unset for the next
						// visit.
						m_activity.setShippingMethod(null);
						m_activity.m_strDeliveryNote = null;
						m_activity.m_strDeliveryPhone = null;
						m_activity.m_iSelectedDeliveryAddressID = -1;
					}

					// if we're not doing delivery then reset the delivery fees
					if (m_activity.m_iCurrentOrderType != 1 && m_activity.m_iCurrentOrderType != 5) {
						m_activity.m_dDeliveryFee = 0;
						m_activity.m_dDeliverySurcharge = 0;
					}

					// Dine in with no dine choices navigates the way shipping does, skipping the
					// pickup time screen; with choices it goes on to the pickup time screen like
					// the other types.
					if (m_activity.m_iCurrentOrderType == 4) {
						// without dine in choices there is nothing to pick, so go straight on
						if (m_activity.m_arrayDineChoices == null || m_activity.m_arrayDineChoices.length() == 0) {
							m_activity.m_bReorder = false;
							m_activity.m_nav.removeViewFromStack(NavManager.VIEW_ORDER_TYPE);
							m_activity.m_bChangedOrderType = true;
							if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER) && m_activity.m_arrayCart != null && m_activity.m_arrayCart.length() > 0)
								m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER, null, false);
							else
								m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, false);
							return;
						}
					}
					// Moving away from the type the order started with empties the stored pickup
					// date and time, so the time screen does not reuse a slot chosen for another
					// type.
					if (m_activity.m_iCurrentOrderType != m_activity.m_iOriginalOrderType)
						m_activity.m_strCurrentPickupSQLDateTime = "";
					// we can continue!
					m_activity.m_nav.doNavigate(NavManager.VIEW_PICKUP_TIME, null, false);
				}
			}
		);

		m_buttonBack = m_view.findViewById(R.id.back);
		// Asks before leaving only when hasOrderTypeChanged reports a change: Yes calls
		// cancelOrderType and then navigates up, No re-enables controls. Without a change it
		// navigates up directly, with controls left disabled.
		m_buttonBack.setOnClickListener(v -> {
			if (isAdded() && m_activity != null) {
				// if we've made changes, display a confirmation to the user
				enableControls(false);
				if (m_activity.hasOrderTypeChanged()) {
					AlertDialog alertDialog = new AlertDialog.Builder(m_activity).
							setTitle("Confirm Cancel/Back").setMessage("Your changes will not be saved.  Continue?").setCancelable(false).
							setIcon(android.R.drawable.ic_dialog_info).
							setPositiveButton("Yes", (dialog, which) -> {
									m_activity.cancelOrderType();
									m_activity.m_nav.doNavigateUp();
								}).
							setNegativeButton("No", (dialog, which) -> { enableControls(true); }).
							show();
				}
				else
					m_activity.m_nav.doNavigateUp();
			}
		});
		// enableControls(true) later makes Back clickable again, but the button stays GONE, so it
		// still cannot be tapped in reorder mode.
		if (m_activity.m_bReorder) {
			m_buttonBack.setClickable(false);
			m_buttonBack.setVisibility(View.GONE);
		}

		ImageView imageView = m_view.findViewById(R.id.image);
		imageView.setImageBitmap(m_activity.getLocationBitmap(m_activity.m_iCurrentStore));

		m_textShippingAddress = m_view.findViewById(R.id.shipping_address);
		m_textAddress = m_view.findViewById(R.id.address);
		m_textLocalDeliveryAddress = m_view.findViewById(R.id.local_address);
		m_layoutAddress = m_view.findViewById(R.id.addressLayout);
		Drawable.ConstantState state = null;
		// Each card gets its own drawable from the theme card's constant state; without a theme
		// card, the layout's own background stays.
		if (m_activity.m_themeCard != null) {
			state = m_activity.m_themeCard.getConstantState();
			if (state != null)
				m_layoutAddress.setBackground(state.newDrawable());
		}
		// The delivery card reacts only while delivery (1) is current, because its layout stays in
		// the hierarchy for the other types too.
		m_layoutAddress.setOnClickListener(v -> {
				if (m_activity.m_iCurrentOrderType == 1 && isAdded()) {
					m_activity.m_nav.doNavigate(NavManager.VIEW_DELIVERY_ADDRESSES, null, false);
					enableControls(false);
				}
			}
		);
		m_layoutLocalAddress = m_view.findViewById(R.id.localAddressLayout);
		if (m_activity.m_themeCard != null) {
			state = m_activity.m_themeCard.getConstantState();
			if (state != null)
				m_layoutLocalAddress.setBackground(state.newDrawable());
		}
		// Before opening the local delivery screen, the current location is turned into JSON text
		// and parsed again with Helpers.JSONArrayFromString, giving that screen a working array
		// apart from the committed one; an empty or missing location gives it null.
		m_layoutLocalAddress.setOnClickListener(v -> {
				if (m_activity.m_iCurrentOrderType == 5 && isAdded()) {
					if (m_activity.m_arrayLocalDeliveryAddress != null && m_activity.m_arrayLocalDeliveryAddress.length() > 0)
						m_activity.m_arrayWorkingLocalDeliveryAddress = Helpers.JSONArrayFromString(m_activity.m_arrayLocalDeliveryAddress.toString());
					else
						m_activity.m_arrayWorkingLocalDeliveryAddress = null;
					m_activity.m_nav.doNavigate(NavManager.VIEW_LOCAL_DELIVERY_ADDRESS, null, false);
					enableControls(false);
				}
			}
		);

		m_layoutSelectedShippingAddress = m_view.findViewById(R.id.shippingAddressLayout);
		if (m_activity.m_themeCard != null) {
			state = m_activity.m_themeCard.getConstantState();
			if (state != null)
				m_layoutSelectedShippingAddress.setBackground(state.newDrawable());
		}
		// The shipping card opens the same address list as delivery, because both types share
		// m_iSelectedDeliveryAddressID, and it reacts only while shipping (6) is current.
		m_layoutSelectedShippingAddress.setOnClickListener(v -> {
				if (m_activity.m_iCurrentOrderType == 6 && isAdded()) {
					m_activity.m_nav.doNavigate(NavManager.VIEW_DELIVERY_ADDRESSES, null, false);
					enableControls(false);
				}
			}
		);

		m_layoutLocalDeliveryOptions = m_view.findViewById(R.id.local_delivery_options);
		m_layoutShippingOptions = m_view.findViewById(R.id.shipping_options);

		m_layoutDeliveryAddress = m_view.findViewById(R.id.delivery_address);
		m_layoutLocalDeliveryAddress = m_view.findViewById(R.id.layout_local_delivery_address);
		m_layoutShippingAddress = m_view.findViewById(R.id.layout_shipping_address);

		// state still holds the theme card's constant state from above, or null when there is no
		// theme card, in which case these three rows keep their layout backgrounds.
		m_layoutSelectAddress = m_view.findViewById(R.id.set_address);
		if (state != null)
			m_layoutSelectAddress.setBackground(state.newDrawable());
		// Opens the delivery address list; controls are disabled first so no second tap can land
		// while the screen changes.
		m_layoutSelectAddress.setOnClickListener(v -> {
				enableControls(false);
				if (isAdded() && m_activity != null)
					m_activity.m_nav.doNavigate(NavManager.VIEW_DELIVERY_ADDRESSES, null, false);
			}
		);
		m_layoutShippingSelectAddress = m_view.findViewById(R.id.set_shipping_address);
		if (state != null)
			m_layoutShippingSelectAddress.setBackground(state.newDrawable());
		// The shipping row opens the same delivery address list, since shipping uses the same
		// address ID.
		m_layoutShippingSelectAddress.setOnClickListener(v -> {
				enableControls(false);
				if (isAdded() && m_activity != null)
					m_activity.m_nav.doNavigate(NavManager.VIEW_DELIVERY_ADDRESSES, null, false);
			}
		);
		m_layoutLocalDeliverySelectAddress = m_view.findViewById(R.id.set_local_address);
		if (state != null)
			m_layoutLocalDeliverySelectAddress.setBackground(state.newDrawable());
		// Prepares the working location copy the same way as the local delivery card, then opens
		// the local delivery screen.
		m_layoutLocalDeliverySelectAddress.setOnClickListener(v -> {
				enableControls(false);
				if (isAdded() && m_activity != null) {
					if (m_activity.m_arrayLocalDeliveryAddress != null && m_activity.m_arrayLocalDeliveryAddress.length() > 0)
						m_activity.m_arrayWorkingLocalDeliveryAddress = Helpers.JSONArrayFromString(m_activity.m_arrayLocalDeliveryAddress.toString());
					else
						m_activity.m_arrayWorkingLocalDeliveryAddress = null;
					m_activity.m_nav.doNavigate(NavManager.VIEW_LOCAL_DELIVERY_ADDRESS, null, false);
				}
			}
		);

		// Each type button follows one pattern: hidden when the activity says the type is not
		// offered, dimmed to half alpha with a notice added when getEarliestPickerTimeForOrderType
		// returns null for its type code, and otherwise fully opaque with a listener that passes
		// its code to doOrderTypeGroupButtonSelect.
		m_layoutPickup = m_view.findViewById(R.id.pickup);
		if (m_activity.m_bPickupAvailable == false) {
			m_layoutPickup.setVisibility(View.GONE);
			m_layoutPickup.setClickable(false);
			m_layoutPickup.setOnClickListener(null);
		}
		else {
			// The second argument is the type code checked, here 0 for pickup.
			if (m_activity.getEarliestPickerTimeForOrderType(-1, 0, 0) == null) {
				TextView txt = m_layoutPickup.findViewById(R.id.textPickupSecondary);
				// The line break puts the notice under the existing secondary text instead of
				// joining it.
				txt.setText(txt.getText() + "\r\nCurrently Unavailable.");
				m_layoutPickup.setAlpha(0.5f);
				m_layoutPickup.setClickable(false);
				m_layoutPickup.setOnClickListener(null);
			}
			else {
				m_layoutPickup.setAlpha(1.0f);
				m_layoutPickup.setClickable(true);
				m_layoutPickup.setOnClickListener(v -> {
					if (isAdded() && m_activity != null)
						doOrderTypeGroupButtonSelect(0);
					}
				);
			}
		}

		m_layoutLocalDelivery = m_view.findViewById(R.id.local_delivery);
		if (m_activity.m_bLocalDeliveryAvailable == false) {
			m_layoutLocalDelivery.setVisibility(View.GONE);
			m_layoutLocalDelivery.setClickable(false);
			m_layoutLocalDelivery.setOnClickListener(null);
		}
		else {
			// Local delivery is checked with its type code 5.
			if (m_activity.getEarliestPickerTimeForOrderType(-1, 5, 0) == null) {
				TextView txt = m_layoutLocalDelivery.findViewById(R.id.textLocalDeliverySecondary);
				txt.setText(txt.getText() + "\r\nCurrently Unavailable.");
				m_layoutLocalDelivery.setAlpha(0.5f);
				m_layoutLocalDelivery.setClickable(false);
				m_layoutLocalDelivery.setOnClickListener(null);
			}
			else {
				m_layoutLocalDelivery.setAlpha(1.0f);
				m_layoutLocalDelivery.setClickable(true);
				m_layoutLocalDelivery.setOnClickListener(v -> {
						if (isAdded() && m_activity != null)
							doOrderTypeGroupButtonSelect(5);
					}
				);
			}
		}

		m_layoutShipping = m_view.findViewById(R.id.shipping);
		if (m_activity.m_bShippingAvailable == false) {
			m_layoutShipping.setVisibility(View.GONE);
			m_layoutShipping.setClickable(false);
			m_layoutShipping.setOnClickListener(null);
		}
		else {
			// Shipping is checked with its type code 6.
			if (m_activity.getEarliestPickerTimeForOrderType(-1, 6, 0) == null) {
				TextView txt = m_layoutShipping.findViewById(R.id.textShippingSecondary);
				txt.setText(txt.getText() + "\r\nCurrently Unavailable.");
				m_layoutShipping.setAlpha(0.5f);
				m_layoutShipping.setClickable(false);
				m_layoutShipping.setOnClickListener(null);
			}
			else {
				m_layoutShipping.setAlpha(1.0f);
				m_layoutShipping.setClickable(true);
				m_layoutShipping.setOnClickListener(v -> {
						if (isAdded() && m_activity != null)
							doOrderTypeGroupButtonSelect(6);
					}
				);
			}
		}

		m_layoutDelivery = m_view.findViewById(R.id.delivery);
		if (m_activity.m_bDeliveryAvailable == false) {
			m_layoutDelivery.setVisibility(View.GONE);
			m_layoutDelivery.setClickable(false);
			m_layoutDelivery.setOnClickListener(null);
		}
		else {
			// Delivery is checked with its type code 1.
			if (m_activity.getEarliestPickerTimeForOrderType(-1, 1, 0) == null) {
				TextView txt = m_layoutDelivery.findViewById(R.id.textDeliverySecondary);
				txt.setText(txt.getText() + "\r\nCurrently Unavailable.");
				m_layoutDelivery.setAlpha(0.5f);
				m_layoutDelivery.setClickable(false);
				m_layoutDelivery.setOnClickListener(null);
			}
			else {
				m_layoutDelivery.setAlpha(1.0f);
				m_layoutDelivery.setClickable(true);
				m_layoutDelivery.setOnClickListener(v -> {
						if (isAdded() && m_activity != null)
							doOrderTypeGroupButtonSelect(1);
					}
				);
			}
		}

		m_layoutCurbside = m_view.findViewById(R.id.curbside);
		if (m_activity.m_bCurbsideAvailable == false) {
			m_layoutCurbside.setVisibility(View.GONE);
			m_layoutCurbside.setClickable(false);
		}
		else {
			// is curbside currently available?
			if (m_activity.getEarliestPickerTimeForOrderType(-1, 3, 0) == null) {
				TextView txt = m_layoutCurbside.findViewById(R.id.textCurbsideSecondary);
				txt.setText(txt.getText() + "\r\nCurrently Unavailable.");
				m_layoutCurbside.setAlpha(0.5f);
				m_layoutCurbside.setClickable(false);
				m_layoutCurbside.setOnClickListener(null);
			}
			else {
				m_layoutCurbside.setAlpha(1.0f);
				m_layoutCurbside.setClickable(true);
				m_layoutCurbside.setOnClickListener(v -> {
						if (isAdded() && m_activity != null)
							doOrderTypeGroupButtonSelect(3);
					}
				);
			}
		}

		m_layoutDine = m_view.findViewById(R.id.dine);
		if (m_activity.m_bDineAvailable == false) {
			m_layoutDine.setVisibility(View.GONE);
			m_layoutDine.setClickable(false);
		}
		else {
			// Dine in is checked with 0 as the first argument, where the other types pass -1.
			if (m_activity.getEarliestPickerTimeForOrderType(0, 4, 0) == null) {
				TextView txt = m_layoutDine.findViewById(R.id.textDineSecondary);
				txt.setText(txt.getText() + "\r\nCurrently Unavailable.");
				m_layoutDine.setAlpha(0.5f);
				m_layoutDine.setClickable(false);
				m_layoutDine.setOnClickListener(null);
			}
			else {
				m_layoutDine.setAlpha(1.0f);
				m_layoutDine.setClickable(true);
				m_layoutDine.setOnClickListener(v -> {
						if (isAdded() && m_activity != null)
							doOrderTypeGroupButtonSelect(4);
					}
				);
			}
		}

		// Paints the current type and fills the address area now that every view is bound; with a
		// type kept on the activity from earlier, its panels come up already filled.
		updatePickupButtons();

		// Store card text is set once here; nothing else in this fragment changes it.
		setStoreAddress();

		// Controls start disabled; the delayed task on the main looper hides the activity's
		// progress and re-enables them after 500 ms, which also makes the address rows of the
		// current type clickable.
		enableControls(false);
		// hide the progress and re-enable the controls after 500 ms
		new Handler(Looper.getMainLooper()).postDelayed(() -> { m_activity.hideProgress(); enableControls(true); }, 500);

		return m_view;
	}
}
