/*
 * Binds an order-type row with an image resource and a styled title. An optional italic body
 * follows on a second line.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellOrderType extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellOrderType(View v, MainActivity a)
    {
        super(v);

        m_view = v;
        m_activity = a;
    }

    public void setText(String strTitle, String strBody, int nImageID)
    {
        ((ImageView)m_view.findViewById(R.id.imageOrder)).setImageResource(nImageID);

        TextView text = m_view.findViewById(R.id.text);
        ColorStateList colorsPrimary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextStrong) }
        );
        int nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // On Android 9 and later, use a medium-weight sans-serif font for the title
        builder.append(strTitle, new TextAppearanceSpan(null, Typeface.BOLD, nFontSize, colorsPrimary, null),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The weighted-typeface span is applied before the body is appended and is exclusive, so
        // it covers only the title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A null or empty body leaves the title alone on one line.
        if (strBody != null && strBody.length() > 0)
        {
            ColorStateList colorsSecondary = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{ m_activity.getThemeColor(R.color.colorCardText) }
            );
            nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);
            // The "\n" separator is appended without a span, so it takes the TextView's default
            // style.
            builder.append("\n").append(strBody, new TextAppearanceSpan(null, Typeface.ITALIC, nFontSize, colorsSecondary, null),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        text.setText(builder, TextView.BufferType.SPANNABLE);
    }

    View getCellView()
    { return m_view; }
}
