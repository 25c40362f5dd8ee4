/*
 * Binds a two-label row: the first label names a setting, and the second shows the chosen value or
 * a prompt when nothing is chosen. The adapter constructs it with the row view and the activity.
 * It then calls setText on each bind. The activity provides the strong card color and the text
 * size used to style the value label.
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

public class FragmentCellLocalDeliverySelection extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity m_activity = null;
    /**
     * Root view of the row, returned by getCellView.
     */
    private final View         m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellLocalDeliverySelection(View view, MainActivity parent) {
        super(view);
        m_view = view;
        m_activity = parent;
    }

    //----------------------------------------------------------------------------------------------
    //Public Members
    //----------------------------------------------------------------------------------------------
    public void setText(String label, String text) {
        TextView labelLabel = m_view.findViewById(R.id.text);
        TextView valueLabel = m_view.findViewById(R.id.value);

        // The name label is set as plain text, so its look comes from the layout.
        labelLabel.setText(label);
        // A null or empty value falls back to the prompt, so the value label is never left blank.
        if (text == null || text.length() == 0) {
            text = "Tap to Select";
        }
        // A fresh builder on each call keeps spans from an earlier bind out of the new text.
        SpannableStringBuilder spannableStringBuilderValueLabel = new SpannableStringBuilder();
        ColorStateList textColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        int textSize = m_activity.getResources().getDimensionPixelSize(R.dimen._13ssp);
        // append with a span object applies the style to exactly the appended characters, here the
        // whole value, at _13ssp in the strong card color.
        spannableStringBuilderValueLabel.append(text, new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, textSize, textColor, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueLabel.setText(spannableStringBuilderValueLabel, TextView.BufferType.SPANNABLE);
    }

    //----------------------------------------------------------------------------------------------
    //Package Members
    //----------------------------------------------------------------------------------------------
    View getCellView() {
        return m_view;
    }
}
