/*
 * Binds a section header row. setText writes the text as one bold, theme-colored 17ssp run, and
 * setLinkVisibility shows or removes the row's optional link button.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellHeader extends RecyclerView.ViewHolder
{
	private final View m_view ;

	private final MainActivity m_activity ;

	public FragmentCellHeader(View view, MainActivity activity)
	{
		super(view) ;

		m_view = view ;

		m_activity = activity ;
	}

	public void setText(String text)
	{
		TextView textView = m_view.findViewById(R.id.text) ;

		final ColorStateList cellColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;
		final int cellFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._17ssp) ;

		SpannableStringBuilder headerText = new SpannableStringBuilder() ;
		headerText.append(text, new TextAppearanceSpan(null, Typeface.BOLD, cellFontSize, cellColor, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;

		// Typeface.create with a weight needs API 28 (P). On those devices the whole header is
		// drawn in sans-serif at weight 500, while older devices keep only the bold style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			headerText.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, headerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		}

		textView.setText(headerText, TextView.BufferType.SPANNABLE) ;
	}

	void setLinkVisibility(boolean visible)
	{
		Button linkView = m_view.findViewById(R.id.link) ;

		// The link button is looked up by id and may be absent from the layout, so a missing
		// button is skipped. GONE also removes the button's space from the layout.
		if (linkView != null)
		{
			linkView.setVisibility(visible ? View.VISIBLE : View.GONE) ;
		}
	}
}
