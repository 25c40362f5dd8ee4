/*
 * Binds the account balance row of a list. setText totals the user's general prepaid credit from
 * the activity's shared credit array and writes a styled summary into the row's text view. The
 * summary always shows that balance, and it adds an alert and a prompt to add funds only when the
 * amount due exceeds the balance.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.json.JSONObject;

public class FragmentCellAccountBalance extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellAccountBalance(View view, MainActivity activity)
    {
        super(view);

        m_view = view;
        m_activity = activity;
    }

    /**
     * amount_due is compared with the summed credit; zero or a negative value means nothing is
     * owed, and only the balance line appears.
     */
    public void setText(double amount_due)
    {
        double credit = 0;

        // Reading under credits_lock keeps the loop consistent with any other code that
        // synchronizes on the same lock, and a null array leaves credit at 0.
        synchronized (m_activity.credits_lock)
        {
            if(m_activity.m_arrayCredits != null)
            {
                for (int ic = 0; ic < m_activity.m_arrayCredits.length(); ic++) {
                    JSONObject jsonCredits = m_activity.m_arrayCredits.optJSONObject(ic);
                    int vendor_id = jsonCredits.optInt("vendor_id", 0);
                    int credits_type = jsonCredits.optInt("type", 0);

                    // Only entries with no positive vendor_id and a type of 0 count, and negative
                    // balances are clamped to 0, so balances of 5.00 and -2.00 give a credit of
                    // 5.00.
                    if ((vendor_id < 1) && (credits_type == 0)) {
                        credit += Math.max(0, jsonCredits.optDouble("balance", 0));
                    }
                }
            }
        }

        // A single empty state set matches every view state, so each list carries one fixed theme
        // color.
        ColorStateList formatStrong = new ColorStateList(new int[][]{new int[]{}},
                                                         new int[] {m_activity.getThemeColor(R.color.colorCardTextStrong)});
        ColorStateList formatRegular = new ColorStateList(new int[][]{new int[]{}},
                                                          new int[] {m_activity.getThemeColor(R.color.colorCardText)});
        ColorStateList formatAlert = new ColorStateList(new int[][]{new int[]{}},
                                                        new int[] {m_activity.getThemeColor(R.color.colorCardTextAlert)});

        int cardTitleSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._16ssp);
        int cardBodySize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);

        SpannableStringBuilder credits = new SpannableStringBuilder();
        int start, end;
        start = credits.length();
        credits.append(String.format(Locale.US, "Prepaid Balance: $%.2f ", credit));
        end = credits.length();
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting this style.
        credits.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, cardTitleSize, formatStrong, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //noinspection ConstantConditions
        if( (amount_due > 0) && (amount_due > credit) )
        {
            // Example: an amount due of 12.50 with a credit of 10.00 adds "Amount Due: $12.50" in
            // bold alert color plus the prompt, while 8.00 with a credit of 10.00 adds nothing.
            start = credits.length();
            credits.append( String.format(Locale.US, "\nAmount Due: $%.2f ", amount_due) );
            end = credits.length();
            credits.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, cardBodySize, formatAlert, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = credits.length();
            credits.append( "\nTap to add funds " );
            end = credits.length();
            credits.setSpan(new TextAppearanceSpan(null, Typeface.ITALIC, cardBodySize, formatRegular, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ((TextView)m_view.findViewById(R.id.text)).setText(credits, TextView.BufferType.SPANNABLE);
    }
}
