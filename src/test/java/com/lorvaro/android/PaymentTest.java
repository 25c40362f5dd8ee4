/*
 * Tests payment flows by driving the app's real screens against the stub server, then checking
 * both what the screens show and what the server stored. The helpers build the starting state.
 * knownUser and saveCard seed server records through serverPost before the app signs in. toOrder
 * walks from sign-in through the menu, item adds, pick-up type and time to the order screen, and
 * toCheckout carries on to the confirmation screen. later() advances the main looper so lists
 * built on a delay exist before rows are read or tapped. Several tests change server.m_data or
 * server state partway through a flow so that the server refuses only at the final step.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.stripe.stripeterminal.Terminal;

import org.json.JSONArray;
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
     * Runs the main loop through the screens' delayed steps (lists built and taps taken 500 ms
     * after opening).
     */
    private void later()
    {
        // Idles 600 ms of virtual time, 100 ms past the screens' 500 ms delay, so those delayed
        // steps are due and run before settle() is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
    }

    /**
     * Reaches the account settings screen through the More button, opens the row whose text is
     * strRow, and waits for destinationID. It ends with later() so the destination's list exists
     * before callers read rows. Callers pass the row text exactly, spaces and line breaks
     * included.
     */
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
        // Uses a substring match, not equality, so true when any visible text contains text and
        // false when none does.
        return visibleTexts().stream().anyMatch(t -> t.contains(text));
    }

    /**
     * A card of the user saved at the server, as an earlier visit to the card screen leaves it.
     */
    private int saveCard(String email, String strNumber) throws Exception
    {
        // The uid comes from the server's own record of the user, so knownUser must run first. The
        // fixed 12/2040 expiry is what tests later see as "Expires 12/2040".
        JSONObject reply = serverPost("pa", "uid=" + serverUser(email).getInt("id") + "&name=Pat+Doe&number=" + strNumber + "&month=12&year=2040&ccv=123");
        // Tests compare the returned payment_id with the order's payment_id and with the app's
        // last_payment_id or last_preload_payment_id.
        return reply.getInt("payment_id");
    }

    /**
     * A user known to the server before the app signs in (as after an earlier visit).
     */
    private void knownUser(String email) throws Exception
    {
        // Only the email is posted, which is enough for serverUser and saveCard to find the user
        // afterwards.
        serverPost("li", "email=" + email);
    }

    /**
     * Taps what shows the text (its nearest part that takes taps).
     */
    private void tap(String text)
    {
        View v = textView(screen().getView(), text);
        // No view with that text on the current screen fails the test, naming the screen for
        // diagnosis.
        if (v == null)
            throw new AssertionError("no " + text + " on " + describeScreen());
        // Climbs from the text's view to the first ancestor with a click listener, so a label
        // inside a row taps the row itself.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /**
     * Signed in, a cart of these items from location 1's breakfast menu, for pick-up as soon as
     * possible, on the order screen.
     */
    private void toOrder(String email, String... items)
    {
        startSignedIn(email);
        // Selects location 1 and then waits for m_oCurrentMenu, because doOrderMenu needs the menu
        // loaded first.
        activity.doSelectLocation(1, 0, true);
        waitFor("the menu", () -> activity.m_oCurrentMenu != null);
        activity.doOrderMenu();
        waitForScreen(R.id.order_menu);
        tap("Breakfast");
        addItems(items);
        click(R.id.order_type);
        waitForScreen(R.id.order_type);
        // Picks pick-up on the order type screen, then accepts the pick-up time screen unchanged
        // with done.
        click(R.id.pickup);
        click(R.id.ok);
        waitForScreen(R.id.pickup_time);
        click(R.id.done);
        waitForScreen(R.id.order);
    }

    /**
     * As toOrder, then at checkout.
     */
    private void toCheckout(String email, String... items)
    {
        toOrder(email, items);
        // On the order screen place_order only leads to confirmation; the order is placed by a
        // second place_order there.
        click(R.id.place_order);
        waitForScreen(R.id.order_confirmation);
        later();
    }

    /**
     * Signs in as the house account of location 1, whose card reader is set up on its home page,
     * as a location permission granted and a fresh start of the card-reader service find it.
     */
    private void startHouseAccount(String email) throws Exception
    {
        // Clears Terminal's static s_instance so the card-reader service is built anew rather than
        // kept from an earlier test.
        java.lang.reflect.Field instance = Terminal.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Both settings point at location 1 and are set before startSignedIn so sign-in sees them.
        server.m_data.getJSONObject("settings").put("house_account_location_id", 1).put("single_location_id", 1);
        startSignedIn(email);
    }

    private void addItems(String... items)
    {
        for (String item : items)
        {
            // Each item is found by its text on the menu currently shown, added on its item
            // screen, then the flow returns to the menu for the next one.
            tap(item);
            waitForScreen(R.id.order_item);
            click(R.id.button_order_item_add);
            waitForScreen(R.id.order_menu);
        }
        // Checkout runs once after all items, leading to the order screen.
        click(R.id.checkout);
        waitForScreen(R.id.order);
    }

    /**
     * The orders the server stored.
     */
    private JSONArray orders()
    {
        // The stub's stored orders, the first at index 0; most tests start with none.
        return server.state("orders");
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
        // The year holds a letter O, not a zero, and is refused before anything is sent.
        type(R.id.expires_year, "2O30");
        type(R.id.ccv, "123");
        click(R.id.done);
        assertEquals("Expiration year is invalid.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // A two-digit year is accepted and shown as the full year 3/2030.
        type(R.id.expires_year, "30");
        click(R.id.done);
        waitForScreen(R.id.payment_methods);
        later();
        assertTrue(hasRowWith("Card ending in 1111\r\nExpires 3/2030"));
        // The server's stored methods must not contain the full card number.
        assertFalse(server.state("payment_methods").toString().contains("4111111111111111"));

        // The remove button sits inside the card's row; the positive button confirms.
        row("Card ending in 1111\r\nExpires 3/2030").findViewById(R.id.remove).performClick();
        settle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(hasRowWith("No saved payment methods."));
        // The list shows empty at once, while the server's copy is awaited.
        waitFor("the card forgotten at the server", () -> server.state("payment_methods").length() == 0);
    }

    @Test
    public void addGiftCardShowsItsBalanceAndAnUnknownOneTheServersError() throws Exception
    {
        // Prepaid is switched on at the server before sign-in.
        server.m_data.getJSONObject("settings").put("prepaid", true);
        startSignedIn("bea@gift.example");
        openAccountRow("Prepaid / Gift Cards \nTap to add or change ", R.id.gift_cards);

        click(R.id.add);
        waitForScreen(R.id.add_gift_card);
        // A number unknown to the stub; the server's error text is shown as the dialog message.
        type(R.id.gift_card, "7000999999999999");
        click(R.id.done);
        waitFor("the server's answer", () -> dialogMessage() != null);
        assertEquals("This gift card number was not found.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // A number the stub knows, with a $25.00 balance and a description shown under the number.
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
        knownUser("cal@prepaid.example");
        int iCard = saveCard("cal@prepaid.example", "5555555555554444");
        startSignedIn("cal@prepaid.example");
        openAccountRow("Prepaid / Gift Cards \nTap to add or change ", R.id.gift_cards);
        // A fresh user starts with a $0.00 prepaid balance.
        assertTrue(visibleTexts().contains("Available Balance: $0.00\nTap here to add funds."));

        row("Available Balance: $0.00\nTap here to add funds.").findViewById(R.id.card).performClick();
        waitForScreen(R.id.preload);
        // Confirming with no amount chosen is refused with a dialog and stays on the preload
        // screen.
        click(R.id.ok);
        assertEquals("Please select an amount to add to your balance.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        click(R.id.paymentLayout);
        waitForScreen(R.id.payment_methods);
        later();
        // Choosing a card on the list returns to the preload screen and records that card as
        // last_preload_payment_id.
        row("Card ending in 4444\r\nExpires 12/2040").findViewById(R.id.card).performClick();
        waitForScreen(R.id.preload);
        assertEquals(iCard, activity.getInt("last_preload_payment_id"));
        // The twenty-five button sets $25; the balance then reads $25.00 and the server holds one
        // charge of 25.0.
        click(R.id.twentyfive);
        click(R.id.ok);

        waitForScreen(R.id.gift_cards);
        later();
        assertTrue(visibleTexts().contains("Available Balance: $25.00\nTap here to add funds."));
        assertNotNull(server.state("charges").optJSONObject(0));
        assertEquals(25.0, server.state("charges").getJSONObject(0).getDouble("amount"), 0.001);
    }

    @Test
    public void pickupOrderPaidByCardReachesItsConfirmation() throws Exception
    {
        knownUser("dee@order.example");
        int iCard = saveCard("dee@order.example", "4111111111111111");
        toCheckout("dee@order.example", "Coffee");
        // One Coffee totals $2.71, the figure used by every order test here.
        assertEquals("Order Total: $2.71", text(R.id.total));

        click(R.id.paymentLayout);
        waitForScreen(R.id.payment_methods);
        later();
        tap("Card ending in 1111");
        waitForScreen(R.id.order_confirmation);
        later();
        // Choosing a card enables and checks the payment checkbox and fills in the amount to
        // charge.
        assertTrue(view(R.id.payment_checkbox).isEnabled() && ((android.widget.CheckBox) view(R.id.payment_checkbox)).isChecked());
        assertEquals("Card ending in 1111\nExpires 12/2040\nAmount to charge: $2.71", text(R.id.payment));
        click(R.id.place_order);

        waitForScreen(R.id.order_history);
        // The history is awaited until the new order number appears.
        waitFor("the new order", () -> textView(screen().getView(), "Order #1000001") != null);
        JSONObject order = orders().getJSONObject(0);
        // The stored order has status 0, the chosen card, the full $2.71 charge and the item, and
        // the server's charge names the card as "card " plus its id.
        assertEquals(0, order.getInt("status"));
        assertEquals(iCard, order.getInt("payment_id"));
        assertEquals(2.71, order.getDouble("charge_total"), 0.001);
        assertEquals("Coffee", order.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("card " + iCard, server.state("charges").getJSONObject(0).getString("method"));
        assertEquals(iCard, activity.getInt("last_payment_id"));
    }

    @Test
    public void pickupOrderToPayInPerson() throws Exception
    {
        toCheckout("eve@order.example", "Coffee");
        // The pay-later header reads Pay at Pick-Up for a pick-up order.
        assertEquals("Pay at Pick-Up", text(R.id.pay_later_header));

        click(R.id.pay_later_checkbox);
        assertTrue(text(R.id.pay_later_note).endsWith("Amount due in person: $2.71"));
        click(R.id.place_order);

        waitForScreen(R.id.order_history);
        // Paying in person stores payment_id -1 and makes no charge.
        assertEquals(-1, orders().getJSONObject(0).getInt("payment_id"));
        assertEquals(0, server.state("charges").length());
    }

    @Test
    public void noPaymentChosenIsRefused()
    {
        toCheckout("fay@order.example", "Coffee");

        click(R.id.place_order);
        // With neither card nor pay-later chosen, placing is refused locally; the screen stays and
        // the server stores nothing.
        assertEquals("No payment method is selected!", messageBox());
        assertEquals(R.id.order_confirmation, destination());
        assertEquals(0, orders().length());
    }

    @Test
    public void orderTheServerRefusesShowsItsReason() throws Exception
    {
        toCheckout("gus@order.example", "Coffee");
        // Ordering is disabled only after checkout is reached, so the refusal comes from the
        // server when the order is placed.
        server.m_data.getJSONArray("locations").getJSONObject(0).getJSONObject("services").put("ordering_disabled", true);

        click(R.id.pay_later_checkbox);
        click(R.id.place_order);
        waitFor("the server's answer", () -> dialogMessage() != null);
        assertEquals("Mobile ordering has been temporarily disabled at this location.", dialogMessage());
        assertEquals(R.id.order_confirmation, destination());
        assertEquals(0, orders().length());
    }

    @Test
    public void partOfAnOrderPaidWithAGiftCard() throws Exception
    {
        knownUser("hal@gift.example");
        // "ga" registers the gift card for the user, and gift_cards entry 1 has its balance
        // lowered to 2.0.
        serverPost("ga", "uid=" + serverUser("hal@gift.example").getInt("id") + "&number=7000100020003001");
        server.m_data.getJSONArray("gift_cards").getJSONObject(1).put("balance", 2.0);
        toCheckout("hal@gift.example", "Coffee");

        view(R.id.prepaid_checkbox).performClick();
        waitForScreen(R.id.gift_cards);
        later();
        inRow("Gift Card 7000100020003001", R.id.checkbox).performClick();
        settle();
        // The card's whole $2.00 is applied, since it is less than the $2.71 total.
        assertTrue(visibleTexts().contains("Card Balance: $2.00\n\nApplied to order: $2.00"));
        click(R.id.ok);

        waitForScreen(R.id.order_confirmation);
        later();
        assertEquals("Order Total: $2.71", text(R.id.total));
        assertTrue(text(R.id.prepaidText).contains("Applied to order: $2.00"));
        click(R.id.pay_later_checkbox);
        // Worked: $2.71 - $2.00 = $0.71 is due in person, and the gift card's server balance drops
        // to 0.
        assertTrue(text(R.id.pay_later_note).endsWith("Amount due in person: $0.71"));
        click(R.id.place_order);

        waitForScreen(R.id.order_history);
        JSONObject order = orders().getJSONObject(0);
        assertEquals(2.0, order.getDouble("gift_card_total"), 0.001);
        assertEquals(0.71, order.getDouble("charge_total"), 0.001);
        assertEquals(0.0, server.m_data.getJSONArray("gift_cards").getJSONObject(1).getDouble("balance"), 0.001);
    }

    @Test
    public void mealPlanFundedAtCheckoutPaysTheOrder() throws Exception
    {
        knownUser("ida@campus.example");
        saveCard("ida@campus.example", "4111111111111111");
        toCheckout("ida@campus.example", "Coffee");
        // The meal plan header names the campus funds offered at checkout.
        assertEquals("Pay with Campus Dining Dollars", text(R.id.mealplan_header));

        click(R.id.mealplanLayout);
        waitForScreen(R.id.preload);
        click(R.id.paymentLayout);
        waitForScreen(R.id.payment_methods);
        later();
        tap("Card ending in 1111");
        waitForScreen(R.id.preload);
        // order_amount selects the order's own total, $2.71, as the amount to fund.
        click(R.id.order_amount);
        click(R.id.ok);

        waitForScreen(R.id.order_confirmation);
        later();
        // The funded $2.71 covers the whole order, so charge_total is 0 and one preload of 2.71 is
        // stored.
        assertTrue(text(R.id.mealplan).contains("Applied to order: $2.71"));
        click(R.id.place_order);
        waitForScreen(R.id.order_history);
        JSONObject order = orders().getJSONObject(0);
        assertEquals(2.71, order.getDouble("meal_plan_total"), 0.001);
        assertEquals(0, order.getDouble("charge_total"), 0.001);
        assertEquals(2.71, server.state("preloads").getJSONObject(0).getDouble("amount"), 0.001);
    }

    @Test
    public void mealPlanBalanceHeldPaysTheOrder() throws Exception
    {
        knownUser("una@campus.example");
        // The balance is stored at the server before sign-in, so no funding step is needed.
        server.state("balances").put(new JSONObject().put("uid", serverUser("una@campus.example").getInt("id")).put("type", 2).put("balance", 11.61));
        toCheckout("una@campus.example", "Coffee");
        click(R.id.mealplan_checkbox);
        click(R.id.place_order);
        waitForScreen(R.id.order_history);
        JSONObject order = orders().getJSONObject(0);
        assertEquals(2.71, order.getDouble("meal_plan_total"), 0.001);
        assertEquals(0, order.getDouble("charge_total"), 0.001);
        // Worked: 11.61 - 2.71 = 8.90 left at the server.
        assertEquals(8.90, server.state("balances").getJSONObject(0).getDouble("balance"), 0.001);
    }

    @Test
    public void creditHeldAtTheServerIsUsedOnTheFirstOrder() throws Exception
    {
        knownUser("vic@credit.example");
        // $50.00 spent earns $5.00 of credit at the vendor of location 1
        server.state("orders").put(new JSONObject().put("id", 900).put("uid", serverUser("vic@credit.example").getInt("id"))
                .put("location_id", 1).put("status", 4).put("item_total", 50.0).put("items", new JSONArray()));
        // The $5.00 credit is capped at the $2.71 order, so credit_total is 2.71 and the total
        // shown is $0.00.
        toOrder("vic@credit.example", "Coffee");

        assertEquals(2.71, activity.m_oOrder.getDouble("credit_total"), 0.001);
        assertEquals("$0.00", text(R.id.total));
    }

    @Test
    public void followMePickupReachesTheServerAndTheHistory() throws Exception
    {
        toOrder("wes@follow.example", "Coffee");
        // The order type is opened again from the order screen to turn on follow_check at pick-up
        // time.
        click(R.id.order_type);
        waitForScreen(R.id.order_type);
        click(R.id.pickup);
        click(R.id.ok);
        waitForScreen(R.id.pickup_time);
        later();
        click(R.id.follow_check);
        click(R.id.done);
        waitForScreen(R.id.order);
        // The order screen's pick-up text now includes the estimated arrival wording.
        assertNotNull(textView(screen().getView(), "Order for Pick-Up\nEstimate my arrival after "));

        click(R.id.place_order);
        waitForScreen(R.id.order_confirmation);
        later();
        click(R.id.pay_later_checkbox);
        click(R.id.place_order);
        waitForScreen(R.id.order_history);
        // The server stores pickup_type 1, and the history later shows the order for pickup.
        assertEquals(1, orders().getJSONObject(0).getInt("pickup_type"));
        waitFor("the order's pick-up type", () -> textView(screen().getView(), "Order for pickup") != null);
    }

    @Test
    public void houseAccountOrderPaidOnTheCardReader() throws Exception
    {
        startHouseAccount("jon@house.example");
        // Waits until the simulated reader's id is stored under card_reader before ordering.
        waitFor("the card reader", () -> Terminal.SIMULATED_READER.equals(activity.getString("card_reader")));
        activity.doSelectLocation(1, 0, true);
        waitFor("the menu", () -> activity.m_oCurrentMenu != null);
        activity.doOrderMenu();
        waitForScreen(R.id.order_menu);
        // A house account enters the customer's name and phone before the menu opens.
        type(R.id.name, "Kim L");
        type(R.id.phone, "2175550199");
        click(R.id.button_continue_customer_name);
        tap("Breakfast");
        addItems("Coffee");
        click(R.id.place_order);
        waitForScreen(R.id.order_confirmation);
        later();

        click(R.id.layoutSwipeCard);
        assertEquals(View.VISIBLE, activity.m_card_reader_activity.getVisibility());
        // Cancelling hides the reader view and places no order.
        click(R.id.card_reader_cancel);
        assertEquals(View.GONE, activity.m_card_reader_activity.getVisibility());
        assertEquals(0, orders().length());

        click(R.id.layoutSwipeCard);
        assertTrue(text(R.id.card_reader_text).startsWith("Order Total: $2.71"));
        // Idling CARD_DELAY_MS lets the simulated reader take the card and finish the payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Terminal.CARD_DELAY_MS));
        waitForScreen(R.id.order_single_location);
        JSONObject order = orders().getJSONObject(0);
        // The order keeps the typed customer name, and the charge method starts with "card
        // present" and the reader id.
        assertEquals("Kim L", order.getString("name"));
        assertTrue(server.state("charges").getJSONObject(0).getString("method").startsWith("card present " + Terminal.SIMULATED_READER));
    }

    @Test
    public void unknownCardReaderCanBeReplacedByANewOne() throws Exception
    {
        // A stored reader id the stub does not know yields an error dialog at start.
        prefs().edit().putString("card_reader", "SIM-READER-0099").commit();
        startHouseAccount("kit@house.example");
        waitFor("the reader error", () -> dialogMessage() != null);
        assertEquals("The card reader SIM-READER-0099 was not found.", dialogMessage());

        // The negative button replaces it with the simulated reader, awaited as the new
        // card_reader.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the new reader", () -> Terminal.SIMULATED_READER.equals(activity.getString("card_reader")));
    }

    @Test
    public void couponNoLongerValidIsTakenOffTheOrder() throws Exception
    {
        toOrder("lee@coupon.example", "Coffee");
        click(R.id.button_coupon);
        waitForScreen(R.id.add_coupon_code);
        type(R.id.coupon, "TAKE20");
        click(R.id.done);
        waitForScreen(R.id.order);
        click(R.id.place_order);
        waitForScreen(R.id.order_confirmation);
        later();
        // TAKE20 brings $2.71 to $2.17, which matches 20 percent off rounded to the cent.
        assertEquals("Order Total: $2.17", text(R.id.total));
        // Emptying the coupon's location list after confirmation makes the server refuse it at
        // placing.
        server.m_data.getJSONArray("coupons").getJSONObject(1).put("location_ids", new JSONArray());

        click(R.id.pay_later_checkbox);
        click(R.id.place_order);
        waitFor("the server's answer", () -> dialogMessage() != null);
        assertEquals("The coupon on this order can no longer be used.", dialogMessage());
        // The app returns to the order screen, clears the coupon code and restores charge_total to
        // 2.71.
        waitForScreen(R.id.order);
        assertEquals(null, activity.m_strCouponCode);
        assertEquals(2.71, activity.m_oOrder.getDouble("charge_total"), 0.001);
    }

    @Test
    public void expiredCardCannotBeChosen() throws Exception
    {
        knownUser("max@expired.example");
        // The stored card expired 1/2020, before the test runs.
        server.state("payment_methods").put(new JSONObject().put("id", 1).put("uid", serverUser("max@expired.example").getInt("id"))
                .put("type", 2).put("name", "Max Roe").put("last_four", "1111").put("month", 1).put("year", 2020));
        toCheckout("max@expired.example", "Coffee");

        click(R.id.paymentLayout);
        waitForScreen(R.id.payment_methods);
        later();
        tap("Card ending in 1111");
        assertEquals("You can't select an expired payment method.", dialogMessage());
        assertEquals(R.id.payment_methods, destination());
        // Choosing the expired card is refused with a dialog; the list stays and no payment id is
        // selected (-1).
        assertEquals(-1, activity.m_iSelectedPaymentID);
    }
}
