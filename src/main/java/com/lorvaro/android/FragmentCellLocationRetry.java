/*
 * Shows one message in the row's text label. The message is styled with the activity's strong card
 * color and the _15ssp dimension, larger than the _13ssp used by the value rows. The adapter
 * builds the holder with the row view and the activity, then calls setText.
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

public class FragmentCellLocationRetry extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity m_activity = null;
    private final View         m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellLocationRetry(View view, MainActivity parent) {
        super(view);
        m_view = view;
        m_activity = parent;
    }
    //----------------------------------------------------------------------------------------------
    //Public Members
    //----------------------------------------------------------------------------------------------
    public void setText(String text) {
        // A single empty state set matches every state, so the text always uses this one color.
        ColorStateList textColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        int textSize = m_activity.getResources().getDimensionPixelSize(R.dimen._15ssp);
        // The text must be non-null, since its length gives the span end. The span covers the
        // whole string, so an empty string shows nothing.
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, textSize, textColor, null), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView valueLabel = m_view.findViewById(R.id.text);
        valueLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
