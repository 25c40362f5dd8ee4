/*
 * View holder for a plain text row: setText writes the given string into the R.id.text child, and
 * getView returns the row's root view.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellMessage extends RecyclerView.ViewHolder {
    private final View m_view;

    FragmentCellMessage( @NonNull View view )
    {
        super( view );
        m_view = view;
    }

    public void setText( String text )
    {
        TextView textInfo = m_view.findViewById( R.id.text );
        textInfo.setText( text );
    }

    public View getView()
    {
        return m_view;
    }
}
