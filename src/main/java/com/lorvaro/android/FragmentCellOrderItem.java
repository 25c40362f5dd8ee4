/*
 * Binds one order-item row: a styled name with an optional description, a quantity label, a
 * unit-price line and the line total. When strSizePriceUnits is non-empty, the quantity label is
 * hidden and the price label is replaced, but the total is still the price times the quantity.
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

public class FragmentCellOrderItem extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellOrderItem(View v, MainActivity a)
    {
        super(v);

        m_view = v;
        m_activity = a;
    }

    /**
     * strName must be non-null. A non-empty strSizePriceUnits hides the quantity and labels the
     * price "Estimated Price"; its text is never displayed.
     */
    public void setText(String strName, String strDescription, int nQuantity, double dPrice, String strSizePriceUnits)
    {
        ColorStateList colorsPrimary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextStrong) }
        );
        ColorStateList colorsSecondary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardText) }
        );
        int nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
        int nFontSizeSecondary = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._10ssp);

        // The description, when present, goes on a second line after "\r\n": "Taco" and "Spicy"
        // become "Taco\r\nSpicy".
        String strText = (strDescription != null && strDescription.length() != 0) ?
                String.format(Locale.US, "%s\r\n%s", strName, strDescription) : strName;
        SpannableString ss = new SpannableString(strText);
        ss.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, nFontSize, colorsPrimary, null),
                0, strName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The secondary span starts at the end of the name, so it also covers the "\r\n"
        // separator.
        if (strDescription != null && strDescription.length() > 0)
            ss.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, nFontSizeSecondary, colorsSecondary, null),
                    strName.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        TextView text = m_view.findViewById(R.id.text);
        text.setText(ss, TextView.BufferType.SPANNABLE);

        TextView quantity = m_view.findViewById(R.id.quantity);
        if (strSizePriceUnits != null && strSizePriceUnits.length() > 0)
            quantity.setVisibility(View.GONE);
        else
        {
            quantity.setText(String.format(Locale.US, "Quantity: %d", nQuantity));
            quantity.setVisibility(View.VISIBLE);
        }

        text = m_view.findViewById(R.id.price_each);
        if (strSizePriceUnits != null && strSizePriceUnits.length() > 0)
            text.setText("Estimated Price");
        else
            text.setText(String.format(Locale.US, "Price ($%.2f x %d)", dPrice, nQuantity));
        text = m_view.findViewById(R.id.price);
        // The total is always computed from the price and the quantity, even when the quantity is
        // hidden: 3.5 × 2 shows "$7.00".
        text.setText(String.format(Locale.US, "$%.2f", dPrice * nQuantity));
    }

    View getCellView()
    { return m_view; }
}
