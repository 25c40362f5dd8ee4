/*
 * Holds a row whose only control is a button with id link. The adapter sets the button's caption
 * with setText and its tap handling with setLinkOnClickListener. Both methods find the button from
 * the row view on each call, so the layout must contain it.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellLink extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity m_activity = null;
    private final View         m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellLink(View view, MainActivity parent) {
        super(view);
        m_view = view;
        m_activity = parent;
    }
    //----------------------------------------------------------------------------------------------
    //Public Members
    //----------------------------------------------------------------------------------------------
    public void setText(String text) {
        Button button = m_view.findViewById(R.id.link);
        // Sets plain text with no spans, so the button's own style decides how it looks.
        button.setText(text);
    }
    void setLinkOnClickListener(View.OnClickListener onClickListener) {
        Button button = m_view.findViewById(R.id.link);
        // Replaces any listener from an earlier bind, which matters because the holder is reused
        // for other rows.
        button.setOnClickListener(onClickListener);
    }
}
