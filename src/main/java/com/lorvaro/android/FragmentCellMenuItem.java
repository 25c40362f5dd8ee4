/*
 * Binds a menu-item row. The text child gets the item name with an optional description beneath
 * it, the image child gets a bitmap, and the price child gets a dollar amount with an optional
 * unit. Each text setter builds a new SpannableStringBuilder, styles it with the activity's theme
 * colors and scalable dimension sizes, and sets it on the TextView in one call.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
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

import java.util.Locale;

public class FragmentCellMenuItem
        extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellMenuItem(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    /**
     * The name is bold at 14ssp in the strong card color, with a medium sans-serif weight from API
     * 28. A non-empty description adds a smaller 11ssp line in the plain card color.
     */
    public void setText(String text, String description)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The name
        ColorStateList textColors = new ColorStateList( new int[][] {new int[0]}, new int[] {m_activity.getThemeColor(R.color.colorCardTextStrong)} );
        int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
        builder.append(text, new TextAppearanceSpan(null, Typeface.BOLD, textSize, textColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The description
        if (description != null)
        {
            if (description.length() != 0)
            {
                // Everything from the first line that begins with * onward is cut off. Example:
                // "Grilled chicken\n*Contains nuts" becomes "Grilled chicken". A description that
                // starts with * becomes empty and adds no second line.
                int starIdx = description.startsWith("*") ? 0 : description.indexOf("\n*");
                if (starIdx != -1)
                    description = description.substring(0, starIdx);
                // Trimming after the cut drops the newline left before the starred line, and a
                // whitespace-only description also adds nothing.
                description = description.trim();
                if (description.length() > 0)
                {
                    ColorStateList subTextColors = new ColorStateList(new int[][]{new int[0]}, new int[]{m_activity.getThemeColor(R.color.colorCardText)});
                    int subTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
                    // The span also covers the "\r\n" separator, so the line break takes the
                    // smaller text size.
                    builder.append("\r\n" + description, new TextAppearanceSpan(null, Typeface.NORMAL, subTextSize, subTextColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Set it
        TextView textView = m_view.findViewById(R.id.text);
        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    public void setImage(Bitmap image)
    {
        ImageView imageView = m_view.findViewById(R.id.image);
        imageView.setImageBitmap(image);
    }

    /**
     * Formats the price to two decimals in Locale.US, so the separator is a period. Example: 4.5
     * with unit "lb" gives "$4.50/lb", and a null or empty unit gives "$4.50".
     */
    public void setPrice(double price, String unit)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        ColorStateList textColors = new ColorStateList(new int[][]{new int[0]}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);

        // Add the unit when there is one
        String text = String.format(Locale.US, "$%.2f", price);
        if (unit != null && unit.length() > 0)
            text = String.format(Locale.US, "$%.2f/%s", price, unit);

        // Set it
        builder.append(text, new TextAppearanceSpan(null, Typeface.BOLD, textSize, textColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The medium-weight span needs API 28; older devices show the price in plain bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = m_view.findViewById(R.id.price);
        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    View getCellView()
    {
        return m_view;
    }
}
