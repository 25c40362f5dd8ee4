package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Payment: saved cards, gift cards, prepaid and meal plan funds, and placing the order, through
 * the real screens with the stub server.
 */
@Config(qualifiers = "h1200dp")
public class PaymentTest extends AccountAppTest
{
    /**
     * Runs the main loop through the screens' delayed steps (lists built 500 ms after opening).
     */
    private void later()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
    }

    private void openAccountRow(String strRow, int destinationID)
    {
        click(R.id.nav_button_more);
        waitForScreen(R.id.account_settings);
        row(strRow).performClick();
        waitForScreen(destinationID);
        later();
    }

    private boolean hasRowWith(String text)
    {
        return visibleTexts().stream().anyMatch(t -> t.contains(text));
    }

    /**
     * A card of the user saved at the server, as an earlier visit to the card screen leaves it.
     */
    private int saveCard(String email, String strNumber) throws Exception
    {
        JSONObject reply = serverPost("pa", "uid=" + serverUser(email).getInt("id") + "&name=Pat+Doe&number=" + strNumber + "&month=12&year=2040&ccv=123");
        return reply.getInt("payment_id");
    }

    @Test
    public void addCardShowsItsExpiryThenRemoveForgetsIt()
    {
        startSignedIn("amy@cards.example");
        openAccountRow("Payment Details", R.id.payment_methods);
        assertTrue(hasRowWith("No saved payment methods."));

        click(R.id.add);
        waitForScreen(R.id.add_payment_method);
        type(R.id.number, "4111 1111 1111 1111");
        type(R.id.name, "Amy Cole");
        type(R.id.expires_month, "3");
        type(R.id.expires_year, "2O30");
        type(R.id.ccv, "123");
        click(R.id.done);
        assertEquals("Expiration year is invalid.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        type(R.id.expires_year, "30");
        click(R.id.done);
        waitForScreen(R.id.payment_methods);
        assertTrue(hasRowWith("Card ending in 1111\r\nExpires 3/2030"));
        assertFalse(server.state("payment_methods").toString().contains("4111111111111111"));

        row("Card ending in 1111\r\nExpires 3/2030").findViewById(R.id.remove).performClick();
        settle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(hasRowWith("No saved payment methods."));
        waitFor("the card forgotten at the server", () -> server.state("payment_methods").length() == 0);
    }

    @Test
    public void addGiftCardShowsItsBalanceAndAnUnknownOneTheServersError() throws Exception
    {
        server.m_data.getJSONObject("settings").put("prepaid", true);
        startSignedIn("bea@gift.example");
        openAccountRow("Prepaid / Gift Cards \nTap to add or change ", R.id.gift_cards);

        click(R.id.add);
        waitForScreen(R.id.add_gift_card);
        type(R.id.gift_card, "7000999999999999");
        click(R.id.done);
        waitFor("the server's answer", () -> dialogMessage() != null);
        assertEquals("This gift card number was not found.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        type(R.id.gift_card, "7000100020003000");
        click(R.id.done);
        waitForScreen(R.id.gift_cards);
        later();
        assertTrue(visibleTexts().contains("Gift Card 7000100020003000\nHoliday gift card"));
        assertTrue(visibleTexts().contains("Card Balance: $25.00"));
    }

    @Test
    public void preloadAddsFundsToThePrepaidBalance() throws Exception
    {
        server.m_data.getJSONObject("settings").put("prepaid", true);
        serverPost("li", "email=cal@prepaid.example");
        int iCard = saveCard("cal@prepaid.example", "5555555555554444");
        startSignedIn("cal@prepaid.example");
        openAccountRow("Prepaid / Gift Cards \nTap to add or change ", R.id.gift_cards);
        assertTrue(visibleTexts().contains("Available Balance: $0.00\nTap here to add funds."));

        row("Available Balance: $0.00\nTap here to add funds.").findViewById(R.id.card).performClick();
        waitForScreen(R.id.preload);
        click(R.id.ok);
        assertEquals("Please select an amount to add to your balance.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        click(R.id.paymentLayout);
        waitForScreen(R.id.payment_methods);
        row("Card ending in 4444\r\nExpires 12/2040").findViewById(R.id.card).performClick();
        waitForScreen(R.id.preload);
        assertEquals(iCard, activity.getInt("last_preload_payment_id"));
        click(R.id.twentyfive);
        click(R.id.ok);

        waitForScreen(R.id.gift_cards);
        later();
        assertTrue(visibleTexts().contains("Available Balance: $25.00\nTap here to add funds."));
        assertNotNull(server.state("charges").optJSONObject(0));
        assertEquals(25.0, server.state("charges").getJSONObject(0).getDouble("amount"), 0.001);
    }
}
