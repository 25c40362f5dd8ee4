/*
 * Binds a payment-method row as one styled text. Card type 9 shows only a Google Pay title. Any
 * other card shows its last digits and, on a second line, its expiry date, which turns the alert
 * color once the expiry month has passed.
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

import java.util.Calendar;
import java.util.Locale;

public class FragmentCellPaymentMethod extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellPaymentMethod(View v, MainActivity a)
    {
        super(v);

        m_view = v;
        m_activity = a;
    }

    public void setText(int nCardType, String strLastFourDigits, int nCardExpMonth, int nCardExpYear)
    {
        boolean bExpired = false;
        ColorStateList colorsPrimary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextStrong) }
        );
        ColorStateList colorsSecondary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardText) }
        );
        ColorStateList colorsExpired = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextAlert) }
        );
        int nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._16ssp);
        int nFontSizeSecondary = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);

        String strTitle;
        String strText2 = null;
        // Card type 9 is Google Pay
        if (nCardType == 9)
            strTitle = "Pay using Google Pay";
        else
        {
            // Card has already expired?
            if (nCardExpYear < 2000)
                nCardExpYear += 2000;
            // Two-digit years are shifted into the 2000s, so an expiry of 3/27 becomes "Expires
            // 3/2027". The month is not zero-padded.
            strTitle = String.format(Locale.US, "Card ending in %s", strLastFourDigits);
            strText2 = String.format(Locale.US, "Expires %d/%d", nCardExpMonth, nCardExpYear);
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1. For an expiry of 3/2025 the card counts
            // as expired from April 2025 on, and March 2025 itself is still valid.
            if ((calendar.get(Calendar.YEAR) > nCardExpYear) ||
                    ((calendar.get(Calendar.YEAR) == nCardExpYear) && ((calendar.get(Calendar.MONTH) + 1) > nCardExpMonth)))
                bExpired = true;
        }
        // The Google Pay case leaves strText2 null, so it gets a single line and can never use the
        // expired color.
        String strText = (strText2 != null) ? String.format(Locale.US, "%s\r\n%s", strTitle, strText2) : strTitle;
        SpannableString ss = new SpannableString(strText);

        ss.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, nFontSize, colorsPrimary, null),
                0, strTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts at the end of the title and so includes the "\r\n" separator.
        if (strText2 != null)
            ss.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.ITALIC, nFontSizeSecondary,
                    bExpired ? colorsExpired : colorsSecondary, null), strTitle.length(), ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = m_view.findViewById(R.id.text);
        textView.setText(ss, TextView.BufferType.SPANNABLE);
    }

    View getCellView()
    { return m_view; }
}
