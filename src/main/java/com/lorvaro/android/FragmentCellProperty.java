/*
 * Binds a reusable property row. Each setData overload looks up the text, image and arrow views
 * inside the row it was built with and fills all three. The Spannable overload passes the
 * SPANNABLE buffer type so span styling is kept, while the String overload sets plain text.
 */
package com.lorvaro.android;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellProperty extends RecyclerView.ViewHolder
{
    private final View m_view;

    FragmentCellProperty(View view)
    {
        super(view);
        m_view = view;
    }

    public void setData(Spannable text, Drawable image, Boolean hideArrow)
    {
        final TextView textView = m_view.findViewById(R.id.text);
        textView.setText(text, TextView.BufferType.SPANNABLE);

        final ImageView imageView = m_view.findViewById(R.id.image);
        imageView.setImageDrawable(image);

        final TextView arrow = m_view.findViewById(R.id.arrow);
        // A true hideArrow uses GONE rather than INVISIBLE, so the arrow takes no space. A false
        // hideArrow shows it.
        arrow.setVisibility(hideArrow ? View.GONE : View.VISIBLE);
    }

    public void setData(String text, Drawable image, Boolean hideArrow)
    {
        final TextView textView = m_view.findViewById(R.id.text);
        textView.setText(text);

        final ImageView imageView = m_view.findViewById(R.id.image);
        imageView.setImageDrawable(image);

        final TextView arrow = m_view.findViewById(R.id.arrow);
        arrow.setVisibility(hideArrow ? View.GONE : View.VISIBLE);
    }
}
