/*
 * Wraps a list row view that needs no data binding or extra state.
 */
package com.lorvaro.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class FragmentCellBlank extends RecyclerView.ViewHolder
{
    FragmentCellBlank(View view)
    {
        super(view);
    }
}
