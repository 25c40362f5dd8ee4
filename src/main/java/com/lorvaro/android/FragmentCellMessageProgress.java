/*
 * View holder for a row with a progress message: setText writes the given string into the row's
 * R.id.text child view.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellMessageProgress extends RecyclerView.ViewHolder {
    private final View m_view;

    FragmentCellMessageProgress( @NonNull View view )
    {
        super( view );
        m_view = view;
    }

    public void setText( String text )
    {
        TextView textInfo = m_view.findViewById( R.id.text );
        textInfo.setText( text );
    }
}
