/*
 * Drives the order screen under Robolectric with the stub server, from a cart filled through the
 * menu screens. openOrder signs in a fresh account for each call and then uses fillOrder, which
 * chooses the location, taps each item, adds it and checks out. The tests then work the order
 * screen's controls: quantities and removal, order types and their pick-up time or table, tips,
 * coupons and the guest path. They check the formatted totals shown and the activity's fields such
 * as m_iCurrentPickupType.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The order: cart quantities and removal, totals, order types, pick-up time, tips and coupons,
 * from a cart filled through the menu screens, with the stub server.
 */
@Config(qualifiers = "h1600dp")
public class OrderTest extends AccountAppTest
{
    /**
     * Static, so each openOrder in the run, including several within one test, signs in with an
     * email not used before.
     */
    private static int s_iUser = 0;

    /**
     * Signed in, chooses the location as the location list does, adds the items through the menu
     * screens (opening the menu of that name first, when given) and opens the order.
     */
    private void openOrder(int iLocationID, String menu, String... items)
    {
        startSignedIn("order" + (++s_iUser) + "@example.com");
        fillOrder(iLocationID, menu, items);
    }

    /**
     * Does not sign in, so the guest test can call it after skipping sign-in.
     */
    private void fillOrder(int iLocationID, String menu, String... items)
    {
        selectLocation(iLocationID);
        activity.doOrderMenu();
        waitForScreen(R.id.order_menu);
        if (menu != null)
            tap(menu);
        for (String item : items)
        {
            tap(item);
            waitForScreen(R.id.order_item);
            click(R.id.button_order_item_add);
            waitForScreen(R.id.order_menu);
        }
        click(R.id.checkout);
        waitForScreen(R.id.order);
    }

    private void selectLocation(int iLocationID)
    {
        activity.doSelectLocation(iLocationID, 0, true);
        // The menu arrives through the stub server; callers open the menu screen only after
        // m_oCurrentMenu is filled.
        waitFor("the menu", () -> activity.m_oCurrentMenu != null);
    }

    /**
     * Taps the row of the screen's list that shows the text.
     */
    private void tap(String text)
    {
        // The text usually sits in a child of the clickable row, so this climbs the parents to the
        // nearest view that has a click listener and clicks that.
        View v = textView(view(R.id.table), text);
        if (v == null)
            throw new AssertionError("no " + text + " on " + describeScreen());
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private void chooseOrderType(int typeID)
    {
        // Leaves the app on the order-type screen; callers go on with OK, back or an address
        // button.
        click(R.id.order_type);
        waitForScreen(R.id.order_type);
        click(typeID);
    }

    /**
     * Chooses the order type and goes on to its pick-up time (or table).
     */
    private void openPickupTime(int typeID)
    {
        chooseOrderType(typeID);
        click(R.id.ok);
        waitForScreen(R.id.pickup_time);
    }

    /**
     * Confirms the pick-up time (or table): back on the order, whose order-type row reads so.
     */
    private void confirmPickupTime(String orderType)
    {
        click(R.id.done);
        waitForScreen(R.id.order);
        assertTrue(describeScreen(), textView(screen().getView(), orderType) != null);
    }

    /**
     * The times the pick-up time list shows, as the rows hold them.
     */
    private List<String> timeRows()
    {
        // Reads only the children attached to the RecyclerView, that is, the rows currently laid
        // out rather than the whole adapter. A caller that needs the end of the list scrolls there
        // first.
        List<String> rows = new ArrayList<>();
        RecyclerView table = (RecyclerView) view(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++)
            rows.add(((TextView) table.getChildAt(i).findViewById(R.id.time)).getText().toString());
        return rows;
    }

    @Test
    public void orderListsItemsAndTotals()
    {
        openOrder(1, "Breakfast", "Pancakes", "Coffee");

        assertTrue(visibleTexts().contains("Price ($6.00 x 1)"));
        assertTrue(visibleTexts().contains("Price ($2.50 x 1)"));
        // Pancakes $6.00 plus Coffee $2.50 give $8.50; with $0.70 tax and no tip the total is
        // $9.20.
        assertEquals("$8.50", text(R.id.item_total));
        assertEquals("$0.70", text(R.id.sales_tax));
        assertEquals("$0.00", text(R.id.tip));
        assertEquals("$9.20", text(R.id.total));
    }

    @Test
    public void quantityAndRemovalChangeTotals()
    {
        openOrder(1, "Breakfast", "Pancakes", "Coffee");

        // A second Pancakes gives 2 × 6.00 + 2.50 = $14.50. Removing the Coffee after confirming
        // leaves $6.00, and with its tax $6.50.
        inRow("Pancakes", R.id.plus).performClick();
        settle();
        assertTrue(visibleTexts().contains("Quantity: 2"));
        assertEquals("$14.50", text(R.id.item_total));

        inRow("Pancakes", R.id.minus).performClick();
        settle();
        assertEquals("$8.50", text(R.id.item_total));

        inRow("Coffee", R.id.remove).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.getCartItemCount());
        assertEquals("$6.00", text(R.id.item_total));
        assertEquals("$6.50", text(R.id.total));
    }

    @Test
    public void pickupAndCurbsideAreChosenWithTheirTime()
    {
        openOrder(1, "Breakfast", "Coffee");

        // Pick-up sets pick-up type 0. Curbside sets type 8 and adds a $0.50 fee.
        openPickupTime(R.id.pickup);
        confirmPickupTime("Order for Pick-Up");
        assertEquals(0, activity.m_iCurrentPickupType);
        assertTrue(describeScreen(), textView(screen().getView(), "Order for Pick-Up\nASAP (about ") != null);

        openPickupTime(R.id.curbside);
        assertEquals("Curbside Pick-Up Time", text(R.id.header));
        confirmPickupTime("Order for Curbside Takeaway");
        assertEquals(8, activity.m_iCurrentPickupType);
        assertEquals("$0.50", text(R.id.fee));
    }

    @Test
    public void dineInTakesTableAndGuests()
    {
        openOrder(1, "Breakfast", "Coffee");

        openPickupTime(R.id.dine);
        assertEquals("Select Your Table", text(R.id.header));
        waitForControls();
        // Picking Table 2 and raising the guests from 1 to 2 gives pick-up type 11 and a row
        // naming both.
        tap("Table 2");
        click(R.id.plus);
        assertEquals("2", text(R.id.qty));
        confirmPickupTime("Order for Dine-In - Table 2\n2 guests");
        assertEquals(2, activity.m_iDineGuests);
        assertEquals(11, activity.m_iCurrentPickupType);
    }

    @Test
    public void deliveryTypesReachTheirAddressScreens()
    {
        // Each openOrder signs in again and picks its own location, since delivery, local delivery
        // and shipping are offered at locations 1, 3 and 2 respectively.
        openOrder(1, "Breakfast", "Coffee");
        chooseOrderType(R.id.delivery);
        click(R.id.set_address);
        waitForScreen(R.id.delivery_addresses);

        openOrder(3, null, "Rice Bowl");
        chooseOrderType(R.id.local_delivery);
        click(R.id.set_local_address);
        waitForScreen(R.id.local_delivery_address);

        openOrder(2, null, "Coffee");
        chooseOrderType(R.id.shipping);
        click(R.id.set_shipping_address);
        waitForScreen(R.id.delivery_addresses);
    }

    @Test
    public void unavailableTypeIsShownAsSuch()
    {
        openOrder(3, null, "Rice Bowl");
        click(R.id.order_type);
        waitForScreen(R.id.order_type);

        // An unavailable type keeps its row but fades it to half alpha, makes it not clickable and
        // ends its secondary text with the notice; an available one has no notice.
        assertTrue(text(R.id.textPickupSecondary).endsWith("Currently Unavailable."));
        assertEquals(0.5f, view(R.id.pickup).getAlpha(), 0.01);
        assertFalse(view(R.id.pickup).isClickable());
        assertFalse(text(R.id.textLocalDeliverySecondary).contains("Currently Unavailable."));
    }

    @Test
    public void pickupTimeListsAsapAndTimesOfTodayAndAdvanceDays()
    {
        openOrder(1, "Breakfast", "Coffee");
        openPickupTime(R.id.pickup);

        // Only today's list opens with the ASAP row.
        assertEquals("As soon as possible", timeRows().get(0));
        assertEquals("TODAY", text(R.id.day_one_text));
        assertEquals(activity.getDayOfWeekForOrderDay(1, true), text(R.id.day_two_text));
        assertTrue(text(R.id.done).contains("Order ready in 15 to 25 minutes."));

        click(R.id.day_two);
        assertFalse(timeRows().contains("As soon as possible"));
        // The third row of the second day must become the chosen time: type 2, and the same string
        // as entry 2 of that day's picker times, dated tomorrow.
        tap(timeRows().get(2));
        click(R.id.done);
        waitForScreen(R.id.order);
        assertEquals(2, activity.m_iCurrentPickupType);
        assertEquals(activity.getPickerTimesForOrderTypeAndDay(1, 0, 0).optString(2), activity.m_strCurrentPickupSQLDateTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Compares only the yyyy-MM-dd prefix of the chosen date-time with tomorrow's date.
        assertTrue(activity.m_strCurrentPickupSQLDateTime.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime())));
    }

    @Test
    public void chosenTimeStaysInView()
    {
        openOrder(1, "Breakfast", "Coffee");
        openPickupTime(R.id.pickup);
        click(R.id.day_two);

        RecyclerView table = (RecyclerView) view(R.id.table);
        // Scrolls to the end so the last attached row is the list's end. Tapping it must not
        // scroll it out of the list.
        table.scrollToPosition(table.getAdapter().getItemCount() - 1);
        settle();
        List<String> rows = timeRows();
        String last = rows.get(rows.size() - 1);
        tap(last);
        assertTrue(timeRows().toString(), timeRows().contains(last));
    }

    @Test
    public void timeOutsideTheHoursCannotBeChosen()
    {
        // Westside: pick-up 20 to 30 minutes; Monday to Friday 10:00-20:00, Saturday 10:00-18:00,
        // closed on Sunday
        openOrder(2, null, "Coffee");
        openPickupTime(R.id.pickup);

        // Checks today and the next four days. A Sunday has no times and an unclickable day
        // button. Any other day's non-empty times must lie between 10:20, that is opening plus the
        // 20-minute lead, and that day's closing.
        int[] days = { R.id.day_one, R.id.day_two, R.id.day_three, R.id.day_four, R.id.day_five };
        for (int d = 0; d < 5; d++)
        {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, d);
            int iWeekday = day.get(Calendar.DAY_OF_WEEK);
            JSONArray times = activity.getPickerTimesForOrderTypeAndDay(d, 0, 0);
            if (iWeekday == Calendar.SUNDAY)
            {
                assertEquals(0, times.length());
                assertFalse(view(days[d]).isClickable());
                continue;
            }
            String close = iWeekday == Calendar.SATURDAY ? "18:00:00" : "20:00:00";
            for (int i = 0; i < times.length(); i++)
            {
                // substring(11) drops the "yyyy-MM-dd " prefix, leaving HH:mm:ss, which compares
                // correctly as text. Empty entries are allowed.
                String time = times.optString(i).length() > 0 ? times.optString(i).substring(11) : "";
                assertTrue(time, time.isEmpty() || (time.compareTo("10:20:00") >= 0 && time.compareTo(close) <= 0));
            }
        }
    }

    @Test
    public void asapOnlyWhileOpenLongEnough()
    {
        launch();
        selectLocation(2);
        Calendar now = Calendar.getInstance();
        int iWeekday = now.get(Calendar.DAY_OF_WEEK);
        // Minutes since midnight: 14:00 is 840. Closing is 1080 on Saturday and 1200 otherwise.
        int iMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int iClose = iWeekday == Calendar.SATURDAY ? 18 * 60 : 20 * 60;
        // a minute either side of the bounds may go either way
        if (Math.abs(iMinute - 600) < 2 || Math.abs(iMinute + 20 - iClose) < 2)
            return;
        // ASAP needs an open day, a time at or after 10:00 (600), and now plus the 20-minute lead
        // before closing. At 14:00 on a weekday, 840 + 20 < 1200, so it is open.
        boolean bOpen = iWeekday != Calendar.SUNDAY && iMinute >= 600 && iMinute + 20 < iClose;

        JSONArray today = activity.getPickerTimesForOrderTypeAndDay(0, 0, 0);
        // Today's list must start with a real time exactly when open, and the earliest time must
        // be flagged asap exactly then.
        assertEquals(bOpen, today.length() > 0 && today.optString(0).length() > 0);
        assertEquals(bOpen, activity.getEarliestPickerTimeForOrderType(0, 0, 0) != null && activity.getEarliestPickerTimeForOrderType(0, 0, 0).optBoolean("asap"));
    }

    @Test
    public void noTimeSelectedIsRefused()
    {
        openOrder(1, "Breakfast", "Coffee");
        openPickupTime(R.id.pickup);

        // Day three is chosen with no time, so Done is refused with a message box and the app
        // stays on the pick-up time screen.
        click(R.id.day_three);
        click(R.id.done);
        settle();
        assertEquals("Please select a time for your order.", messageBox());
        assertEquals(R.id.pickup_time, destination());
    }

    @Test
    public void tipButtonsAndCustomTipChangeTheTotal()
    {
        // $8.50 is under the $10 tip-rate threshold: the buttons are amounts
        openOrder(1, "Breakfast", "Pancakes", "Coffee");

        // Medium is a fixed $1.50 here: 8.50 + 0.70 + 1.50 = $10.70. The keypad then enters 5.25,
        // giving 8.50 + 0.70 + 5.25 = $14.45.
        click(R.id.tip_medium);
        assertEquals("$1.50", text(R.id.tip));
        assertEquals("$10.70", text(R.id.total));

        click(R.id.tip_other);
        waitForScreen(R.id.custom_tip);
        click(R.id.five);
        click(R.id.decimal);
        click(R.id.two);
        click(R.id.five);
        click(R.id.ok);
        waitForScreen(R.id.order);
        assertEquals("$5.25", text(R.id.tip));
        assertEquals("$14.45", text(R.id.total));
        assertTrue(text(R.id.tip_other).contains("($5.25)"));
    }

    @Test
    public void tipButtonsAreRatesFromTheThreshold()
    {
        openOrder(1, "Breakfast", "Pancakes", "Pancakes", "Coffee");

        // At $14.50 the buttons are rates: 18% of 14.50 is $2.61.
        assertTrue(text(R.id.tip_medium).startsWith("18%"));
        click(R.id.tip_medium);
        assertEquals("$2.61", text(R.id.tip));
        // the same button again takes the tip off
        click(R.id.tip_medium);
        assertEquals("$0.00", text(R.id.tip));
    }

    @Test
    public void validCouponLowersTotalAndInvalidOneShowsServerError()
    {
        openOrder(1, "Breakfast", "Pancakes", "Coffee");

        click(R.id.button_coupon);
        waitForScreen(R.id.add_coupon_code);
        // Typed in lower case and stored upper case. The 20% credit on $8.50 is $1.70; the total
        // is $7.36, which is 6.80 after the credit plus $0.56.
        type(R.id.coupon, "take20");
        click(R.id.done);
        waitForScreen(R.id.order);
        assertTrue(visibleTexts().contains("Coupon (20% off, up to $6.00)"));
        assertEquals("TAKE20", activity.m_oOrder.optString("coupon"));
        assertEquals("$8.50", text(R.id.item_total));
        assertEquals("-$1.70", text(R.id.credits));
        assertEquals("$7.36", text(R.id.total));

        click(R.id.button_coupon);
        waitForScreen(R.id.add_coupon_code);
        // An unknown code is refused with the server's message, shown in a dialog.
        type(R.id.coupon, "NOPE");
        click(R.id.done);
        waitFor("the answer", () -> dialogMessage() != null);
        assertEquals("The coupon code you entered is not valid.", dialogMessage());
    }

    @Test
    public void couponRulesAreCheckedByTheServer()
    {
        openOrder(1, "Breakfast", "Coffee");

        click(R.id.button_coupon);
        waitForScreen(R.id.add_coupon_code);
        // SAVE5 fails the server's $15 minimum on a $2.50 order, and CAMPUS3 fails the location
        // rule. Neither leaves a code on the order.
        type(R.id.coupon, "SAVE5");
        click(R.id.done);
        waitFor("the answer", () -> dialogMessage() != null);
        assertEquals("This coupon requires an order of at least $15.00.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        type(R.id.coupon, "CAMPUS3");
        click(R.id.done);
        waitFor("the answer", () -> "This coupon is not valid at this location.".equals(dialogMessage()));
        assertEquals(null, activity.m_strCouponCode);
    }

    @Test
    public void guestIsSentToTheEmailStep()
    {
        launch();
        // Skipping sign-in makes a guest. Both the coupon button and placing the order lead to the
        // email step, and back returns to the order.
        click(R.id.skip);
        waitForScreen(R.id.home_screen);
        fillOrder(1, "Breakfast", "Coffee");

        click(R.id.button_coupon);
        waitForScreen(R.id.first_time_email);

        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForScreen(R.id.order);
        click(R.id.place_order);
        waitForScreen(R.id.first_time_email);
    }

    @Test
    public void backFromOrderTypeDropsTheChange()
    {
        openOrder(1, "Breakfast", "Coffee");
        // Curbside is chosen but never confirmed with OK. Going back after confirming the warning
        // leaves the order type unset (-1) and the row asking for a type.
        chooseOrderType(R.id.curbside);

        click(R.id.back);
        assertEquals("Your changes will not be saved.  Continue?", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(R.id.order);
        assertEquals(-1, activity.m_iCurrentOrderType);
        assertTrue(textView(screen().getView(), "Choose Your Order Type") != null);
    }
}
