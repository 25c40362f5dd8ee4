/*
 * Holds a cancel row view and only returns it through getCellView. It binds no data.
 */
package com.lorvaro.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class FragmentCellSelectionCancel extends RecyclerView.ViewHolder
{
    private final View m_view;

    FragmentCellSelectionCancel(View view)
    {
        super(view);
        m_view = view;
    }

    View getCellView()
    {
        return m_view;
    }
}
