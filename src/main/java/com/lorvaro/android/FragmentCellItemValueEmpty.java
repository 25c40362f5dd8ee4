/*
 * Binds a row that shows a name with optional notes and an optional image card, but no count or
 * price. The name is drawn in colorCardTextSubtle rather than the strong card color used by the
 * other value rows. The adapter constructs it with the row view and the activity, which resolves
 * colors and text sizes. It then calls setImage and setText for each bind. Views are found from
 * the root view on every call.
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

public class FragmentCellItemValueEmpty extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity m_activity = null;
    /**
     * Root view of the row, returned by getCellView.
     */
    private final View         m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellItemValueEmpty(View view, MainActivity parent) {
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

        // Resetting visibility on every bind stops a reused holder from keeping an old image. A
        // null image or a missing image view hides the card.
        if ((image != null) && (imageCard != null) && (imageView != null)) {
            imageCard.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(image);
        } else {
            if (imageCard != null) {
                imageCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The name must be non-null because its length bounds the first span. Notes may be null or
     * empty, in which case the label is just the name in one span.
     */
    public void setText(String name, String notes) {
        TextView nameLabel  = m_view.findViewById(R.id.text);

        // An empty state set matches every state, so each list yields one theme color.
        ColorStateList mainColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextSubtle)});
        ColorStateList subtleColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextSubtleColor)});
        int largeTextSize = m_activity.getResources().getDimensionPixelSize(R.dimen._13ssp);
        int smallTextSize = m_activity.getResources().getDimensionPixelSize(R.dimen._10ssp);

        String labelText = name;
        if ((notes != null) && (notes.length() != 0)) {
            labelText = String.format(Locale.US, "%s\r\n%s", name, notes);
        }
        Spannable spannable = new SpannableString(labelText);
        // Example: name Soup and notes hot give Soup\r\nhot, which is 9 characters. Positions 0..4
        // are large in colorCardTextSubtle, and 4..9, the line break plus notes, are small in
        // colorCardTextSubtleColor.
        spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, largeTextSize, mainColor, null), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if ((notes != null) && (notes.length() > 0)) {
            spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, smallTextSize, subtleColor, null), name.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        nameLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    //----------------------------------------------------------------------------------------------
    //Package Members
    //----------------------------------------------------------------------------------------------
    View getCellView() {
        return m_view;
    }
}
