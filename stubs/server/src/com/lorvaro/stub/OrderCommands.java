package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The stub server's commands for orders (see StubServer).
 */
class OrderCommands
{
    static void register(StubServer server)
    {
        // coupon check: code=<code>&lid=<location id>&total=<item total before discounts>
        server.register("cc", request -> checkCoupon(server, request));
    }

    /**
     * The coupon of that code (any case) when it may be used at the location for that item
     * total: {"coupon": {code, type, value, max}}, else the reason as an error.
     */
    private static JSONObject checkCoupon(StubServer server, StubServer.Request request) throws Exception
    {
        String strCode = request.param("code") == null ? "" : request.param("code").trim();
        JSONArray coupons = server.m_data.optJSONArray("coupons");
        JSONObject coupon = null;
        for (int i = 0; coupons != null && i < coupons.length(); i++)
        {
            if (coupons.getJSONObject(i).optString("code").equalsIgnoreCase(strCode))
                coupon = coupons.getJSONObject(i);
        }
        if (coupon == null || strCode.isEmpty())
            return StubServer.error("The coupon code you entered is not valid.");

        boolean bLocation = false;
        JSONArray locations = coupon.optJSONArray("location_ids");
        for (int i = 0; locations != null && i < locations.length(); i++)
        {
            if (locations.optInt(i) == request.intParam("lid", 0))
                bLocation = true;
        }
        if (!bLocation)
            return StubServer.error("This coupon is not valid at this location.");

        double dMinimum = coupon.optDouble("min_item_total", 0);
        if (request.doubleParam("total", 0) < dMinimum)
            return StubServer.error(String.format(Locale.US, "This coupon requires an order of at least $%.2f.", dMinimum));

        JSONObject reply = new JSONObject();
        reply.put("code", coupon.getString("code"));
        reply.put("type", coupon.optInt("type", 1));
        reply.put("value", coupon.optDouble("value", 0));
        reply.put("max", coupon.optDouble("max", 0));
        return new JSONObject().put("coupon", reply);
    }
}
