/*
 * View holder for a section header in the nearby list. It shows one line of text in bold at 17ssp,
 * in the activity's strong card text color.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellNearbyHeader extends RecyclerView.ViewHolder
{
    public final View m_view;
    private final MainActivity m_activity;

    public FragmentCellNearbyHeader( View view, MainActivity activity )
    {
        super( view );
        m_view = view;
        m_activity = activity;
    }

    public void setText( String text )
    {
        TextView textInfo = m_view.findViewById( R.id.text );
        // A single empty state set makes this color apply in every view state.
        ColorStateList colorPrimary = new ColorStateList( new int[][]{ new int[]{}}, new int[]{ m_activity.getThemeColor( R.color.colorCardTextStrong ) } );
        int primarySize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._17ssp );

        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append( text, new TextAppearanceSpan( null, Typeface.BOLD, primarySize, colorPrimary, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        // On Android 9 and later, a weight-500 sans-serif font is laid over the text. It is set
        // after the append because the span covers only 0 to the builder's current length.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            // medium weight typeface
            Typeface typeface = Typeface.create( Typeface.SANS_SERIF, 500, false );
            ss.setSpan( new TypefaceSpan( typeface ), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        textInfo.setText( ss, TextView.BufferType.SPANNABLE );
    }
}
