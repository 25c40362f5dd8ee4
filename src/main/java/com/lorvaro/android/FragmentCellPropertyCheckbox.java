/*
 * Binds a row holding a label, an icon and a checkbox from setData's arguments. getCellView
 * returns the row view the holder was built with.
 */
package com.lorvaro.android;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellPropertyCheckbox extends RecyclerView.ViewHolder
{
    private final View m_view;

    FragmentCellPropertyCheckbox(View view)
    {
        super(view);
        m_view = view;
    }

    public void setData(String text, Drawable image, Boolean hasChecked)
    {
        final TextView textView = m_view.findViewById(R.id.text);
        textView.setText(text);

        final ImageView imageView = m_view.findViewById(R.id.image);
        imageView.setImageDrawable(image);

        final CheckBox checkBox = m_view.findViewById(R.id.checkbox);
        // The box state is written on every bind, so a reused row never keeps the previous row's
        // tick.
        checkBox.setChecked(hasChecked);
    }

    View getCellView()
    {
        return m_view;
    }
}
