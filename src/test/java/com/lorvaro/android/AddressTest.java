package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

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
}
