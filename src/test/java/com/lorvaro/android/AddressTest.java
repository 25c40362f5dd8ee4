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
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Addresses (issue 7): saved delivery addresses from account settings and on the order, local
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
        RecyclerView table = (RecyclerView) view(R.id.table);
        for (int i = 0; i < table.getAdapter().getItemCount(); i++)
        {
            table.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = table.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, text))
                return holder.itemView;
        }
        throw new AssertionError("no row with " + text + "; screen: " + describeScreen());
    }

    private static boolean hasText(View v, String text)
    {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    private void tapCard(String text)
    {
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
        card("No addresses available.");

        addAddress("Home", "12 Elm Street", "Springfield", "IL", "62701", "2175550111");
        waitForScreen(R.id.delivery_addresses);
        waitFor("the new address", () -> hasText(view(R.id.table), "12 Elm Street"));
        assertTrue(hasText(card("Home"), "Springfield, IL 62701"));
        assertEquals(1, server.state("addresses").length());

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
        addAddress("Cabin", "1 Pine Road", "Nowhere", "ZZ", "99999", "2175550111");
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
        shadowOf(manager).simulateLocation(fix);
        waitForListed("Lorvaro Kitchen Downtown", "Lorvaro Kitchen Westside", "Campus Grill", "Harbor Fish House");
    }

    private void waitForListed(String... names)
    {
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
        if (!activity.m_bFilterDelivery)
            card("Delivery Available").performClick();
        settle();
        assertEquals(View.VISIBLE, card("DELIVERY ADDRESS").getVisibility());
        card("DELIVERY ADDRESS").performClick();
        waitForScreen(R.id.delivery_addresses);
        addAddress(name, "1 Main Street", city, "IL", zip, "2175550111");
        waitForScreen(R.id.delivery_addresses);
        waitFor("the new address", () -> hasText(view(R.id.table), name));
        tapCard(name);
        click(R.id.ok);
        waitForScreen(R.id.order_locations_filters);
        assertTrue(hasText(card("DELIVERY ADDRESS"), city + ", IL " + zip));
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
        filterByNewAddress("Dorm", "Champaign", "61820");
        waitForListed("Campus Grill");
    }
}
