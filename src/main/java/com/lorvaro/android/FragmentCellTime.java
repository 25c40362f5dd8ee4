/*
 * Holds a time row view and returns it through getView. It binds no data itself.
 */
package com.lorvaro.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellTime extends RecyclerView.ViewHolder
{
    private final View m_view;

    FragmentCellTime(View view)
    {
        super(view);
        m_view = view;
    }

    public View getView() {
        return m_view;
    }
}
