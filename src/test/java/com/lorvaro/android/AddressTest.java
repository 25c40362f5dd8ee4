/*
 * Exercises saved delivery addresses and the order types that use them through the running
 * activity and the stub server. Tests reach screens either through the nav bar and account
 * settings, or by driving the activity directly with doNavigate, doSelectLocation and doOrderMenu.
 * They then fill forms, tap list rows found by their text, and check the screen, the server's
 * stored addresses or the activity's fields. The helpers build on one another: openOrder calls
 * fillOrder, addOrderAddress and chooseLocalDelivery start from the order screen, and
 * toShippingOrder extends toShippingMethods, so each expects the screen the previous one left. Row
 * lookups scroll the RecyclerView so that rows off screen can still be found.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Addresses: saved delivery addresses from account settings and on the order, local
 * delivery choices, shipping methods and the delivery filter of the location list, through the
 * real screens and the stub server.
 */
@Config(qualifiers = "h1200dp")
public class AddressTest extends AccountAppTest
{
    /**
     * The row of the screen's list that shows a text containing the given one, scrolled into
     * view.
     */
    private View card(String text)
    {
        // Each position is scrolled to and the looper idled so the RecyclerView binds a holder for
        // it; otherwise rows beyond the screen would have no holder and be skipped.
        RecyclerView table = (RecyclerView) view(R.id.table);
        for (int i = 0; i < table.getAdapter().getItemCount(); i++)
        {
            table.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = table.findViewHolderForAdapterPosition(i);
            // A position that is still not laid out gives a null holder and is passed over; the
            // first row that matches wins.
            if (holder != null && containsText(holder.itemView, text))
                return holder.itemView;
        }
        // The failure lists the screen's contents, to show what was there instead.
        throw new AssertionError("no row with " + text + "; screen: " + describeScreen());
    }

    private void tapCard(String text)
    {
        // Taps the row's card view when it has one, or else the row itself; performClick must
        // report a listener, and settle then lets the queued work run.
        View r = card(text);
        View c = r.findViewById(R.id.card);
        assertTrue((c != null ? c : r).performClick());
        settle();
    }

    /**
     * Fills the add form and sends it.
     */
    private void addAddress(String name, String address1, String city, String state, String zip, String phone)
    {
        // Starts from a screen with an add button and ends right after done, so callers wait for
        // the list or the error themselves.
        click(R.id.add);
        waitForScreen(R.id.add_delivery_address);
        type(R.id.name, name);
        type(R.id.address1, address1);
        type(R.id.city, city);
        type(R.id.state, state);
        type(R.id.zip, zip);
        type(R.id.phone, phone);
        click(R.id.done);
    }

    private void openSavedAddresses(String email)
    {
        // Signed in, then on the saved address list reached from account settings.
        startSignedIn(email);
        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);
        row("Saved Addresses").performClick();
        waitForScreen(R.id.delivery_addresses);
    }

    @Test
    public void addressAddedInAccountSettingsIsListedThenDeleted()
    {
        openSavedAddresses("addr1@example.com");
        // An empty list shows a single placeholder row; card fails if it is missing.
        card("No addresses available.");

        addAddress("Home", "12 Elm Street", "Springfield", "IL", "62701", "2175550111");
        waitForScreen(R.id.delivery_addresses);
        // The new row can appear only after the list reloads, so the table is polled for the
        // street.
        waitFor("the new address", () -> containsText(view(R.id.table), "12 Elm Street"));
        assertTrue(containsText(card("Home"), "Springfield, IL 62701"));
        // Exactly one address reached the stub server.
        assertEquals(1, server.state("addresses").length());

        // Remove asks for confirmation, and the address leaves the server only after the positive
        // button.
        card("Home").findViewById(R.id.remove).performClick();
        settle();
        assertEquals("Are you sure you want to delete this address?", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        card("No addresses available.");
        waitFor("the address gone from the server", () -> server.state("addresses").length() == 0);
    }

    @Test
    public void addressTheServerCannotPlaceShowsItsError()
    {
        openSavedAddresses("addr2@example.com");
        // The stub server cannot place this city, state and ZIP, so nothing is stored.
        addAddress("Cabin", "1 Pine Road", "Nowhere", "ZZ", "99999", "2175550111");
        // The error arrives after the request, so the test waits for a dialog; the add form stays
        // open.
        waitFor("the error", () -> dialogMessage() != null);
        assertEquals("We could not find this address. Please check the city, state and ZIP code.", dialogMessage());
        assertEquals(R.id.add_delivery_address, destination());
        assertEquals(0, server.state("addresses").length());
    }

    /**
     * The location list with a GPS fix in Springfield and every location within the close range.
     */
    private void openLocationList() throws Exception
    {
        // Location permissions and the GPS provider are enabled in the shadows before the list
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        server.m_data.getJSONObject("nearby_settings").put("close_range", 100000000);
        activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false);
        waitForScreen(R.id.order_locations);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7817);
        fix.setLongitude(-89.6501);
        // The fix is delivered after the list has opened; the four names must then appear in this
        // order.
        shadowOf(manager).simulateLocation(fix);
        waitForListed("Lorvaro Kitchen Downtown", "Lorvaro Kitchen Westside", "Campus Grill", "Harbor Fish House");
    }

    private void waitForListed(String... names)
    {
        // Polls until the named locations shown, each being the trimmed first line of a multi-line
        // text, equal the given names in the same order; texts whose first line is not one of the
        // names are ignored, while a missing, duplicated or reordered name keeps it waiting.
        waitFor("list " + Arrays.toString(names), () ->
        {
            List<String> listed = new ArrayList<>();
            for (String text : visibleTexts())
            {
                if (text.contains("\n") && Arrays.asList(names).contains(text.substring(0, text.indexOf('\n')).trim()))
                    listed.add(text.substring(0, text.indexOf('\n')).trim());
            }
            return listed.equals(Arrays.asList(names));
        });
    }

    /**
     * From the location list: filters by a new delivery address added on the way.
     */
    private void filterByNewAddress(String name, String city, String zip)
    {
        click(R.id.button_filter);
        waitForScreen(R.id.order_locations_filters);
        // The Delivery Available row is tapped only while m_bFilterDelivery is false, so a second
        // call keeps delivery filtering on.
        if (!activity.m_bFilterDelivery)
            card("Delivery Available").performClick();
        settle();
        // The delivery address row must be visible once delivery filtering is on.
        assertEquals(View.VISIBLE, card("DELIVERY ADDRESS").getVisibility());
        card("DELIVERY ADDRESS").performClick();
        waitForScreen(R.id.delivery_addresses);
        addAddress(name, "1 Main Street", city, "IL", zip, "2175550111");
        waitForScreen(R.id.delivery_addresses);
        waitFor("the new address", () -> containsText(view(R.id.table), name));
        // Choosing the new row and then ok returns to the filter screen, whose address row now
        // shows city, IL and the ZIP.
        tapCard(name);
        click(R.id.ok);
        waitForScreen(R.id.order_locations_filters);
        assertTrue(containsText(card("DELIVERY ADDRESS"), city + ", IL " + zip));
        click(R.id.button_apply);
        waitForScreen(R.id.order_locations);
    }

    @Test
    public void deliveryFilterByAddressKeepsOnlyLocationsThatDeliverThere() throws Exception
    {
        startSignedIn("addr3@example.com");
        openLocationList();

        // Downtown delivers within 5 miles; the campus's local delivery has no range
        filterByNewAddress("Home", "Springfield", "62701");
        waitForListed("Lorvaro Kitchen Downtown", "Campus Grill");
        // With the Champaign address, only the campus location is still listed.
        filterByNewAddress("Dorm", "Champaign", "61820");
        waitForListed("Campus Grill");
    }

    /**
     * Signed in, with the item (of the menu of that name, when given) of the location in the
     * cart through the menu screens, on the order.
     */
    private void openOrder(String email, int iLocationID, String menu, String item)
    {
        startSignedIn(email);
        fillOrder(iLocationID, menu, item);
    }

    /**
     * Selects the location through the activity and waits for its menu, opens the menu screen,
     * taps the category when one is given and then the item, adds it and checks out to the order
     * screen; after a restart it is called again without signing in.
     */
    private void fillOrder(int iLocationID, String menu, String item)
    {
        activity.doSelectLocation(iLocationID, 0, true);
        waitFor("the menu", () -> activity.m_oCurrentMenu != null);
        activity.doOrderMenu();
        waitForScreen(R.id.order_menu);
        if (menu != null)
            tapCard(menu);
        tapCard(item);
        waitForScreen(R.id.order_item);
        click(R.id.button_order_item_add);
        waitForScreen(R.id.order_menu);
        click(R.id.checkout);
        waitForScreen(R.id.order);
    }

    /**
     * From the order: the order type screen with the type chosen, then its address screen with
     * a new address added.
     */
    private void addOrderAddress(int typeID, int setAddressID, String name, String city, String zip)
    {
        // typeID picks the order type and setAddressID opens its address list; the helper ends on
        // that list with the new row shown but not chosen.
        click(R.id.order_type);
        waitForScreen(R.id.order_type);
        click(typeID);
        click(setAddressID);
        waitForScreen(R.id.delivery_addresses);
        addAddress(name, "1 Main Street", city, "IL", zip, "2175550111");
        waitForScreen(R.id.delivery_addresses);
        waitFor("the new address", () -> containsText(view(R.id.table), name));
    }

    @Test
    public void deliveryTakesASavedAddressAndItsFeeIsInTheTotals()
    {
        openOrder("addr4@example.com", 1, "Breakfast", "Coffee");
        addOrderAddress(R.id.delivery, R.id.set_address, "Home", "Springfield", "62701");
        tapCard("Home");
        // Choosing the saved address fills the delivery phone from it.
        assertEquals("2175550111", text(R.id.delivery_phone));
        click(R.id.ok);
        waitForScreen(R.id.order_type);
        // The order type screen shows the street, the city line and the phone, followed by the
        // location's fee rule.
        assertTrue(text(R.id.address), text(R.id.address).startsWith("1 Main Street\nSpringfield, IL 62701\n2175550111"));
        assertTrue(text(R.id.address).contains("$3.99 delivery fee for orders under $35.00."));

        click(R.id.ok);
        waitForScreen(R.id.pickup_time);
        click(R.id.done);
        waitForScreen(R.id.order);
        // After the pickup time screen, the order totals label the fee as a delivery fee of $3.99.
        assertEquals("Delivery Fee", text(R.id.label_delivery_fee));
        assertEquals("$3.99", text(R.id.delivery_fee));
    }

    @Test
    public void addressOutsideTheDeliveryAreaCannotBeChosen()
    {
        openOrder("addr5@example.com", 1, "Breakfast", "Coffee");
        addOrderAddress(R.id.delivery, R.id.set_address, "Dorm", "Champaign", "61820");
        // The row already marks the address as outside the area; tapping it shows the same text
        // and leaves m_iSelectedDeliveryAddressID at -1.
        assertTrue(containsText(card("Dorm"), "This address is outside the delivery area."));
        tapCard("Dorm");
        assertEquals("This address is outside the delivery area.", dialogMessage());
        assertEquals(-1, activity.m_iSelectedDeliveryAddressID);
    }

    @Test
    public void badDeliveryPhoneNumberShowsItsMessage()
    {
        openOrder("addr6@example.com", 1, "Breakfast", "Coffee");
        addOrderAddress(R.id.delivery, R.id.set_address, "Home", "Springfield", "62701");
        tapCard("Home");
        // A short phone typed over the filled one is refused on ok, and the address list stays
        // open.
        type(R.id.delivery_phone, "555-01");
        click(R.id.ok);
        assertTrue(messageBox(), messageBox().startsWith("Please enter a valid phone number for this delivery order."));
        assertEquals(R.id.delivery_addresses, destination());
    }

    /**
     * On the local delivery screen: picks the value on the level's selection screen.
     */
    private void pick(String level, String value)
    {
        // Each level row opens the selection screen, and choosing a value returns to the address
        // screen, so levels are picked one after another.
        tapCard(level);
        waitForScreen(R.id.local_delivery_selection);
        tapCard(value);
        waitForScreen(R.id.local_delivery_address);
    }

    /**
     * From the order: the order type screen with local delivery chosen.
     */
    private void chooseLocalDelivery()
    {
        click(R.id.order_type);
        waitForScreen(R.id.order_type);
        click(R.id.local_delivery);
        // The choices load after local delivery is chosen, so the test waits for
        // m_oLocalDeliveryChoices before using them.
        waitFor("the choices", () -> activity.m_oLocalDeliveryChoices != null);
    }

    @Test
    public void localDeliveryWalksTheChoiceTreeAndRefusesAnIncompleteChoice()
    {
        // No menu name is given, so the item is tapped directly on the menu screen.
        openOrder("addr7@example.com", 3, null, "Rice Bowl");
        chooseLocalDelivery();
        click(R.id.set_local_address);
        waitForScreen(R.id.local_delivery_address);

        // Only the building is picked, so ok shows the message box instead of leaving.
        pick("Building", "Library");
        click(R.id.ok);
        assertEquals("Please select your delivery location from the available choices.", messageBox());
        click(R.id.message_box_ok);

        pick("Floor", "Ground Floor");
        pick("Room", "Study Room A");
        type(R.id.delivery_phone, "2175550111");
        click(R.id.ok);
        waitForScreen(R.id.order_type);
        assertTrue(text(R.id.local_address), text(R.id.local_address).startsWith("Building: Library\nFloor: Ground Floor\nRoom: Study Room A"));
        // the library's surcharge is the delivery fee from the free delivery total on
        assertTrue(text(R.id.local_address).contains("$1.50 delivery fee for orders $20.00 or more."));
    }

    /**
     * Signed in, with a lemonade of Westside to ship to a new address in Chicago, at its shipping
     * methods.
     */
    private void toShippingMethods(String email)
    {
        openOrder(email, 2, null, "Lemonade");
        // Shipping has its own address button but uses the same saved address list.
        addOrderAddress(R.id.shipping, R.id.set_shipping_address, "Cabin", "Chicago", "60601");
        tapCard("Cabin");
        click(R.id.ok);
        waitForScreen(R.id.order_shipping_method);
        // The rates are fetched after ok, so the list is polled until Ground appears.
        waitFor("the methods", () -> containsText(view(R.id.table), "Ground"));
    }

    @Test
    public void shippingListsPricedMethodsAndTheChosenPriceIsInTheTotals()
    {
        toShippingMethods("addr8@example.com");
        assertTrue(containsText(card("Express"), "Next business day"));
        // base 4.99, 0.50 an item and 0.002 a mile for about 180 miles
        String price = ((TextView) card("Ground").findViewById(R.id.price)).getText().toString();
        // With one lemonade: 4.99 + 0.50 + 0.36 = 5.85.
        assertEquals("$5.85", price);

        tapCard("Ground");
        waitForScreen(R.id.order_type);
        // The price shown on the row is carried to the order type screen and to the totals, under
        // the shipping label.
        assertTrue(text(R.id.shipping_address).contains(price + " estimated shipping fee."));
        click(R.id.ok);
        waitForScreen(R.id.order);
        assertEquals("Shipping Fee", text(R.id.label_delivery_fee));
        assertEquals(price, text(R.id.delivery_fee));
    }

    /**
     * As toShippingMethods, then on the order shipped by Ground.
     */
    private void toShippingOrder(String email)
    {
        toShippingMethods(email);
        tapCard("Ground");
        waitForScreen(R.id.order_type);
        click(R.id.ok);
        waitForScreen(R.id.order);
    }

    private boolean shippingFeeUpdated()
    {
        // True once the message box shows the updated-fee text; used as a wait condition.
        return messageBox() != null && messageBox().startsWith("The shipping fee for your order has been updated");
    }

    @Test
    public void shippingFeeRepricedAtCheckoutIsShownOnTheOrder()
    {
        toShippingOrder("addr12@example.com");
        assertTrue(containsText(view(R.id.table), "Order for Shipping\nvia Ground\n1 Main Street\nChicago, IL 60601"));

        // A second lemonade raises the per-item part, so placing the order reprices it to 4.99 +
        // 1.00 + 0.36 = 6.35.
        card("Lemonade").findViewById(R.id.plus).performClick();
        settle();
        click(R.id.place_order);
        waitFor("the new fee", this::shippingFeeUpdated);
        assertEquals("$6.35", text(R.id.delivery_fee));
    }

    @Test
    public void shippingRatesArrivingInTheBackgroundAreShownOnReturn()
    {
        toShippingOrder("addr13@example.com");
        card("Lemonade").findViewById(R.id.plus).performClick();
        settle();

        // Keeps the current rates array so that new rates replacing it can be detected by
        // identity.
        JSONArray methods = activity.getShippingMethods();
        // Place order is tapped and the activity is paused and stopped at once, so the rates
        // arrive while it is in the background.
        view(R.id.place_order).performClick();
        controller.pause().stop();
        waitFor("the new rates", () -> activity.getShippingMethods() != methods);
        // After resuming, the updated-fee message and the new total are shown.
        controller.start().resume();
        waitFor("the new fee", this::shippingFeeUpdated);
        assertEquals("$6.35", text(R.id.delivery_fee));
    }

    @Test
    public void lastLocalDeliveryLocationIsOfferedAgainAfterARestart()
    {
        openOrder("addr9@example.com", 3, null, "Rice Bowl");
        chooseLocalDelivery();
        click(R.id.set_local_address);
        waitForScreen(R.id.local_delivery_address);
        pick("Building", "Student Union");
        pick("Floor", "Floor 2");
        pick("Room", "Room 201");
        type(R.id.delivery_phone, "2175550111");
        click(R.id.ok);
        waitForScreen(R.id.order_type);

        // A new activity replaces the destroyed one, so the last location and phone must outlive
        // it.
        controller.pause().stop().destroy();
        launch();
        waitForScreen(R.id.home_screen);
        fillOrder(3, null, "Rice Bowl");
        chooseLocalDelivery();
        // Choosing local delivery again offers the last building, floor and room, and restores the
        // phone.
        waitFor("the last location", () -> text(R.id.local_address).startsWith("Building: Student Union\nFloor: Floor 2\nRoom: Room 201"));
        assertEquals("2175550111", activity.m_strLocalDeliveryPhone);
    }

    @Test
    public void removingTheChosenAddressLeavesTheOrderWithout()
    {
        openOrder("addr10@example.com", 1, "Breakfast", "Coffee");
        addOrderAddress(R.id.delivery, R.id.set_address, "Home", "Springfield", "62701");
        tapCard("Home");
        // Removing the chosen address resets the selection to -1 and empties the list.
        card("Home").findViewById(R.id.remove).performClick();
        settle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, activity.m_iSelectedDeliveryAddressID);
        card("No addresses available.");
    }

    @Test
    public void shippingRatesErrorShowsTheServersMessage()
    {
        openOrder("addr11@example.com", 2, null, "Lemonade");
        click(R.id.order_type);
        waitForScreen(R.id.order_type);
        click(R.id.shipping);
        click(R.id.set_shipping_address);
        waitForScreen(R.id.delivery_addresses);
        // no address chosen
        type(R.id.delivery_phone, "2175550111");
        // Ok without an address still opens the shipping method screen, and the rate request then
        // comes back with the server's message in a dialog.
        click(R.id.ok);
        waitForScreen(R.id.order_shipping_method);
        waitFor("the error", () -> dialogMessage() != null);
        assertEquals("Please select a shipping address.", dialogMessage());
    }
}
