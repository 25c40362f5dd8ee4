/*
 * Shows one block of text in the theme's strong card colour at the _15ssp size. setText wraps the
 * whole string in a single TextAppearanceSpan and sets it on the row's text view as spannable so
 * the styling is kept.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellSingleLocationDescription extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellSingleLocationDescription(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    public void setText(String text)
    {
        final ColorStateList textColor = new ColorStateList(new int[][] {new int[]{}},
                new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });

        int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._15ssp);

        Spannable spannable = new SpannableString(text);
        // The span runs from 0 to text.length(), so every character shares the same size, style
        // and colour.
        spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, textSize, textColor, null), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final TextView textView = m_view.findViewById(R.id.text);
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
