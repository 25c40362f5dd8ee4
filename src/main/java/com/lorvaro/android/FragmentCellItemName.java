/*
 * Binds an item's title row. setText joins the name and an optional description into one string,
 * then styles each part by character offsets: the name in the strong color at 17ssp and the
 * description in italics at 13ssp.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellItemName extends RecyclerView.ViewHolder
{
	private final View m_view ;

	private final MainActivity m_activity ;

	FragmentCellItemName(View view, MainActivity activity)
	{
		super(view) ;

		m_view = view ;

		m_activity = activity ;
	}

	public void setText(String name, String description)
	{
		final ColorStateList nameColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;
		final ColorStateList descrColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardText)}) ;

		final int nameFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._17ssp) ;
		final int descrFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;

		// A null or empty description leaves just the name. Otherwise the two are joined by
		// "\r\n", so name "Latte" and description "Hot" give "Latte\r\nHot", which is 10
		// characters.
		String newDescription = ((description == null) || (description.length() == 0) ? name : String.format(Locale.US, "%s\r\n%s", name, description)) ;

		Spannable itemDescrSpannable = new SpannableString(newDescription) ;
		itemDescrSpannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, nameFontSize, nameColor, null), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;

		if ((description != null) && (description.length() > 0))
		{
			// The description span starts at name.length(), so it also covers the line break. In
			// the example above it runs from 5 to 10.
			itemDescrSpannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.ITALIC, descrFontSize, descrColor, null), name.length(), itemDescrSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
		}

		TextView itemValue = m_view.findViewById(R.id.text) ;
		itemValue.setText(itemDescrSpannable, TextView.BufferType.SPANNABLE) ;
	}
}
