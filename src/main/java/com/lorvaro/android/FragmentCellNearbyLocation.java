/*
 * Fills one nearby-location row from a JSON object as a single spannable text in R.id.store, and
 * sets a logo bitmap. setData builds each part as a string with a leading line break: the address,
 * today's hours, an app note and a server message. It appends them after the bold name in a fixed
 * order, each under its own TextAppearanceSpan sized and colored from the activity's theme. Tags
 * come from JSON stored as a string in the services field. Each tag is drawn as a pill by
 * RoundedBackgroundSpan, an inner class.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCellNearbyLocation extends RecyclerView.ViewHolder {
    private final View m_view;
    /**
     * Supplies theme colors, resources and today's hours for a location; RoundedBackgroundSpan
     * also reads its colors through it.
     */
    private final MainActivity m_activity;

    FragmentCellNearbyLocation( @NonNull View view, MainActivity activity )
    {
        super( view );
        m_view = view;
        m_activity = activity;
    }

    /**
     * If locationData is null, the row shows plain "Unknown Location" text. The logo is set in
     * both cases.
     */
    public void setData( JSONObject locationData, Bitmap logoBitmap, boolean stripCityState )
    {
        // The reward area is hidden whenever the layout has one; this method never shows it.
        RelativeLayout rewardLayout = m_view.findViewById( R.id.rewardLayout );
        if ( rewardLayout != null )
        {
            rewardLayout.setVisibility( View.GONE );
        }

        ColorStateList colorPrimary = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardTextStrong ) } );
        ColorStateList colorSecondary = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardText ) } );
        // Hours and notes share the name's strong color, while closed hours and server messages
        // share the warning color.
        ColorStateList colorHours = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardTextStrong  ) } );
        ColorStateList colorClosedHours = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardTextWarning  ) } );
        ColorStateList colorError = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardTextWarning  ) } );
        ColorStateList colorNote = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardTextStrong  ) } );
        ColorStateList colorTagText = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardButtonSubtleText  ) } );
        int primarySize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._14ssp );
        int secondarySize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._11ssp );
        int hoursSize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._11ssp );
        int noteSize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._11ssp );
        int errorSize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._11ssp );
        int tagSize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._9ssp );

        StringBuilder sb = new StringBuilder();
        String secondary = "";
        if ( locationData != null )
        {
            // optString with no default returns an empty string for a missing key, so the length
            // checks below need no null tests.
            String storeName = locationData.optString( "name", "Unknown Location" );
            String address1 = locationData.optString( "address1" );
            String address2 = locationData.optString( "address2" );
            String city = locationData.optString( "city" );
            String state = locationData.optString( "state" );
            if ( stripCityState )
            {
                city = "";
                state = "";
            }

            // The street goes on a new line after the name, with address2 joined by a space, and
            // city and state follow after commas. For "12 Oak St", "Suite 4", "Springfield" and
            // "IL", the text is "\r\n12 Oak St Suite 4, Springfield, IL".
            if ( address1.length() > 0 )
            {
                sb.append( "\r\n" );
                sb.append( address1 );
                if ( address2.length() > 0 )
                    sb.append( " " ).append( address2 );
            }
            else if ( address2.length() > 0 )
            {
                sb.append( "\r\n" );
                sb.append( address2 );
            }
            if ( city.length() > 0 && state.length() > 0 )
            {
                sb.append( ", " ).append( city ).append( ", " ).append( state );
            }
            else if ( city.length() > 0 )
            {
                sb.append( ", " ).append( city );
            }
            else if ( state.length() > 0 )
            {
                sb.append( ", " ).append( state );
            }

            // add the address
            secondary = sb.toString();

            // hours today
            String hoursToday = m_activity.getLocationHoursForToday( locationData );
            boolean closedToday = false;
            // A null result from the activity means there are no hours today. The line then reads
            // "Closed Today", and closedToday switches it to the warning color.
            if ( hoursToday != null )
                hoursToday = "\r\n" + hoursToday;
            else
            {
                hoursToday = "\r\nClosed Today";
                closedToday = true;
            }

            // get the server message
            String problem = locationData.optString( "server_message", "" );
            // Each optional part carries its own leading line break, so an empty part adds no
            // blank line.
            if ( problem.length() > 0 )
                problem = "\r\n" + problem;

            // get app notes
            String appNote = locationData.optString( "app_note", "" );
            if ( appNote.length() > 0 )
                appNote = "\r\n" + appNote;

            SpannableStringBuilder ss = new SpannableStringBuilder();
            ss.append( storeName, new TextAppearanceSpan( null, Typeface.BOLD, primarySize, colorPrimary, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            // The span covers 0 to the current length, which at this point is the name alone, so
            // only the name gets weight 500.
            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            {
                // medium weight typeface - must be after the text is added
                Typeface typeface = Typeface.create( Typeface.SANS_SERIF, 500, false );
                ss.setSpan( new TypefaceSpan( typeface ), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
            ss.append( secondary, new TextAppearanceSpan( null, Typeface.NORMAL, secondarySize, colorSecondary, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            // After the name, the parts appear in this order: address, hours, app note in italic,
            // then server message in bold warning color.
            ss.append( hoursToday, new TextAppearanceSpan( null, Typeface.NORMAL, hoursSize, closedToday ? colorClosedHours : colorHours, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if ( appNote.length() > 0 )
                ss.append( appNote, new TextAppearanceSpan( null, Typeface.ITALIC, noteSize, colorNote, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if ( problem.length() > 0 )
                ss.append( problem, new TextAppearanceSpan( null, Typeface.BOLD, errorSize, colorError, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

            // add service tags
            boolean first = true;
            // start marks where the tag section begins, including its blank line, so that one
            // appearance span can later cover every tag.
            int start = 0;
            String services = locationData.optString( "services" );
            if ( services.length() > 0 )
            {
                // parse the services JSON string
                JSONObject servicesJSON = Helpers.JSONObjectFromString( services );
                // services holds JSON as a string, so it is parsed a second time here; a null
                // result from the helper skips the tags.
                if ( servicesJSON != null )
                {
                    // now get the tag list section
                    JSONArray tagArray = servicesJSON.optJSONArray( "tags" );
                    if ( tagArray != null && tagArray.length() > 0 )
                    {
                        for ( int nTag = 0; nTag < tagArray.length(); ++nTag )
                        {
                            String tag = tagArray.optString( nTag );
                            if ( tag != null )
                            {
                                if ( first )
                                {
                                    // blank line before the tags
                                    start = ss.length();
                                    ss.append( "\n\n" );
                                    first = false;
                                }

                                // separate the tags with a space
                                if ( ss.length() > 0 )
                                    ss.append( " " );

                                // add the tag padded with non-breaking spaces
                                tag = String.format( "\u00A0\u00A0%s\u00A0\u00A0", tag );
                                // The builder is never empty here, so every tag, the first
                                // included, gets a plain space before it. Two non-breaking spaces
                                // on each side pad the pill and stay attached to the tag, while
                                // the plain spaces between tags remain places where the line can
                                // wrap.
                                ss.append( tag, new RoundedBackgroundSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                            }
                        }

                        // Set once after the loop, so the 9ssp tag size and color cover the blank
                        // line and every tag from start to the end.
                        if ( !first )
                        {
                            ss.setSpan( new TextAppearanceSpan( null, Typeface.NORMAL, tagSize, colorTagText, null ), start, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                        }
                    }
                }
            }

            TextView textInfo = m_view.findViewById( R.id.store );
            textInfo.setText( ss, TextView.BufferType.SPANNABLE );
        }
        else
        {
            TextView textInfo = m_view.findViewById( R.id.store );
            textInfo.setText( "Unknown Location" );
        }

        // set the logo
        ImageView logo = m_view.findViewById( R.id.image );
        // Set on both paths, so a reused row always gets the bitmap passed for this call.
        logo.setImageBitmap( logoBitmap );
    }

    View getCellView()
    {
        return m_view;
    }

    /**
     * An inner class rather than a static one, so it can read theme colors through the holder's
     * activity. The colors are fixed when the span is created.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {
        private final int textColor;
        private final int backgroundColor;

        RoundedBackgroundSpan() {
            super();
            backgroundColor = m_activity.getThemeColor( R.color.colorCardButtonSubtle );
            textColor = m_activity.getThemeColor( R.color.colorCardButtonSubtleText );
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            // Using half the line height as the corner radius rounds the ends into a pill; for a
            // line from 0 to 40, the radius is 20.
            int radius = (bottom-top)/2;
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The box runs from the font's ascent to its descent around the baseline y, widened by
            // 2 pixels above and below, and is as wide as the measured tag text.
            int itop = (int) fontMetrics.ascent + y;
            int ibottom = (int) fontMetrics.descent + y;
            RectF rect = new RectF(x, itop-2, x + measureText(paint, text, start, end) , ibottom+2);
            // The background is painted first and the text over it, with the paint's color
            // switched to this span's color for each.
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(textColor);
            canvas.drawText( text, start, end, x, y, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetricsInt) {
            // The width reserved in the line is the tag's measured width rounded to whole pixels.
            // fontMetricsInt is left unchanged, so the span does not alter the line height.
            return Math.round(paint.measureText(text, start, end));
        }

        private float measureText( Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }
    }
}
