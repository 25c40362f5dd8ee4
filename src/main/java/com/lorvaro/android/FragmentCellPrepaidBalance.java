/*
 * Binds the prepaid-balance row as one text. The first line, the available balance, uses the large
 * primary style; everything after it uses the smaller italic secondary style.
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

import java.util.Locale;

public class FragmentCellPrepaidBalance extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellPrepaidBalance(View v, MainActivity a)
    {
        super(v);

        m_view = v;
        m_activity = a;
    }

    public void setText(Double dCurrentBalance, boolean bDeductedFromOrder, double dDeductedFromOrder)
    {
        ColorStateList colorsPrimary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextStrong) }
        );
        ColorStateList colorsSecondary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardText) }
        );
        int nFontSizePrimary = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._16ssp);
        int nFontSizeSecondary = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);

        // A balance of 12.5 with 4 deducted gives "Available Balance: $12.50\nTap here to add
        // funds.\n\nApplied to order: $4.00".
        StringBuilder builder = new StringBuilder();
        String strCurrentBalance = String.format(Locale.US, "Available Balance: $%.2f", dCurrentBalance);
        builder.append(strCurrentBalance);
        builder.append("\nTap here to add funds.");
        // dDeductedFromOrder is ignored unless bDeductedFromOrder is true, so a zero deduction can
        // still be shown when the flag is set.
        if (bDeductedFromOrder)
        {
            String str = String.format(Locale.US, "\n\nApplied to order: $%.2f", dDeductedFromOrder);
            builder.append(str);
        }
        SpannableString ss = new SpannableString(builder);
        ss.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, nFontSizePrimary, colorsPrimary, null),
                0, strCurrentBalance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The secondary span starts right after the balance text, so it covers the "\n" before the
        // tap prompt and the applied line.
        ss.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.ITALIC, nFontSizeSecondary, colorsSecondary, null),
                strCurrentBalance.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = m_view.findViewById(R.id.text);
        textView.setText(ss, TextView.BufferType.SPANNABLE);
    }

    View getCellView()
    { return m_view; }
}
