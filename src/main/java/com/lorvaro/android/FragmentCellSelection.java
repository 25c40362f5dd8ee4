/*
 * Holds a selection row. setText writes the string into the row's text view, which is looked up on
 * each call, and getView returns the row view the holder was built with.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellSelection extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    public FragmentCellSelection(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    public void setText(String text)
    {
        final TextView textView = m_view.findViewById(R.id.text);
        textView.setText(text);
    }

    public View getView() {
        return m_view;
    }
}
