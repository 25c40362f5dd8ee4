/*
 * Binds a selection item row. One overload writes a single label; the other writes title and
 * subtitle on two lines of the same text view, plus a price.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellSelectionItem extends RecyclerView.ViewHolder
{
    private final View m_view;

    FragmentCellSelectionItem(View view)
    {
        super(view);
        m_view = view;
    }

    public void setText(String text)
    {
        TextView textView = m_view.findViewById(R.id.text);
        textView.setText(text);
    }

    public void setText(String title, String subtitle, double price)
    {
        TextView textView = m_view.findViewById(R.id.text);
        textView.setText(title + "\n" + subtitle);

        textView = m_view.findViewById(R.id.price);
        // The price view is optional in the layout. When it is present, 4.5 shows as "$4.50".
        if (textView != null)
            textView.setText(String.format(Locale.US, "$%.2f", price));
    }

    View getCellView()
    {
        return m_view;
    }
}
