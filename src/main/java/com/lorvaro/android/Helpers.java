/*
 * Static helpers used across the app: a brightness test for colors, straight-line distances
 * between coordinates in meters, feet and miles, conversions between "yyyy-MM-dd HH:mm:ss"
 * strings, java.util.Date and display text, day-of-week names, and JSON wrappers. Every
 * SimpleDateFormat is created inside the call that uses it and given Locale.US, so output does not
 * follow the device language and no formatter instance is shared between threads. The parse,
 * display and JSON helpers catch every Exception and report failure by returning null, or, for the
 * put wrappers, by leaving the object unchanged. Callers must therefore null-check results rather
 * than expect exceptions.
 */
package com.lorvaro.android;

import android.graphics.Color;
import android.location.Location;

import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The suffixes table has 32 entries, so a day of month from 1 to 31 indexes it directly: 1, 21 and
 * 31 give "st", 2 and 22 give "nd", 3 and 23 give "rd", and 11, 12, 13 and every other day give
 * "th"; index 0 holds "th" as well.
 */
final class Helpers {
    // index values are based on the date
    static final String[] suffixes = { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            "st"};

    static boolean isBrightColor(int color) {
        if (android.R.color.transparent == color) {
            return false;
        }

        // Starts as true and is cleared only when the computed brightness falls below the
        // threshold.
        boolean rtnValue = true;

        // Perceived brightness from weighted RGB components
        // Darkness threshold is < 170
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};

        // The weights sum to 1.0, so the result runs from 0 to 255 and alpha plays no part. White
        // gives sqrt(65025 × 1.0) = 255. Pure red gives sqrt(65025 × 0.241) ≈ 125, which counts as
        // dark. Pure green gives sqrt(65025 × 0.691) ≈ 211, which counts as bright.
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 +
                rgb[1] * rgb[1] * .691 +
                rgb[2] * rgb[2] * .068);

        // The int cast truncates before the comparison, so a value of 169.9 becomes 169 and is
        // treated as dark.
        if (brightness < 170) { rtnValue = false; }

        return rtnValue;
    }

    /**
     * Takes latitude and longitude in degrees and returns the distance in meters from
     * Location.distanceTo, which measures on the WGS84 ellipsoid rather than a flat plane; the
     * feet and mile variants build on this.
     */
    static float getDistanceInM(double lat1, double lon1, double lat2, double lon2) {
        Location locationA = new Location("");
        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);

        Location locationB = new Location("");
        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);

        return locationA.distanceTo(locationB);
    }

    /**
     * The int cast truncates toward zero: 100 m × 3.28084 = 328.084, which returns 328 ft.
     */
    static int getDistanceInFt(double lat1, double lon1, double lat2, double lon2) {
        double DISTANCE_METERS_TO_FEETS = 3.280840;

        return (int) (getDistanceInM(lat1, lon1, lat2, lon2) * DISTANCE_METERS_TO_FEETS);
    }

    /**
     * No rounding is applied: 1609.344 m × 0.000621371 gives about 1.0 mi.
     */
    static float getDistanceInMi(double lat1, double lon1, double lat2, double lon2) {
        double DISTANCE_METERS_TO_MILES = 0.000621371;

        return (float) (getDistanceInM(lat1, lon1, lat2, lon2) * DISTANCE_METERS_TO_MILES);
    }

    /**
     * Returns the current moment as "yyyy-MM-dd HH:mm:ss", using UTC when bUTC is set and the
     * device time zone otherwise; seconds are the finest unit.
     */
    static String getTimeSQL(boolean bUTC) {
        String strRtnValue;
        if (bUTC) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar c = Calendar.getInstance(timeZone);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(timeZone);
            strRtnValue = sdf.format(c.getTime());
        } else {
            Calendar calendar = Calendar.getInstance();
            // java.sql.Date.toString and Time.toString render the date as yyyy-mm-dd and the time
            // as hh:mm:ss in the default zone. Joined with a space, they match the pattern used by
            // the UTC branch.
            Date startDate = new java.sql.Date(calendar.getTime().getTime());
            Time time = new Time(calendar.getTime().getTime());
            strRtnValue = String.format("%s %s", startDate.toString(), time.toString());
        }
        return strRtnValue;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in UTC when bUTC is set, otherwise in the device time zone.
     * Null, unparseable or exception-raising input yields null.
     */
    static java.util.Date SQLDatetimeStringToDate(String datetimeString, boolean bUTC) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (bUTC) simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date rtnValue = null;
        try {
            rtnValue = simpleDateFormat.parse(datetimeString);
        } catch (Exception e) { }
        if (rtnValue != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(rtnValue);

            TimeZone tz = TimeZone.getTimeZone("UTC");
            cal.setTimeZone(tz);
            rtnValue = new java.util.Date(cal.getTimeInMillis());
        }
        return rtnValue;
    }

    /**
     * Formats a Date into the same text shape that SQLDatetimeStringToDate reads. Passing the same
     * bUTC flag to both makes the round trip keep the wall-clock fields.
     */
    static String SQLdatetimeStringFromDate(java.util.Date date, boolean bUTC) {
        String strRtnValue;
        if (bUTC) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar c = Calendar.getInstance(timeZone);
            c.setTime(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(timeZone);
            strRtnValue = sdf.format(c.getTime());
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            java.sql.Date dateSQL = new java.sql.Date(calendar.getTime().getTime());
            Time time = new Time(calendar.getTime().getTime());
            strRtnValue = String.format("%s %s", dateSQL.toString(), time.toString());
        }
        return strRtnValue;
    }

    /**
     * Turns a 24-hour "HH:mm" string into 12-hour display text: "14:05" becomes "2:05 PM" and
     * "00:30" becomes "12:30 AM". DateFormat.parse(String) stops once the pattern is matched, so
     * trailing seconds such as "14:05:00" also parse. Null or unparseable input returns null.
     */
    static String SQLtimeStringToDisplayString(String timeSQLString) {
        String rtnValue = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("HH:mm", Locale.US);
            java.util.Date date = simpleDateFormatFrom.parse(timeSQLString);
            if (date == null) { return null; }
            SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("h:mm a", Locale.US);
            rtnValue = simpleDateFormatTo.format(date);
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Keeps only the time part of a full datetime string, for example "…14:05:00" becomes "2:05
     * PM". Parsing and formatting both use the device zone, so the clock time is not shifted.
     */
    static String SQLDatetimeStringToTimeDisplayString(String datetimeSQLString) {
        String rtnValue = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            java.util.Date date = simpleDateFormatFrom.parse(datetimeSQLString);
            if (date == null) { return null; }
            SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("h:mm a", Locale.US);
            rtnValue = simpleDateFormatTo.format(date);
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Maps the Calendar.SUNDAY through Calendar.SATURDAY constants (1 to 7) to three-letter names;
     * any other value returns "".
     */
    static String getAbbreviatedDayOfWeek(int day) {
        String rtnValue = "";
        switch (day) {
            case Calendar.SUNDAY: rtnValue = "SUN"; break;
            case Calendar.MONDAY: rtnValue = "MON"; break;
            case Calendar.TUESDAY: rtnValue = "TUE"; break;
            case Calendar.WEDNESDAY: rtnValue = "WED"; break;
            case Calendar.THURSDAY: rtnValue = "THU"; break;
            case Calendar.FRIDAY: rtnValue = "FRI"; break;
            case Calendar.SATURDAY: rtnValue = "SAT"; break;
        }

        return rtnValue;
    }

    /**
     * With bMondayFirst, day is read as a position in a Monday-first week, so Calendar.SUNDAY (1)
     * gives "MON", Calendar.MONDAY (2) gives "TUE" and Calendar.SATURDAY (7) gives "SUN". Without
     * the flag it falls through to the plain mapping.
     */
    static String getAbbreviatedDayOfWeek(int day, boolean bMondayFirst) {
        String rtnValue = "";
        if (!bMondayFirst) { return getAbbreviatedDayOfWeek(day); }
        switch (day) {
            case Calendar.MONDAY: rtnValue = "TUE"; break;
            case Calendar.TUESDAY: rtnValue = "WED"; break;
            case Calendar.WEDNESDAY: rtnValue = "THU"; break;
            case Calendar.THURSDAY: rtnValue = "FRI"; break;
            case Calendar.FRIDAY: rtnValue = "SAT"; break;
            case Calendar.SATURDAY: rtnValue = "SUN"; break;
            case Calendar.SUNDAY: rtnValue = "MON"; break;
        }

        return rtnValue;
    }

    /**
     * Full-name counterpart of getAbbreviatedDayOfWeek(int); values outside the seven Calendar day
     * constants return "".
     */
    static String getLongDayOfWeek(int day) {
        String rtnValue = "";
        switch (day) {
            case Calendar.MONDAY: rtnValue = "Monday"; break;
            case Calendar.TUESDAY: rtnValue = "Tuesday"; break;
            case Calendar.WEDNESDAY: rtnValue = "Wednesday"; break;
            case Calendar.THURSDAY: rtnValue = "Thursday"; break;
            case Calendar.FRIDAY: rtnValue = "Friday"; break;
            case Calendar.SATURDAY: rtnValue = "Saturday"; break;
            case Calendar.SUNDAY: rtnValue = "Sunday"; break;
        }

        return rtnValue;
    }

    /**
     * Uses the same Monday-first shift as the abbreviated overload: 1 gives "Monday" and 7 gives
     * "Sunday".
     */
    static String getLongDayOfWeek(int day, boolean bMondayFirst) {
        String rtnValue = "";
        if (!bMondayFirst) { return getLongDayOfWeek(day); }
        switch (day) {
            case Calendar.MONDAY: rtnValue = "Tuesday"; break;
            case Calendar.TUESDAY: rtnValue = "Wednesday"; break;
            case Calendar.WEDNESDAY: rtnValue = "Thursday"; break;
            case Calendar.THURSDAY: rtnValue = "Friday"; break;
            case Calendar.FRIDAY: rtnValue = "Saturday"; break;
            case Calendar.SATURDAY: rtnValue = "Sunday"; break;
            case Calendar.SUNDAY: rtnValue = "Monday"; break;
        }

        return rtnValue;
    }

    /**
     * Builds a label for a datetime string relative to the current device date. It returns "Today"
     * or "Yesterday" when those flags allow it, and otherwise a month-and-day date with the year
     * added unless bOmitYearIfSame applies. The flags are boxed Booleans, so a null flag throws on
     * unboxing; the catch below absorbs that and the method returns null.
     */
    static String SQLdatetimeStringToRelativeDate(String datetimeSQLString,                        Boolean bAbbreviateMonth, Boolean bShowToday, Boolean bShowYesterday, Boolean bOmitYearIfSame) {
        String rtnValue = null;
        String strDatePattern = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US);
            java.util.Date date = simpleDateFormatFrom.parse(datetimeSQLString);
            if (date == null) { return null; }
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            java.util.Calendar c = java.util.Calendar.getInstance();
            java.util.Calendar cYesterday = (java.util.Calendar) c.clone();
            // Yesterday comes from Calendar.add on a clone, so on the first day of a year it falls
            // in the previous year. That is why both YEAR and DAY_OF_YEAR are compared rather than
            // the day alone.
            cYesterday.add(Calendar.DATE, -1);

            // The today test runs first, so a date that is today never returns "Yesterday" even
            // when both flags are set.
            if (bShowToday && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) { return "Today"; }
            if (bShowYesterday && cYesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cYesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) { return "Yesterday"; }

            // With the year omitted, 5 March formats as "Mar 5" or "March 5". Otherwise ", " and
            // the four-digit year are appended.
            if (bOmitYearIfSame && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                if (bAbbreviateMonth) {
                    strDatePattern = "MMM d";
                } else {
                    strDatePattern = "MMMM d";
                }
                SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(strDatePattern, Locale.US);
                rtnValue = simpleDateFormatTo.format(date);
            } else {
                if (bAbbreviateMonth) {
                    strDatePattern = "MMM d, yyyy";
                } else {
                    strDatePattern = "MMMM d, yyyy";
                }
                SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(strDatePattern, Locale.US);
                rtnValue = simpleDateFormatTo.format(date);
            }
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Locale.US keeps the digits ASCII even on devices whose locale uses other numerals.
     */
    static String getNumberString(int num) {
        return String.format(Locale.US, "%d", num);
    }

    /**
     * Parses a "yyyy-MM-dd" string to midnight of that day in the device zone; parse failure or
     * null input yields null.
     */
    static java.util.Date SQLDateStringToDate(String dateSQLString) {
        java.util.Date rtnValue = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy'-'MM'-'dd", Locale.US);
            rtnValue = simpleDateFormatFrom.parse(dateSQLString);
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Same parse as SQLDatetimeStringToDate with bUTC false: device zone and null on failure.
     */
    static java.util.Date SQLdatetimeStringToDate(String datetimeSQLString) {
        java.util.Date rtnValue = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US);
            rtnValue = simpleDateFormatFrom.parse(datetimeSQLString);
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Gives the same results as SQLDatetimeStringToTimeDisplayString; the quoted literals in this
     * pattern match the same characters as the unquoted ones there.
     */
    static String SQLdatetimeStringToTimeDisplayString(String datetimeSQLString) {
        String rtnValue = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US);
            java.util.Date date = simpleDateFormatFrom.parse(datetimeSQLString);
            if (date == null) { return null; }
            SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("h:mm a", Locale.US);
            rtnValue = simpleDateFormatTo.format(date);
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Input for 5 March at 14:05 formats as "March 5 <year> at 2:05 PM", where the quoted 'at' is
     * emitted literally; failure returns null.
     */
    static String SQLdatetimeStringToDisplayString(String datetimeSQLString) {
        String rtnValue = null;
        try {
            SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.US);
            java.util.Date date = simpleDateFormatFrom.parse(datetimeSQLString);
            if (date == null) { return null; }
            SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("MMMM d yyyy 'at' h:mm a", Locale.US);
            rtnValue = simpleDateFormatTo.format(date);
        } catch (Exception e) { }
        return rtnValue;
    }

    /**
     * Returns null instead of throwing when the text is not a valid JSON object.
     */
    static JSONObject JSONObjectFromString(String json) {
        JSONObject rtnValue = null;
        try {
            rtnValue = new JSONObject(json);
        } catch (Exception e) { }
        return rtnValue;
    }
    /**
     * Returns null instead of throwing when the text is not a valid JSON array.
     */
    static JSONArray JSONArrayFromString(String json) {
        JSONArray rtnValue = null;
        try {
            rtnValue = new JSONArray(json);
        } catch (Exception e) { }
        return rtnValue;
    }
    /**
     * On Android, putting a null value removes any existing mapping for strName. Errors such as a
     * null name are swallowed, leaving obj as it was.
     */
    static void JSONObjectPut(JSONObject obj, String strName, Object value) {
        try {
            obj.put(strName, value);
        } catch (Exception e) { }
    }
    /**
     * The primitive overloads make int, boolean, double and long arguments bind to the typed put
     * rather than boxing through the Object overload.
     */
    static void JSONObjectPut(JSONObject obj, String strName, int value) {
        try {
            obj.put(strName, value);
        } catch (Exception e) { }
    }
    static void JSONObjectPut(JSONObject obj, String strName, boolean value) {
        try {
            obj.put(strName, value);
        } catch (Exception e) { }
    }
    /**
     * JSONObject.put rejects NaN and infinite doubles with a JSONException. Here that is
     * swallowed, so the key is simply not written.
     */
    static void JSONObjectPut(JSONObject obj, String strName, double value) {
        try {
            obj.put(strName, value);
        } catch (Exception e) { }
    }
    static void JSONObjectPut(JSONObject obj, String strName, long value) {
        try {
            obj.put(strName, value);
        } catch (Exception e) { }
    }

}
