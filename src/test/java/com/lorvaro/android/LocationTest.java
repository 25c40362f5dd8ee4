/*
 * Tests of the locations screens against the stub server's four locations. Location fixes are
 * simulated through the shadow LocationManager after allowLocation and openList. The list is read
 * back as the location names that begin visible texts, in screen order. Requests are counted by
 * command prefix in the server's log. The tests cover a GPS fix and a search area, filters, the
 * map, pull to refresh, lists gone stale, and single-location mode. They also rebuild the activity
 * from saved state and send it broadcasts before its screen exists.
 */
package com.lorvaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Locations: the list of recent and nearby locations from a GPS fix or a search area, name search,
 * filters, map, pull to refresh and single-location mode, with the stub server.
 */
@Config(qualifiers = "h1600dp")
public class LocationTest extends AppTest
{
    /**
     * Names as the stub server's locations carry them. listed() recognises only these four.
     */
    private static final String DOWNTOWN = "Lorvaro Kitchen Downtown";
    private static final String WESTSIDE = "Lorvaro Kitchen Westside";
    private static final String CAMPUS = "Campus Grill";
    private static final String HARBOR = "Harbor Fish House";

    private LocationManager locationManager()
    {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The app may use the device's location, which is on.
     */
    private void allowLocation()
    {
        // Grants both location permissions and turns location and GPS on. Without this the list
        // shows its disabled message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void sendFix(double dLatitude, double dLongitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(dLatitude);
        location.setLongitude(dLongitude);
        shadowOf(locationManager()).simulateLocation(location);
    }

    private void openList()
    {
        launch();
        activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false);
        waitForScreen(R.id.order_locations);
    }

    /**
     * Opens the list with a fix in Springfield and every location within the close range.
     */
    private void openFullList() throws Exception
    {
        allowLocation();
        // A close range this large puts every stub location within range of the fix.
        server.m_data.getJSONObject("nearby_settings").put("close_range", 100000000);
        openList();
        sendFix(39.7817, -89.6501);
        waitForListed(DOWNTOWN, WESTSIDE, CAMPUS, HARBOR);
    }

    /**
     * The names of the locations the screen lists, in order.
     */
    private List<String> listed()
    {
        List<String> names = new ArrayList<>();
        for (String text : visibleTexts())
        {
            for (String name : new String[]{DOWNTOWN, WESTSIDE, CAMPUS, HARBOR})
            {
                // A row's text starts with the name followed by a line break, so texts that are
                // only a name are not counted. A location shown in two sections is listed twice.
                if (text.startsWith(name + "\n") || text.startsWith(name + "\r"))
                    names.add(name);
            }
        }
        return names;
    }

    private void waitForListed(String... names)
    {
        // The lists must match exactly: same names, same order, same count.
        waitFor("list " + Arrays.toString(names), () -> listed().equals(Arrays.asList(names)));
    }

    private int sent(String strCommand)
    {
        int n = 0;
        for (String entry : server.log())
        {
            // Log entries start with the command and "?", for example "gn?uid=7&…".
            if (entry.startsWith(strCommand + "?"))
                n++;
        }
        return n;
    }

    /**
     * Clicks the row of the screen's list that shows a text starting so.
     */
    private void clickRow(String start)
    {
        RecyclerView table = (RecyclerView) view(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++)
        {
            // Clicks the first row with a descendant whose text starts with the given start; the
            // row itself is clicked, not the text view.
            if (hasText(table.getChildAt(i), start))
            {
                table.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + start + " on " + describeScreen());
    }

    private static boolean hasText(View v, String start)
    {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start))
            return true;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                if (hasText(((ViewGroup) v).getChildAt(i), start))
                    return true;
            }
        }
        return false;
    }

    private void clickText(String text)
    {
        // Finds the first view whose text is exactly the given one, depth-first and regardless of
        // visibility, and clicks that view.
        View found = findText(screen().getView(), text);
        if (found == null || !found.performClick())
            throw new AssertionError("no button " + text + " on " + describeScreen());
        settle();
    }

    private static View findText(View v, String text)
    {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void searchArea(String text)
    {
        // Goes through the change button to the area search screen, types the text and searches.
        // Callers wait for the outcome themselves.
        click(R.id.change);
        waitForScreen(R.id.first_time_location);
        type(R.id.search_text, text);
        click(R.id.search_button);
    }

    @Test
    public void listShowsRecentAndNearbyNearestFirstFromGpsFix() throws Exception
    {
        allowLocation();
        // Only user 7's order counts. Its location heads the list under "Recent Orders", and user
        // 8's order adds nothing.
        server.state("orders").put(new JSONObject().put("uid", 7).put("location_id", 4));
        server.state("orders").put(new JSONObject().put("uid", 8).put("location_id", 2));
        launch();
        // Set before navigating, so the nearby request carries uid=7.
        activity.setInt("uid", 7);
        activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false);
        waitForScreen(R.id.order_locations);
        assertTrue(visibleTexts().contains("Finding Locations Near You..."));

        // a fix in Champaign: the campus is near, the others more than 5 miles away
        sendFix(40.1164, -88.2434);
        waitForListed(HARBOR, CAMPUS);
        assertTrue(visibleTexts().contains("Recent Orders"));
        // The request carries the fix's latitude as x and longitude as y.
        assertTrue(server.log().stream().anyMatch(e -> e.startsWith("gn?uid=7&") && e.endsWith("&x=40.1164&y=-88.2434")));

        clickText("Show locations more than 5 miles away...");
        // Showing the farther locations lists the recent location a second time, in the nearby
        // part.
        waitForListed(HARBOR, CAMPUS, DOWNTOWN, WESTSIDE, HARBOR);
        waitFor("the location images", () -> activity.isImageInCache("location3.png") && activity.isImageInCache("location4.png"));
    }

    @Test
    public void recentRowOfZeroPointsShowsNoOtherBalance() throws Exception
    {
        // the lunch card is the only reward downtown: ten items earn one
        server.m_data.getJSONObject("rewards").getJSONArray("1").remove(1);
        server.state("orders").put(new JSONObject().put("uid", 7).put("location_id", 3));
        // Ten items at location 1 earn the one reward of its lunch card.
        server.state("orders").put(new JSONObject().put("uid", 7).put("location_id", 1).put("items", new JSONArray().put(new JSONObject().put("quantity", 10))));
        launch();
        activity.setInt("uid", 7);
        activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false);
        waitForScreen(R.id.order_locations);
        waitFor("the reward", () -> visibleTexts().contains("You have 1 reward available"));

        // the downtown row's holder bound again for the campus row
        RecyclerView table = (RecyclerView) view(R.id.table);
        order_locations.tableAdapter adapter = (order_locations.tableAdapter) table.getAdapter();
        // A fresh holder is bound to the row with a balance and then rebound to the campus row
        // with zero points. The balance views must be hidden again.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(table, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.balanceLayout).getVisibility());
        adapter.bindViewHolder(holder, 2);
        assertTrue(hasText(holder.itemView, CAMPUS));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.balanceLayout).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.balance_divider).getVisibility());
    }

    @Test
    public void listShowsNearbyFromSearchArea()
    {
        launch();
        activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false);
        waitForScreen(R.id.order_locations);

        // The server answers with the area's display name, which the screen shows and the app
        // stores as search_area.
        searchArea("springfield il");
        waitForScreen(R.id.order_locations);
        waitForListed(DOWNTOWN, WESTSIDE);
        assertTrue(visibleTexts().contains("Springfield, IL"));
        assertEquals("Springfield, IL", activity.getString("search_area"));
    }

    @Test
    public void searchAreaErrors()
    {
        openList();
        searchArea("");
        // An empty search is refused with a message before anything is found.
        assertEquals("Please enter your City and State or Zip!", dialogMessage());

        type(R.id.search_text, "Atlantis");
        click(R.id.search_button);
        // The server's error quotes the searched text. The app stays on the search screen and
        // stores no area.
        waitFor("the server's error", () -> dialogMessage() != null && dialogMessage().contains("\"Atlantis\""));
        assertEquals(R.id.first_time_location, destination());
        assertEquals(null, activity.getString("search_area"));
    }

    @Test
    public void nameSearchNarrowsListAndClearRestoresIt() throws Exception
    {
        openFullList();
        EditText search = (EditText) view(R.id.text_search);
        search.setText("kitchen");
        // The lower-case "kitchen" narrows the list to the two names containing "Kitchen".
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForListed(DOWNTOWN, WESTSIDE);

        click(R.id.button_clear_search);
        waitForListed(DOWNTOWN, WESTSIDE, CAMPUS, HARBOR);
    }

    @Test
    public void eachFilterNarrowsListAndClearingItRestoresIt() throws Exception
    {
        // the Westside location is closed every day, so that "open now" does not hang on the clock
        JSONObject westside = server.m_data.getJSONArray("locations").getJSONObject(1);
        westside.put("hours", new JSONObject());
        openFullList();

        // Each row holds the filter's label, then the locations expected while only that filter is
        // on.
        String[][] filters = {
                {"Pick-Up Ordering Available", DOWNTOWN, WESTSIDE, CAMPUS},
                {"Delivery Available", DOWNTOWN, CAMPUS},
                {"Curbside Takeaway Available", DOWNTOWN},
                {"Order From Table Available", DOWNTOWN, HARBOR},
                {"Open Right Now", DOWNTOWN, CAMPUS}};
        for (String[] filter : filters)
        {
            click(R.id.button_filter);
            waitForScreen(R.id.order_locations_filters);
            clickRow(filter[0]);
            click(R.id.button_apply);
            waitForScreen(R.id.order_locations);
            waitForListed(Arrays.copyOfRange(filter, 1, filter.length));
            // The badge counts the filters that are on: one here.
            assertEquals("1", ((TextView) view(R.id.filter_badge)).getText().toString());

            click(R.id.button_filter);
            waitForScreen(R.id.order_locations_filters);
            // Tapping the same row again turns the filter off, so the full list must return.
            clickRow(filter[0]);
            click(R.id.button_apply);
            waitForScreen(R.id.order_locations);
            waitForListed(DOWNTOWN, WESTSIDE, CAMPUS, HARBOR);
        }
    }

    @Test
    public void mapOpensOnceNearbyLocationsAreThere()
    {
        allowLocation();
        openList();
        // Before any fix, the map button leaves the list in place.
        click(R.id.map);
        assertEquals(R.id.order_locations, destination());

        sendFix(39.7817, -89.6501);
        waitForListed(DOWNTOWN, WESTSIDE);
        click(R.id.map);
        waitForScreen(R.id.order_locations_map);
        assertTrue(visibleTexts().contains("There aren't any locations in this map area."));

        click(R.id.back);
        waitForScreen(R.id.order_locations);
        waitForListed(DOWNTOWN, WESTSIDE);
    }

    @Test
    public void pullToRefreshReloadsNearby() throws Exception
    {
        openFullList();
        // The third stub location is renamed on the server, so a refreshed list shows the new
        // name.
        server.m_data.getJSONArray("locations").getJSONObject(2).put("name", "Campus Grill Express");

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
        assertTrue(visibleTexts().contains("Finding Locations Near You..."));
        sendFix(39.7817, -89.6501);
        waitFor("the new name", () -> visibleTexts().stream().anyMatch(t -> t.startsWith("Campus Grill Express")));
        // One nearby request came from opening the list and one from the refresh. The spinner must
        // be off afterwards.
        assertEquals(2, sent("gn"));
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void withoutPermissionListSaysSo()
    {
        openList();
        waitFor("the permission message", () -> visibleTexts().stream().anyMatch(t -> t.startsWith("Location Services have been disabled for this app.")));
        // Without permission no nearby request is sent.
        assertEquals(0, sent("gn"));
    }

    @Test
    public void withoutFixInTimeListSaysSo()
    {
        allowLocation();
        openList();
        // No fix is ever sent. Sixteen seconds of looper time let the app's wait for a fix run
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor("the no-fix message", () -> visibleTexts().stream().anyMatch(t -> t.startsWith("Your device's GPS did not return your current location.")));
        assertEquals(0, sent("gn"));
    }

    @Test
    public void nearbyFailureShowsRetry() throws Exception
    {
        allowLocation();
        // Without nearby_settings the nearby request fails. The settings are put back before the
        // retry, and the retry needs a new fix.
        JSONObject settings = (JSONObject) server.m_data.remove("nearby_settings");
        openList();
        sendFix(39.7817, -89.6501);
        waitFor("the retry row", () -> visibleTexts().contains("Retry"));

        server.m_data.put("nearby_settings", settings);
        click(R.id.retry);
        sendFix(39.7817, -89.6501);
        waitForListed(DOWNTOWN, WESTSIDE);
    }

    @Test
    public void outdatedListsAreFetchedAgain() throws Exception
    {
        openFullList();
        // The other list is fetched once when the list opens.
        assertEquals(1, sent("gr"));
        click(R.id.button_filter);
        waitForScreen(R.id.order_locations_filters);
        // A last refresh at the epoch makes the lists stale, so returning from the filters fetches
        // both of them again.
        activity.m_dateLastStoreRefresh = new Date(0);
        click(R.id.back);
        waitForScreen(R.id.order_locations);
        sendFix(39.7817, -89.6501);
        waitFor("the lists again", () -> sent("gr") == 2 && sent("gn") == 2);
        waitForListed(DOWNTOWN, WESTSIDE, CAMPUS, HARBOR);
    }

    /**
     * Sends the app to the background and makes it again from its saved state, as the system does
     * after ending it; the screen in front is back, not yet with its view. Returns the state to
     * finish the start with.
     */
    private Bundle recreated()
    {
        Bundle state = new Bundle();
        // The state is saved before the old activity is destroyed. The new activity is only
        // created from it; start, postCreate, resume and visible are left to the caller.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create(state);
        activity = controller.get();
        return state;
    }

    @Test
    public void pictureArrivingBeforeTheListIsBuiltIsTakenLater()
    {
        openList();
        Bundle state = recreated();
        // The picture's broadcast reaches the new activity before the list screen has a view. The
        // screen must still come up and show its usual permission message.
        activity.broadcast(new Intent("server").putExtra("image", "location1.png"));

        controller.start().postCreate(state).resume().visible();
        waitForScreen(R.id.order_locations);
        waitFor("the permission message", () -> visibleTexts().stream().anyMatch(t -> t.startsWith("Location Services have been disabled for this app.")));
    }

    /**
     * A single-location app, on its screen, while the server cannot answer nearby; returns the
     * server's nearby settings, taken away.
     */
    private JSONObject openSingleLocation()
    {
        // Without nearby_settings the nearby request fails, which leaves the single-location
        // screen on its retry row.
        JSONObject settings = (JSONObject) server.m_data.remove("nearby_settings");
        launch();
        // Set before navigating, so the locations entry leads to the single-location screen.
        activity.m_iSingleLocationID = 3;
        activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, false);
        waitForScreen(R.id.order_single_location);
        return settings;
    }

    @Test
    public void singleLocationAppGoesStraightToIt() throws Exception
    {
        openSingleLocation();
        // Opening the screen sends exactly one nearby request, and the retry sends a second.
        assertEquals(1, sent("gn"));

        waitFor("the retry row", () -> visibleTexts().contains("Retry"));
        click(R.id.retry);
        assertEquals(2, sent("gn"));
    }

    @Test
    public void singleLocationNotFoundBeforeItsScreenIsBuiltShowsRetry() throws Exception
    {
        JSONObject settings = openSingleLocation();
        waitFor("the retry row", () -> visibleTexts().contains("Retry"));

        // the app made again knows no single location
        server.m_data.put("nearby_settings", settings);
        Bundle state = recreated();
        // A nearby answer with no locations is broadcast before the rebuilt screen has its view.
        // The screen must still end on its retry row.
        activity.broadcast(new Intent("server").putExtra("gln", true).putExtra("json", "{\"nearby\": []}"));

        controller.start().postCreate(state).resume().visible();
        waitForScreen(R.id.order_single_location);
        waitFor("the retry row", () -> visibleTexts().contains("Retry"));
    }
}
