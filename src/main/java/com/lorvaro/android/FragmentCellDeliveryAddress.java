/*
 * Binds one delivery address, held as a JSONObject, into a RecyclerView row as a single styled
 * multi-line text block, and records whether that address can take a delivery. setData picks
 * colors by comparing the address id with the selected id and stacks name, phone, street lines, a
 * city line and a note. When the activity has a selected location, it also measures the distance
 * to that location and asks the activity for the earliest delivery time. isOutsideDeliveryRange
 * and isDeliveryTimeAvailable report the two flags setData stores, so callers should read them
 * only after setData has bound the row.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.json.JSONObject;

public class FragmentCellDeliveryAddress extends RecyclerView.ViewHolder
{
	private final View m_view ;

	private final MainActivity m_activity ;

	/**
	 * Set only by setData, so the getters report the latest bind. A bind with a null address
	 * leaves the previous value in place, and this matters because the holder is reused across
	 * rows.
	 */
	private boolean m_bOutsideDeliveryRange ;
	private boolean m_bDeliveryTimeAvailable ;

	FragmentCellDeliveryAddress(View view, MainActivity activity)
	{
		super(view) ;

		m_view = view ;

		m_activity = activity ;
	}

	/**
	 * Builds the text from top to bottom: bold title, phone, street lines, one city/state/zip
	 * line, an italic note after a blank line, and at most one bold warning. Each part is added
	 * only when non-empty. A newline goes before a part only when text already exists, so an empty
	 * field leaves no blank line inside the block.
	 */
	public void setData(JSONObject address, int selectedId)
	{
		if (address != null)
		{
			// optInt yields 0 when the key is missing, so an address without an id counts as
			// selected when selectedId is 0.
			int id = address.optInt("id") ;

			ColorStateList addressNameColor ;
			ColorStateList addressValueColor ;
			ColorStateList addressPhoneColor ;
			ColorStateList addressNoteColor ;
			ColorStateList addressWarningColor ;

			// Each ColorStateList has one empty state set, which matches every view state, so it
			// stands for a single fixed color. The selected row uses one color for all five parts,
			// while other rows give each part its own color.
			if (id == selectedId)
			{
				addressNameColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorGroupButtonTextSelected)}) ;
				addressValueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorGroupButtonTextSelected)}) ;
				addressPhoneColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorGroupButtonTextSelected)}) ;
				addressNoteColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorGroupButtonTextSelected)}) ;
				addressWarningColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorGroupButtonTextSelected)}) ;
			}
			else
			{
				addressNameColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;
				addressValueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;
				addressPhoneColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrongColor)}) ;
				addressNoteColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardText)}) ;
				addressWarningColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextWarning)}) ;
			}

			int addressNameFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;
			int addressValueFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp) ;
			int addressNoteFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp) ;
			int addressPhoneFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp) ;
			int addressWarningFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;

			// optString returns an empty string for a missing key, so the length checks below
			// treat absent and empty fields alike.
			String name = address.optString("name") ;
			String address1 = address.optString("address1") ;
			String address2 = address.optString("address2") ;
			String city = address.optString("city") ;
			String state = address.optString("state") ;
			String zip = address.optString("zip") ;
			String phone = address.optString("phone") ;
			String note = address.optString("note") ;

			SpannableStringBuilder addressText = new SpannableStringBuilder() ;

			// With no name, address1 becomes the bold title instead.
			if (name.length() > 0)
			{
				addressText.append(name, new TextAppearanceSpan(null, Typeface.BOLD, addressNameFontSize, addressNameColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if (address1.length() > 0)
			{
				addressText.append(address1, new TextAppearanceSpan(null, Typeface.BOLD, addressNameFontSize, addressNameColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}

			if (phone.length() > 0)
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(phone, new TextAppearanceSpan(null, Typeface.NORMAL, addressPhoneFontSize, addressPhoneColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}

			// address1 gets a plain street line only when the name already took the title, which
			// keeps it from being printed twice.
			if ((address1.length() > 0) && (name.length() > 0))
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}
				addressText.append(address1, new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}

			if (address2.length() > 0)
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(address2, new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}

			// Only the first matching city line is written. For example, Austin, TX and 78701 give
			// "Austin, TX 78701"; city and zip alone give "Austin 78701"; state and zip give "TX
			// 78701".
			if ((city.length() > 0) && (state.length() > 0) && (zip.length() > 0))
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(String.format(Locale.US, "%s, %s %s", city, state, zip), new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if ((city.length() > 0) && (state.length() > 0))
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(String.format(Locale.US, "%s, %s", city, state), new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if ((city.length() > 0) && (zip.length() > 0))
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(String.format(Locale.US, "%s %s", city, zip), new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if ((state.length() > 0) && (zip.length() > 0))
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(String.format(Locale.US, "%s %s", state, zip), new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if (city.length() > 0)
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(city, new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if (state.length() > 0)
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(state, new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}
			else if (zip.length() > 0)
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n") ;
				}

				addressText.append(zip, new TextAppearanceSpan(null, Typeface.NORMAL, addressValueFontSize, addressValueColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}

			if (note.length() > 0)
			{
				if (addressText.length() > 0)
				{
					addressText.append("\n\n") ;
				}

				addressText.append(note, new TextAppearanceSpan(null, Typeface.ITALIC, addressNoteFontSize, addressNoteColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
			}

			// The range and delivery-time checks run only when the activity has a selected
			// location. Without one, both flags are cleared and no warning is added.
			if (m_activity.m_oSelectedLocation != null)
			{
				// Missing coordinates default to 0, so an address without x and y is measured as
				// if it sat at (0, 0).
				double dX = address.optDouble("x", 0) ;
				double dY = address.optDouble("y", 0) ;

				double dStoreX = m_activity.m_oSelectedLocation.optDouble("x", 0) ;
				double dStoreY = m_activity.m_oSelectedLocation.optDouble("y", 0) ;

				int iDeliveryDistanceFt = Helpers.getDistanceInFt(dX, dY, dStoreX, dStoreY) ;

				// A distance equal to the maximum still counts as inside: a maximum of 5280 and a
				// distance of 5280 leave the flag false.
				m_bOutsideDeliveryRange = m_activity.m_iMaxDeliveryRangeFt < iDeliveryDistanceFt ;

				// Order type 1 is delivery
				m_bDeliveryTimeAvailable = m_activity.getEarliestPickerTimeForOrderType(-1, 1, id) != null ;

				// The range warning wins, and the time warning appears only for an address inside
				// the range. Both warnings start with a blank line even when no text came before.
				if (m_bOutsideDeliveryRange)
				{
					addressText.append("\n\nThis address is outside the delivery area.", new TextAppearanceSpan(null, Typeface.BOLD, addressWarningFontSize, addressWarningColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
				}
				else if (!m_bDeliveryTimeAvailable)
				{
					addressText.append("\n\nThere are no delivery times available for this address.", new TextAppearanceSpan(null, Typeface.BOLD, addressWarningFontSize, addressWarningColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
				}
			}
			else
			{
				m_bOutsideDeliveryRange = false ;
				m_bDeliveryTimeAvailable = false ;
			}

			TextView address_value = m_view.findViewById(R.id.address) ;
			address_value.setText(addressText, TextView.BufferType.SPANNABLE) ;
		}
		else
		{
			TextView address_value = m_view.findViewById(R.id.address) ;
			address_value.setText("Unknown Address") ;
		}
	}

	boolean isOutsideDeliveryRange()
	{
		return m_bOutsideDeliveryRange ;
	}

	boolean isDeliveryTimeAvailable()
	{
		return m_bDeliveryTimeAvailable ;
	}

	View getCellView()
	{
		return m_view ;
	}
}
