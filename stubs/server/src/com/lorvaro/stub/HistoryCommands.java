package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The stub server's commands for what follows an order (see StubServer): the user's orders with
 * their status, cancel, customer presence, and credits and rewards.
 *
 * An order's status moves on with time from its order_date, by the minutes of data.json's
 * "order_progress" for its location ("default" otherwise): received (1) after "accepted", started
 * (2) "ready" - "started" minutes before it is ready, ready (3) "ready" minutes after the order or
 * at its pickup_time when that is later, picked up (4) "picked_up" minutes after ready. A stored
 * status of 4 or more (cancelled) stays. The clock is this machine's; only the orders' own dates
 * move an order along.
 */
class HistoryCommands
{
    static void register(StubServer server)
    {
        server.register("oh", request -> orders(server, request));
        server.register("co", request -> cancel(server, request));
        server.register("he", request -> presence(server, request));
        server.register("rc", request -> credits(server, request));
    }

    private static final String SQL_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The user's orders, each with its status now, and the locations they were placed at.
     */
    private static JSONObject orders(StubServer server, StubServer.Request request) throws Exception
    {
        if (request.uid <= 0)
            return StubServer.error("Please sign in to see your orders.");
        JSONArray orders = userOrders(server, request.uid);
        JSONArray locations = new JSONArray();
        for (int i = 0; i < orders.length(); i++)
        {
            JSONObject location = LocationCommands.findLocation(server, orders.getJSONObject(i).optInt("location_id"));
            if (location != null)
                locations.put(LocationCommands.forApp(location));
        }
        return new JSONObject().put("orders", orders).put("locations", locations);
    }

    private static JSONArray userOrders(StubServer server, int uid) throws Exception
    {
        JSONArray result = new JSONArray();
        JSONArray orders = server.state("orders");
        for (int i = 0; i < orders.length(); i++)
        {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("uid") != uid)
                continue;
            JSONObject copy = new JSONObject(order.toString());
            copy.remove("uid");
            updateStatus(server, copy);
            result.put(copy);
        }
        return result;
    }

    private static JSONObject userOrder(StubServer server, StubServer.Request request)
    {
        JSONObject order = StubServer.findByID(server.state("orders"), request.intParam("o", 0));
        if (order == null || request.uid <= 0 || order.optInt("uid") != request.uid)
            return null;
        return order;
    }

    /**
     * Sets status and status_date from the time passed since order_date.
     */
    static void updateStatus(StubServer server, JSONObject order) throws Exception
    {
        SimpleDateFormat sql = new SimpleDateFormat(SQL_FORMAT, Locale.US);
        Date ordered;
        try
        {
            ordered = sql.parse(order.optString("order_date"));
        }
        catch (Exception e)
        {
            // without its date the order keeps the status it has
            return;
        }
        if (order.optInt("status", 0) >= 4)
            return;

        JSONObject progress = server.m_data.getJSONObject("order_progress");
        JSONObject minutes = progress.optJSONObject(String.valueOf(order.optInt("location_id")));
        if (minutes == null)
            minutes = progress.getJSONObject("default");

        long ready = ordered.getTime() + minutes.getInt("ready") * 60000L;
        try
        {
            ready = Math.max(ready, sql.parse(order.optString("pickup_time")).getTime());
        }
        catch (Exception e)
        {
            // ASAP: no pickup time
        }
        long[] starts = {
                ordered.getTime(),
                ordered.getTime() + minutes.getInt("accepted") * 60000L,
                ready - (minutes.getInt("ready") - minutes.getInt("started")) * 60000L,
                ready,
                ready + minutes.getInt("picked_up") * 60000L };

        long now = System.currentTimeMillis();
        int status = 0;
        while (status < 4 && now >= starts[status + 1])
            status++;
        order.put("status", status);
        order.put("status_date", sql.format(new Date(starts[status])));
    }

    /**
     * Cancels the order while it has not been started.
     */
    private static JSONObject cancel(StubServer server, StubServer.Request request) throws Exception
    {
        JSONObject order = userOrder(server, request);
        if (order == null)
            return StubServer.error("This order could not be found.");
        JSONObject current = new JSONObject(order.toString());
        updateStatus(server, current);
        if (current.optInt("status", 0) > 1)
            return StubServer.error("Unable to cancel an order that's being prepared.");
        order.put("status", 6);
        order.put("status_date", new SimpleDateFormat(SQL_FORMAT, Locale.US).format(new Date()));
        return orders(server, request);
    }

    /**
     * The customer is here (c=0) or calls the staff to the table (c=1); p is what they chose or
     * wrote.
     */
    private static JSONObject presence(StubServer server, StubServer.Request request) throws Exception
    {
        JSONObject order = userOrder(server, request);
        if (order == null)
            return StubServer.error("This order could not be found.");
        order.put("customer_presence_timestamp", new SimpleDateFormat(SQL_FORMAT, Locale.US).format(new Date()));
        order.put("customer_presence", request.params.getOrDefault("p", ""));
        if (request.intParam("c", 0) == 1)
            order.put("staff_calls", order.optInt("staff_calls") + 1);
        return new JSONObject().put("success", true);
    }

    private static JSONObject credits(StubServer server, StubServer.Request request) throws Exception
    {
        if (request.uid <= 0)
            return StubServer.error("Please sign in to see your rewards.");
        JSONArray credits = new JSONArray();
        JSONArray rewards = rewards(server, request.uid, credits);
        return new JSONObject().put("credits", credits).put("rewards", rewards);
    }

    /**
     * The user's rewards by the vendors' rules of data.json's "rewards", from their orders that
     * were not cancelled; earned credit goes to credits (when given).
     */
    static JSONArray rewards(StubServer server, int uid, JSONArray credits) throws Exception
    {
        JSONObject rules = server.m_data.getJSONObject("rewards");
        JSONArray orders = userOrders(server, uid);
        JSONArray result = new JSONArray();
        for (java.util.Iterator<String> vendors = rules.keys(); vendors.hasNext(); )
        {
            String vendor = vendors.next();
            int iVendorID = Integer.parseInt(vendor);
            int iUnits = 0;
            int iRedeemed = 0;
            double dSpent = 0;
            double dCreditUsed = 0;
            for (int i = 0; i < orders.length(); i++)
            {
                JSONObject order = orders.getJSONObject(i);
                JSONObject location = StubServer.findByID(server.m_data.getJSONArray("locations"), order.optInt("location_id"));
                if (order.optInt("status", 0) > 4 || location == null || location.optInt("vendor_id") != iVendorID)
                    continue;
                double dItems = 0;
                JSONArray items = order.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++)
                {
                    JSONObject item = items.getJSONObject(j);
                    if (item.optDouble("reward_discount", 0) > 0)
                        iRedeemed++;
                    else
                        iUnits += item.optInt("quantity", 1);
                    dItems += item.optDouble("item_price", 0) * item.optInt("quantity", 1);
                }
                dSpent += order.optDouble("item_total", dItems);
                dCreditUsed += order.optDouble("credit_total", 0);
            }

            JSONArray vendorRules = rules.getJSONArray(vendor);
            for (int i = 0; i < vendorRules.length(); i++)
            {
                JSONObject rule = vendorRules.getJSONObject(i);
                JSONObject reward = new JSONObject(rule.toString()).put("vendor_id", iVendorID);
                double dTarget = rule.optDouble("target", 0);
                switch (rule.getInt("type"))
                {
                    case 1:
                        reward.put("balance", iUnits / (int) dTarget - iRedeemed);
                        reward.put("progress", iUnits % (int) dTarget);
                        break;
                    case 2:
                    {
                        double dEarned = Math.floor(dSpent / dTarget) * rule.getDouble("reward_value");
                        reward.put("progress", dSpent - Math.floor(dSpent / dTarget) * dTarget);
                        if (dEarned > 0 && credits != null)
                            credits.put(new JSONObject()
                                    .put("type", 1)
                                    .put("vendor_id", iVendorID)
                                    .put("companyname", rule.optString("companyname"))
                                    .put("note", rule.optString("note"))
                                    .put("image", rule.optString("image"))
                                    .put("balance", Math.max(0, dEarned - dCreditUsed)));
                        break;
                    }
                    case 3:
                        reward.put("balance", Math.floor(dSpent * rule.optDouble("points_per_dollar", 1)));
                        break;
                }
                result.put(reward);
            }
        }
        return result;
    }
}
