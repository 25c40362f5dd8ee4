/*
 * Binds one order-history row of a RecyclerView from an order JSON object, its location JSON
 * object and a location image. setData writes the order number, the relative order date, a styled
 * list of items, a status line, the store name and address and the image into child views of the
 * row. It also enables or dims the navigate and dial buttons. Their click listeners pass only the
 * location id to doNavigate or doDial, which fetch the location again through the activity at
 * click time. setData also stores a plain-text copy of the items, which getOrderItemsString
 * returns; it is null until setData has run.
 */
package com.lorvaro.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCellOrderHistory extends RecyclerView.ViewHolder
{
    /**
     * Row root view; every child view is found through it on each bind, with no cached references.
     */
    private final View m_view;
    private final MainActivity m_activity;
    /**
     * Plain "(quantity) name" lines without descriptions, rebuilt on every setData call.
     */
    private String m_strItemsDescription;

    FragmentCellOrderHistory(View v, MainActivity a)
    {
        super(v);

        m_view = v;
        m_activity = a;
    }

    /**
     * Does nothing, and shows no error, when the activity has no location for the id. This
     * includes the id -1 that the listener passes when the location has no "id" field.
     */
    public void doNavigate(int nLocationID)
    {
        JSONObject locationData = m_activity.getLocation(nLocationID);
        if (locationData != null)
        {
            double dX = locationData.optDouble("x", 0);
            //noinspection ConstantConditions
            double dY = locationData.optDouble("y", 0);

            // Only x is tested, so an x of 0 means no coordinates, while a y of 0 is accepted.
            // With Locale.US, "%f" always gives six decimals with a dot: x 40.5 and y -73.25
            // become "google.navigation:q=40.500000,-73.250000".
            if (dX != 0)
            {
                // Hand the coordinates to Google Maps for navigation
                Uri gmmIntentUri = Uri.parse(String.format(Locale.US,
                        "google.navigation:q=%f,%f", dX, dY));
                // setPackage pins the intent to the Maps app instead of offering a chooser.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                m_activity.startActivity(mapIntent);
            }
            else
                m_activity.doError("GPS coordinates aren't available at this time.", false);
        }
    }

    /**
     * optString returns "" for a missing "phone" field, so the length test covers both a missing
     * and an empty number. ACTION_DIAL only opens the dialer with the number filled in and places
     * no call.
     */
    private void doDial(int nLocationID)
    {
        JSONObject locationData = m_activity.getLocation(nLocationID);
        if (locationData != null)
        {
            //noinspection ConstantConditions
            String strPhone = locationData.optString("phone");
            if (strPhone.length() != 0)
            {
                // Open the dialer with the location's phone number
                Uri phoneUri = Uri.parse(String.format(Locale.US, "tel:%s", strPhone));
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                m_activity.startActivity(phoneIntent);
            }
            else
                m_activity.doError("Phone calls are not accepted at this time.", false);
        }
    }

    /**
     * The order must be non-null; the location and the bitmap may be null. A null location
     * disables both buttons and shows a placeholder store text.
     */
    public void setData(@NonNull JSONObject order, JSONObject location, Bitmap bmLocationImage)
    {
        // The format puts a literal 1 before the id padded to six digits: id 42 gives "Order
        // #1000042", a missing id gives "Order #1000000", and a seven-digit id such as 1234567
        // gives "Order #11234567" without truncation.
        int nOrderID = order.optInt("id", 0);
        ((TextView)m_view.findViewById(R.id.order)).setText(
                String.format(Locale.US, "Order #1%06d", nOrderID));

        // A missing date falls back to the current time. The same string is reused below for the
        // same-day delivery check.
        String strOrderTimeSQL = order.optString("order_date", Helpers.getTimeSQL(false));
        ((TextView)m_view.findViewById(R.id.order_date)).setText(Helpers.SQLdatetimeStringToRelativeDate(
                strOrderTimeSQL, true, false, false, true));

        // Navigation button
        double dLocationX = 0;
        Button btn = m_view.findViewById(R.id.navigate);
        RelativeLayout rly = m_view.findViewById(R.id.navigate_layout);
        // Listeners are attached only when a location exists.
        if (location != null)
        {
            btn.setOnClickListener(v -> doNavigate(location.optInt("id", -1)));
            dLocationX = location.optDouble("x", 0);
        }
        // setOnClickListener also makes a view clickable, so the clickable flag is set after the
        // listener is attached. The button is disabled, and its layout dimmed to 25% alpha, when
        // there is no location or x is missing or 0.
        if (dLocationX == 0)
        {
            btn.setClickable(false);
            rly.setAlpha(0.25f);
        }
        else
        {
            btn.setClickable(true);
            rly.setAlpha(1.0f);
        }

        // Dial button
        String strLocationPhone = null;
        btn = m_view.findViewById(R.id.dial);
        rly = m_view.findViewById(R.id.dial_layout);
        if (location != null)
        {
            strLocationPhone = location.optString("phone");
            // An empty phone is treated the same as no phone, which disables the dial button.
            if (strLocationPhone.length() == 0) strLocationPhone = null;
            btn.setOnClickListener(v -> doDial(location.optInt("id", -1)));
        }
        if (strLocationPhone == null)
        {
            btn.setClickable(false);
            rly.setAlpha(0.25f);
        }
        else
        {
            btn.setClickable(true);
            rly.setAlpha(1.0f);
        }

        // Fill in order details
        ColorStateList colorsPrimary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextStrong) }
        );
        // A ColorStateList with a single empty state set matches every state, so each of these
        // acts as one fixed color.
        ColorStateList colorsSecondary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextSubtleColor) }
        );
        int nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
        int nFontSizeSecondary = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._9ssp);
        boolean bFirstItem = true;
        String strText;
        // The builder holds the styled text that is displayed, and itemsBuilder holds the plain
        // copy kept in m_strItemsDescription.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        StringBuilder itemsBuilder = new StringBuilder();
        JSONArray items = order.optJSONArray("items");

        if (items != null)
        {
            for (int i = 0; i < items.length(); ++i)
            {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not objects are skipped without clearing bFirstItem, so the
                // next valid item still gets no leading line break when it comes first.
                if (item != null)
                {
                    int nQuantity = item.optInt("quantity", 1);
                    String strName = item.optString("name", "Unknown Item");
                    String strDescription = item.optString("description");
                    int nOffset = builder.length();
                    // Every item after the first starts with "\r\n", and the primary span covers
                    // that break as well. For example, 2 Taco and 1 Soda become "(2) Taco\r\n(1)
                    // Soda".
                    strText = String.format(Locale.US, bFirstItem ? "(%d) %s" : "\r\n(%d) %s", nQuantity, strName);
                    itemsBuilder.append(strText);
                    builder.append(strText);
                    builder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, nFontSize, colorsPrimary, null),
                            nOffset, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Descriptions go only into the displayed text, in italic at the smaller size,
                    // and never into the plain items string.
                    if (strDescription.length() > 0)
                    {
                        nOffset = builder.length();
                        builder.append("\r\n");
                        builder.append(strDescription);
                        builder.setSpan(new TextAppearanceSpan(null, Typeface.ITALIC, nFontSizeSecondary, colorsSecondary, null),
                                nOffset, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    bFirstItem = false;
                }
            }
        }

        m_strItemsDescription = itemsBuilder.toString();

        // Add status at the end
        boolean bOrderError = false;
        strText = null;
        // A missing status reads as 0. Only statuses 5, 6 and 4 produce a line, and only 5 and 6
        // use the alert color; any other status leaves strText null and shows no status line.
        switch (order.optInt("status"))
        {
            case 5:
                strText = "Order cancelled by merchant.";
                bOrderError = true;
                break;

            case 6:
                strText = "Order cancelled by customer.";
                bOrderError = true;
                break;

            case 4:
                // A missing pickup_type reads as -1, which matches no case, so a completed order
                // then shows no status line.
                switch (order.optInt("pickup_type", -1))
                {
                    // For these types the order date is compared with today by year, month and
                    // day, using the default Calendar time zone. If the date can't be parsed or
                    // isn't today, control falls through to the plain "Order complete." text.
                    case 3:
                    case 4:
                    case 13:
                    case 14:
                        // Orders completed today may still be out for delivery
                        Date dateOrder = Helpers.SQLdatetimeStringToDate(strOrderTimeSQL);
                        if (dateOrder != null)
                        {
                            Calendar calendarToday = Calendar.getInstance();
                            Calendar calendarOrder = Calendar.getInstance();
                            calendarOrder.setTime(dateOrder);
                            if ((calendarToday.get(Calendar.YEAR) == calendarOrder.get(Calendar.YEAR)) &&
                                    (calendarToday.get(Calendar.MONTH) == calendarOrder.get(Calendar.MONTH)) &&
                                    (calendarToday.get(Calendar.DAY_OF_MONTH) == calendarOrder.get(Calendar.DAY_OF_MONTH)))
                            {
                                strText = "Order complete.\nNote: Completed orders may be out for delivery.";
                                // This break leaves only the inner switch; the outer case ends at
                                // the break after it.
                                break;
                            }
                        }
                        // Not completed today: fall through to the plain completion message

                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        strText = "Order complete.";
                        break;

                    case 15:
                        strText = "Order complete.\nNote: Shipping orders are usually marked complete when prepared.";
                        break;

                    case 0:
                    case 1:
                    case 2:
                        strText = "Order was picked up.";
                        break;
                }
                break;
        }
        // The status is separated from the items by a blank line. With no items, the text starts
        // with that blank line.
        if (strText != null)
        {
            ColorStateList colors = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{ m_activity.getThemeColor(bOrderError ? R.color.colorCardTextAlert : R.color.colorCardText) }
            );
            nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);
            int nOffset = builder.length();
            builder.append("\r\n\r\n");
            builder.append(strText);
            builder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, nFontSize, colors, null),
                    nOffset, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView)m_view.findViewById(R.id.order_details)).setText(builder, TextView.BufferType.SPANNABLE);

        // Fill in store name/address details
        colorsPrimary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardTextStrong) }
        );
        // The store block reuses the variables but uses the regular card color for the address,
        // not the subtle color used for descriptions.
        colorsSecondary = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ m_activity.getThemeColor(R.color.colorCardText) }
        );
        String strAddress = null;
        if (location != null)
        {
            String strLocationName = location.optString("name", "Unknown Location");
            StringBuilder addressBuilder = new StringBuilder();
            String address1 = location.optString("address1");
            String address2 = location.optString("address2");
            String city = location.optString("city");
            String state = location.optString("state");
            // The street lines go on a new line, joined by a space, then city and state follow
            // after ", ". "12 Main St", "Suite 4", "Springfield" and "IL" give "\r\n12 Main St
            // Suite 4, Springfield, IL". With no street lines, ", Springfield" is appended
            // directly after the name on the same line.
            if (address1.length() > 0)
            {
                addressBuilder.append("\r\n").append(address1);
                if (address2.length() > 0)
                    addressBuilder.append(" ").append(address2);
            }
            else if (address2.length() > 0)
                addressBuilder.append("\r\n").append(address2);
            if ((city.length() > 0) && (state.length() > 0))
                addressBuilder.append(", ").append(city).append(", ").append(state);
            else if (city.length() > 0)
                addressBuilder.append(", ").append(city);
            else if (state.length() > 0)
                addressBuilder.append(", ").append(state);

            strAddress = addressBuilder.toString();
            nFontSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
            nFontSizeSecondary = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
            builder = new SpannableStringBuilder();
            builder.append(strLocationName, new TextAppearanceSpan(null, Typeface.BOLD, nFontSize, colorsPrimary, null),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // On Android 9 and later, use a medium-weight sans-serif font for the store name
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                // Typeface.create with a weight exists only from API 28. The span covers just the
                // name, because the address is appended after it with an exclusive span.
                builder.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(strAddress, new TextAppearanceSpan(null, Typeface.NORMAL, nFontSizeSecondary, colorsSecondary, null),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

            TextView storeText = m_view.findViewById(R.id.store);
            storeText.setText(builder, TextView.BufferType.SPANNABLE);
        }
        else
        {
            // Without a location the store text is plain and unstyled; the image below is still
            // set, and a null bitmap clears it.
            TextView storeText = m_view.findViewById(R.id.store);
            storeText.setText("Info needs update.");
        }

        ((ImageView)m_view.findViewById(R.id.image)).setImageBitmap(bmLocationImage);
    }

    /**
     * Returns null if setData has not run on this holder yet.
     */
    String getOrderItemsString()
    { return m_strItemsDescription; }

    public View getView() { return m_view; }
}
