/*
 * Binds a menu-category row held by a RecyclerView. The stored cell view is searched for its text,
 * image and count children, and each setter fills one of them. The text is either a single bold
 * heading, or a name with a smaller second line built from a day-of-week digit string and an
 * optional HH:mm:ss time range. That two-line formatter is static and takes the view and activity
 * as parameters, so the image-less category holder reuses it. Each text setter builds a new
 * spannable styled with the activity's theme colors and scalable dimension sizes, so rebinding a
 * recycled cell replaces all old spans.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentCellMenuCategory
        extends RecyclerView.ViewHolder
{
    /**
     * The row's root view, kept so each setter can find its child widgets by id.
     */
    private final View m_view;
    /**
     * Supplies theme colors and resources for styling.
     */
    private final MainActivity m_activity;

    FragmentCellMenuCategory(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    /**
     * Sets a one-line heading: the whole string gets one bold TextAppearanceSpan in the resolved
     * color at 17ssp. On API 28 (P) and later, a medium-weight (500) sans-serif TypefaceSpan is
     * laid over the same range. Older devices get only the bold style, because Typeface.create
     * with a weight does not exist before that level.
     */
    public void setText(String text, int colorResId)
    {
        TextView textView = m_view.findViewById(R.id.text);

        // A state set made of an empty array matches every view state, so this list yields the one
        // color in all states.
        ColorStateList textColors = new ColorStateList( new int[][] {new int[0]}, new int[] {m_activity.getThemeColor(colorResId)} );
        int textSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._17ssp);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text, new TextAppearanceSpan(null, Typeface.BOLD, textSize, textColors, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Two-line variant; passes this holder's view and activity to the shared static formatter.
     */
    public void setText(String text, String daysOfWeek, String afterTime, String untilTime, int colorResId)
    {
        setTextForView(m_view, m_activity, text, daysOfWeek, afterTime, untilTime, colorResId);
    }

    /**
     * Writes text as a first line and, when one can be built, a smaller schedule line below it.
     * daysOfWeek is scanned for the digits 1 to 7, taken here as Monday through Sunday, and turned
     * into words. afterTime and untilTime are used only when both are non-empty. With neither days
     * nor times, the schedule line is dropped.
     */
    static void setTextForView(View view, MainActivity activity, String text, String daysOfWeek, String afterTime, String untilTime, int colorResId)
    {
        TextView textView = view.findViewById(R.id.text);

        boolean hasTimes = ((afterTime != null) && (untilTime != null) && afterTime.length() > 0 && untilTime.length() > 0);
        if ((daysOfWeek != null && daysOfWeek.length() > 0) || (hasTimes))
        {
            // Parse out the days of the week
            if (daysOfWeek != null)
            {
                // Each flag only tests whether the digit occurs anywhere, so order and repeats do
                // not matter: "531" and "135" give the same result.
                boolean m = daysOfWeek.contains("1");
                boolean t = daysOfWeek.contains("2");
                boolean w = daysOfWeek.contains("3");
                boolean th = daysOfWeek.contains("4");
                boolean f = daysOfWeek.contains("5");
                boolean sa = daysOfWeek.contains("6");
                boolean su = daysOfWeek.contains("7");

                // All seven days means no day restriction, so the day text is cleared; any times
                // still print alone.
                if (m && t && w && th && f && sa && su)
                {
                    daysOfWeek = null;

                } else if (sa && su && !m && !t && !w && !th && !f)
                {
                    daysOfWeek = "Weekends";

                } else if (!sa && !su && m && t && w && th && f)
                {
                    daysOfWeek = "Weekdays";

                } else
                {
                    // Otherwise days are listed Monday first, joined by commas with a final "
                    // and", and totalCount shows when the last day is reached. Example "135":
                    // "Mondays" (count 1), then ", Wednesdays" (count 2), then count 3 equals
                    // totalCount, giving "Mondays, Wednesdays and Fridays".
                    int totalCount = 0;
                    if (m) totalCount++;
                    if (t) totalCount++;
                    if (w) totalCount++;
                    if (th) totalCount++;
                    if (f) totalCount++;
                    if (sa) totalCount++;
                    if (su) totalCount++;

                    // When Monday is absent the string starts empty, and the first day found
                    // replaces it, because its count is 1.
                    int count = 0;
                    if (m)
                    {
                        daysOfWeek = "Mondays";
                        count++;
                    } else
                        daysOfWeek = "";

                    if (t)
                    {
                        count++;
                        // count == 1 marks the first day included, which starts the string.
                        // totalCount == 1 is the single-day case, so "2" gives just "Tuesdays".
                        if (totalCount == 1 || count == 1)
                            daysOfWeek = "Tuesdays";
                        else if (totalCount == count)
                            daysOfWeek = daysOfWeek.concat(" and Tuesdays");
                        else
                            daysOfWeek = daysOfWeek.concat(", Tuesdays");
                    }

                    if (w)
                    {
                        count++;
                        if (totalCount == 1 || count == 1)
                            daysOfWeek = "Wednesdays";
                        else if (totalCount == count)
                            daysOfWeek = daysOfWeek.concat(" and Wednesdays");
                        else
                            daysOfWeek = daysOfWeek.concat(", Wednesdays");
                    }

                    if (th)
                    {
                        count++;
                        if (totalCount == 1 || count == 1)
                            daysOfWeek = "Thursdays";
                        else if (totalCount == count)
                            daysOfWeek = daysOfWeek.concat(" and Thursdays");
                        else
                            daysOfWeek = daysOfWeek.concat(", Thursdays");
                    }

                    if (f)
                    {
                        count++;
                        if (totalCount == 1 || count == 1)
                            daysOfWeek = "Fridays";
                        else if (totalCount == count)
                            daysOfWeek = daysOfWeek.concat(" and Fridays");
                        else
                            daysOfWeek = daysOfWeek.concat(", Fridays");
                    }

                    if (sa)
                    {
                        count++;
                        if (totalCount == 1 || count == 1)
                            daysOfWeek = "Saturdays";
                        else if (totalCount == count)
                            daysOfWeek = daysOfWeek.concat(" and Saturdays");
                        else
                            daysOfWeek = daysOfWeek.concat(", Saturdays");
                    }

                    if (su)
                    {
                        count++;
                        if (totalCount == 1 || count == 1)
                            daysOfWeek = "Sundays";
                        else if (totalCount == count)
                            daysOfWeek = daysOfWeek.concat(" and Sundays");
                        else
                            daysOfWeek = daysOfWeek.concat(", Sundays");
                    }
                }
            }

            // Times are parsed as 24-hour HH:mm:ss and printed as 12-hour with AM/PM, both in
            // Locale.US so the markers do not follow the device language. Example: "09:00:00" and
            // "17:30:00" with "Weekdays" give "9:00 AM to 5:30 PM on Weekdays".
            if (hasTimes)
            {
                SimpleDateFormat parseTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
                SimpleDateFormat printTime = new SimpleDateFormat("h:mm a", Locale.US);

                try
                {
                    Date afterDate = parseTime.parse(afterTime);
                    Date untilDate = parseTime.parse(untilTime);

                    if (afterDate != null && untilDate != null)
                    {
                        String afterTimeStr = printTime.format(afterDate);
                        String untilTimeStr = printTime.format(untilDate);

                        if (daysOfWeek != null && daysOfWeek.length() > 0)
                            daysOfWeek = String.format("%s to %s on %s", afterTimeStr, untilTimeStr, daysOfWeek);
                        else
                            daysOfWeek = String.format("%s to %s", afterTimeStr, untilTimeStr);
                    } else
                    {
                        // Without both dates, an empty day string becomes null so no empty second
                        // line appears; a non-empty one is kept as is.
                        if (daysOfWeek == null)
                            daysOfWeek = null;
                        else if (daysOfWeek.length() <= 0)
                            daysOfWeek = null;
                    }
                } catch (Exception x)
                {
                    // If either time fails to parse, the day text alone is kept, and an empty one
                    // is cleared so the cell shows a single line.
                    if (daysOfWeek == null || daysOfWeek.length() <= 0)
                        daysOfWeek = null;
                }
            }
        } else
            daysOfWeek = null;

        // getCurrentTextColor reads the TextView's own text color, which spans never change. The
        // price-color test therefore depends on the color set on the view itself, not on earlier
        // calls to this method.
        int colorPrice = activity.getThemeColor(R.color.colorCardPriceText);
        int colorText = activity.getThemeColor(colorResId);
        int colorTextSub = activity.getThemeColor(R.color.colorCardText);

        // A cell already showing the price color keeps it for both lines
        if (textView.getCurrentTextColor() == colorPrice)
        {
            colorText = colorPrice;
            colorTextSub = colorPrice;
        }

        ColorStateList textColors = new ColorStateList(new int[][]{new int[0]}, new int[]{colorText});
        // The main line is 14ssp; the schedule line below it uses 11ssp.
        int textSize = activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);

        Spannable span;
        if (daysOfWeek != null)
        {
            ColorStateList subTextColors = new ColorStateList(new int[][]{new int[0]}, new int[]{colorTextSub});
            int subTextSize = activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

            // The second span starts at text.length(), so it also covers the newline. Example:
            // "Lunch" (5 chars) plus "Weekdays" (8) gives 14 chars, with 0–5 at the main size and
            // 5–14 at the smaller size.
            span = new SpannableString(text + "\n" + daysOfWeek);
            span.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, textSize, textColors, null), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, subTextSize, subTextColors, null), text.length(), text.length() + 1 + daysOfWeek.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        {
            // No schedule: the text alone, with one span over all of it.
            span = new SpannableString(text);
            span.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, textSize, textColors, null), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(span, TextView.BufferType.SPANNABLE);
    }

    public void setImage(Bitmap image)
    {
        ImageView imageView = m_view.findViewById(R.id.image);
        imageView.setImageBitmap(image);
    }

    /**
     * Locale.US keeps the count in ASCII digits whatever the device locale.
     */
    public void setCount(int count)
    {
        TextView textView = m_view.findViewById(R.id.count);
        textView.setText(String.format(Locale.US, "%d", count));
    }

    /**
     * Returns the root view passed to the constructor.
     */
    View getCellView()
    {
        return m_view;
    }
}
