/*
 * Tests of what follows an order: order rows with their step images, cancel, presence and staff
 * calls, reorder, the receipt, rewards and credits, and the location poll service. Each test signs
 * in its own email. It then puts order JSON objects straight into the stub server's "orders" state
 * and opens a screen. Rows are found by their order label among the RecyclerView's laid-out
 * children. A row with a reorder view is taken as a history row. Active orders move on when their
 * dates are set back and passRefreshTime advances the looper. The tests also change the returned
 * order objects and read back what the app's requests left in them.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * After the order: order history with its live status, cancel, "I'm here", reorder, receipt;
 * rewards and credits; the location poll service. The orders stand for orders the signed-in user
 * placed earlier, some minutes ago. The screen is tall enough to show every row.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class HistoryTest extends AccountAppTest
{
    /**
     * The server's id for the signed-in user, written as "uid" into every added order. optInt
     * gives 0 if the server user has no id.
     */
    private int m_iUID;

    private void signIn(String email)
    {
        startSignedIn(email);
        m_iUID = serverUser(email).optInt("id");
    }

    private void open(int iView)
    {
        // Navigates straight through the activity's nav manager instead of tapping.
        activity.m_nav.doNavigate(iView, null, false);
        settle();
    }

    private void openHistory()
    {
        open(NavManager.VIEW_ORDER_HISTORY);
        // Waits only for order 1's row, so every caller must have added an order with id 1.
        waitFor("the order", () -> orderRow(1) != null);
    }

    private static String minutesAgo(int iMinutes)
    {
        // The time is local and formatted as yyyy-MM-dd HH:mm:ss. Multiplying by 60000L keeps the
        // product in long arithmetic; for example, 120 minutes gives 7,200,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - iMinutes * 60000L));
    }

    private JSONObject addOrder(int iLocationID, int iMinutesAgo, int iStatus, double dItemTotal, JSONObject... items) throws Exception
    {
        // The id is the array length plus one, so orders get ids 1, 2 and so on in the order they
        // are added.
        JSONArray orders = server.state("orders");
        // Tax is 8 % of the item total. For example, 20.0 gives tax 1.6 and a charge total of
        // 21.6, the $1.60 and $21.60 the receipt test expects.
        JSONObject order = new JSONObject()
                .put("id", orders.length() + 1)
                .put("uid", m_iUID)
                .put("location_id", iLocationID)
                .put("status", iStatus)
                .put("order_date", minutesAgo(iMinutesAgo))
                .put("pickup_type", 1)
                .put("order_type", 0)
                .put("items", new JSONArray(items))
                .put("item_total", dItemTotal)
                .put("tax", dItemTotal * 0.08)
                .put("charge_total", dItemTotal * 1.08);
        orders.put(order);
        return order;
    }

    private static JSONObject item(int iID, String strName, int iQuantity, double dPrice) throws Exception
    {
        return new JSONObject().put("id", iID).put("name", strName).put("quantity", iQuantity).put("item_price", dPrice);
    }

    /**
     * The list row of an order, or null while it is not shown.
     */
    private View orderRow(int iOrderID)
    {
        RecyclerView table = (RecyclerView) view(R.id.table);
        // The label is "Order #1" followed by the id padded to six digits; for example, id 2 gives
        // "Order #1000002". Only rows currently laid out are searched, hence the tall screen in
        // the class's qualifiers.
        String strOrder = String.format(Locale.US, "Order #1%06d", iOrderID);
        for (int i = 0; i < table.getChildCount(); i++)
        {
            TextView order = table.getChildAt(i).findViewById(R.id.order);
            if ((order != null) && strOrder.contentEquals(order.getText()))
                return table.getChildAt(i);
        }
        return null;
    }

    /**
     * The holder of the order's row, bound by the screen's adapter to the other order's row.
     */
    private View rebindRow(int iOrderID, int iOtherOrderID)
    {
        RecyclerView table = (RecyclerView) view(R.id.table);
        // Binding one order's holder to another order's position imitates RecyclerView reusing a
        // row. This checks that state left by the first order is reset. Both rows must be on
        // screen.
        RecyclerView.ViewHolder holder = table.getChildViewHolder(orderRow(iOrderID));
        ((order_history.tableAdapter) table.getAdapter()).bindViewHolder(holder, table.getChildAdapterPosition(orderRow(iOtherOrderID)));
        return holder.itemView;
    }

    private boolean inHistory(int iOrderID)
    {
        // A row counts as a history row once it has a reorder view. Active rows are the ones with
        // cancel and here buttons.
        return (orderRow(iOrderID) != null) && (orderRow(iOrderID).findViewById(R.id.reorder) != null);
    }

    private void clickInRow(int iOrderID, int id)
    {
        assertTrue(orderRow(iOrderID).findViewById(id).performClick());
        settle();
    }

    /**
     * The time the app waits before it asks for the status of active orders again.
     */
    private void passRefreshTime()
    {
        // Advances only the looper's clock. The app's request then runs in real time and is waited
        // for by the caller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private int stepImage(int iOrderID, int id)
    {
        // getCreatedFromResId gives the resource the step's drawable was made from, which is
        // compared with the green and grey progress mipmaps.
        return shadowOf(((ImageView) orderRow(iOrderID).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The order's own dates, as if it had been placed minutes ago.
     */
    private static void placedAgo(JSONObject order, int iMinutes) throws Exception
    {
        // Both the order date and the pickup time are moved, so the order's age reads the same
        // from either.
        order.put("order_date", minutesAgo(iMinutes)).put("pickup_time", minutesAgo(iMinutes));
    }

    @Test
    public void placedOrderShowsProgressThenMovesToHistory() throws Exception
    {
        signIn("history-placed@example.com");
        // A status 0 order placed two hours ago is already a history row, so it offers reorder.
        addOrder(1, 120, 0, 5.25, item(101, "Breakfast Sandwich", 1, 5.25));
        openHistory();

        // ordered again for pick-up as soon as possible, paid in person
        clickInRow(1, R.id.reorder);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(R.id.order_type);
        click(R.id.pickup);
        click(R.id.ok);
        waitForScreen(R.id.pickup_time);
        click(R.id.done);
        waitForScreen(R.id.order);
        click(R.id.place_order);
        waitForScreen(R.id.order_confirmation);
        // Waits out the half second in which the new confirmation screen takes no taps, so the
        // pay-later tap counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(R.id.pay_later_checkbox);
        click(R.id.place_order);
        waitForScreen(R.id.order_history);
        waitFor("the new order", () -> orderRow(2) != null);
        // The new order is active: it can be cancelled, is marked sent, and is not yet received.
        assertNotNull(orderRow(2).findViewById(R.id.cancel));
        assertEquals(R.mipmap.green_progress, stepImage(2, R.id.sent_image));
        assertEquals(R.mipmap.grey_progress, stepImage(2, R.id.rec_image));

        // 8 minutes after ordering it has been started and is not ready
        JSONObject order = server.state("orders").getJSONObject(1);
        placedAgo(order, 8);
        passRefreshTime();
        waitFor("started", () -> stepImage(2, R.id.started_image) == R.mipmap.green_progress);
        assertEquals(R.mipmap.grey_progress, stepImage(2, R.id.ready_image));
        assertTrue(describeScreen(), visibleTexts().toString().contains("Lorvaro Kitchen Downtown"));

        placedAgo(order, 60);
        passRefreshTime();
        waitFor("order in history", () -> inHistory(2));
        assertTrue(visibleTexts().contains("There are no active orders to display."));
    }

    @Test
    public void cancelOrderAfterConfirmation() throws Exception
    {
        signIn("history-cancel@example.com");
        addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        openHistory();

        clickInRow(1, R.id.cancel);
        assertEquals("Are you sure you want to cancel this order?", dialogMessage());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("order in history", () -> inHistory(1));
        // Cancelling sets the status to 6, the status the rewards test below treats as cancelled.
        assertEquals(6, server.state("orders").getJSONObject(0).getInt("status"));
    }

    @Test
    public void cancelRefusedOnceTheOrderIsStarted() throws Exception
    {
        signIn("history-cancel-late@example.com");
        JSONObject order = addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        openHistory();

        // the kitchen started it before the list was refreshed
        order.put("order_date", minutesAgo(8));
        clickInRow(1, R.id.cancel);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("refusal", () -> "Unable to cancel an order that's being prepared.".equals(dialogMessage()));
        // The refused cancel leaves the status at 0.
        assertEquals(0, order.getInt("status"));
    }

    @Test
    public void imHereIsRecorded() throws Exception
    {
        signIn("history-here@example.com");
        JSONObject order = addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        openHistory();

        clickInRow(1, R.id.here);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("presence recorded", () -> order.has("customer_presence_timestamp"));
        // A pickup order records presence only; staff_calls belongs to dine-in orders.
        assertFalse(order.has("staff_calls"));

        // the answer from the server keeps the button away
        passRefreshTime();
        settle();
        assertEquals(View.GONE, orderRow(1).findViewById(R.id.here).getVisibility());
    }

    @Test
    public void hereRowReusedForAnotherOrderShowsTheButton() throws Exception
    {
        signIn("history-here-next@example.com");
        addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        addOrder(1, 1, 0, 5.25, item(101, "Breakfast Sandwich", 1, 5.25));
        openHistory();

        clickInRow(1, R.id.here);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Lets whatever the tap did to the here button run on the looper's clock. The rebind below
        // must then leave the button visible, with its vertical scale back at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View here = rebindRow(1, 2).findViewById(R.id.here);
        assertEquals(View.VISIBLE, here.getVisibility());
        assertEquals(1.0f, here.getScaleY(), 0.0f);
    }

    @Test
    public void deliveryRowReusedForAPickupSaysReady() throws Exception
    {
        signIn("history-delivery-row@example.com");
        // order_type 1 with pickup_type 3 makes a delivery order. Its ready step says "Delivery",
        // and the same holder rebound to the pickup order must say "Ready" again.
        addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0)).put("order_type", 1).put("pickup_type", 3);
        addOrder(1, 1, 0, 5.25, item(101, "Breakfast Sandwich", 1, 5.25));
        openHistory();

        assertEquals("Delivery", ((TextView) orderRow(1).findViewById(R.id.ready_text)).getText().toString());
        assertEquals("Ready", ((TextView) rebindRow(1, 2).findViewById(R.id.ready_text)).getText().toString());
    }

    @Test
    public void presenceWithChoiceAndNote() throws Exception
    {
        signIn("history-presence@example.com");
        // At location 3 the here button opens the presence panel instead of a dialog.
        JSONObject order = addOrder(3, 0, 0, 7.0, item(303, "Fries", 2, 3.5));
        openHistory();

        clickInRow(1, R.id.here);
        assertEquals(View.VISIBLE, activity.m_presence.getVisibility());
        activity.findViewById(R.id.presence_send).performClick();
        settle();
        // Sending without a choice gives the selection message and leaves the panel open.
        assertEquals("Please make a selection.", dialogMessage());

        ((android.widget.RadioGroup) activity.findViewById(R.id.presence_choices)).getChildAt(1).performClick();
        ((TextView) activity.findViewById(R.id.presence_note)).setText("blue car");
        activity.findViewById(R.id.presence_send).performClick();
        waitFor("presence recorded", () -> order.has("customer_presence_timestamp"));
        // The second choice and the note are joined with " - ".
        assertEquals("Outside the door - blue car", order.getString("customer_presence"));
        assertEquals(View.GONE, activity.m_presence.getVisibility());
    }

    @Test
    public void callStaffToDineInTable() throws Exception
    {
        signIn("history-call@example.com");
        JSONObject order = addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        // pickup_type 11 and order_type 4 with a dine choice make the here button a staff call.
        // Each confirmed tap adds one to staff_calls on the server.
        order.put("pickup_type", 11).put("order_type", 4).put("dine_choice", "Table 5");
        openHistory();

        assertTrue(visibleTexts().contains("Call staff to my table"));
        clickInRow(1, R.id.here);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("staff called", () -> order.optInt("staff_calls") == 1);
        clickInRow(1, R.id.here);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("staff called again", () -> order.optInt("staff_calls") == 2);
    }

    @Test
    public void reorderReturnsItemsStillOnTheMenu() throws Exception
    {
        signIn("history-reorder@example.com");
        // Item 999 is not on the menu, so only the two burgers can come back into the cart.
        addOrder(1, 120, 0, 23.0, item(104, "Classic Burger", 2, 10.0), item(999, "Retired Special", 1, 3.0));
        open(NavManager.VIEW_ORDER_HISTORY);
        waitFor("past order", () -> inHistory(1));

        clickInRow(1, R.id.reorder);
        // The confirmation lists the items, quantity first.
        assertTrue(dialogMessage().startsWith("(2) Classic Burger"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(R.id.order_type);
        waitFor("warning", () -> "The menu has changed since your previous order, one item could not be added.".equals(dialogMessage()));

        assertEquals(1, activity.m_arrayCart.length());
        assertEquals(104, activity.m_arrayCart.getJSONObject(0).getInt("id"));
        // The cart holds the one item left, and the app marks the cart as a reorder.
        assertTrue(activity.m_bReorder);
    }

    /**
     * Orders order 1 again until the reorder ends in the message; then the screen takes taps and
     * the list follows the active order 2 into the history.
     */
    private void reorderEndsIn(String strMessage, JSONObject active) throws Exception
    {
        openHistory();
        // Waits out the half second in which the opened list takes no taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        clickInRow(1, R.id.reorder);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the message", () -> strMessage.equals(dialogMessage()));
        // After the failed reorder the navigation buttons take taps again.
        assertTrue(view(R.id.nav_button_history).isClickable());

        // The list must still refresh: moving active order 2 back an hour brings it into the
        // history.
        placedAgo(active, 60);
        passRefreshTime();
        waitFor("order in history", () -> inHistory(2));
    }

    @Test
    public void reorderOfNoItemStillOnTheMenu() throws Exception
    {
        signIn("history-reorder-none@example.com");
        addOrder(1, 120, 0, 3.0, item(999, "Retired Special", 1, 3.0));
        JSONObject active = addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        reorderEndsIn("The menu has changed since your previous order, none of the items could be added.", active);
    }

    @Test
    public void reorderWithoutMenu() throws Exception
    {
        signIn("history-reorder-menu@example.com");
        addOrder(1, 120, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        JSONObject active = addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        // With no menus on the server, the reorder ends in the connection message.
        server.m_data.put("menus", new JSONArray());
        reorderEndsIn("Please check your Internet connection and try again", active);
    }

    @Test
    public void receiptShowsItemsAndTotals() throws Exception
    {
        signIn("history-receipt@example.com");
        addOrder(1, 60, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        openHistory();

        clickInRow(1, R.id.totals);
        assertEquals(View.VISIBLE, activity.m_receipt.getVisibility());
        String strReceipt = ((TextView) activity.findViewById(R.id.receipt_text)).getText().toString();
        // Each line shows the quantity in parentheses, the name, two spaces and the line total;
        // for example, 2 × $10.00 gives $20.00.
        assertTrue(strReceipt, strReceipt.contains("(2) Classic Burger  $20.00"));
        assertTrue(strReceipt, strReceipt.contains("Subtotal: $20.00"));
        assertTrue(strReceipt, strReceipt.contains("Tax: $1.60"));
        assertTrue(strReceipt, strReceipt.contains("Total: $21.60"));

        activity.findViewById(R.id.receipt_close).performClick();
        assertEquals(View.GONE, activity.m_receipt.getVisibility());
    }

    @Test
    public void rewardsListCreditsAndRewardCardsFromOrders() throws Exception
    {
        signIn("history-rewards@example.com");
        // Twelve items downtown: 4 burgers and 8 lemonades. With the ten-item card, that is one
        // reward and 2 items toward the next, hence "8 more items".
        addOrder(1, 120, 0, 60.0, item(104, "Classic Burger", 4, 10.0), item(106, "Lemonade", 8, 2.5));
        // Status 6 marks this order as cancelled. Its ten burgers and $100 would otherwise change
        // every count below.
        addOrder(1, 60, 6, 100.0, item(104, "Classic Burger", 10, 10.0));
        // The expected 23 points are the whole part of this order's 23.50.
        addOrder(3, 90, 0, 23.5, item(301, "Rice Bowl", 2, 11.75));
        open(NavManager.VIEW_REWARDS);
        waitForScreen(R.id.rewards);
        waitFor("rewards", () -> visibleTexts().contains("Rewards"));

        // the cancelled order earns nothing
        assertTrue(describeScreen(), visibleTexts().contains("You have $5.00 in available credit."));
        assertTrue(describeScreen(), visibleTexts().contains("You have 1 rewards available"));
        assertTrue(describeScreen(), visibleTexts().contains("8 more items until your next reward!"));
        assertTrue(describeScreen(), visibleTexts().contains("$40.00 until your next reward!"));
        assertTrue(describeScreen(), visibleTexts().contains("You have 23 points available"));
    }

    @Test
    public void rewardPictureShowsOnceDownloaded() throws Exception
    {
        signIn("history-reward-picture@example.com");
        // The first reward of list "2" gets a picture name. Its row must show the image once the
        // picture is downloaded.
        server.m_data.getJSONObject("rewards").getJSONArray("2").getJSONObject(0).put("image", "burger.png");
        open(NavManager.VIEW_REWARDS);
        waitForScreen(R.id.rewards);
        waitFor("the picture", () -> inRow("Campus Points", R.id.image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void creditsOfAllVendorsInOneRowSkipWhatIsNoCredit() throws Exception
    {
        signIn("history-credits-all@example.com");
        addOrder(1, 60, 0, 60.0, item(104, "Classic Burger", 6, 10.0));
        // Set before opening the rewards screen, so the credits show in one row.
        activity.m_iProductID = 3;
        open(NavManager.VIEW_REWARDS);
        waitForScreen(R.id.rewards);
        waitFor("credit", () -> visibleTexts().contains("You have $5.00 in available credit."));

        // back to the app, with a credits entry that is no credit
        activity.m_arrayCredits.put(JSONObject.NULL);
        controller.pause().stop().start().resume();
        settle();
        assertTrue(describeScreen(), visibleTexts().contains("You have $5.00 in available credit."));
    }

    @Test
    public void rewardsErrorShowsRetryRow()
    {
        // without an account the server has no rewards to give
        launch();
        open(NavManager.VIEW_REWARDS);
        waitForScreen(R.id.rewards);
        waitFor("retry row", () -> visibleTexts().toString().contains("There was a download error!"));

        click(R.id.retry);
        // Counts the server's log entries that start with "rc?": the first request plus the retry.
        waitFor("second try", () -> server.log().stream().filter(s -> s.startsWith("rc?")).count() == 2);
        waitFor("retry row", () -> visibleTexts().toString().contains("There was a download error!"));
    }

    @Test
    public void pollServiceNotifiesWhileAnOrderIsActive() throws Exception
    {
        // The fine location permission is granted, so the history screen starts the poll service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("history-poll@example.com");
        JSONObject order = addOrder(1, 0, 0, 20.0, item(104, "Classic Burger", 2, 10.0));
        // Drops the services recorded while signing in, so the next started service is the one the
        // history screen asks for.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        openHistory();

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CurrentLocationPollService.class.getName(), start.getComponent().getClassName());
        // The service is built with the app's own intent and given one start command, as the
        // system would deliver it.
        CurrentLocationPollService service = Robolectric.buildService(CurrentLocationPollService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("You have an active order...", shadowOf(notification).getContentTitle());
        // The notification is marked ongoing, so it cannot be swiped away while the order is
        // active.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Once the order is an hour old, the refresh moves it into the history and the app sends
        // the service an intent with the "stop" action.
        order.put("order_date", minutesAgo(60));
        passRefreshTime();
        waitFor("order in history", () -> inHistory(1));
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stop", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
