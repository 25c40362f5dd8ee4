/*
 * Binds one list row that shows an item's name, an optional image and a styled value line. The
 * value line is built from a count, a unit, an optional surcharge and optional notes. A
 * RecyclerView adapter creates the holder with the row's root view and the activity, then calls
 * setImage and setText on each bind. The activity supplies the theme colors and dimension
 * resources that style the text. Child views are looked up from the root on every call rather than
 * cached in fields.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellItemValue extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity m_activity = null;
    /**
     * Root view of the row, also kept by the base class as itemView and handed back by
     * getCellView.
     */
    private final View         m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellItemValue(View view, MainActivity parent) {
        super(view);
        m_view = view;
        m_activity = parent;
    }

    //----------------------------------------------------------------------------------------------
    //Public Members
    //----------------------------------------------------------------------------------------------
    public void setImage(Bitmap image) {
        CardView imageCard = m_view.findViewById(R.id.imageCard);
        ImageView imageView = m_view.findViewById(R.id.image);

        // The card is reset on every bind because holders are reused. Without the GONE branch, a
        // row bound with a null image would keep showing the previous row's picture. If the layout
        // has no card, nothing changes.
        if ((image != null) && (imageCard != null) && (imageView != null)) {
            imageCard.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(image);
        } else {
            if (imageCard != null) {
                imageCard.setVisibility(View.GONE);
            }
        }
    }

    public void setText(String name, String notes, int value, String unit, double surcharge) {
        TextView nameLabel = m_view.findViewById(R.id.text);
        TextView valueLabel = m_view.findViewById(R.id.value);

        nameLabel.setText(name);
        String priceLabelText;
        // Only a positive surcharge is shown, so zero or a negative value prints just count and
        // unit. Example: value 2, unit oz and surcharge 0.5 give 2 oz (+$0.50). Locale.US keeps
        // the decimal separator a period on any device.
        if (surcharge > 0) {
            priceLabelText = String.format(Locale.US, "%d %s (+$%.2f)", value, unit, surcharge);
        } else {
            priceLabelText = String.format(Locale.US, "%d %s", value, unit);
        }
        // A single empty state set matches every view state, so each list applies one fixed theme
        // color.
        ColorStateList strongColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        ColorStateList subtleColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextSubtleColor)});
        int largeTextSize = m_activity.getResources().getDimensionPixelSize(R.dimen._13ssp);
        int smallTextSize = m_activity.getResources().getDimensionPixelSize(R.dimen._10ssp);

        String labelText = priceLabelText;
        if ((notes != null) && (notes.length() != 0)) {
            labelText = String.format(Locale.US, "%s\r\n%s", priceLabelText, notes);
        }
        Spannable spannable = new SpannableString(labelText);
        // The large, strong span ends where the price text ends, and the line break plus notes
        // take the small, subtle span. Example: 2 oz (+$0.50) with notes extra gives spans 0..13
        // and 13..20. Without notes, the first span alone covers the whole label.
        spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, largeTextSize, strongColor, null), 0, priceLabelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if ((notes != null) && (notes.length() > 0)) {
            spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, smallTextSize, subtleColor, null), priceLabelText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        valueLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    //----------------------------------------------------------------------------------------------
    //Package Members
    //----------------------------------------------------------------------------------------------
    View getCellView() {
        // Returns the same root view the holder was built with.
        return m_view;
    }
}
