/*
 * Fills a gift card row with two texts. The label shows the card number and an optional note. The
 * description shows the balance and, when the card is applied, the amount put toward the order.
 * setText does all the binding in one call and reads theme colors and scaled font sizes from the
 * activity each time. getCellView returns the row's view.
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

public class FragmentCellGiftCard extends RecyclerView.ViewHolder
{
    private final View m_view ;

    private final MainActivity m_activity ;

    FragmentCellGiftCard(View view, MainActivity activity)
    {
        super(view) ;

        m_view = view ;

        m_activity = activity ;
    }

    public void setText(String number, String note, Double balance, boolean applied, double amount)
    {
        // Define cell colors
        ColorStateList balanceColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}) ;
        ColorStateList appliedColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardText)}) ;

        // Define cell font sizes
        int balanceFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._16ssp) ;
        int appliedFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp) ;

        // Set gift card label
        TextView card_label = m_view.findViewById(R.id.label) ;
        // The note goes on a second label line only when it is non-empty. For example: "Gift
        // Card 1234\nHoliday gift card".
        card_label.setText(String.format(Locale.US, "Gift Card %s%s", number, ((note != null) && (note.length() > 0) ? "\n" + note : ""))) ;

        // Set gift card balance description
        StringBuilder descrText = new StringBuilder() ;

        // %.2f rounds to two decimals, so a balance of 25.5 shows as "Card Balance: $25.50".
        // Locale.US keeps the decimal separator a period whatever the device locale is.
        String balanceText = String.format(Locale.US, "Card Balance: $%.2f", balance) ;
        descrText.append(balanceText) ;

        if (applied)
        {
            // The applied amount follows after a blank line, so 12 gives "Applied to order:
            // $12.00".
            String appliedText = String.format(Locale.US, "\n\nApplied to order: $%.2f", amount) ;
            descrText.append(appliedText) ;
        }

        // The spans are placed by offset. The balance style covers exactly balanceText, and the
        // italic style covers everything after it.
        Spannable descrSpannable = new SpannableString(descrText) ;
        descrSpannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, balanceFontSize, balanceColor, null), 0, balanceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;
        descrSpannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.ITALIC, appliedFontSize, appliedColor, null), balanceText.length(), descrSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) ;

        TextView card_text = m_view.findViewById(R.id.text) ;
        card_text.setText(descrSpannable, TextView.BufferType.SPANNABLE) ;
    }

    View getCellView()
    {
        return m_view ;
    }
}
