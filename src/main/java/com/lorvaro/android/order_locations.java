/*
 * Shows the ordering start screen as a scrollable list: a "Recent Orders" section followed by a
 * nearby-locations section, with search, filter, map and swipe-to-refresh controls. The host
 * activity sends load results, timeouts, errors and image arrivals through recieveBroadcast, which
 * replays them on the UI thread into m_RefreshReceiver. The receiver stores the arrays and flags
 * on MainActivity or in this fragment, then asks tableAdapter to rebuild. The adapter flattens
 * both arrays into typed row objects, keeping only the stores isStoreIncluded accepts and holding
 * back distant ones behind a "show more" link. onCreateView must run first, because the receiver
 * and onResume use views and the adapter it creates.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class order_locations extends Fragment {
    /**
     * Codes stored under "row_type" in each row object and returned directly as RecyclerView view
     * types. A row with no "row_type" reads as 0, which onCreateViewHolder sends to its default
     * branch and inflates as a "Recent Orders" header.
     */
    private static final int ROW_TYPE_UNKNOWN = 0, ROW_TYPE_RECENT = 1;
    private static final int ROW_TYPE_NEARBY = 2;
    private static final int ROW_TYPE_RECENT_HEADER = 3;
    private static final int ROW_TYPE_NEARBY_HEADER = 4;
    private static final int ROW_TYPE_NEARBY_EMPTY = 5;
    private static final int ROW_TYPE_NEARBY_WORKING = 6;
    private static final int ROW_TYPE_NEARBY_SHOWALL = 7;
    private static final int ROW_TYPE_NEARBY_RETRY = 8;

    /**
     * Host activity that owns the shared state this screen reads and writes: the recent and nearby
     * arrays, rewards, filter flags, the name filter, GPS and search-area coordinates, and
     * navigation.
     */
    private MainActivity m_activity;
    private NavButtons m_navButtons;
    /**
     * Count of the five boolean filters that are set, taken once in onCreateView. Whenever it is
     * above zero, rebuildItemsArray leaves out the recent section.
     */
    private int m_iFilters;
    private Button m_buttonClear;
    private AppCompatImageButton m_buttonMap;
    private RecyclerView m_table;
    private tableAdapter m_tableAdapter;
    private SwipeRefreshLayout m_refresh;
    private View m_view;
    /**
     * Set once the recent array is held, either from a response or from a cached array at
     * creation. onResume checks it before looking for expired locations, and the empty-message
     * cell uses it to show its progress bar.
     */
    private boolean m_bRefreshedRecent = false;
    /**
     * True once a nearby search has finished, even if it returned no array. When no nearby array
     * exists, buildItemArray uses this flag to choose between the empty-message row and the
     * "working" row.
     */
    private boolean m_bRefreshedNearby = false;
    /**
     * When set, buildItemArray replaces the whole nearby section with a single retry row.
     */
    private boolean m_bNearbyError = false;

    /**
     * Handles one intent from the activity in a fixed order. A successful menu intent
     * short-circuits everything. The "gln" extra stops the swipe indicator. Then exactly one
     * branch runs: location timeout, permission error, or payload/error. Every path that sets
     * bChange ends in one rebuild from the activity's current arrays.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bError = intent.getBooleanExtra("error", false);
            boolean bGLN = intent.getBooleanExtra("gln", false);
            boolean bChange = false;
            String json;

            // Checked first so a successful menu load only hides the progress overlay and moves on
            // to the menu, with no table rebuild.
            if (!bError && intent.getBooleanExtra("menu", false)) {
                m_activity.hideProgress();
                m_activity.doOrderMenu();
                return;
            }

            // The "gln" extra always forces a rebuild and ends the swipe-to-refresh spinner,
            // whatever else the intent carries.
            if (bGLN) {
                bChange = true;
                m_refresh.setRefreshing(false);
            }

            json = intent.getStringExtra("json");
            if (intent.getBooleanExtra("location_timeout", false)) {
                // An intent without "id" defaults to the current view ID, so it counts as meant
                // for this screen. Timeouts for any other view are ignored.
                int id = intent.getIntExtra("id", m_activity.m_nav.m_iViewID);

                if (id == m_activity.m_nav.m_iViewID) {
                    if (!m_bRefreshedNearby) {
                        bChange = true;
                        // If we can't get GPS or they search by ZIP, we can't get the nearby locations.
                        if ((m_activity.m_dGPS_LastX != 0 && m_activity.m_dGPS_LastY != 0) || (m_activity.m_dSearchArea_GPS_X != 0 && m_activity.m_dSearchArea_GPS_Y != 0)) {
                            m_activity.getNearbyLocations();
                        } else {
                            // With no usable coordinates, nearby is marked finished. The rebuild
                            // below then shows the empty-message row instead of the working row,
                            // and that message explains the missing location.
                            m_bRefreshedNearby = true;
                        }
                    }
                }
            }
            else if (intent.getBooleanExtra("location_permission_error", false)) {
                // A refused location permission also counts as a finished nearby search with no
                // array. The empty-message cell then picks its wording from the location-services
                // checks in onCreateViewHolder.
                m_bRefreshedNearby = true;
                bChange = true;
            }
            else {
                String image_name = intent.getStringExtra("image");

                // Image arrivals only refresh the affected rows and return without rebuilding the
                // table. Before the adapter exists there are no rows; it finds the image when built.
                if (image_name != null) {
                    if (m_tableAdapter != null)
                        m_tableAdapter.updateImage(image_name);
                    return;
                }

                if (!intent.getBooleanExtra("error", false)) {
                    if (json != null) {
                        JSONObject jsonObject = Helpers.JSONObjectFromString(json);

                        if (jsonObject != null) {
                            // "recent" and "nearby" are read independently. A response may carry
                            // either one or both, and each array that is present replaces its own
                            // activity field, refresh time and flag.
                            JSONArray jsonArray = jsonObject.optJSONArray("recent");

                            if (jsonArray != null) {
                                // Rewards are replaced together with the recent list, so
                                // onBindViewHolder matches rewards from the same response. A
                                // response without "rewards" clears them to null.
                                m_activity.m_arrayRewards = jsonObject.optJSONArray("rewards");
                                m_bRefreshedRecent = true;
                                bChange = true;
                                m_activity.m_recent = jsonArray;
                                m_activity.m_dateLastStoreRefresh = new Date();
                            }

                            jsonArray = jsonObject.optJSONArray("nearby");
                            if (jsonArray != null) {
                                m_bNearbyError = false;
                                // Full opacity matters as well as enabling: the map click handler
                                // only navigates when alpha is exactly 1.0.
                                m_buttonMap.setAlpha(1.0f);
                                m_buttonMap.setEnabled(true);
                                m_activity.m_nearby = jsonArray;
                                m_activity.m_dateLastStoreRefresh = new Date();
                                bChange = true;
                                m_bRefreshedNearby = true;
                            }
                        }
                        else {
                            // A JSON string that cannot be parsed still forces a rebuild from the
                            // arrays already held. The rows then reflect the current flags.
                            bChange = true;
                        }
                    }
                    else {
                        bChange = true;
                    }
                    if (!bGLN) {
                        m_activity.hideProgress();
                    }
                }
                else if (intent.getBooleanExtra("glr", false)) {
                    m_activity.hideProgress();
                    bChange = true;
                }
                else if (intent.getBooleanExtra("menu", false)) {
                    // Hide the spinner
                    m_activity.hideProgress();
                    m_activity.doErrorDialog("There was a problem updating the menu", "Please check your Internet connection and try again", true, null);
                }
                else {
                    m_refresh.setRefreshing(false);
                    m_bRefreshedNearby = true;
                    m_bNearbyError = true;
                    bChange = true;
                }
            }

            // The adapter is null until onCreateView builds it. Data that arrives earlier is still
            // stored on the activity, and the adapter constructor picks it up from there.
            if (bChange && m_tableAdapter != null) {
                m_tableAdapter.rebuildItemsArray(m_activity.m_recent, m_activity.m_nearby);
            }
        }
    };

    /**
     * Called by the activity, possibly from a background thread. The work is posted to the UI
     * thread because the receiver touches views. If the fragment has no activity, the intent is
     * dropped.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        MainActivity activity;

        activity = (MainActivity)getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() { public void run() { m_RefreshReceiver.onReceive(context, intent); } } );
    }

    public void onStart() {
        super.onStart();
        // Restores m_activity if onStart runs before onCreateView has set it.
        if (m_activity == null) {
            m_activity = (MainActivity)getActivity();
        }
    }

    public void onStop() {
        super.onStop();
    }

    public void onResume() {
        super.onResume();
        // Only runs once recent data had loaded. If the activity reports that locations expired,
        // both loads restart and the table is rebuilt with null arrays. For example, with no error
        // flag the rows become just [nearby header, working row] until broadcasts arrive.
        if (m_bRefreshedRecent) {
            if (m_activity.expireOutdatedLocations()) {
                m_bRefreshedRecent = false;
                m_bRefreshedNearby = false;
                m_activity.showProgress("Finding Locations, Please Wait...");
                m_activity.getRecentLocations();
                m_activity.refreshNearbyLocations();
                m_tableAdapter.rebuildItemsArray(null, null);
            }
        }
    }

    /**
     * Enabling the map button here ignores its alpha. While nearby data is missing, the alpha
     * check inside its click handler still blocks navigation.
     */
    public void enableControls(boolean bEnable) {
        m_buttonMap.setEnabled(bEnable);
        m_table.setClickable(bEnable);
        m_navButtons.enableControls(bEnable);
    }

    /**
     * Hides the keyboard and drops focus and composing text from the search field. Toggling
     * focusable off and back on forces focus to leave while leaving the field tappable again.
     */
    private void dismissEditText() {
        EditText text;

        text = m_view.findViewById(R.id.text_search);

        MainActivity.hideKeyboard(m_activity);

        text.clearFocus();
        text.clearComposingText();
        text.setFocusableInTouchMode(false);
        text.setFocusable(false);
        text.setFocusableInTouchMode(true);
        text.setFocusable(true);
    }

    /**
     * Builds the view and wires every control before starting any loads. The adapter is created
     * last from whatever arrays the activity already holds, so m_buttonMap and m_refresh exist
     * before a broadcast can reach the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textViewBadge;

        m_activity = (MainActivity)getActivity();

        if (m_activity != null) {
            // Resetting order data and expiring old locations happen before the null checks on
            // m_recent and m_nearby further down, which decide what gets fetched.
            m_activity.resetOrderData(true);
            m_activity.expireOutdatedLocations();
        }

        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.fragment_order_locations, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_navButtons = new NavButtons(m_activity, this, NavButtons.NAV_BUTTONS_PARENT_TYPE_ORDER_LOCATIONS, m_view.findViewById(R.id.nav_buttons));

        textViewBadge = m_view.findViewById(R.id.filter_badge);
        // Counts the five filter flags. For example, with curbside and open set, the badge reads
        // "2". A count of 0 hides the badge.
        m_iFilters = 0;

        if (m_activity.m_bFilterCurbside)
            m_iFilters++;
        if (m_activity.m_bFilterDelivery)
            m_iFilters++;
        if (m_activity.m_bFilterDine)
            m_iFilters++;
        if (m_activity.m_bFilterPickup)
            m_iFilters++;
        if (m_activity.m_bFilterOpen)
            m_iFilters++;

        if (m_iFilters == 0)
            textViewBadge.setVisibility(View.GONE);
        else
            textViewBadge.setText(String.format(Locale.US, "%d", m_iFilters));

        m_refresh = m_view.findViewById(R.id.swipe_refresh);
        // Swipe-to-refresh drops only the nearby data and keeps the recent list. With
        // m_bRefreshedNearby cleared, the immediate rebuild shows the working row until the new
        // nearby broadcast arrives.
        m_refresh.setOnRefreshListener(() -> {
                m_bRefreshedNearby = false;
                m_activity.m_nearby = null;
                m_activity.m_dateLastStoreRefresh = null;
                m_tableAdapter.rebuildItemsArray(m_activity.m_recent, null);
                m_activity.refreshNearbyLocations();
            });

        m_buttonMap = m_view.findViewById(R.id.map);
        // The map button starts half-transparent and disabled. It becomes usable only when a
        // nearby array exists, here at creation or in the receiver.
        m_buttonMap.setAlpha(0.50f);
        m_buttonMap.setEnabled(false);

        Button buttonSearch = m_view.findViewById(R.id.button_search);
        buttonSearch.setOnClickListener(view -> {
                EditText textSearch = m_view.findViewById(R.id.text_search);
                InputMethodManager inputMethodManager;

                // The search button only focuses the field and opens the soft keyboard. Filtering
                // happens in the editor-action listener below.
                if (textSearch.requestFocus()) {
                    inputMethodManager = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(textSearch, 0);
                    }
                }
            });

        m_buttonClear = m_view.findViewById(R.id.button_clear_search);
        // The clear button stays VISIBLE but fully transparent so it can fade in. Whether it is
        // clickable follows whether the field has text.
        m_buttonClear.setAlpha(0.00f);
        m_buttonClear.setVisibility(View.VISIBLE);
        m_buttonClear.setOnClickListener(view -> {
                EditText textSearch = m_view.findViewById(R.id.text_search);
                // Emptying the field makes the TextWatcher fade the button out. Clearing the name
                // filter and rebuilding then restore the recent section, unless m_iFilters is
                // above zero.
                textSearch.setText("");
                m_activity.m_strFilterName = null;
                m_tableAdapter.rebuildItemsArray(m_activity.m_recent, m_activity.m_nearby);
                dismissEditText();
            });
        m_buttonClear.setClickable(false);

        Button buttonFilter = m_view.findViewById(R.id.button_filter);
        buttonFilter.setOnClickListener(view -> m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS_FILTERS, null, false));

        EditText editText = m_view.findViewById(R.id.text_search);
        editText.setSelectAllOnFocus(true);

        editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Only animates the clear button over 250 ms and toggles its clickability. Typing
                // alone never changes the list.
                public void afterTextChanged(Editable s) {
                    int length = s.length();

                    if (length == 0) {
                        m_buttonClear.setClickable(false);
                        m_buttonClear.animate().setDuration(250).alpha(0.0f);
                    }
                    else {
                        m_buttonClear.setClickable(true);
                        m_buttonClear.animate().setDuration(250).alpha(1.0f);
                    }
                }
        });

        editText.setOnEditorActionListener((v, actionId, event) -> {
                // The soft keyboard sends a null event with an action code, and only DONE or NEXT
                // apply the search. A hardware Enter arrives as IME_NULL with an event. Only its
                // key-down applies the search, and the key-up is consumed so the search does not
                // run twice.
                if (event == null) {
                    if (!(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
                        return false; // Let system handle all other null KeyEvents.
                    }
                }
                else if (actionId == EditorInfo.IME_NULL) {
                    // Capture *only* key down. Otherwise event repeats on key up.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                }
                else {
                    return false; // Let system handle all other non null KeyEvents.
                }

                // Empty text is stored as null, so rebuildItemsArray and isStoreIncluded both
                // treat it as having no name filter.
                m_activity.m_strFilterName = v.getText().toString();
                if (m_activity.m_strFilterName.length() == 0)
                    m_activity.m_strFilterName = null;
                // Covers submitting an empty field, which may leave the clear button faded in from
                // earlier typing.
                if (m_activity.m_strFilterName == null) {
                    m_buttonClear.clearAnimation();
                    if (m_buttonClear.getAlpha() > 0)
                        m_buttonClear.animate().setDuration(250).alpha(0.0f);
                }
                dismissEditText();

                m_tableAdapter.rebuildItemsArray(m_activity.m_recent, m_activity.m_nearby);

                return true;
            });

        m_table = m_view.findViewById(R.id.table); // Call before m_tableAdatper constructor, because m_table.setAdapter(m_tableAdapter);
        m_buttonMap.setOnClickListener(view -> {
                // Alpha 1.0 is set only once a nearby array exists, so this check stops navigation
                // while the map button is dimmed. Controls are disabled before navigating to block
                // repeated taps.
                if (m_buttonMap.getAlpha() == 1.0f) {
                    enableControls(false);
                    if (isAdded() && m_activity != null)
                        m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS_MAP, null, false);
                }
            });

        m_table = m_view.findViewById(R.id.table); // Call before m_tableAdatper constructor, because m_table.setAdapter(m_tableAdapter);

        // The blocking progress overlay appears only when recent data must be fetched. A cached
        // array is treated as already refreshed.
        if (m_activity.m_recent == null) {
            m_activity.showProgress("Finding Locations, Please Wait...");
            m_activity.getRecentLocations();
        }
        else {
            m_bRefreshedRecent = true;
        }

        // Cached nearby data enables the map button at once. Otherwise the receiver enables it
        // when the nearby array arrives.
        if (m_activity.m_nearby == null) {
            m_activity.refreshNearbyLocations();
        }
        else {
            m_bRefreshedNearby = true;
            m_buttonMap.setAlpha(1);
            m_buttonMap.setEnabled(true);
        }

        // The constructor builds the rows at once, so the table has content as soon as the adapter
        // is set.
        m_tableAdapter = new tableAdapter(m_activity.m_recent, m_activity.m_nearby);

        m_table.setAdapter(m_tableAdapter);

        // Controls stay disabled for 500 ms after creation and are re-enabled on the main thread.
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * Holds the flattened rows. Each row is a JSONObject with "row_type", plus "data" (the store
     * object) for location rows, "count" for the show-all row, and "image_set" once a bitmap was
     * bound. m_nearbyHidden keeps distant stores until showAllNearby moves them in.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items;
        List<JSONObject> m_nearbyHidden;

        /**
         * Walks every recent and nearby row that has not yet shown a bitmap. Any row whose store
         * image is now in the activity cache is refreshed, so onBindViewHolder fetches the bitmap
         * and marks "image_set". Rows already marked are skipped on later calls.
         */
        void updateImage(String name) {
            JSONObject item;
            JSONObject location;
            String image;

            for (int ix = 0; ix < m_items.size(); ix++) {
                item = m_items.get(ix);
                int rowType = getRowType(item);

                if (rowType == ROW_TYPE_RECENT || rowType == ROW_TYPE_NEARBY) {
                    location = item.optJSONObject("data");
                    if (location != null && !item.optBoolean("image_set", false)) {
                        image = location.optString("image");

                        if (m_activity.isImageInCache(image)) {
                            m_tableAdapter.notifyItemChanged(ix);
                        }
                    }
                }
            }
        }

        /**
         * Builds the rows during construction, so m_items is never null once the adapter exists.
         */
        private tableAdapter(JSONArray recentArray, JSONArray nearbyArray) {
            super();

            rebuildItemsArray(recentArray, nearbyArray);
        }

        /**
         * Any set filter or name text drops the recent section completely. For example, with
         * m_iFilters at 0 and the name "pizza", only the filtered nearby rows and their header
         * remain. The whole table is then redrawn.
         */
        void rebuildItemsArray(JSONArray recentArray, JSONArray nearbyArray) {
            buildItemArray(((m_iFilters > 0 || m_activity.m_strFilterName != null) ? null : recentArray), nearbyArray);
            notifyDataSetChanged();
        }

        /**
         * Compares a new row with the row at the same position in an old list. If the position is
         * past the end, it reports an insertion. If the row types match, it reports a change only
         * when the "data" objects differ by identity or only one exists. Rows of different types
         * produce no notification. Content is never compared, only object references.
         */
        private void notifyItemUpdate(List<JSONObject> items, int position, JSONObject item) {
            if (items != null && items.size() > position) {
                JSONObject itemOriginal;
                JSONObject dataNew;
                JSONObject dataOriginal;

                itemOriginal = items.get(position);

                if (item.optInt("row_type") == itemOriginal.optInt("row_type")) {
                    dataNew = item.optJSONObject("data");
                    dataOriginal = itemOriginal.optJSONObject("data");

                    if (dataNew != null && dataOriginal != null) {
                        if (dataNew == dataOriginal) {
                            return;
                        }

                        notifyItemChanged(position);
                    }
                    else if (dataNew != null || dataOriginal != null) {
                        notifyItemChanged(position);
                    }
                }
            }
            else {
                notifyItemInserted(position);
            }
        }

        /**
         * Tests are applied in this order: the name filter as a case-insensitive substring, then a
         * "services" object must exist, then the open filter, then the service filters. For
         * example, the filter "main" matches "Main Street" because "MAIN STREET" contains "MAIN".
         */
        private boolean isStoreIncluded(JSONObject store) {
            boolean bInclude = false;
            JSONObject services;
            double dX, dY;
            double dLatitude, dLongitude;
            String strName;
            String strFilterName;

            if (m_activity.m_strFilterName == null || m_activity.m_strFilterName.length() <= 0) {
                // No filter restriction on the name;
            }
            else {
                strFilterName = m_activity.m_strFilterName.toUpperCase();
                strName = store.optString("name", "").toUpperCase();
                if (strName.length() <= 0 || !strName.contains(strFilterName)) {
                    return(false);
                }
            }

            services = store.optJSONObject("services");
            // A store with no "services" object is excluded even when no filter is set at all.
            if (services == null)
                return(false);

            if (m_activity.m_bFilterOpen) { // Show open locations only?
                // The open filter requires "ordering_disabled" to be false and "open" to be true.
                // A store missing "open" counts as closed.
                if (services.optBoolean("ordering_disabled", false) != false)
                    return(false);
                if (store.optBoolean("open", false) != true)
                    return(false);
            }
            // If none of the four service filters is set, every store that has passed so far is
            // included.
            if (!m_activity.m_bFilterCurbside && !m_activity.m_bFilterPickup && !m_activity.m_bFilterDelivery && !m_activity.m_bFilterDine)
                return(true);

            JSONArray types = services.optJSONArray("types");
            JSONObject type;
            int iType;

            // Service filters combine with OR: one matching type entry includes the store. A
            // missing "types" array leaves bInclude false.
            if (types != null) {
                for (int ix = 0; ix < types.length(); ix++) {
                    type = types.optJSONObject(ix);

                    iType = type.optInt("type");
                    switch(iType) {
                        case 0: // Pickup
                            if(m_activity.m_bFilterPickup)
                                bInclude = true;
                            break;
                        case 1: // Delivery
                            if(m_activity.m_bFilterDelivery) {
                                // Once a delivery address is chosen (index above 0), the store
                                // must lie within max_range feet of it. For example, max_range
                                // 15840 and a distance of 12000 includes the store. Each break
                                // leaves only the switch, so the loop still tests the store's
                                // other types.
                                if (m_activity.m_iFilterDeliveryAddress > 0) {
                                    JSONObject addressDeliver;

                                    int max_range = type.optInt("max_range");

                                    // Do we even deliver?
                                    if (max_range <= 0) {
                                        break;
                                    }

                                    addressDeliver = m_activity.getDeliveryAddress(m_activity.m_iFilterDeliveryAddress);

                                    // Do we have a delivery address to filter with?
                                    if (addressDeliver == null) {
                                        break;
                                    }

                                    // A store whose x or y is 0 cannot be range-checked, so this
                                    // delivery entry does not include it.
                                    dX = store.optDouble("x", 0.0);
                                    dY = store.optDouble("y", 0.0);
                                    if (dX != 0 && dY != 0) {
                                        // The address's x and y go in as the first point, in the
                                        // same x-then-y order as the store's coordinates.
                                        dLatitude = addressDeliver.optDouble("x");
                                        dLongitude = addressDeliver.optDouble("y");
                                        if (Helpers.getDistanceInFt(dLatitude, dLongitude, dX, dY) <= max_range) {
                                            bInclude = true;
                                        }
                                    }
                                }
                                else {
                                    bInclude = true;
                                }
                            }
                            break;
                        case 3: // Curbside
                            if (m_activity.m_bFilterCurbside)
                                bInclude = true;
                            break;
                        case 4: // Dine
                            if (m_activity.m_bFilterDine)
                                bInclude = true;
                            break;
                        case 5:
                            // Type 5 counts toward the delivery filter, with no range check.
                            if (m_activity.m_bFilterDelivery)
                                bInclude = true;
                            break;
                    }
                }
            }
            return(bInclude);
        }
        
        /**
         * The resulting layout is: an optional recent header with its rows, then the nearby
         * header, then either one retry row, or the visible nearby rows followed by an optional
         * empty row and an optional show-all row, or a single empty or working row. For example,
         * with recent [A], nearby [B (close), C (far)] and no filters, the rows are [recent
         * header, A, nearby header, B, show-all count 1].
         */
        private void buildItemArray(JSONArray recentArray, JSONArray nearbyArray) {
            JSONObject item;
            JSONObject store;
            int iNearbyTotal = 0;
            int iNearbyHiddenTotal = 0;
            int iNearbyCloseRange = 0;
            int iDistance;

            m_items = new ArrayList<>();
            m_nearbyHidden = new ArrayList<>();

            // The recent header is added only when the array has entries. Null entries in either
            // array are skipped.
            if (recentArray != null && recentArray.length() > 0) {
                item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_RECENT_HEADER);
                m_items.add(item);
                for (int i = 0; i < recentArray.length(); i++) {
                    store = recentArray.optJSONObject(i);
                    if (store != null) {
                        item = new JSONObject();
                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_RECENT);
                        Helpers.JSONObjectPut(item, "data", store);
                        m_items.add(item);
                    }
                }
            }

            item = new JSONObject();
            Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY_HEADER);
            m_items.add(item);

            if (m_bNearbyError) {
                item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY_RETRY);
                m_items.add(item);
            }
            else {
                // The close-range threshold in feet, compared below against getDistanceInFt
                // results.
                iNearbyCloseRange = m_activity.getInt("nearby_close_range");
                if (nearbyArray != null && nearbyArray.length() > 0) {
                    for (int i = 0; i < nearbyArray.length(); i++) {
                        store = nearbyArray.optJSONObject(i);
                        if (store != null) {
                            // After show-all has been used, the distance split is skipped and
                            // every store that passes the filters is listed.
                            if (m_activity.m_bSeeAll) {
                                if(isStoreIncluded(store)) {
                                    item = new JSONObject();
                                    Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY);
                                    Helpers.JSONObjectPut(item, "data", store);
                                    m_items.add(item);
                                    iNearbyTotal++;
                                }
                            }
                            else {
                                double dX = store.optDouble("x", 0.0);
                                double dY = store.optDouble("y", 0.0);
                                boolean bTooFar = false;

                                // Distance is measured only when the store and either the search
                                // area or the device GPS have nonzero coordinates. Otherwise the
                                // store counts as close. A nonzero search-area X takes precedence
                                // over the device fix.
                                if (dX != 0 && dY != 0 && ((m_activity.m_dGPS_LastX != 0 && m_activity.m_dGPS_LastY != 0) || (m_activity.m_dSearchArea_GPS_X != 0 && m_activity.m_dSearchArea_GPS_Y != 0))) {
                                    if (m_activity.m_dSearchArea_GPS_X != 0) {
                                        iDistance = Helpers.getDistanceInFt(m_activity.m_dSearchArea_GPS_X, m_activity.m_dSearchArea_GPS_Y, dX, dY);
                                    }
                                    else {
                                        iDistance = Helpers.getDistanceInFt(m_activity.m_dGPS_LastX, m_activity.m_dGPS_LastY, dX, dY);
                                    }

                                    // Example: with a close range of 26400 ft, a store 30000 ft
                                    // away is held back and a store 20000 ft away is listed.
                                    if (iDistance > iNearbyCloseRange)
                                        bTooFar = true;
                                }

                                if (bTooFar) {
                                    if (isStoreIncluded(store)) {
                                        item = new JSONObject();
                                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY);
                                        Helpers.JSONObjectPut(item, "data", store);
                                        m_nearbyHidden.add(item);
                                        iNearbyHiddenTotal++;
                                    }
                                }
                                else {
                                    if(isStoreIncluded(store)) {
                                        item = new JSONObject();
                                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY);
                                        Helpers.JSONObjectPut(item, "data", store);
                                        m_items.add(item);
                                        iNearbyTotal++;
                                    }
                                }
                            }
                        }
                    }

                    // The empty row appears whenever no nearby row is visible, even if stores are
                    // hidden. The show-all row then follows it with the hidden count.
                    if (iNearbyTotal == 0) {
                        item = new JSONObject();
                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY_EMPTY);
                        m_items.add(item);
                    }

                    if (iNearbyHiddenTotal > 0) {
                        item = new JSONObject();
                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY_SHOWALL);
                        Helpers.JSONObjectPut(item, "count", iNearbyHiddenTotal);
                        m_items.add(item);
                    }
                }
                else {
                    item = new JSONObject();
                    // With no nearby array, a finished search shows the empty message and an
                    // unfinished one shows the working row.
                    if (m_bRefreshedNearby)
                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY_EMPTY);
                    else
                        Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NEARBY_WORKING);
                    m_items.add(item);
                }
            }
        }

        /**
         * Scans all rows for the working row. The nearby header binding uses this to hide its
         * Change button while a search is running.
         */
        boolean isNearbyWorking() {
            boolean bWorking = false;
            int rowType;

            for (JSONObject item : m_items) {
                rowType = item.optInt("row_type", -1);

                if (rowType == ROW_TYPE_NEARBY_WORKING) {
                    bWorking = true;
                    break;
                }
            }

            return(bWorking);
        }
        
        void showAllNearby() {
            JSONObject item;
            int i = 0;

            // Removes the empty and show-all rows, notifying each removal at its current index. i
            // is not advanced after a removal, because the next row shifts into slot i. The hidden
            // rows are then appended at the end, one insertion notice each.
            while (i < m_items.size()) {
                item = m_items.get(i);

                int rowType = getRowType(item);

                if (rowType == ROW_TYPE_NEARBY_EMPTY || rowType == ROW_TYPE_NEARBY_SHOWALL) {
                    m_items.remove(i);
                    notifyItemRemoved(i);
                    continue;
                }

                i++;
            }
            
            for (JSONObject hiddenItem : m_nearbyHidden) {
                m_items.add(hiddenItem);
                notifyItemInserted(m_items.size() - 1);
            }
            
            // The hidden list is discarded because buildItemArray always creates a new one.
            // m_bSeeAll, set by the link, keeps distant stores visible on later rebuilds.
            m_nearbyHidden = null;
        }

        private int getRowType(JSONObject item) {
            return item.optInt("row_type", ROW_TYPE_UNKNOWN);
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item;
            int rowType = ROW_TYPE_UNKNOWN;

            // Null rows and rows without a type both map to ROW_TYPE_UNKNOWN, which gets the
            // default header cell.
            item = m_items.get(position);

            if (item != null)
                rowType = getRowType(item);

            return rowType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View vCell;
            FragmentCellHeader viewHeader;
            FragmentCellRecentLocation viewRecentLocation;
            FragmentCellNearbyLocation viewNearbyLocation;
            FragmentCellNearbyHeader viewNearbyHeader;
            FragmentCellLink viewLink;
            FragmentCellMessage viewMessage;
            FragmentCellMessageProgress viewMessageProgress;
            FragmentCellLocationRetry viewLocationRetry;
            ProgressBar progress;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Each row type gets its own layout, all themed with the table background color.
            // Unknown types share the default branch with the recent header.
            switch (viewType) {
                case ROW_TYPE_RECENT:
                    vCell = inflater.inflate(R.layout.cell_location, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewRecentLocation = new FragmentCellRecentLocation(vCell, m_activity);
                    return(viewRecentLocation);
                case ROW_TYPE_RECENT_HEADER:
                default:
                    vCell = inflater.inflate(R.layout.cell_header, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHeader = new FragmentCellHeader(vCell, m_activity);
                    viewHeader.setText("Recent Orders");
                    viewHeader.setLinkVisibility(false);
                    return(viewHeader);
                case ROW_TYPE_NEARBY:
                    vCell = inflater.inflate(R.layout.cell_location, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewNearbyLocation = new FragmentCellNearbyLocation(vCell, m_activity);
                    return(viewNearbyLocation);
                case ROW_TYPE_NEARBY_HEADER:
                    vCell = inflater.inflate(R.layout.cell_nearby_header, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewNearbyHeader = new FragmentCellNearbyHeader(vCell, m_activity);
                    Button buttonChange = viewNearbyHeader.m_view.findViewById(R.id.change);
                    // The Change button listener is set here and again in onBindViewHolder, and
                    // both open the location-choice screen.
                    buttonChange.setOnClickListener(view -> m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_LOCATION, null, false));
                    return(viewNearbyHeader);
                case ROW_TYPE_NEARBY_EMPTY:
                    vCell = inflater.inflate(R.layout.cell_message, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewMessage = new FragmentCellMessage(vCell);
                    progress = vCell.findViewById(R.id.progress);
                    if (progress != null) {
                        progress.setVisibility(m_bRefreshedRecent ? View.VISIBLE : View.INVISIBLE);
                    }
                    // The first matching case picks the text: a search area is set, device
                    // location is off, app location is off, a GPS fix exists with no matches, and
                    // otherwise no fix was returned.
                    if (m_activity.m_dSearchArea_GPS_X != 0 && m_activity.m_dSearchArea_GPS_Y != 0)
                        viewMessage.setText("There are no locations that match your search criteria near the area you specified.");
                    else if (!m_activity.isDeviceLocationServicesEnabled(false))
                        viewMessage.setText("Location Services have been disabled.  Please go into your device settings and enable Location Services.");
                    else if (!m_activity.isAnyAppLocationServicesEnabled())
                        viewMessage.setText("Location Services have been disabled for this app.  Please go into your device's settings for this app and location services settings and enable location services for LorvaRo.");
                    else if (m_activity.m_dGPS_LastX != 0 && m_activity.m_dGPS_LastY != 0)
                        viewMessage.setText("There are no locations that match your search criteria near you.");
                    else
                        viewMessage.setText("Your device's GPS did not return your current location.  If your location services are enabled and you aren't in airplane mode, you can wait a moment longer or tap the Change button and use your ZIP Code instead.");
                    return(viewMessage);
                case ROW_TYPE_NEARBY_WORKING:
                    vCell = inflater.inflate(R.layout.cell_message_progress, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewMessageProgress = new FragmentCellMessageProgress(vCell);
                    viewMessageProgress.setText("Finding Locations Near You...");
                    return(viewMessageProgress);
                case ROW_TYPE_NEARBY_SHOWALL:
                    vCell = inflater.inflate(R.layout.cell_link, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewLink = new FragmentCellLink(vCell, m_activity);
                    return(viewLink);
                case ROW_TYPE_NEARBY_RETRY:
                    vCell = inflater.inflate(R.layout.cell_location_retry, parent, false);
                    m_activity.setLayoutTheme(vCell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewLocationRetry = new FragmentCellLocationRetry(vCell, m_activity);
                    Button retry = vCell.findViewById(R.id.retry);
                    // Clearing both flags makes the rebuild show the working row in place of retry
                    // before the nearby request is restarted.
                    retry.setOnClickListener(view -> { m_bNearbyError = false; m_bRefreshedNearby = false; m_tableAdapter.rebuildItemsArray(m_activity.m_recent, m_activity.m_nearby); m_activity.refreshNearbyLocations(); });
                    return(viewLocationRetry);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item;
            JSONObject info;
            Bitmap bitmap;
            View card;
            Drawable themeCard;
            Button button;
            int rowType;

            item = m_items.get(position);

            rowType = getRowType(item);
            switch(rowType) {
                case ROW_TYPE_RECENT:
                    info = item.optJSONObject("data");
                    if (info != null) {
                        int iLocationID = info.optInt("id", -1);
                        int iFranchiseID = info.optInt("vendor_id", -1);

                        bitmap = null;
                        // A missing id (-1) skips the bitmap lookup, which leaves "image_set"
                        // unset, so updateImage keeps checking this row.
                        if (iLocationID != -1) {
                            bitmap = m_activity.getLocationBitmap(iLocationID);
                            if (bitmap != null) {
                                Helpers.JSONObjectPut(item, "image_set", true);
                            }
                        }
                        FragmentCellRecentLocation viewRecentLocation = (FragmentCellRecentLocation) holder;
                        JSONObject reward = null;
                        if (m_activity.m_arrayRewards != null) {
                            // The loop scans all rewards without stopping early, so the last entry
                            // whose vendor_id matches is used. For example, with two entries for
                            // vendor 12, the second one is shown.
                            for (int ix = 0; ix < m_activity.m_arrayRewards.length(); ix++) {
                                JSONObject rewardItem = m_activity.m_arrayRewards.optJSONObject(ix);
                                int iRewardVendorID = rewardItem.optInt("vendor_id", -1);
                                if (iFranchiseID == iRewardVendorID) {
                                    reward = rewardItem;
                                }
                            }
                        }
                        viewRecentLocation.setData(info, bitmap, reward);

                        View cell = viewRecentLocation.getCellView();
                        card = cell.findViewById(R.id.card);
                        themeCard = m_activity.m_themeCard;
                        if (themeCard != null) {
                            // Each cell gets a new drawable from the theme's constant state, so
                            // the cells do not share one Drawable instance.
                            Drawable.ConstantState state = themeCard.getConstantState();
                            if (state != null) {
                                card.setBackground(state.newDrawable());
                            }
                        }
                        RelativeLayout rewardLayout = cell.findViewById(R.id.rewardLayout);
                        Drawable themeRewardDrawable = m_activity.m_themeLocationRewardDetail;
                        if (themeRewardDrawable != null) {
                            Drawable.ConstantState state = themeRewardDrawable.getConstantState();
                            if (state != null) {
                                rewardLayout.setBackground(state.newDrawable());
                            }
                        }

                        // The listener is reattached on every bind because holders are recycled
                        // between rows. Order data is reset before the location is selected.
                        card.setOnClickListener(view -> {
                                m_activity.doResetOrderData();
                                m_activity.doSelectLocation(iLocationID, iFranchiseID, true);
                            });
                    }
                    break;
                case ROW_TYPE_NEARBY:
                    info = item.optJSONObject("data");
                    if (info != null) {
                        int iLocationID = info.optInt("id", -1);
                        int iFranchiseID = info.optInt("vendor_id", -1);

                        bitmap = null;
                        if (iLocationID != -1) {
                            bitmap = m_activity.getLocationBitmap(iLocationID);
                            if (bitmap != null) {
                                Helpers.JSONObjectPut(item, "image_set", true);
                            }
                        }
                        FragmentCellNearbyLocation viewNearbyLocation = (FragmentCellNearbyLocation)holder;
                        card = viewNearbyLocation.getCellView().findViewById(R.id.card);
                        themeCard = m_activity.m_themeCard;
                        if (themeCard != null) {
                            Drawable.ConstantState state = themeCard.getConstantState();
                            if (state != null) {
                                card.setBackground(state.newDrawable());
                            }
                        }

                        card.setOnClickListener(view -> {
                                m_activity.doResetOrderData();
                                m_activity.doSelectLocation(iLocationID, iFranchiseID, true);
                            });
                        viewNearbyLocation.setData(info, bitmap,false);
                    }
                    break;
                case ROW_TYPE_NEARBY_HEADER:
                    FragmentCellNearbyHeader viewNearbyHeader = (FragmentCellNearbyHeader)holder;
                    // A stored "search_area" string replaces the default "Nearby Locations" title.
                    String strZIP = m_activity.getString("search_area");

                    if (strZIP != null)
                        viewNearbyHeader.setText(String.format(Locale.US, "%s", strZIP));
                    else
                        viewNearbyHeader.setText("Nearby Locations");

                    button = viewNearbyHeader.m_view.findViewById(R.id.change);
                    button.setOnClickListener(view -> m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_LOCATION,null, false));

                    // The Change button is hidden and not clickable while the working row is in
                    // the table.
                    if (m_tableAdapter.isNearbyWorking()) {
                        button.setVisibility(View.GONE);
                        button.setClickable(false);
                    }
                    else {
                        button.setVisibility(View.VISIBLE);
                        button.setClickable(true);
                    }
                    break;
                case ROW_TYPE_NEARBY_SHOWALL:
                    int iCloseRange = m_activity.getInt("nearby_close_range");
                    FragmentCellLink viewLink = (FragmentCellLink) holder;
                    // The range converts from feet to whole miles by integer division. For
                    // example, 26400 gives 5 and 7920 gives 1.
                    viewLink.setText(String.format(Locale.US, "Show locations more than %d miles away...", (iCloseRange / 5280)));
                    // m_bSeeAll is set before the hidden rows move in, so later rebuilds include
                    // distant stores too.
                    viewLink.setLinkOnClickListener(view -> { m_activity.m_bSeeAll = true; m_tableAdapter.showAllNearby(); });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Reads m_items, which buildItemArray replaces with a new list on every rebuild.
            return m_items.size();
        }
    }

}
