/*
 * Lets the user choose when an order happens. The choices are a day among five, a slot from a
 * scrolling list (or a table choice for dine-in), and, for some order types, a follow checkbox.
 * Every choice is written straight into shared fields on MainActivity: pick-up type, SQL pick-up
 * time, advance day, dine choice and guest count. onCreateView snapshots those fields so Back can
 * restore them. Control runs from onCreateView or a tap through setDay or setFollow into setTime,
 * then the adapter's buildItemArray, then updatePickupButtons. Done navigates on only once a time,
 * a table or follow mode is set.
 */
package com.lorvaro.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.lorvaro.android.Helpers.JSONObjectPut;
import static com.lorvaro.android.Helpers.SQLDatetimeStringToTimeDisplayString;

public class pickup_time extends Fragment {
    /**
     * Host activity holding all shared order state; cast from getActivity() in onCreateView and
     * again in onStart if still null.
     */
    private MainActivity m_activity;
    private View m_view;
    private RecyclerView m_table = null;
    private tableAdapter m_tableAdapter;
    private Button m_buttonDone, m_buttonBack;
    /**
     * Index of the list row whose time equals m_strSelectedTime. buildItemArray sets it to -1 when
     * nothing matches, and setTime treats -1 as row 0 for scrolling.
     */
    private int m_iSelectedTimePosition;
    /**
     * The chosen slot as the SQL time string the row carries, or the table choice for dine-in; an
     * empty string means nothing is chosen.
     */
    private String m_strSelectedTime;
    private RecyclerView.SmoothScroller smoothScroller = null;
    private TextView m_tvDayOne, m_tvDayOneNumber, m_tvDayTwo, m_tvDayTwoNumber, m_tvDayThree, m_tvDayThreeNumber, m_tvDayFour, m_tvDayFourNumber, m_tvDayFive, m_tvDayFiveNumber;
    private LinearLayout m_layoutDay;
    private RelativeLayout m_layoutDayOne, m_layoutDayTwo, m_layoutDayThree, m_layoutDayFour, m_layoutDayFive, m_layoutTable;
    /**
     * Full weekday names for advance days 2 to 4, dropped into the time note in place of "today"
     * or "tomorrow".
     */
    private String m_strDayThree, m_strDayFour, m_strDayFive;
    private TextView m_tvFollowHeader;
    private CheckBox m_checkFollow;
    private RelativeLayout m_layoutFollowCheckbox;
    private boolean m_bFirstTimeIsASAP;
    /**
     * Button sub-line texts built in onCreateView from the order type. m_strTimeNote is a format
     * string with two %s slots: the day word, then the clock time.
     */
    private String m_strASAPNote, m_strTimeNote, m_strFollowNote;

    /**
     * Shared state copied at view creation so the Back handler can put every field back exactly as
     * it found it.
     */
    private int m_iOriginalPickupType, m_iOriginalDineGuests, m_iOriginalOrderAdvanceDay;
    private String m_strOriginalDineChoice, m_strOriginalPickupDate;

    /**
     * Reacts to an external follow result by hiding the progress indicator. It switches to the
     * follow pick-up type only when the extra "follow" equals 1: type 1 for order type 0,
     * otherwise 9. A missing extra (-1) or a value of 0 changes nothing.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_activity.hideProgress();

            int iFollow = intent.getIntExtra("follow", -1);
            if (iFollow > -1) {
                if (iFollow == 1) {
                    if (m_activity.m_iCurrentOrderType == 0)
                        m_activity.m_iCurrentPickupType = 1;
                    else
                        m_activity.m_iCurrentPickupType = 9;
                    // Refreshes the OK text and locks the list and day buttons, since follow types
                    // disable both.
                    updatePickupButtons();
                }
            }
        }
    };

    /**
     * Delivers a broadcast on the UI thread because the receiver touches views. If the fragment is
     * no longer attached, getActivity() returns null and the intent is dropped.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
    }

    /**
     * Stored under "row_type" in each row object and returned as the RecyclerView view type; any
     * other value yields a blank cell.
     */
    private final static int
        ROW_TYPE_UNKNOWN = 0,
        ROW_TYPE_TIME = 1,
        ROW_TYPE_ASAP = 2;

    /**
     * Dine-in rows reuse the ASAP row type so they get the same cell. The description goes in both
     * "string" and "time", so selection matching compares it against m_strDineChoice.
     */
    private JSONObject makeDineChoiceRow(String strDescription) {
        JSONObject newObject = new JSONObject();
        JSONObjectPut(newObject, "row_type", ROW_TYPE_ASAP);
        JSONObjectPut(newObject, "string", strDescription);
        JSONObjectPut(newObject, "time", strDescription);
        return newObject;
    }

    /**
     * Builds a row from a Calendar with a 12-hour label and a 24-hour "HH:mm:00" key. For example,
     * 13:05 gives "1:05 PM" and "13:05:00".
     */
    private JSONObject makeTimeRow(Calendar calendar) {
        JSONObject newObject = new JSONObject();
        JSONObjectPut(newObject, "row_type", ROW_TYPE_TIME);

        // Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and are shown as 12. For
        // example, 00:30 gives "12:30 AM" with key "00:30:00".
        int iHour = calendar.get(Calendar.HOUR);
        if (iHour == 0)
            iHour = 12;
        int iMinute = calendar.get(Calendar.MINUTE);
        int iAMPM = calendar.get(Calendar.AM_PM);
        String strDisplayTime = String.format(Locale.US, "%d:%02d %s", iHour, iMinute, iAMPM == Calendar.PM ? "PM" : "AM");
        JSONObjectPut(newObject, "string", strDisplayTime);

        iHour = calendar.get(Calendar.HOUR_OF_DAY);
        String strTime = String.format(Locale.US, "%02d:%02d:00", iHour, iMinute);
        JSONObjectPut(newObject, "time", strTime);

        return newObject;
    }

    /**
     * The first slot of today is labelled "As soon as possible" but keeps its real time string, so
     * selecting it still stores a concrete time. When nothing is selected yet, position 0 becomes
     * the scroll target, which also stops buildItemArray from clearing the empty selection.
     */
    private JSONObject makeASAPRow(String strTime) {
        JSONObject newObject = new JSONObject();
        JSONObjectPut(newObject, "row_type", ROW_TYPE_ASAP);
        JSONObjectPut(newObject, "string", "As soon as possible");
        JSONObjectPut(newObject, "time", strTime);
        m_bFirstTimeIsASAP = true;
        if (m_strSelectedTime.length() == 0) {
            m_iSelectedTimePosition = 0;
        }
        return newObject;
    }

    /**
     * Keeps the raw SQL string as the match key and shows the helper's display conversion of it as
     * the label.
     */
    private JSONObject makeTimeRow(String strTime) {
        JSONObject newObject = new JSONObject();
        JSONObjectPut(newObject, "row_type", ROW_TYPE_TIME);
        JSONObjectPut(newObject, "string", SQLDatetimeStringToTimeDisplayString(strTime));
        JSONObjectPut(newObject, "time", strTime);
        return newObject;
    }

    public pickup_time() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers a fragment restarted without onCreateView having set the activity reference.
        if (m_activity == null)
            m_activity = (MainActivity) getActivity();
    }

    /**
     * Builds the Done button as "OK" at 16ssp plus an optional italic 11ssp line. The line is
     * chosen by the pick-up type group: the ASAP types (0, 3, 8, 13) the row taps and setDay
     * assign, the timed types (2, 4, 10, 14), or the follow types (1, 9). Any other type, such as
     * dine-in's 11, gets the bare "OK".
     */
    private void setOKButtonText() {
        ColorStateList cslTopLine = new ColorStateList(new int[][] { new int[0] }, new int[] { m_activity.getThemeColor(R.color.colorNavButtonText)});
        ColorStateList cslSubLine = new ColorStateList(new int[][] { new int[0] }, new int[] { m_activity.getThemeColor(R.color.colorNavButtonText)});

        int iTopLineSizePixels = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._16ssp);
        int iSubLineSizePixels = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append("OK", new TextAppearanceSpan(null, Typeface.NORMAL, iTopLineSizePixels, cslTopLine, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String strNote = null;
        switch (m_activity.m_iCurrentPickupType) {
            case 0:
            case 3:
            case 8:
            case 13:
                if (m_strASAPNote != null)
                    strNote = m_strASAPNote;
                break;

            case 2:
            case 4:
            case 10:
            case 14:
                if (m_strTimeNote != null) {
                    // The selected time must parse as full "yyyy-MM-dd HH:mm:ss". An empty or
                    // malformed value throws, the exception is swallowed and no note line is
                    // added.
                    SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    SimpleDateFormat displayFormat = new SimpleDateFormat("h:mm a", Locale.US);

                    String strDisplayTime = null;
                    try {
                        Date date = sqlFormat.parse(m_strSelectedTime);
                        if (date != null)
                            strDisplayTime = displayFormat.format(date);
                    } catch (Exception ignored) {
                    }
                    if (strDisplayTime != null) {
                        // Fills the day word by advance day: 0 is "today", 1 is "tomorrow", 2 to 4
                        // are stored weekday names. For example, time 17:30:00 on day 1 gives
                        // "Pick up your order tomorrow around 5:30 PM." A day outside 0 to 4
                        // leaves no note.
                        if (m_activity.m_iOrderAdvanceDay == 0)
                            strNote = String.format(Locale.US, m_strTimeNote, "today", strDisplayTime);
                        else if (m_activity.m_iOrderAdvanceDay == 1)
                            strNote = String.format(Locale.US, m_strTimeNote, "tomorrow", strDisplayTime);
                        else if (m_activity.m_iOrderAdvanceDay == 2)
                            strNote = String.format(Locale.US, m_strTimeNote, m_strDayThree, strDisplayTime);
                        else if (m_activity.m_iOrderAdvanceDay == 3)
                            strNote = String.format(Locale.US, m_strTimeNote, m_strDayFour, strDisplayTime);
                        else if (m_activity.m_iOrderAdvanceDay == 4)
                            strNote = String.format(Locale.US, m_strTimeNote, m_strDayFive, strDisplayTime);
                    }
                }
                else
                    strNote = "Please select a time above.";
                break;

            case 1:
            case 9:
                if (m_strFollowNote != null)
                    strNote = m_strFollowNote;
                break;
        }
        if (strNote != null)
            spn.append("\n" + strNote, new TextAppearanceSpan(null, Typeface.ITALIC, iSubLineSizePixels, cslSubLine, null), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        m_buttonDone.setText(spn, TextView.BufferType.SPANNABLE);
    }

    /**
     * Recomputes the button text, then what can be tapped. Follow types lock the list and day
     * buttons. A day button is tappable only when it has picker times, and one without times is
     * dimmed to half alpha whether or not follow is on.
     */
    private void updatePickupButtons() {
        setOKButtonText();

        // Follow mode (type 1 or 9) has no time to pick, so list and day taps are switched off.
        boolean bEnabled = m_activity.m_iCurrentPickupType != 1 && m_activity.m_iCurrentPickupType != 9;
        m_table.setEnabled(bEnabled);
        m_table.setClickable(bEnabled);
        m_layoutDayOne.setClickable(bEnabled && isDayAvailable(0));
        m_layoutDayTwo.setClickable(bEnabled && isDayAvailable(1));
        m_layoutDayThree.setClickable(bEnabled && isDayAvailable(2));
        m_layoutDayFour.setClickable(bEnabled && isDayAvailable(3));
        m_layoutDayFive.setClickable(bEnabled && isDayAvailable(4));
        m_layoutDayOne.setAlpha(isDayAvailable(0) ? 1.0f : 0.5f);
        m_layoutDayTwo.setAlpha(isDayAvailable(1) ? 1.0f : 0.5f);
        m_layoutDayThree.setAlpha(isDayAvailable(2) ? 1.0f : 0.5f);
        m_layoutDayFour.setAlpha(isDayAvailable(3) ? 1.0f : 0.5f);
        m_layoutDayFive.setAlpha(isDayAvailable(4) ? 1.0f : 0.5f);

        int iDayOneBackground = m_activity.getThemeColor(R.color.colorGroupButton);
        int iDayTwoBackground = m_activity.getThemeColor(R.color.colorGroupButton);
        int iDayThreeBackground = m_activity.getThemeColor(R.color.colorGroupButton);
        int iDayFourBackground = m_activity.getThemeColor(R.color.colorGroupButton);
        int iDayFiveBackground = m_activity.getThemeColor(R.color.colorGroupButton);
        int iDayOneTextColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
        int iDayTwoTextColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
        int iDayThreeTextColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
        int iDayFourTextColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
        int iDayFiveTextColor = m_activity.getThemeColor(R.color.colorGroupButtonText);
        // Highlights only the digit of the current advance day; a value outside 0 to 4 leaves all
        // five in the plain colours.
        switch (m_activity.m_iOrderAdvanceDay) {
            case 0:
                iDayOneBackground = m_activity.getThemeColor(R.color.colorGroupButtonSelected);
                iDayOneTextColor = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
                break;
            case 1:
                iDayTwoBackground = m_activity.getThemeColor(R.color.colorGroupButtonSelected);
                iDayTwoTextColor = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
                break;
            case 2:
                iDayThreeBackground = m_activity.getThemeColor(R.color.colorGroupButtonSelected);
                iDayThreeTextColor = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
                break;
            case 3:
                iDayFourBackground = m_activity.getThemeColor(R.color.colorGroupButtonSelected);
                iDayFourTextColor = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
                break;
            case 4:
                iDayFiveBackground = m_activity.getThemeColor(R.color.colorGroupButtonSelected);
                iDayFiveTextColor = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);
                break;
        }
        m_tvDayOneNumber.setTextColor(iDayOneTextColor);
        m_tvDayOneNumber.setBackgroundColor(iDayOneBackground);
        m_tvDayTwoNumber.setBackgroundColor(iDayTwoBackground);
        m_tvDayTwoNumber.setTextColor(iDayTwoTextColor);
        m_tvDayThreeNumber.setBackgroundColor(iDayThreeBackground);
        m_tvDayThreeNumber.setTextColor(iDayThreeTextColor);
        m_tvDayFourNumber.setBackgroundColor(iDayFourBackground);
        m_tvDayFourNumber.setTextColor(iDayFourTextColor);
        m_tvDayFiveNumber.setBackgroundColor(iDayFiveBackground);
        m_tvDayFiveNumber.setTextColor(iDayFiveTextColor);
    }

    /**
     * Locks or unlocks taps during transitions. Back and Done follow the argument directly. The
     * list and the day buttons also stay locked in follow mode, and days with no times stay locked
     * either way. Alpha is not touched here.
     */
    private void enableControls(boolean bEnabled) {
        m_buttonBack.setClickable(bEnabled);
        m_buttonDone.setClickable(bEnabled);
        bEnabled = bEnabled && m_activity.m_iCurrentPickupType != 1 && m_activity.m_iCurrentPickupType != 9;
        m_table.setEnabled(bEnabled);
        m_table.setClickable(bEnabled);
        m_layoutDayOne.setClickable(bEnabled && isDayAvailable(0));
        m_layoutDayTwo.setClickable(bEnabled && isDayAvailable(1));
        m_layoutDayThree.setClickable(bEnabled && isDayAvailable(2));
        m_layoutDayFour.setClickable(bEnabled && isDayAvailable(3));
        m_layoutDayFive.setClickable(bEnabled && isDayAvailable(4));
    }

    private boolean isDayAvailable(int iDay) {
        // Only delivery (order type 1) passes the selected address ID; every other order type
        // queries with 0.
        int iDelivery = m_activity.m_iCurrentOrderType == 1 ? m_activity.m_iSelectedDeliveryAddressID : 0;
        JSONArray arrayItems = m_activity.getPickerTimesForOrderTypeAndDay(iDay, m_activity.m_iCurrentOrderType, iDelivery);
        return arrayItems != null && arrayItems.length() > 0;
    }

    /**
     * Moves to advance day iDay. The follow option is offered only on day 0 for pickup (0) or
     * curbside (3), and the checkbox is cleared each time. Later days get the timed type for the
     * order type and day 0 the ASAP type. Dine-in is set to 11 only on day 0. Order types not
     * listed keep their current pick-up type.
     */
    private void setDay(int iDay) {
        boolean bAvailable = false;
        if (iDay == 0)
            if (m_activity.m_iCurrentOrderType == 0)
                bAvailable = m_activity.m_bPickupFollowMeAvailable;
            else if (m_activity.m_iCurrentOrderType == 3)
                bAvailable = m_activity.m_bCurbsideFollowMeAvailable;
        m_checkFollow.setChecked(false);

        if (iDay > 0) {
            if (m_activity.m_iCurrentOrderType == 0)
                m_activity.m_iCurrentPickupType = 2;
            else if (m_activity.m_iCurrentOrderType == 5)
                m_activity.m_iCurrentPickupType = 14;
            else if (m_activity.m_iCurrentOrderType == 1)
                m_activity.m_iCurrentPickupType = 4;
            else if (m_activity.m_iCurrentOrderType == 3)
                m_activity.m_iCurrentPickupType = 10;
        }
        else {
            if (m_activity.m_iCurrentOrderType == 0)
                m_activity.m_iCurrentPickupType = 0;
            else if (m_activity.m_iCurrentOrderType == 5)
                m_activity.m_iCurrentPickupType = 13;
            else if (m_activity.m_iCurrentOrderType == 1)
                m_activity.m_iCurrentPickupType = 3;
            else if (m_activity.m_iCurrentOrderType == 3)
                m_activity.m_iCurrentPickupType = 8;
            else if (m_activity.m_iCurrentOrderType == 4)
                m_activity.m_iCurrentPickupType = 11;
        }

        m_tvFollowHeader.setVisibility(bAvailable ? View.VISIBLE : View.GONE);
        m_layoutFollowCheckbox.setVisibility(bAvailable ? View.VISIBLE : View.GONE);

        // A real day change scrolls to the top and clears the selection, because old times do not
        // exist on the new day. Re-selecting the same day reapplies the current selection, which
        // only rebuilds and repaints.
        if (m_activity.m_iOrderAdvanceDay != iDay) {
            m_activity.m_iOrderAdvanceDay = iDay;
            RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
            if (layoutManager != null)
                layoutManager.scrollToPosition(0);
            setTime("");
        }
        else
            setTime(m_strSelectedTime);
    }

    /**
     * Central update after any choice: store the selection, mirror it into the activity, rebuild
     * the rows and refresh the buttons.
     */
    private void setTime(String strTime) {
        m_strSelectedTime = strTime;
        // Dine-in writes the table choice. Other types write the SQL time only when non-empty, so
        // clearing here leaves the activity's time alone; buildItemArray may still blank it when
        // no row matches.
        if (m_activity.m_iCurrentOrderType == 4)
            m_activity.m_strDineChoice = strTime;
        else if (strTime.length() > 0)
            m_activity.m_strCurrentPickupSQLDateTime = m_strSelectedTime;
        m_tableAdapter.buildItemArray();
        if (m_activity.m_iCurrentOrderType != 4) {
            // No matching row means the list scrolls to the top.
            if (m_iSelectedTimePosition == -1)
                m_iSelectedTimePosition = 0;
            RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
            if (layoutManager != null)
                layoutManager.scrollToPosition(m_iSelectedTimePosition);
        }
        updatePickupButtons();
    }

    /**
     * Checked follow sets type 1 for pickup or 9 otherwise, disables the list and dims the list
     * and day strip. Unchecked returns to the ASAP type, 0 for pickup and 8 for any other order
     * type. Either way the list scrolls to the top and the time is cleared.
     */
    private void setFollow() {
        if (m_checkFollow.isChecked()) {
            m_activity.m_iCurrentPickupType = m_activity.m_iCurrentOrderType == 0 ? 1 : 9;
            m_table.setEnabled(false);
            m_table.setAlpha(0.5f);
            m_layoutDay.setAlpha(0.5f);
        }
        else {
            m_activity.m_iCurrentPickupType = m_activity.m_iCurrentOrderType == 0 ? 0 : 8;
            m_table.setEnabled(true);
            m_table.setAlpha(1.0f);
            m_layoutDay.setAlpha(1.0f);
        }
        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
        if (layoutManager != null)
            layoutManager.scrollToPosition(0);
        setTime("");
    }

    /**
     * Clamps the guest count to at least 1 and dims the minus button at that floor, so the count
     * cannot be shown below 1.
     */
    private void updateGuestButtons() {
        ImageButton buttonMinus = m_view.findViewById(R.id.minus);
        ImageButton buttonPlus = m_view.findViewById(R.id.plus);
        TextView tvQty = m_view.findViewById(R.id.qty);

        if (m_activity.m_iDineGuests < 1)
            m_activity.m_iDineGuests = 1;
        if (m_activity.m_iDineGuests == 1)
            buttonMinus.setAlpha(0.5f);
        else
            buttonMinus.setAlpha(1.0f);
        tvQty.setText(String.format(Locale.US, "%d", m_activity.m_iDineGuests));
    }

    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is read here, before any view work, since every later step reads or writes
        // its fields.
        m_activity = (MainActivity) getActivity();
        m_view = inflater.inflate(R.layout.fragment_order_time, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // These fields are captured before any defaults below overwrite the activity state, so
        // Back restores the values seen on entry.
        m_bFirstTimeIsASAP = false;
        m_strOriginalDineChoice = m_activity.m_strDineChoice;
        m_iOriginalDineGuests = m_activity.m_iDineGuests;
        m_iOriginalPickupType = m_activity.m_iCurrentPickupType;
        m_strOriginalPickupDate = m_activity.m_strCurrentPickupSQLDateTime;
        m_iOriginalOrderAdvanceDay = m_activity.m_iOrderAdvanceDay;

        smoothScroller = new LinearSmoothScroller(m_activity);

        m_table = m_view.findViewById(R.id.table);

        RelativeLayout guestLayout = m_view.findViewById(R.id.layout_guests);
        ImageButton buttonMinus = m_view.findViewById(R.id.minus);
        ImageButton buttonPlus = m_view.findViewById(R.id.plus);

        m_strSelectedTime = "";

        // Dine-in uses the stored table choice as the selection and pick-up type 11. It also takes
        // the earliest day-0 time as the SQL time, so the order still carries a time.
        if (m_activity.m_iCurrentOrderType == 4) {
            m_strSelectedTime = m_activity.m_strDineChoice;
            m_activity.m_iCurrentPickupType = 11;
            JSONObject earliestObj = m_activity.getEarliestPickerTimeForOrderType(0, m_activity.m_iCurrentOrderType, 0);
            if (earliestObj != null)
                m_activity.m_strCurrentPickupSQLDateTime = earliestObj.optString("time");

            guestLayout.setVisibility(View.VISIBLE);
            buttonMinus.setClickable(true);
            buttonPlus.setClickable(true);
            // Minus stops at one guest; plus has no upper bound in this code.
            buttonMinus.setOnClickListener(view -> {
                if (m_activity.m_iDineGuests > 1) {
                    m_activity.m_iDineGuests--;
                    updateGuestButtons();
                }
            });
            buttonPlus.setOnClickListener(view -> {
                m_activity.m_iDineGuests++;
                updateGuestButtons();
            });
        }
        else {
            guestLayout.setVisibility(View.GONE);
            buttonMinus.setClickable(false);
            buttonPlus.setClickable(false);

            // A timed type with a stored time keeps its time. Anything else, including ASAP and
            // follow types, is reset to the earliest slot of the current advance day. The "asap"
            // flag on that slot picks the ASAP or the timed type, and its time fills both the
            // activity field and the local selection.
            boolean bFilledAlready = m_activity.m_iCurrentPickupType == 2 ||
                    m_activity.m_iCurrentPickupType == 14 ||
                    m_activity.m_iCurrentPickupType == 4 ||
                    m_activity.m_iCurrentPickupType == 10;
            // If the earliest lookup returns null, the type is left as it was and the selection
            // stays empty.
            if (!bFilledAlready || m_activity.m_strCurrentPickupSQLDateTime == null) {
                if (m_activity.m_iCurrentOrderType == 0) {
                    JSONObject earliestObj = m_activity.getEarliestPickerTimeForOrderType(m_activity.m_iOrderAdvanceDay, m_activity.m_iCurrentOrderType, 0);
                    if (earliestObj != null) {
                        if (earliestObj.optBoolean("asap", false)) {
                            m_bFirstTimeIsASAP = true;
                            m_activity.m_iCurrentPickupType = 0;
                        } else {
                            m_activity.m_iCurrentPickupType = 2;
                        }
                        m_activity.m_strCurrentPickupSQLDateTime = m_strSelectedTime = earliestObj.optString("time");
                    }
                } else if (m_activity.m_iCurrentOrderType == 5) {
                    JSONObject earliestObj = m_activity.getEarliestPickerTimeForOrderType(m_activity.m_iOrderAdvanceDay, m_activity.m_iCurrentOrderType, 0);
                    if (earliestObj != null) {
                        if (earliestObj.optBoolean("asap", false)) {
                            m_bFirstTimeIsASAP = true;
                            m_activity.m_iCurrentPickupType = 13;
                        } else {
                            m_activity.m_iCurrentPickupType = 14;
                        }
                        m_activity.m_strCurrentPickupSQLDateTime = m_strSelectedTime = earliestObj.optString("time");
                    }
                } else if (m_activity.m_iCurrentOrderType == 1) {
                    // Delivery is the only branch that passes the selected address ID to the
                    // earliest-time lookup.
                    JSONObject earliestObj = m_activity.getEarliestPickerTimeForOrderType(m_activity.m_iOrderAdvanceDay, m_activity.m_iCurrentOrderType, m_activity.m_iSelectedDeliveryAddressID);
                    if (earliestObj != null) {
                        if (earliestObj.optBoolean("asap", false)) {
                            m_bFirstTimeIsASAP = true;
                            m_activity.m_iCurrentPickupType = 3;
                        } else {
                            m_activity.m_iCurrentPickupType = 4;
                        }
                        m_activity.m_strCurrentPickupSQLDateTime = m_strSelectedTime = earliestObj.optString("time");
                    }
                } else if (m_activity.m_iCurrentOrderType == 3) {
                    JSONObject earliestObj = m_activity.getEarliestPickerTimeForOrderType(m_activity.m_iOrderAdvanceDay, m_activity.m_iCurrentOrderType, 0);
                    if (earliestObj != null) {
                        if (earliestObj.optBoolean("asap", false)) {
                            m_bFirstTimeIsASAP = true;
                            m_activity.m_iCurrentPickupType = 8;
                        } else {
                            m_activity.m_iCurrentPickupType = 10;
                        }
                        m_activity.m_strCurrentPickupSQLDateTime = m_strSelectedTime = earliestObj.optString("time");
                    }
                }
            }
            else
                m_strSelectedTime = m_activity.m_strCurrentPickupSQLDateTime;
        }

        m_tvFollowHeader = m_view.findViewById(R.id.follow_header);
        m_layoutFollowCheckbox = m_view.findViewById(R.id.follow_layout);
        m_checkFollow = m_view.findViewById(R.id.follow_check);
        m_checkFollow.setOnClickListener(v -> {
            setFollow();
        });

        // These bounds feed the button notes below. A max of 0 or less switches to fixed wording.
        int iMaxMinutes = m_activity.getMaximumMinutesForOrderType(m_activity.m_iCurrentOrderType);
        int iMinMinutes = m_activity.getMinimumMinutesForOrderType(m_activity.m_iCurrentOrderType);

        TextView tvHeader = m_view.findViewById(R.id.header);
        if (tvHeader != null) {
            switch (m_activity.m_iCurrentOrderType) {
                case 0: // Pickup
                    tvHeader.setText("Pick-Up Time");
                    break;
                case 1: // Delivery
                case 5:
                    tvHeader.setText("Approximate Delivery Time");
                    break;
                case 3: // Curbside
                    tvHeader.setText("Curbside Pick-Up Time");
                    break;
                case 4: // Dine-In
                    tvHeader.setText("Select Your Table");
                    break;
            }
        }

        // For example, pickup with min 15 and max 25 gives "Order ready in 15 to 25 minutes.";
        // with min and max both 20 it gives "Order ready in about 20 minutes."
        switch (m_activity.m_iCurrentOrderType) {
            case 0: // Pickup
            case 3: // Curbside
                if (iMaxMinutes > 0) {
                    if (iMinMinutes != iMaxMinutes) {
                        m_strASAPNote = String.format(Locale.US, "Order ready in %d to %d minutes.", iMinMinutes, iMaxMinutes);
                        m_strFollowNote = String.format(Locale.US, "Can be ready in %d to %d minutes.", iMinMinutes, iMaxMinutes);
                    }
                    else {
                        m_strASAPNote = String.format(Locale.US, "Order ready in about %d minutes.", iMaxMinutes);
                        m_strFollowNote = String.format(Locale.US, "Can be ready in about %d minutes.", iMaxMinutes);
                    }
                }
                else {
                    m_strASAPNote = "As soon as possible";
                    m_strFollowNote = "Estimate my arrival using GPS";
                }
                m_strTimeNote = "Pick up your order %s around %s.";
                break;

            // Order types 1 and 5 share delivery wording and have no follow note, since setDay
            // offers the follow option only for types 0 and 3.
            case 1: // Delivery
            case 5:
                if (iMaxMinutes > 0) {
                    if (iMinMinutes != iMaxMinutes)
                        m_strASAPNote = String.format(Locale.US, "Delivery in %d to %d minutes.", iMinMinutes, iMaxMinutes);
                    else
                        m_strASAPNote = String.format(Locale.US, "Delivery in about %d minutes.", iMaxMinutes);
                }
                else
                    m_strASAPNote = "Delivery as soon as possible";
                m_strTimeNote = "Order delivered %s around %s.";
                m_strFollowNote = null;
                break;

            // Dine-in shows no sub-line, and the guest counter is drawn once here.
            case 4: // Dine-In
                m_strASAPNote = null;
                m_strFollowNote = null;
                m_strTimeNote = null;
                updateGuestButtons();
                break;
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        // Locks the buttons, restores the snapshot from view creation and navigates up. If the
        // fragment is detached, the controls stay locked and nothing is restored.
        m_buttonBack.setOnClickListener(v -> {
            enableControls(false);

            if (isAdded()) {
                if (m_activity != null) {
                    m_activity.m_strDineChoice = m_strOriginalDineChoice;
                    m_activity.m_iDineGuests = m_iOriginalDineGuests;
                    m_activity.m_iCurrentPickupType = m_iOriginalPickupType;
                    m_activity.m_strCurrentPickupSQLDateTime = m_strOriginalPickupDate;
                    m_activity.m_iOrderAdvanceDay = m_iOriginalOrderAdvanceDay;

                    m_activity.m_nav.doNavigateUp();
                }
            }
        });
        // In a reorder flow without the order-type view beneath this one, there is nowhere to go
        // back to, so Back is hidden.
        if (!m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_TYPE) && m_activity.m_bReorder) {
            m_buttonBack.setClickable(false);
            m_buttonBack.setVisibility(View.GONE);
        }

        m_buttonDone = m_view.findViewById(R.id.done);
        // Locks the buttons first so a double tap cannot navigate twice.
        m_buttonDone.setOnClickListener(v -> {
            enableControls(false);

            // When detached, the controls stay locked.
            if (!isAdded() || m_activity == null)
                return;

            // A confirmed choice ends the reorder flow and marks the order type as changed. The
            // app returns to view 21 only when it is on the stack and the cart has items.
            // Otherwise view 37 is removed and view 30 opens. Follow me (pick-up type 1 or 9) is
            // a choice without a time.
            if ((m_strSelectedTime != null && m_strSelectedTime.length() != 0) || m_activity.m_iCurrentPickupType == 1 || m_activity.m_iCurrentPickupType == 9) {
                m_activity.m_bReorder = false;
                m_activity.m_nav.removeViewFromStack(NavManager.VIEW_ORDER_TYPE);

                m_activity.m_bChangedOrderType = true;

                if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER) && m_activity.m_arrayCart != null && m_activity.m_arrayCart.length() > 0) {
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER, null, true);
                }
                else {
                    m_activity.m_nav.removeViewFromStack(NavManager.VIEW_PICKUP_TIME);
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, false);
                }
            }
            else {
                // Nothing chosen: the user is told what is missing and the controls are unlocked
                // so a choice can be made.
                if (m_activity.m_iCurrentOrderType == 4)
                    m_activity.showMessageBox("No table selected!", "Please select a table for your order.");
                else
                    m_activity.showMessageBox("No time selected!", "Please select a time for your order.");
                enableControls(true);
            }
        });

        m_layoutDay = m_view.findViewById(R.id.day_layout);

        // Day buttons map left to right onto advance days 0 to 4, the same index used by every
        // picker-time lookup.
        m_layoutDayOne = m_view.findViewById(R.id.day_one);
        m_layoutDayOne.setOnClickListener(v -> {
            setDay(0);
        });
        m_layoutDayTwo = m_view.findViewById(R.id.day_two);
        m_layoutDayTwo.setOnClickListener(v -> {
            setDay(1);
        });
        m_layoutDayThree = m_view.findViewById(R.id.day_three);
        m_layoutDayThree.setOnClickListener(v -> {
            setDay(2);
        });
        m_layoutDayFour = m_view.findViewById(R.id.day_four);
        m_layoutDayFour.setOnClickListener(v -> {
            setDay(3);
        });
        m_layoutDayFive = m_view.findViewById(R.id.day_five);
        m_layoutDayFive.setOnClickListener(v -> {
            setDay(4);
        });

        m_tvDayOne = m_view.findViewById(R.id.day_one_text);
        m_tvDayOneNumber = m_view.findViewById(R.id.day_one_digit);
        m_tvDayTwo = m_view.findViewById(R.id.day_two_text);
        m_tvDayTwoNumber = m_view.findViewById(R.id.day_two_digit);
        m_tvDayThree = m_view.findViewById(R.id.day_three_text);
        m_tvDayThreeNumber = m_view.findViewById(R.id.day_three_digit);
        m_tvDayFour = m_view.findViewById(R.id.day_four_text);
        m_tvDayFourNumber = m_view.findViewById(R.id.day_four_digit);
        m_tvDayFive = m_view.findViewById(R.id.day_five_text);
        m_tvDayFiveNumber = m_view.findViewById(R.id.day_five_digit);

        // The first day is labelled "TODAY" and the others use short weekday names. Long names are
        // kept for the time note, and the day-of-month digits come from the activity.
        m_tvDayOne.setText("TODAY");
        m_tvDayOneNumber.setText(String.format(Locale.US, "%d", m_activity.getDayOfMonthForOrderDay(0)));
        m_tvDayTwo.setText(m_activity.getDayOfWeekForOrderDay(1, true));
        m_tvDayTwoNumber.setText(String.format(Locale.US, "%d", m_activity.getDayOfMonthForOrderDay(1)));
        m_strDayThree = m_activity.getDayOfWeekForOrderDay(2, false);
        m_tvDayThree.setText(m_activity.getDayOfWeekForOrderDay(2, true));
        m_tvDayThreeNumber.setText(String.format(Locale.US, "%d", m_activity.getDayOfMonthForOrderDay(2)));
        m_strDayFour = m_activity.getDayOfWeekForOrderDay(3, false);
        m_tvDayFour.setText(m_activity.getDayOfWeekForOrderDay(3, true));
        m_tvDayFourNumber.setText(String.format(Locale.US, "%d", m_activity.getDayOfMonthForOrderDay(3)));
        m_strDayFive = m_activity.getDayOfWeekForOrderDay(4, false);
        m_tvDayFive.setText(m_activity.getDayOfWeekForOrderDay(4, true));
        m_tvDayFiveNumber.setText(String.format(Locale.US, "%d", m_activity.getDayOfMonthForOrderDay(4)));

        // The day strip appears only when advance ordering is on and the order is not dine-in.
        m_layoutDay.setVisibility(m_activity.m_bAdvanceOrdering && m_activity.m_iCurrentOrderType != 4 ? View.VISIBLE : View.GONE);

        // When today has no times, the type switches to the timed type for the order type. If the
        // stored day is still 0, it jumps to the first of days 1 to 4 that has times. For example,
        // if days 0 and 1 are empty and day 2 has times, the advance day becomes 2. If all are
        // empty it stays 0.
        if (!isDayAvailable(0)) {
            switch (m_activity.m_iCurrentOrderType) {
                case 0:
                    m_activity.m_iCurrentPickupType = 2;
                    break;
                case 1:
                    m_activity.m_iCurrentPickupType = 4;
                    break;
                case 3:
                    m_activity.m_iCurrentPickupType = 10;
                    break;
                case 5:
                    m_activity.m_iCurrentPickupType = 14;
                    break;
            }
            if (m_activity.m_iOrderAdvanceDay == 0) {
                for (int i = 1; i < 5; i++) {
                    if (isDayAvailable(i)) {
                        m_activity.m_iOrderAdvanceDay = i;
                        break;
                    }
                }
            }
        }

        m_layoutTable = m_view.findViewById(R.id.tableLayout);
        // A new drawable from the constant state gives this layout its own instance of the theme's
        // group button background.
        Drawable.ConstantState groupButtonBackgroundState = m_activity.m_themeGroupButton.getConstantState();
        if (groupButtonBackgroundState != null)
            m_layoutTable.setBackground(groupButtonBackgroundState.newDrawable());

        // The adapter and layout manager must exist before setDay below, since setTime rebuilds
        // the rows and scrolls through the layout manager.
        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);
        m_table.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Reloads the selection from the activity, which may have just been set from the earliest
        // slot.
        if (m_activity.m_iCurrentOrderType != 4)
            if (m_activity.m_strCurrentPickupSQLDateTime != null)
                m_strSelectedTime = m_activity.m_strCurrentPickupSQLDateTime;
        // Passing the stored day means setDay finds no change, so it keeps m_strSelectedTime and
        // calls setTime with it rather than clearing it.
        setDay(m_activity.m_iOrderAdvanceDay);

        // Taps stay locked for 500 ms after creation; then the progress indicator is hidden and
        // the controls are unlocked.
        enableControls(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            m_activity.hideProgress();
            enableControls(true);
        }, 500);

        return m_view;
    }

    /**
     * Feeds the slot list from JSON row objects. m_items is null until buildItemArray runs, and
     * getItemCount reads it directly, so rows must be built before the first layout. onCreateView
     * does this through setDay.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items;

        private tableAdapter() {
            this.m_items = null;
        }

        /**
         * Rebuilds every row from the activity's data. For dine-in, each non-null dine choice
         * becomes a row and no position is tracked. Otherwise the current day's times become rows,
         * and the position of the first row matching the selection is recorded.
         */
        private void buildItemArray() {
            m_items = new ArrayList<>();
            if (m_activity.m_iCurrentOrderType == 4) {
                for (int i = 0; i < m_activity.m_arrayDineChoices.length(); i++) {
                    String strDineChoice = m_activity.m_arrayDineChoices.optString(i, null);
                    if (strDineChoice != null)
                        m_items.add(makeDineChoiceRow(strDineChoice));
                }
            }
            else {
                JSONArray arrayItems = m_activity.getPickerTimesForOrderTypeAndDay(m_activity.m_iOrderAdvanceDay, m_activity.m_iCurrentOrderType, m_activity.m_iSelectedDeliveryAddressID);
                m_iSelectedTimePosition = -1;
                if (arrayItems != null && arrayItems.length() > 0) {
                    for (int i = 0; i < arrayItems.length(); i++) {
                        JSONObject jsonObj = null;
                        // On day 0 the first time becomes the ASAP row; if that entry is an empty
                        // string it is skipped, so no ASAP row is shown. For example, times [t0,
                        // t1, t2] with selection t1 give rows ASAP(t0), t1, t2 and position 1.
                        if (m_activity.m_iOrderAdvanceDay == 0 && i == 0) {
                            String strTime = arrayItems.optString(i);
                            if (strTime.length() == 0)
                                continue;
                            jsonObj = makeASAPRow(arrayItems.optString(i));
                        }
                        else
                            jsonObj = makeTimeRow(arrayItems.optString(i));
                        m_items.add(jsonObj);

                        // Only the first match is kept; later rows with the same time do not move
                        // the position.
                        if (m_iSelectedTimePosition == -1) {
                            if (m_strSelectedTime != null && m_strSelectedTime.length() > 0) {
                                String strTime = jsonObj.optString("time");
                                if (strTime.length() > 0)
                                    if (strTime.equals(m_strSelectedTime))
                                        m_iSelectedTimePosition = m_items.size() - 1;
                            }
                        }
                    }
                }

                // When the stored selection is not among today's rows, both the local and the
                // activity time are cleared, so Done then asks for a time.
                if (m_iSelectedTimePosition == -1)
                    m_activity.m_strCurrentPickupSQLDateTime = m_strSelectedTime = "";
            }

            // Every row is invalidated because the highlight of any row may have changed.
            notifyDataSetChanged();
            if (m_table != null)
                m_table.scheduleLayoutAnimation();
        }

        /**
         * A row without "row_type" reads as unknown and is drawn as a blank cell.
         */
        private int getRowType(JSONObject jsObj) {
            return jsObj.optInt("row_type", ROW_TYPE_UNKNOWN);
        }

        @Override
        public int getItemViewType(int position) {
            int iViewType = ROW_TYPE_UNKNOWN;
            JSONObject obj = m_items.get(position);
            if (obj != null)
                iViewType = getRowType(obj);
            return iViewType;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            // ASAP and time rows share one cell layout; only the label text differs.
            switch(viewType) {
                case ROW_TYPE_ASAP:
                case ROW_TYPE_TIME:
                    View viewTime = layoutInflater.inflate(R.layout.cell_time_asap, parent, false);
                    m_activity.setLayoutTheme(viewTime, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellTime(viewTime);
                    break;

                default:
                    View viewBlank = layoutInflater.inflate(R.layout.cell_blank, parent, false);
                    m_activity.setLayoutTheme(viewBlank, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellBlank(viewBlank);
                    break;
            }
            return viewHolder;
        }

        /**
         * Unknown row types get a blank cell and nothing is bound. Time-like rows are highlighted
         * when their "time" equals m_strSelectedTime, and the note view is hidden on each bind.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject jsObj = m_items.get(position);
            int iRowType = getRowType(jsObj);

            switch (iRowType) {
                case ROW_TYPE_ASAP:
                case ROW_TYPE_TIME:
                    View v = ((FragmentCellTime) holder).getView();

                    RelativeLayout layoutBackground = v.findViewById(R.id.layoutBackground);
                    TextView tvTime = v.findViewById(R.id.time);
                    TextView tvNote = v.findViewById(R.id.note);

                    String strTime = jsObj.optString("time", "");
                    tvTime.setText(jsObj.optString("string", ""));
                    tvNote.setVisibility(View.GONE);
                    if (strTime.equals(m_strSelectedTime)) {
                        layoutBackground.setBackgroundColor(m_activity.getThemeColor(R.color.colorGroupButtonSelected));
                        tvNote.setTextColor(m_activity.getThemeColor(R.color.colorGroupButtonTextSelected));
                        tvTime.setTextColor(m_activity.getThemeColor(R.color.colorGroupButtonTextSelected));
                    }
                    else {
                        layoutBackground.setBackgroundColor(m_activity.getThemeColor(R.color.colorEntry));
                        tvNote.setTextColor(m_activity.getThemeColor(R.color.colorEntryText));
                        tvTime.setTextColor(m_activity.getThemeColor(R.color.colorEntryText));
                    }

                    layoutBackground.setClickable(true);

                    // A tap does nothing while the list is disabled, as in follow mode or during
                    // the startup lock. Otherwise it sets the pick-up type from the row type
                    // captured at bind time and the order type, then calls setTime. That rebuilds
                    // every row, so the highlight moves.
                    layoutBackground.setOnClickListener(view -> {
                        if (m_table.isEnabled()) {
                            if (iRowType == ROW_TYPE_ASAP) {
                                switch (m_activity.m_iCurrentOrderType) {
                                    case 0:
                                        m_activity.m_iCurrentPickupType = 0;
                                        break;

                                    case 1:
                                        m_activity.m_iCurrentPickupType = 3;
                                        break;

                                    case 3:
                                        m_activity.m_iCurrentPickupType = 8;
                                        break;

                                    case 4:
                                        m_activity.m_iCurrentPickupType = 11;
                                        break;

                                    case 5:
                                        m_activity.m_iCurrentPickupType = 13;
                                        break;
                                }
                            }
                            else {
                                switch (m_activity.m_iCurrentOrderType) {
                                    case 0:
                                        m_activity.m_iCurrentPickupType = 2;
                                        break;

                                    case 1:
                                        m_activity.m_iCurrentPickupType = 4;
                                        break;

                                    case 3:
                                        m_activity.m_iCurrentPickupType = 10;
                                        break;

                                    case 4:
                                        m_activity.m_iCurrentPickupType = 11;
                                        break;

                                    case 5:
                                        m_activity.m_iCurrentPickupType = 14;
                                        break;
                                }
                            }
                            // For dine-in, strTime is the table description, so setTime stores it
                            // as the dine choice.
                            setTime(strTime);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Throws if called before buildItemArray has filled m_items.
            return m_items.size();
        }
    }
}
