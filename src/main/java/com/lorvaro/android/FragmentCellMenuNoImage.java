/*
 * Builds the two-line label for a menu row that has no image. setText takes the menu name, a
 * string of weekday digits (1 for Monday through 7 for Sunday) and a start and end time. It turns
 * the digits into words and the times into 12-hour form, then styles each line with its own size
 * and theme color and puts the result in the R.id.text view. setCount fills an optional R.id.count
 * view, and getCellView returns the row's root view.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holder for a menu row with no image: the menu name in bold, and below it an optional line of
 * days and hours.
 */
public class FragmentCellMenuNoImage extends RecyclerView.ViewHolder {
    /**
     * Root view of the row; each setter looks up its child views through it.
     */
    private final View m_view;
    /**
     * Supplies the theme colors and the resources used for the text sizes.
     */
    private final MainActivity m_activity;

    FragmentCellMenuNoImage( @NonNull View view, MainActivity activity )
    {
        super( view );
        m_view = view;
        m_activity = activity;
    }

    /**
     * Days is read as a set of digits where 1 is Monday and 7 is Sunday, and other characters are
     * ignored. Times must be 24-hour HH:mm:ss strings. The second line is shown only when it ends
     * up non-empty.
     */
    public void setText( String menuName, String days, String startTime, String endTime )
    {
        String dayStr = null;
        // A time range needs both times; if only one is given, the row is treated as having no
        // times.
        boolean haveTimes = startTime != null && endTime != null && startTime.length() > 0 && endTime.length() > 0;
        boolean haveDays = days != null && days.length() > 0;
        if ( !haveDays && !haveTimes )
            dayStr = null;
        else
        {
            // When days is an empty string but times are given, every digit test below fails and
            // the list branch leaves dayStr empty, so only the times are shown.
            dayStr = days;
            if ( days != null )
            {
                boolean mon = days.contains( "1" );
                boolean tue = days.contains( "2" );
                boolean wed = days.contains( "3" );
                boolean thu = days.contains( "4" );
                boolean fri = days.contains( "5" );
                boolean sat = days.contains( "6" );
                boolean sun = days.contains( "7" );

                // Every day is the default, so it adds no text; if times are given, the line
                // becomes just the range.
                if ( mon && tue && wed && thu && fri && sat && sun )
                    dayStr = null;                  // all days - output nothing
                else if ( sat && sun && !mon && !tue && !wed && !thu && !fri )
                {
                    dayStr = "Weekends";            // weekends only
                }
                else if ( !sat && !sun && mon && tue && wed && thu && fri )
                {
                    dayStr = "Weekdays";            // weekdays only
                }
                else
                {
                    // build list of days, separated by commas and "and"
                    int dayCount = 0;
                    // dayCount is filled first so the building pass knows which day is last.
                    // dayDone counts the days already written, so the last day is joined with
                    // "and" and the others with commas. For "135" this gives Mondays, then ",
                    // Wednesdays" (2 of 3), then " and Fridays" (3 of 3), which reads "Mondays,
                    // Wednesdays and Fridays".
                    int dayDone = 0;
                    if ( mon )
                        ++dayCount;
                    if ( tue )
                        ++dayCount;
                    if ( wed )
                        ++dayCount;
                    if ( thu )
                        ++dayCount;
                    if ( fri )
                        ++dayCount;
                    if ( sat )
                        ++dayCount;
                    if ( sun )
                        ++dayCount;

                    // Starts empty, so digits outside 1 to 7, such as "8", give an empty day list
                    // instead of the raw string.
                    dayStr = "";
                    if ( mon )
                    {
                        ++dayDone;
                        dayStr = "Mondays";
                    }
                    if ( tue )
                    {
                        ++dayDone;
                        // dayDone of 1 means this is the first day written, so it replaces the
                        // empty start instead of being joined. For "24", Tuesdays starts the list
                        // and Thursdays, the last of two, adds " and Thursdays".
                        if ( dayCount == 1 || dayDone == 1 )
                            dayStr = "Tuesdays";
                        else if ( dayCount == dayDone )
                            dayStr = dayStr.concat( " and Tuesdays" );
                        else
                            dayStr = dayStr.concat( ", Tuesdays" );
                    }
                    if ( wed )
                    {
                        ++dayDone;
                        if ( dayCount == 1 || dayDone == 1 )
                            dayStr = "Wednesdays";
                        else if ( dayCount == dayDone )
                            dayStr = dayStr.concat( " and Wednesdays" );
                        else
                            dayStr = dayStr.concat( ", Wednesdays" );
                    }
                    if ( thu )
                    {
                        ++dayDone;
                        if ( dayCount == 1 || dayDone == 1 )
                            dayStr = "Thursdays";
                        else if ( dayCount == dayDone )
                            dayStr = dayStr.concat( " and Thursdays" );
                        else
                            dayStr = dayStr.concat( ", Thursdays" );
                    }
                    if ( fri )
                    {
                        ++dayDone;
                        if ( dayCount == 1 || dayDone == 1 )
                            dayStr = "Fridays";
                        else if ( dayCount == dayDone )
                            dayStr = dayStr.concat( " and Fridays" );
                        else
                            dayStr = dayStr.concat( ", Fridays" );
                    }
                    if ( sat )
                    {
                        ++dayDone;
                        if ( dayCount == 1 || dayDone == 1 )
                            dayStr = "Saturdays";
                        else if ( dayCount == dayDone )
                            dayStr = dayStr.concat( " and Saturdays" );
                        else
                            dayStr = dayStr.concat( ", Saturdays" );
                    }
                    if ( sun )
                    {
                        ++dayDone;
                        if ( dayCount == 1 || dayDone == 1 )
                            dayStr = "Sundays";
                        else if ( dayCount == dayDone )
                            dayStr = dayStr.concat( " and Sundays" );
                        else
                            dayStr = dayStr.concat( ", Sundays" );
                    }
                }
            }

            // add time of day
            if ( haveTimes )
            {
                // Locale.US keeps the digits and the AM/PM marker in English form whatever the
                // device locale is; "17:30:00" formats as "5:30 PM".
                SimpleDateFormat parser = new SimpleDateFormat( "HH:mm:ss", Locale.US );
                SimpleDateFormat formater = new SimpleDateFormat( "h:mm a", Locale.US );
                try
                {
                    Date start = parser.parse( startTime );
                    Date end = parser.parse( endTime );
                    if ( start != null && end != null )
                    {
                        String startTimeHM = formater.format( start );
                        String endTimeHM = formater.format( end );
                        // With day text, the range comes first, as in "9:00 AM to 5:30 PM on
                        // Weekdays"; with no day text, the range stands alone.
                        if ( dayStr == null || dayStr.length() <= 0 )
                            dayStr = String.format( "%s to %s", startTimeHM, endTimeHM );
                        else
                            dayStr = String.format( "%s to %s on %s", startTimeHM, endTimeHM, dayStr );
                    }
                }
                catch ( Exception ex )
                {
                    // If a time fails to parse, such as one without seconds, the day text is kept
                    // and the times are dropped. A null day text becomes empty, so no second line
                    // is shown.
                    if ( dayStr == null || dayStr.length() <= 0 )
                        dayStr = "";
                }
            }
        }

        SpannableStringBuilder ss = new SpannableStringBuilder();
        ColorStateList colorPrimary = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardTextStrong ) } );
        int primarySize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._14ssp );
        // The appearance span is attached only to the name, so the second line can carry its own
        // size and color.
        ss.append( menuName, new TextAppearanceSpan( null, Typeface.BOLD, primarySize, colorPrimary, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        // On Android 9 and later, a weight-500 sans-serif font covers 0 to the current length.
        // This step must run before the day line is appended so that the font applies to the name
        // alone.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            // medium weight typeface
            Typeface typeface = Typeface.create( Typeface.SANS_SERIF, 500, false );
            ss.setSpan( new TypefaceSpan( typeface ), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        if ( dayStr != null && dayStr.length() != 0 )
        {
            ColorStateList colorSecondary = new ColorStateList( new int[][]{ new int[]{} }, new int[]{ m_activity.getThemeColor( R.color.colorCardText ) } );
            int secondarySize = m_activity.getResources().getDimensionPixelSize( com.intuit.ssp.R.dimen._11ssp );
            // The day line follows a CR LF pair and is drawn at the smaller 11ssp size in the
            // regular card text color.
            ss.append( "\r\n" + dayStr, new TextAppearanceSpan( null, Typeface.NORMAL, secondarySize, colorSecondary, null ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        TextView textView = m_view.findViewById( R.id.text );
        textView.setText( ss, TextView.BufferType.SPANNABLE );
    }

    /**
     * The count view is optional in the layout, and the call does nothing when it is absent.
     * Locale.US keeps the digits ASCII.
     */
    public void setCount( int count )
    {
        TextView countView = m_view.findViewById( R.id.count );
        if ( countView != null )
        {
            countView.setText( String.format( Locale.US, "%d", count ) );
        }
    }

    View getCellView()
    {
        return m_view;
    }
}
