/*
 * Holds a reward row view and the activity. It exposes only the view through getCellView and fills
 * nothing itself.
 */
package com.lorvaro.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class FragmentCellReward extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellReward(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    View getCellView()
    {
        return m_view;
    }
}
