/*
 * Builds the two-line title for a menu row: the menu name in bold, then an optional availability
 * line. The availability line comes from a string of day digits plus a start and end time. setText
 * first turns the days into a phrase such as Weekdays or a comma list. It then converts the
 * 24-hour times to 12-hour form and joins them to that phrase. Finally it styles both parts into
 * one spannable label. setImage and setCount fill the row's picture and count label, and the
 * activity supplies theme colors and text sizes.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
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

public class FragmentCellMenu extends RecyclerView.ViewHolder {

    //----------------------------------------------------------------------------------------------
    //Private Members
    //----------------------------------------------------------------------------------------------
    private       MainActivity  m_activity = null;
    private final View          m_view;

    //----------------------------------------------------------------------------------------------
    //Initializers
    //----------------------------------------------------------------------------------------------
    FragmentCellMenu(View view, MainActivity parent) {
        super(view);
        m_view     = view;
        m_activity = parent;
    }

    //----------------------------------------------------------------------------------------------
    //Public Members
    //----------------------------------------------------------------------------------------------
    public void setText(String name, String days, String startTime, String endTime) {
        // Times are used only when both are present and non-empty; if either is missing, the whole
        // time part is dropped.
        boolean hasTimes = ((startTime != null) && (endTime != null) && (startTime.length() > 0) && (endTime.length() > 0));

        String timeLabelText = null;
        // With no days and no times, the availability text stays null and only the name is shown.
        if (((days != null) && (days.length() > 0)) ||
                (hasTimes)) {

            if (days != null) {
                // days holds the digits 1 (Monday) through 7 (Sunday)
                boolean monday    = days.contains("1");
                boolean tuesday   = days.contains("2");
                boolean wednesday = days.contains("3");
                boolean thursday  = days.contains("4");
                boolean friday    = days.contains("5");
                boolean saturday  = days.contains("6");
                boolean sunday    = days.contains("7");

                // All seven days add no day text, so an every-day menu shows just its hours, or
                // only its name when there are no times.
                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday) {
                    timeLabelText = null;
                } else if (saturday && sunday && !monday && !tuesday && !wednesday && !thursday && !friday) {
                    timeLabelText = "Weekends";
                } else if (!saturday && !sunday && monday && tuesday && wednesday && thursday && friday) {
                    timeLabelText = "Weekdays";
                } else {
                    // Counting the days first tells the list below which day is last and must be
                    // joined with and instead of a comma.
                    int count = 0;
                    if (monday) {
                        count = count + 1;
                    }
                    if (tuesday) {
                        count = count + 1;
                    }
                    if (wednesday) {
                        count = count + 1;
                    }
                    if (thursday) {
                        count = count + 1;
                    }
                    if (friday) {
                        count = count + 1;
                    }
                    if (saturday) {
                        count = count + 1;
                    }
                    if (sunday) {
                        count = count + 1;
                    }

                    // Days are added in week order, and loop counts how many have been added so
                    // far. Example: days 135 gives count 3. Monday starts the text, Wednesday
                    // (loop 2) adds , Wednesdays, and Friday adds and Fridays because loop now
                    // equals count. The result is Mondays, Wednesdays and Fridays. If days holds
                    // none of the digits 1 to 7, count is 0 and the text stays empty.
                    timeLabelText = "";
                    int loop = 0;
                    if (monday) {
                        loop = loop + 1;
                        timeLabelText = "Mondays";
                    }
                    if (tuesday) {
                        loop = loop + 1;
                        // The first day added replaces the empty starting text. Count 1 implies
                        // loop 1, so a single day such as 4 yields just Thursdays.
                        if ((count == 1) || (loop == 1)) {
                            timeLabelText = "Tuesdays";
                        } else if (count == loop) {
                            timeLabelText += " and Tuesdays";
                        } else {
                            timeLabelText += ", Tuesdays";
                        }
                    }
                    if (wednesday) {
                        loop = loop + 1;
                        if ((count == 1) || (loop == 1)) {
                            timeLabelText = "Wednesdays";
                        } else if (count == loop) {
                            timeLabelText += " and Wednesdays";
                        } else {
                            timeLabelText += ", Wednesdays";
                        }
                    }
                    if (thursday) {
                        loop = loop + 1;
                        if ((count == 1) || (loop == 1)) {
                            timeLabelText = "Thursdays";
                        } else if (count == loop) {
                            timeLabelText += " and Thursdays";
                        } else {
                            timeLabelText += ", Thursdays";
                        }
                    }
                    if (friday) {
                        loop = loop + 1;
                        if ((count == 1) || (loop == 1)) {
                            timeLabelText = "Fridays";
                        } else if (count == loop) {
                            timeLabelText += " and Fridays";
                        } else {
                            timeLabelText += ", Fridays";
                        }
                    }
                    if (saturday) {
                        loop = loop + 1;
                        if ((count == 1) || (loop == 1)) {
                            timeLabelText = "Saturdays";
                        } else if (count == loop) {
                            timeLabelText += " and Saturdays";
                        } else {
                            timeLabelText += ", Saturdays";
                        }
                    }
                    if (sunday) {
                        loop = loop + 1;
                        if ((count == 1) || (loop == 1)) {
                            timeLabelText = "Sundays";
                        } else if (count == loop) {
                            timeLabelText += " and Sundays";
                        } else {
                            timeLabelText += ", Sundays";
                        }
                    }
                }
            }
            if (hasTimes) {
                // Times are expected as 24-hour HH:mm:ss and become 12-hour text in Locale.US, so
                // 14:30:00 becomes 2:30 PM.
                SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                final SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a", Locale.US);
                // If either time fails to parse or parses to null, the day phrase is kept alone
                // and no times are shown.
                boolean success = true;
                try {
                    Date date1 = inputFormat.parse(startTime);
                    Date date2 = inputFormat.parse(endTime);
                    if ((date1 != null) && (date2 != null)) {
                        startTime = outputFormat.format(date1);
                        endTime = outputFormat.format(date2);
                    } else {
                        success = false;
                    }
                } catch (Exception ce) {
                    success = false;
                }
                if (success) {
                    // Example: 09:00:00 and 17:00:00 with days 12345 give 9:00 AM to 5:00 PM on
                    // Weekdays. With all seven days, or with no matching digits, the result is
                    // just 9:00 AM to 5:00 PM.
                    if (timeLabelText != null && timeLabelText.length() > 0) {
                        timeLabelText = String.format("%s to %s on %s", startTime, endTime, timeLabelText);
                    } else {
                        timeLabelText = String.format("%s to %s", startTime, endTime);
                    }
                }
            }
        }

        SpannableStringBuilder spannableStringBuilderTitleLabel = new SpannableStringBuilder();
        ColorStateList          colorStateList                  = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        int                     textSize                        = m_activity.getResources().getDimensionPixelSize(R.dimen._14ssp);
        // The name is bold at _14ssp in the strong card color. A null family leaves the view's
        // typeface family unchanged.
        spannableStringBuilderTitleLabel.append(name, new TextAppearanceSpan(null, Typeface.BOLD, textSize, colorStateList, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Typeface.create with a weight needs API 28, hence the version check. The span is set
            // before the time line is appended, so it covers only the name.
            spannableStringBuilderTitleLabel.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, spannableStringBuilderTitleLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (timeLabelText != null && timeLabelText.length() != 0) {
            colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{m_activity.getThemeColor(R.color.colorCardText)});
            textSize       = m_activity.getResources().getDimensionPixelSize(R.dimen._11ssp);
            // The time line goes on a new line in a smaller, normal-weight style using
            // colorCardText, and its span includes the leading line break.
            spannableStringBuilderTitleLabel.append("\r\n" + timeLabelText, new TextAppearanceSpan(null, Typeface.NORMAL, textSize, colorStateList, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView nameLabel = m_view.findViewById(R.id.text);
        nameLabel.setText(spannableStringBuilderTitleLabel, TextView.BufferType.SPANNABLE);
    }
    public void setImage(Bitmap image) {
        ImageView imageView = m_view.findViewById(R.id.image);
        // The layout must contain a view with id image, since the lookup result is used directly.
        imageView.setImageBitmap(image);
    }
    public void setCount(int count) {
        TextView countLabel = m_view.findViewById(R.id.count);
        // Locale.US keeps the count in ASCII digits on any device.
        countLabel.setText(String.format(Locale.US, "%d", count));
    }

    //----------------------------------------------------------------------------------------------
    //Package Members
    //----------------------------------------------------------------------------------------------
    View getCellView() {
        // Returns the root row view passed to the constructor.
        return m_view;
    }
}
