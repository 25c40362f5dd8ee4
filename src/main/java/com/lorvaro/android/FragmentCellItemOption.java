/*
 * Binds one selectable option row in an item view, made of an optional image, a caption with its
 * price, an optional description and a checkbox for the option's state. setImage shows or hides
 * the image card. setText writes the styled text and sets the checkbox while no listener is
 * attached.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellItemOption extends RecyclerView.ViewHolder
{
	private final MainActivity m_activity ;

	private final View m_view ;

	FragmentCellItemOption(View view, MainActivity activity)
	{
		super(view) ;

		m_activity = activity ;

		m_view = view ;
	}

	public void setImage(Bitmap bitmap)
	{
		CardView image_container = m_view.findViewById(R.id.imageCard) ;
		ImageView image_value = m_view.findViewById(R.id.image) ;

		// The card is shown only when a bitmap and both views exist. Otherwise an existing card is
		// hidden, so a reused row does not keep an older image.
		if ((bitmap != null) && (image_container != null) && (image_value != null))
		{
			image_container.setVisibility(View.VISIBLE) ;
			image_value.setImageBitmap(bitmap) ;
		}
		else if (image_container != null)
		{
			image_container.setVisibility(View.GONE) ;
		}
	}

	public void setText(String name, String description, Boolean value, double price)
	{
		final ColorStateList nameColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;
		final ColorStateList descrColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextSubtleColor)}) ;

		final int nameFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;
		final int descrFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._10ssp) ;

		// A positive price is added to the name, so "Cheese" at 1.5 becomes "Cheese (+$1.50)". A
		// zero or negative price shows the name alone.
		String newCaption = (price > 0 ? String.format(Locale.US, "%s (+$%.2f)", name, price) : name) ;
		// The description is left out when it is empty or when value is true, so a checked option
		// shows only its caption.
		String newDescription = ((description == null) || (description.length() == 0) || value ? newCaption : String.format(Locale.US, "%s\r\n%s", newCaption, description)) ;

		Spannable itemDescrSpannable = new SpannableString(newDescription) ;
		itemDescrSpannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, nameFontSize, nameColor, null), 0, newCaption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;

		if ((description != null) && (description.length() > 0))
		{
			itemDescrSpannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, descrFontSize, descrColor, null), newCaption.length(), itemDescrSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		}

		TextView itemValue = m_view.findViewById(R.id.text) ;
		itemValue.setText(itemDescrSpannable, TextView.BufferType.SPANNABLE) ;

		CheckBox itemCheckbox = m_view.findViewById(R.id.checkbox) ;
		// The listener is cleared before setChecked so that setting the state cannot call a
		// listener left from an earlier bind. Any listener must therefore be attached after
		// setText.
		itemCheckbox.setOnCheckedChangeListener(null) ;
		itemCheckbox.setChecked(value) ;
	}

	View getCellView()
	{
		return m_view ;
	}
}
