package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stub server's commands for locations (see StubServer): nearby locations by distance ("gn"),
 * the user's recent locations ("gr"), one location ("gl"), a search area ("ls") and location
 * images ("im").
 */
class LocationCommands
{
    static void register(StubServer server)
    {
        server.register("gn", r -> nearby(server, r));
        server.register("gr", r -> recent(server, r));
        server.register("gl", r -> location(server, r));
        server.register("ls", r -> searchArea(server, r));
        server.register("im", r -> image(r));
    }

    /**
     * A copy of the location as the app gets it, with "open" computed from today's hours in the
     * machine's local time.
     */
    static JSONObject forApp(JSONObject location) throws Exception
    {
        JSONObject o = new JSONObject(location.toString());
        LocalDateTime now = LocalDateTime.now();
        JSONObject hours = o.optJSONObject("hours");
        JSONArray today = hours == null ? null : hours.optJSONArray(String.valueOf(now.getDayOfWeek().getValue()));
        String strNow = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        o.put("open", today != null && strNow.compareTo(today.getString(0)) >= 0 && strNow.compareTo(today.getString(1)) <= 0);
        return o;
    }

    static JSONObject findLocation(StubServer server, int id)
    {
        return StubServer.findByID(server.m_data.optJSONArray("locations"), id);
    }

    /**
     * Great-circle distance in feet.
     */
    static double distanceFt(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 3.28084;
    }

    /**
     * Every location, nearest first to x (latitude) / y (longitude) when they are given, with the
     * range within which the app lists them at once.
     */
    static JSONObject nearby(StubServer server, StubServer.Request r) throws Exception
    {
        double x = r.doubleParam("x", 0), y = r.doubleParam("y", 0);
        JSONArray locations = server.m_data.getJSONArray("locations");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++)
            list.add(forApp(locations.getJSONObject(i)));
        if (x != 0 && y != 0)
            list.sort((a, b) -> Double.compare(distanceFt(x, y, a.optDouble("x"), a.optDouble("y")), distanceFt(x, y, b.optDouble("x"), b.optDouble("y"))));
        return new JSONObject().put("nearby", new JSONArray(list))
                .put("close_range", server.m_data.getJSONObject("nearby_settings").getInt("close_range"));
    }

    /**
     * The locations of the user's orders, latest order first, and the user's rewards at their
     * vendors.
     */
    static JSONObject recent(StubServer server, StubServer.Request r) throws Exception
    {
        JSONArray orders = server.state("orders");
        JSONArray recent = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        Set<Integer> vendors = new HashSet<>();
        for (int i = orders.length() - 1; i >= 0 && r.uid > 0; i--)
        {
            JSONObject order = orders.getJSONObject(i);
            JSONObject location = findLocation(server, order.optInt("location_id"));
            if (order.optInt("uid") == r.uid && location != null && seen.add(location.getInt("id")))
            {
                recent.put(forApp(location));
                vendors.add(location.getInt("vendor_id"));
            }
        }
        JSONArray rewards = new JSONArray();
        JSONArray all = server.state("rewards");
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject reward = all.getJSONObject(i);
            if (reward.optInt("uid") == r.uid && vendors.contains(reward.optInt("vendor_id")))
                rewards.put(reward);
        }
        return new JSONObject().put("recent", recent).put("rewards", rewards);
    }

    static JSONObject location(StubServer server, StubServer.Request r) throws Exception
    {
        JSONObject location = findLocation(server, r.intParam("lid", 0));
        if (location == null)
            return StubServer.error("This location is no longer available.");
        return new JSONObject().put("location", forApp(location));
    }

    /**
     * A search area from a ZIP code or a city with or without its state ("Springfield, IL").
     */
    static JSONObject searchArea(StubServer server, StubServer.Request r) throws Exception
    {
        String s = r.param("s") == null ? "" : r.param("s").trim();
        String strCity = s.replaceAll("[\\s,]+", " ").toLowerCase();
        JSONArray areas = server.m_data.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++)
        {
            JSONObject area = areas.getJSONObject(i);
            String strName = area.getString("city").toLowerCase();
            boolean bZIP = false;
            for (int z = 0; z < area.getJSONArray("zip").length(); z++)
                bZIP |= area.getJSONArray("zip").getString(z).equals(s);
            if (bZIP || strCity.equals(strName) || strCity.equals(strName + " " + area.getString("state").toLowerCase()))
                return new JSONObject().put("name", bZIP ? s : area.getString("name")).put("x", area.getDouble("x")).put("y", area.getDouble("y"));
        }
        return StubServer.error("We could not find \"" + s + "\". Please enter a City and State or Zip that we serve.");
    }

    /**
     * The image of the given name (n) from the images folder beside data.json.
     */
    static JSONObject image(StubServer.Request r) throws Exception
    {
        File file = new File("stubs/server/images", String.valueOf(r.param("n")));
        if (!file.isFile())
            return StubServer.error("No image " + r.param("n"));
        return new JSONObject().put("content_type", "image/png").put("content", Files.readAllBytes(file.toPath()));
    }
}
