/*
 * Binds a list row variant that shows the quantity in its own label. A second styled label
 * combines the item name, an optional surcharge and optional notes, and an image card may also be
 * shown. An adapter constructs it with the row view and the activity, which resolves theme colors
 * and dimension resources. The adapter then calls setImage and setText each time the holder is
 * bound to a position. Child views are found from the root view on each call.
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

public class FragmentCellItemValueAlternate extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity m_activity = null;
    /**
     * Root view of the row, the same view passed to the base class and returned by getCellView.
     */
    private final View         m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellItemValueAlternate(View view, MainActivity parent) {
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

        // The card is hidden whenever there is no image or the image view is missing. This keeps a
        // reused holder from showing an earlier row's picture. A layout without the card is left
        // untouched.
        if ((image != null) && (imageCard != null) && (imageView != null)) {
            imageCard.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(image);
        } else {
            if (imageCard != null) {
                imageCard.setVisibility(View.GONE);
            }
        }
    }

    public void setText(String name, String notes, int quantity, double surcharge) {
        TextView qtyLabel   = m_view.findViewById(R.id.qty);
        TextView nameLabel  = m_view.findViewById(R.id.text);

        // Locale.US keeps the quantity in ASCII digits whatever the device locale.
        qtyLabel.setText(String.format(Locale.US, "%d", quantity));
        String priceLabelText;
        // The surcharge appears only when positive. Example: name Fries and surcharge 1.25 give
        // Fries (+$1.25), which is 14 characters.
        if (surcharge > 0) {
            priceLabelText = String.format(Locale.US, "%s (+$%.2f)", name, surcharge);
        } else {
            priceLabelText = String.format(Locale.US, "%s", name);
        }
        // One empty state set matches all states, giving a single theme color per list.
        ColorStateList strongColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        ColorStateList subtleColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextSubtleColor)});
        int largeTextSize = m_activity.getResources().getDimensionPixelSize(R.dimen._13ssp);
        int smallTextSize = m_activity.getResources().getDimensionPixelSize(R.dimen._10ssp);

        String labelText = priceLabelText;
        if ((notes != null) && (notes.length() != 0)) {
            labelText = String.format(Locale.US, "%s\n%s", priceLabelText, notes);
        }
        Spannable spannable = new SpannableString(labelText);
        // The spans split at the end of the name text. With notes no salt, the label is 22
        // characters: 0..14 is large and strong, and 14..22 is small and subtle, including the
        // newline. Without notes, only the first span is set, covering the whole label.
        spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, largeTextSize, strongColor, null), 0, priceLabelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if ((notes != null) && (notes.length() > 0)) {
            spannable.setSpan(new TextAppearanceSpan(Typeface.DEFAULT.toString(), Typeface.NORMAL, smallTextSize, subtleColor, null), priceLabelText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        nameLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    //----------------------------------------------------------------------------------------------
    //Package Members
    //----------------------------------------------------------------------------------------------
    View getCellView() {
        // Returns the root row view passed to the constructor.
        return m_view;
    }
}
