/*
 * Binds a menu-category row that has no image, using the text and count children of the stored
 * view. The one-line heading is built here: bold at 17ssp, with a medium sans-serif weight from
 * API 28. The two-line form with a day and time schedule is passed to the static formatter of the
 * category holder that has an image, so both kinds of row format schedules the same way.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellMenuCategoryNoImage
        extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellMenuCategoryNoImage(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    public void setText(String text, int colorResId)
    {
        TextView textView = m_view.findViewById(R.id.text);

        ColorStateList textColors = new ColorStateList(new int[][]{new int[0]}, new int[]{m_activity.getThemeColor(colorResId)});
        int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._17ssp);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text, new TextAppearanceSpan(null, Typeface.BOLD, textSize, textColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Follows the same schedule rules as the image version, including the price-color check on the
     * text view.
     */
    public void setText(String text, String daysOfWeek, String afterTime, String untilTime, int colorResId)
    {
        FragmentCellMenuCategory.setTextForView(m_view, m_activity, text, daysOfWeek, afterTime, untilTime, colorResId);
    }

    /**
     * Locale.US keeps the count in ASCII digits.
     */
    public void setCount(int count)
    {
        TextView textView = m_view.findViewById(R.id.count);
        textView.setText(String.format(Locale.US, "%d", count));
    }

    View getCellView()
    {
        return m_view;
    }
}
