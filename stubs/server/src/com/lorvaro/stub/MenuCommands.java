package com.lorvaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The stub server's commands for menus (see StubServer).
 *
 * gm (lid=): the location, its menus ("menus" with location_id) and, from its vendor's catalogue
 * ("menu_catalogs" keyed by vendor_id), the categories with the items those menus list, the
 * ingredients, their categories and their groups, and the location's order types ("order_types").
 */
class MenuCommands
{
    static void register(StubServer server)
    {
        server.register("gm", request -> getMenu(server, request));
    }

    private static JSONObject getMenu(StubServer server, StubServer.Request request) throws Exception
    {
        JSONObject location = StubServer.findByID(server.m_data.getJSONArray("locations"), request.intParam("lid", 0));
        if (location == null)
            return StubServer.error("This location could not be found.");

        JSONArray menus = new JSONArray();
        Set<Integer> itemIDs = new HashSet<>();
        JSONArray allMenus = server.m_data.getJSONArray("menus");
        for (int i = 0; i < allMenus.length(); i++)
        {
            JSONObject menu = allMenus.getJSONObject(i);
            if (menu.optInt("location_id") != location.getInt("id"))
                continue;
            menus.put(menu);
            JSONArray items = menu.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++)
                itemIDs.add(items.getInt(j));
        }
        JSONObject catalog = server.m_data.getJSONObject("menu_catalogs").optJSONObject(String.valueOf(location.optInt("vendor_id")));
        if (menus.length() == 0 || catalog == null)
            return StubServer.error("This location has no menu at the moment.");

        JSONObject reply = new JSONObject();
        reply.put("location", location);
        reply.put("menus", menus);
        reply.put("menu", listedOnly(catalog.getJSONArray("categories"), itemIDs));
        reply.put("ingredients", catalog.optJSONArray("ingredients"));
        reply.put("ingredient_categories", catalog.optJSONArray("ingredient_categories"));
        reply.put("groups", catalog.optJSONArray("groups"));
        reply.put("order_types", server.m_data.getJSONObject("order_types").optJSONObject(String.valueOf(location.getInt("id"))));
        return reply;
    }

    /**
     * The rows (items, and categories holding rows) with only the items listed; a category left
     * without items is dropped.
     */
    private static JSONArray listedOnly(JSONArray rows, Set<Integer> itemIDs) throws Exception
    {
        JSONArray kept = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++)
        {
            JSONObject row = rows.getJSONObject(i);
            if (row.has("id"))
            {
                if (itemIDs.contains(row.getInt("id")))
                    kept.put(row);
            }
            else
            {
                JSONArray items = listedOnly(row.optJSONArray("items"), itemIDs);
                if (items.length() > 0)
                    kept.put(new JSONObject(row.toString()).put("items", items));
            }
        }
        return kept;
    }
}
