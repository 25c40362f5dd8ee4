/*
 * Binds a location row that shows an order type. It sets an icon from a drawable resource id and a
 * text block with a bold title and, when given, an italic description on the next line. Colors
 * come from the activity's theme colors and sizes from scalable dimension resources.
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

class FragmentCellMenuLocation
        extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellMenuLocation(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    /**
     * The title is bold at 13ssp in the strong card color. A non-empty desc follows a newline at
     * 12ssp italic in the plain card color. The newline is appended without a span, so it keeps
     * the view's default style. A null or empty desc leaves a single-line title.
     */
    void setOrderTypeText(String title, String desc, int imageId)
    {
        ImageView imageOrderType = m_view.findViewById(R.id.imageOrder);
        imageOrderType.setImageResource(imageId);

        TextView view = m_view.findViewById(R.id.text);

        ColorStateList textColors = new ColorStateList( new int[][] {new int[0]}, new int[] {m_activity.getThemeColor(R.color.colorCardTextStrong)});
        int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(title, new TextAppearanceSpan(null, Typeface.BOLD, textSize, textColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (desc != null && desc.length() > 0)
        {
            ColorStateList subTextColors = new ColorStateList(new int[][]{new int[0]}, new int[]{m_activity.getThemeColor(R.color.colorCardText)});
            int subTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);

            builder.append("\n");
            builder.append(desc, new TextAppearanceSpan(null, Typeface.ITALIC, subTextSize, subTextColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Returns the root view given to the constructor.
     */
    View getCellView()
    {
        return m_view;
    }
}
