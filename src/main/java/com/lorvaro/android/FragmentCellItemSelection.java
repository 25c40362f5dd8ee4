/*
 * Binds a selection row that shows a choice's name, its current value and, when more picks are
 * needed, an alert line. setImage shows or hides the image card. setText fills the name view and
 * the value view separately, and the value is styled with spans.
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

public class FragmentCellItemSelection extends RecyclerView.ViewHolder
{
	private final View m_view ;

	private final MainActivity m_activity ;

	FragmentCellItemSelection(View view, MainActivity activity)
	{
		super(view) ;

		m_view = view ;

		m_activity = activity ;
	}

	public void setImage(Bitmap bitmap)
	{
		CardView image_container = m_view.findViewById(R.id.imageCard) ;
		ImageView image_value = m_view.findViewById(R.id.image) ;

		// The card is hidden whenever the bitmap or either view is missing, so a reused row drops
		// an earlier image.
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

	public void setText(String name, String text, int pending)
	{
		final ColorStateList textColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;

		final int textFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;

		TextView optionName = m_view.findViewById(R.id.text) ;
		optionName.setText(name) ;

		// A null or empty value is shown as "None", so the value view is never blank.
		if ((text == null) || (text.length() == 0))
		{
			text = "None" ;
		}

		SpannableStringBuilder valueText = new SpannableStringBuilder() ;
		valueText.append(text, new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, textFontSize, textColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;

		// Only a positive pending count adds the prompt, on a new line in bold italics and the
		// alert color. For 2 it reads "Please select ", then the result of
		// Helpers.getNumberString(2), then " more ...".
		if (pending > 0)
		{
			final int statusFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp) ;

			final ColorStateList statusColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextAlert)}) ;

			String pendingText = String.format(Locale.US, "\r\nPlease select %s more ...", Helpers.getNumberString(pending)) ;
			valueText.append(pendingText, new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.BOLD_ITALIC, statusFontSize, statusColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		}

		TextView optionText = m_view.findViewById(R.id.value) ;
		optionText.setText(valueText, TextView.BufferType.SPANNABLE) ;
	}

	View getCellView()
	{
		return m_view ;
	}
}
