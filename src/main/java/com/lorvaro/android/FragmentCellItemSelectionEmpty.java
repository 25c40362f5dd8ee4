/*
 * Binds a selection row that has no value yet. It shows the name and, when a minimum applies, a
 * prompt stating how many picks are required. setImage shows or hides the image card, and setText
 * builds the styled text for the single text view.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellItemSelectionEmpty extends RecyclerView.ViewHolder
{
	private final View m_view ;

	private final MainActivity m_activity ;

	FragmentCellItemSelectionEmpty(View view, MainActivity activity)
	{
		super(view) ;

		m_view = view ;

		m_activity = activity ;
	}

	public void setImage(Bitmap bitmap)
	{
		CardView image_container = m_view.findViewById(R.id.imageCard) ;
		ImageView image_value = m_view.findViewById(R.id.image) ;

		// The card stays visible only when a bitmap and both views exist. Otherwise an existing
		// card is hidden.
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

	public void setText(String name, int minimum, int maximum)
	{
		SpannableStringBuilder valueText = new SpannableStringBuilder() ;

		final ColorStateList nameColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;

		final int nameFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;

		valueText.append(name, new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, nameFontSize, nameColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;

		// A minimum of 0 adds no prompt, so a row with no required picks shows just the name.
		if (minimum > 0)
		{
			final int statusFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp) ;

			final ColorStateList statusColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextAlert)}) ;

			// The prompt says "at least" when the maximum is above the minimum. Otherwise it asks
			// for exactly the minimum.
			String selectionPrompt = (maximum > minimum
										? String.format(Locale.US, "\r\nPlease select at least %s ...", Helpers.getNumberString(minimum))
									    : String.format(Locale.US, "\r\nPlease select %s ...", Helpers.getNumberString(minimum))) ;
			// For minimum 1 and maximum 3 the prompt says "at least". For minimum 2 and maximum 2,
			// or a maximum below the minimum, it asks for exactly the minimum. The prompt gets its
			// own bold-italic alert style after the name.
			valueText.append(selectionPrompt, new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.BOLD_ITALIC, statusFontSize, statusColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		}

		TextView optionText = m_view.findViewById(R.id.text) ;
		optionText.setText(valueText, TextView.BufferType.SPANNABLE) ;
	}

	View getCellView()
	{
		return m_view ;
	}
}
