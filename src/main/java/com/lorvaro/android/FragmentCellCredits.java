/*
 * Holds a credits row view together with the activity, and exposes the view through getCellView;
 * it binds no data.
 */
package com.lorvaro.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class FragmentCellCredits extends RecyclerView.ViewHolder
{
	private final View m_view;
	private final MainActivity m_activity;

	FragmentCellCredits(View view, MainActivity activity)
	{
		super(view);

		m_view = view;
		m_activity = activity;
	}

	View getCellView() {
		return m_view;
	}
}
