/*
 * Fills a single location's detail card from a JSON object. One text view gets the address block,
 * today's hours, an optional note and an optional server message. The pieces are joined into one
 * string first, and each span is then placed by running character offsets, so every range must
 * follow the order of concatenation. A null location shows a placeholder instead.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public class FragmentCellSingleLocation extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellSingleLocation(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    public void setData(@Nullable JSONObject location)
    {
        // Each ColorStateList has one empty state set, which matches every state, so each part
        // gets one fixed colour.
        final ColorStateList addressColor = new ColorStateList(new int[][] {new int[]{}},
                new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });
        final ColorStateList openColor = new ColorStateList(new int[][] {new int[]{}},
                new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });
        final ColorStateList closedColor = new ColorStateList(new int[][] {new int[]{}},
                new int[] { m_activity.getThemeColor(R.color.colorCardTextWarning) });
        final ColorStateList messageColor = new ColorStateList(new int[][] {new int[]{}},
                new int[] { m_activity.getThemeColor(R.color.colorCardTextWarning) });
        final ColorStateList appNoteColor = new ColorStateList(new int[][] {new int[]{}},
                new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong) });

        // Lines are separated by breaks rather than commas. address1 "12 Elm St", address2 "Suite
        // 4", city "Springfield" and state "IL" build "12 Elm St\r\nSuite 4\r\nSpringfield,
        // IL\r\n". With address1 empty, the block starts with a break.
        StringBuilder addressBuilder = new StringBuilder();
        
        if (location != null) {
            final String address1 = location.optString("address1");
            final String address2 = location.optString("address2");
            final String city = location.optString("city");
            final String state = location.optString("state");
            final String phone = location.optString("phone");

            if (address1.length() > 0)
                addressBuilder.append(address1);

            if (address2.length() > 0)
                addressBuilder.append("\r\n").append(address2);

            if (city.length() > 0 && state.length() > 0)
                addressBuilder.append("\r\n").append(city).append(", ").append(state);
            else if (city.length() > 0)
                addressBuilder.append("\r\n").append(city);
            else if (state.length() > 0)
                addressBuilder.append("\r\n").append(state);

            // The block always ends with a break, and the hours below start with another, so an
            // empty line separates them. A phone number, when present, sits on its own line just
            // before that gap.
            addressBuilder.append("\r\n");

            if (phone.length() > 0)
                addressBuilder.append(phone).append("\r\n");

            String address = addressBuilder.toString();

            int addressSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
            int hoursSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
            int appNoteSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
            int messageSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

            boolean bClosed = false;

            // A null from the activity means no hours today. The line then reads "Closed Today" in
            // the warning colour via bClosed.
            String hours = m_activity.getLocationHoursForToday(location);
            if (hours != null)
                hours = "\r\n" + hours;
            else {
                hours = "\r\nClosed Today";
                bClosed = true;
            }

            // Optional lines get their leading break only when non-empty, so an absent one adds
            // neither characters nor an empty span range.
            String serverMessage = location.optString("server_message", "");
            if (serverMessage.length() > 0)
                serverMessage = "\r\n" + serverMessage;

            String appNote = location.optString("app_note", "");
            if (appNote.length() > 0)
                appNote = "\r\n" + appNote;

            // Offsets follow the concatenation: the address runs from 0 to address.length(), then
            // come hours, note and message. For example, a 20-character address and 15-character
            // hours put the note at 35.
            Spannable spannable = new SpannableString(address + hours + appNote + serverMessage);
            spannable.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, addressSize, addressColor, null), 0, address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextAppearanceSpan hoursSpan;
            if (bClosed)
                hoursSpan = new TextAppearanceSpan(null, Typeface.NORMAL, hoursSize, closedColor, null);
            else
                hoursSpan = new TextAppearanceSpan(null, Typeface.NORMAL, hoursSize, openColor, null);
            spannable.setSpan(hoursSpan, address.length(), address.length() + hours.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // appNoteEnd is also where the message starts. When the note is empty, it equals the
            // end of the hours, so the message span begins right after them.
            int appNoteEnd = address.length() + hours.length() + appNote.length();
            if (appNote.length() > 0)
                spannable.setSpan(new TextAppearanceSpan(null, Typeface.ITALIC, appNoteSize, appNoteColor, null), address.length() + hours.length(), appNoteEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (serverMessage.length() > 0)
                spannable.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, messageSize, messageColor, null), appNoteEnd, address.length() + hours.length() + appNote.length() + serverMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView textView = m_view.findViewById(R.id.store);
            // The SPANNABLE buffer type keeps the spans when the text view stores the text.
            textView.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        else
        {
            final TextView textView = m_view.findViewById(R.id.store);
            textView.setText("Unknown Location");
        }
    }

    View getCellView()
    {
        return m_view;
    }
}
