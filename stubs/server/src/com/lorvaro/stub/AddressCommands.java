package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub server's commands for addresses (see StubServer): the user's saved delivery addresses
 * (state "addresses", each with the "uid" of its user), placed by the search areas of data.json;
 * each location's local delivery choice tree ("local_delivery", keyed by location id); and the
 * shipping methods ("shipping_methods") priced for a cart and an address.
 */
class AddressCommands
{
    static void register(StubServer server)
    {
        server.register("al", request -> addresses(server, request.uid));
        server.register("aa", request -> add(server, request));
        server.register("ar", request ->
        {
            JSONArray all = server.state("addresses");
            for (int i = all.length() - 1; i >= 0; i--)
            {
                JSONObject address = all.getJSONObject(i);
                if (address.getInt("uid") == request.uid && address.getInt("id") == request.intParam("id", 0))
                    all.remove(i);
            }
            return addresses(server, request.uid);
        });
        server.register("lc", request ->
        {
            JSONObject choices = server.m_data.optJSONObject("local_delivery") == null ? null : server.m_data.getJSONObject("local_delivery").optJSONObject(request.param("l"));
            if (choices == null)
                return StubServer.error("This location does not offer local delivery.");
            return new JSONObject().put("choices", choices);
        });
        server.register("sm", request -> shippingMethods(server, request));
    }

    /**
     * The user's addresses: {"addresses": [...]}.
     */
    private static JSONObject addresses(StubServer server, int uid) throws Exception
    {
        JSONArray list = new JSONArray();
        JSONArray all = server.state("addresses");
        for (int i = 0; i < all.length(); i++)
        {
            if (all.getJSONObject(i).getInt("uid") == uid)
                list.put(all.getJSONObject(i));
        }
        return new JSONObject().put("addresses", list);
    }

    /**
     * Saves an address at the centre of the search area holding its ZIP code, or else its city
     * and state; an address that no area holds is refused.
     */
    private static JSONObject add(StubServer server, StubServer.Request request) throws Exception
    {
        String zip = request.param("zip") == null ? "" : request.param("zip").trim();
        String city = request.param("city") == null ? "" : request.param("city").trim();
        String state = request.param("state") == null ? "" : request.param("state").trim();

        JSONObject found = null;
        JSONArray areas = server.m_data.getJSONArray("areas");
        for (int i = 0; i < areas.length() && found == null; i++)
        {
            JSONObject area = areas.getJSONObject(i);
            for (int j = 0; j < area.getJSONArray("zip").length(); j++)
            {
                if (area.getJSONArray("zip").getString(j).equals(zip))
                    found = area;
            }
            if (zip.isEmpty() && area.getString("city").equalsIgnoreCase(city) && area.getString("state").equalsIgnoreCase(state))
                found = area;
        }
        if (found == null)
            return StubServer.error("We could not find this address. Please check the city, state and ZIP code.");

        JSONArray all = server.state("addresses");
        JSONObject address = new JSONObject();
        address.put("id", StubServer.nextID(all));
        address.put("uid", request.uid);
        for (String key : new String[]{"name", "address1", "address2", "city", "state", "zip", "phone", "note"})
            address.put(key, request.param(key) == null ? "" : request.param(key).trim());
        address.put("x", found.getDouble("x"));
        address.put("y", found.getDouble("y"));
        all.put(address);
        return addresses(server, request.uid).put("id", address.getInt("id"));
    }

    /**
     * Each shipping method priced for the cart (q items) sent from location l to the user's
     * address a: base + per_item x items + per_mile x miles.
     */
    private static JSONObject shippingMethods(StubServer server, StubServer.Request request) throws Exception
    {
        JSONObject address = null;
        JSONArray all = server.state("addresses");
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject a = all.getJSONObject(i);
            if (a.getInt("uid") == request.uid && a.getInt("id") == request.intParam("a", 0))
                address = a;
        }
        if (address == null)
            return StubServer.error("Please select a shipping address.");

        JSONObject location = StubServer.findByID(server.m_data.getJSONArray("locations"), request.intParam("l", 0));
        double dMiles = 0;
        if (location != null)
        {
            double dLat = Math.toRadians(address.getDouble("x") - location.getDouble("x"));
            double dLon = Math.toRadians(address.getDouble("y") - location.getDouble("y"));
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(location.getDouble("x"))) * Math.cos(Math.toRadians(address.getDouble("x"))) * Math.pow(Math.sin(dLon / 2), 2);
            dMiles = 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }

        JSONArray methods = new JSONArray();
        JSONArray data = server.m_data.getJSONArray("shipping_methods");
        for (int i = 0; i < data.length(); i++)
        {
            JSONObject m = data.getJSONObject(i);
            double dPrice = m.optDouble("base", 0) + m.optDouble("per_item", 0) * request.intParam("q", 0) + m.optDouble("per_mile", 0) * dMiles;
            methods.put(new JSONObject().put("id", m.getString("id")).put("name", m.getString("name")).put("note", m.optString("note")).put("price", Math.round(dPrice * 100) / 100.0));
        }
        return new JSONObject().put("methods", methods);
    }
}
