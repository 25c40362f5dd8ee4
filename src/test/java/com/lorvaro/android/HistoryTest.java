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
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * After the order: order history with its live status, cancel, "I'm here", reorder, receipt;
 * rewards and credits; the location poll service. The screen is tall enough to show every row.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class HistoryTest extends AppTest
{
    private static final int UID = 7;

    /**
     * An order placed earlier by the user, as the server keeps it, minutes ago.
     */
    private JSONObject addOrder(int iLocationID, int iMinutesAgo, int iStatus, double dItemTotal, JSONObject... items) throws Exception
    {
        JSONArray orders = server.state("orders");
        String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - iMinutesAgo * 60000L));
        JSONObject order = new JSONObject()
                .put("id", orders.length() + 1)
                .put("uid", UID)
                .put("location_id", iLocationID)
                .put("status", iStatus)
                .put("order_date", strDate)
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

    private static String minutesAgo(int iMinutes)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - iMinutes * 60000L));
    }

    /**
     * The list row of an order, or null while it is not shown.
     */
    private View orderRow(int iOrderID)
    {
        RecyclerView table = (RecyclerView) view(R.id.table);
        String strOrder = String.format(Locale.US, "Order #1%06d", iOrderID);
        for (int i = 0; i < table.getChildCount(); i++)
        {
            TextView order = table.getChildAt(i).findViewById(R.id.order);
            if ((order != null) && strOrder.contentEquals(order.getText()))
                return table.getChildAt(i);
        }
        return null;
    }

    private void clickInRow(int iOrderID, int id)
    {
        assertTrue(orderRow(iOrderID).findViewById(id).performClick());
        settle();
    }

    private void clickDialogButton(int iButton)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(iButton).performClick();
        settle();
    }

    /**
     * The time the app waits before it asks for the status of active orders again.
     */
    private void passRefreshTime()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private void openSignedIn(int iView)
    {
        launch();
        activity.setInt("uid", UID);
        activity.m_nav.doNavigate(iView, null, false);
        settle();
    }

    @Test
    public void rewardsListCreditsAndRewardCardsFromOrders() throws Exception
    {
        addOrder(1, 120, 0, 60.0, item(1, "Burger", 4, 10.0), item(2, "Fries", 8, 2.5));
        addOrder(1, 60, 6, 100.0, item(1, "Burger", 10, 10.0));
        addOrder(3, 90, 0, 23.5, item(5, "Wrap", 2, 11.75));
        openSignedIn(NavManager.VIEW_REWARDS);
        waitForScreen(R.id.rewards);
        waitFor("rewards", () -> visibleTexts().contains("Rewards"));

        assertTrue(describeScreen(), visibleTexts().contains("You have $5.00 in available credit."));
        assertTrue(describeScreen(), visibleTexts().contains("You have 1 rewards available"));
        assertTrue(describeScreen(), visibleTexts().contains("8 more items until your next reward!"));
        assertTrue(describeScreen(), visibleTexts().contains("$40.00 until your next reward!"));
        assertTrue(describeScreen(), visibleTexts().contains("You have 23 points available"));
    }

    @Test
    public void rewardsErrorShowsRetryRow()
    {
        launch();
        activity.m_nav.doNavigate(NavManager.VIEW_REWARDS, null, false);
        waitForScreen(R.id.rewards);
        waitFor("retry row", () -> visibleTexts().toString().contains("There was a download error!"));

        activity.setInt("uid", UID);
        click(R.id.retry);
        waitFor("rewards", () -> visibleTexts().contains("Rewards"));
        assertFalse(visibleTexts().toString().contains("There was a download error!"));
    }

    @Test
    public void activeOrderShowsProgressThenMovesToHistory() throws Exception
    {
        JSONObject order = addOrder(1, 8, 0, 20.0, item(1, "Burger", 2, 10.0));
        openSignedIn(NavManager.VIEW_ORDER_HISTORY);
        waitFor("active order", () -> orderRow(1) != null);

        // 8 minutes after ordering it has been started and is not ready
        View row = orderRow(1);
        assertNotNull(row.findViewById(R.id.cancel));
        assertEquals(R.mipmap.green_progress, shadowOf(((ImageView) row.findViewById(R.id.started_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.grey_progress, shadowOf(((ImageView) row.findViewById(R.id.ready_image)).getDrawable()).getCreatedFromResId());
        assertTrue(visibleTexts().contains("There are no completed orders yet."));

        order.put("order_date", minutesAgo(60));
        passRefreshTime();
        waitFor("order in history", () -> orderRow(1) != null && orderRow(1).findViewById(R.id.reorder) != null);
        assertTrue(visibleTexts().contains("There are no active orders to display."));
    }

    @Test
    public void cancelOrderAfterConfirmation() throws Exception
    {
        addOrder(1, 0, 0, 20.0, item(1, "Burger", 2, 10.0));
        openSignedIn(NavManager.VIEW_ORDER_HISTORY);
        waitFor("active order", () -> orderRow(1) != null);

        clickInRow(1, R.id.cancel);
        assertEquals("Are you sure you want to cancel this order?", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("order in history", () -> orderRow(1) != null && orderRow(1).findViewById(R.id.reorder) != null);
        assertEquals(6, server.state("orders").getJSONObject(0).getInt("status"));
    }

    @Test
    public void cancelRefusedOnceTheOrderIsStarted() throws Exception
    {
        JSONObject order = addOrder(1, 0, 0, 20.0, item(1, "Burger", 2, 10.0));
        openSignedIn(NavManager.VIEW_ORDER_HISTORY);
        waitFor("active order", () -> orderRow(1) != null);

        // the kitchen started it before the list was refreshed
        order.put("order_date", minutesAgo(8));
        clickInRow(1, R.id.cancel);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("refusal", () -> "Unable to cancel an order that's being prepared.".equals(dialogMessage()));
        assertEquals(0, order.getInt("status"));
    }

    @Test
    public void receiptShowsItemsAndTotals() throws Exception
    {
        addOrder(1, 60, 0, 20.0, item(1, "Burger", 2, 10.0));
        openSignedIn(NavManager.VIEW_ORDER_HISTORY);
        waitFor("order", () -> orderRow(1) != null);

        clickInRow(1, R.id.totals);
        View receipt = activity.findViewById(R.id.overlay_receipt);
        assertEquals(View.VISIBLE, receipt.getVisibility());
        String strReceipt = ((TextView) activity.findViewById(R.id.receipt_text)).getText().toString();
        assertTrue(strReceipt, strReceipt.contains("(2) Burger  $20.00"));
        assertTrue(strReceipt, strReceipt.contains("Subtotal: $20.00"));
        assertTrue(strReceipt, strReceipt.contains("Tax: $1.60"));
        assertTrue(strReceipt, strReceipt.contains("Total: $21.60"));

        activity.findViewById(R.id.receipt_close).performClick();
        assertEquals(View.GONE, receipt.getVisibility());
    }

    @Test
    public void pollServiceNotifiesWhileAnOrderIsActive() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject order = addOrder(1, 0, 0, 20.0, item(1, "Burger", 2, 10.0));
        openSignedIn(NavManager.VIEW_ORDER_HISTORY);
        waitFor("active order", () -> orderRow(1) != null);

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CurrentLocationPollService.class.getName(), start.getComponent().getClassName());
        CurrentLocationPollService service = Robolectric.buildService(CurrentLocationPollService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("You have an active order...", shadowOf(notification).getContentTitle());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        order.put("order_date", minutesAgo(60));
        passRefreshTime();
        waitFor("order in history", () -> orderRow(1) != null && orderRow(1).findViewById(R.id.reorder) != null);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stop", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
