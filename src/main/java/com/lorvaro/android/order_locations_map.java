/*
 * Shows nearby locations as markers on a map, with a list below of only those locations inside the
 * visible map area, sorted by distance from the map's center. Results reach it through
 * recieveBroadcast, which replays each intent on the UI thread into processBroadcast; that stores
 * the "nearby" array on the activity, redraws markers through initMap and may rebuild the list.
 * The map arrives asynchronously: onCreateView splits the screen between map and list, and the
 * getMapAsync callback positions the camera, rebuilds the list whenever the camera stops and draws
 * markers. The list builder needs the map's projection, so until the map is ready it shows only
 * the empty-area message row.
 */
package com.lorvaro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class order_locations_map extends Fragment {
    /**
     * Values stored under "row_type" in each list item and returned as view types; a missing or
     * unrecognised type falls back to UNKNOWN, which onCreateViewHolder renders like the
     * empty-area row.
     */
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_NEARBY = 2;
    private static final int ROW_TYPE_NEARBY_EMPTY = 3;

    private MainActivity m_activity;
    private View m_view;
    private Button m_buttonBack;
    /**
     * Set once the single-location shrink has been scheduled, so the layout callback adjusts the
     * table only once per view.
     */
    private boolean m_bAdjustedTable = false;
    /**
     * Set once the camera has been placed, so later marker refreshes in initMap do not move a map
     * the user may already have panned.
     */
    private boolean m_bInitialMapPosition = false;
    private RecyclerView m_table;
    private tableAdapter m_tableAdapter;
    /**
     * Markers currently on the map, kept so initMap can remove them all before drawing the next
     * set.
     */
    private List<Marker> m_markers;
    private SupportMapFragment m_fragmentMap;
    private GoogleMap m_map;

    /**
     * Not needed for direct delivery: recieveBroadcast calls onReceive itself on the UI thread.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            processBroadcast(intent);
        }
    };

    /**
     * The extras choose the path. A successful "menu" reply or an "image" reply returns early.
     * Errors show a dialog only for menu requests. JSON with a "nearby" array replaces the
     * activity's data and redraws the markers. The final check decides whether the list is
     * rebuilt.
     */
    private void processBroadcast(Intent intent) {
        boolean bGLN_complete = false;
        boolean bRebuild = true;

        // A successful menu load leaves this screen for the order menu, and every other extra is
        // ignored.
        if(intent.getBooleanExtra("error", false)==false&&intent.getBooleanExtra("menu", false)) {
            m_activity.hideProgress();
            m_activity.doOrderMenu();
            return;
        }

        bGLN_complete = intent.getBooleanExtra("gln", false);
        String szJSON = intent.getStringExtra("json");
        String szImageURL = intent.getStringExtra("image");

        // An image notice only redraws rows whose image is now cached; it is checked before the
        // error flag, so it takes precedence over an error.
        if(szImageURL!=null) {
            m_tableAdapter.updateImage(szImageURL);
            return;
        }

        // In the error branch bGLN_complete keeps the raw "gln" value, so an error intent with
        // "gln" set still rebuilds the list below.
        if(intent.getBooleanExtra("error", false)) {
            if(intent.getBooleanExtra("menu", false)) {
                m_activity.hideProgress();
                m_activity.doErrorDialog("There was a problem updating the menu", "Please check your Internet connection and try again", true, null);
            }
        }
        else {
            if(szJSON!=null) {
                JSONObject json = Helpers.JSONObjectFromString(szJSON);
                if(json!=null) {
                    JSONArray array = json.optJSONArray("nearby");
                    if(array!=null) {
                        m_activity.m_nearby = array;
                        m_activity.m_dateLastStoreRefresh = new Date();
                        initMap();
                    }
                }
                // With JSON, the list is rebuilt only when "gln" is set; for example json with
                // gln=false redraws markers and hides progress but leaves the list as it was.
                bRebuild = bGLN_complete;
            }

            // When "gln" is true the progress indicator is left showing.
            if(!bGLN_complete)
                m_activity.hideProgress();

            // Without new JSON the table is always rebuilt
            bGLN_complete = bRebuild;
        }

        // The adapter filters to the visible region, so the rebuild also depends on where the
        // camera currently is.
        if(bGLN_complete&&m_tableAdapter !=null&& m_activity.m_nearby !=null)
            m_tableAdapter.rebuildItemsArray(m_activity.m_nearby);
    }

    /**
     * Entry point for callers on any thread; if the fragment is no longer attached, getActivity
     * returns null and the intent is dropped.
     */
    public void recieveBroadcast(Context context, Intent intent) {
        MainActivity main = (MainActivity)getActivity();
        if(main!=null) {
            main.runOnUiThread(() -> {
                m_RefreshReceiver.onReceive(context, intent);
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreateView normally sets m_activity first; this only fills it if it is still unset.
        if(m_activity==null)
            m_activity =(MainActivity)getActivity();
    }

    /**
     * Does nothing until the map callback has stored m_map. The camera is moved at most once,
     * preferring the search area and then the last GPS fix; an X of 0 counts as unset, and
     * newLatLng keeps the current zoom. Markers are then fully replaced, one per nearby entry,
     * with "x" as latitude and "y" as longitude.
     */
    private void initMap() {
        if(m_map!=null) {
            if(m_bInitialMapPosition==false) {
                m_bInitialMapPosition = true;
                if(m_activity.m_dSearchArea_GPS_X!=0) {
                    m_map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(m_activity.m_dSearchArea_GPS_X, m_activity.m_dSearchArea_GPS_Y)));
                }
                else if(m_activity.m_dGPS_LastX!=0) {
                    m_map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(m_activity.m_dGPS_LastX, m_activity.m_dGPS_LastY)));
                }
            }

            if(m_markers!=null) {
                for(int i=0;i<m_markers.size();i++)
                    m_markers.get(i).remove();
            }

            m_markers = new ArrayList<Marker>();
            if(m_activity.m_nearby !=null) {
                for(int i = 0; i< m_activity.m_nearby.length(); i++) {
                    JSONObject o = m_activity.m_nearby.optJSONObject(i);
                    double dX = o.optDouble("x");
                    double dY = o.optDouble("y");
                    String szName = o.optString("name");
                    MarkerOptions marker = new MarkerOptions();
                    marker.title(szName);
                    marker.draggable(false);
                    marker.position(new LatLng(dX, dY));
                    Marker m = m_map.addMarker(marker);
                    // Only markers the map actually returned are tracked for later removal.
                    if(m!=null)
                        m_markers.add(m);
                }
            }
        }
    }

    /**
     * Toggles the back button, the map view and the table together; used to block input for the
     * first 500 ms after creation and once Back is pressed.
     */
    private void enableControls(boolean bEnable) {
        m_buttonBack.setEnabled(bEnable);
        View viewMap;
        if(m_fragmentMap!=null) {
            viewMap = m_fragmentMap.getView();
            if(viewMap!=null)
                viewMap.setClickable(bEnable);
        }

        m_table.setClickable(bEnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When the activity reports its stored locations as outdated, a refresh is requested; the
        // results come back later through a broadcast.
        if(m_activity.expireOutdatedLocations())
            m_activity.refreshNearbyLocations();
    }

    /**
     * On API 30 and later this uses the window bounds minus the left and right system-bar insets,
     * counted even when the bars are hidden; for example 1080 px bounds with no side insets gives
     * 1080. Older versions use the display's widthPixels.
     */
    public static int getScreenWidth(Activity ctx) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            WindowMetrics metrics = ctx.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int width = metrics.getBounds().width() - insets.left - insets.right;
            return(width);
        }
        else {
            DisplayMetrics dm = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return(dm.widthPixels);
        }
    }

    /**
     * Same approach for height: for example, 2400 px bounds with an 80 px top inset and a 48 px
     * bottom inset give 2272.
     */
    public static int getScreenHeight(Activity ctx) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            WindowMetrics metrics = ctx.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int height = metrics.getBounds().height() - insets.top - insets.bottom;
            return(height);
        }
        else {
            DisplayMetrics dm = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return(dm.heightPixels);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity)getActivity();
        m_view = inflater.inflate(R.layout.fragment_order_locations_map, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        RelativeLayout navbar = m_view.findViewById(R.id.navbar);
        ViewGroup.LayoutParams navlayout = navbar.getLayoutParams();
        // Height available below the navbar, based on the navbar's layout height in pixels.
        int top = getScreenHeight(m_activity)-navlayout.height;

        // The map takes half of the available height but never more than the screen width, and the
        // table takes the rest. For example, top=2000 with width 1080 gives a 1000 px map and a
        // 1000 px table; top=2400 gives a 1080 px map and a 1320 px table.
        int mapHeight = Math.min(getScreenWidth(m_activity), top * 50/100);
        int tableHeight = top - mapHeight;

        // Stays null until the async callback fires; until then initMap does nothing and
        // buildItemArray yields only the empty row.
        m_map =null;
        m_fragmentMap = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapView);
        if(m_fragmentMap!=null) {
            View v = m_fragmentMap.getView();
            if(v!=null) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // Resized only if the child map fragment already has a view at this point.
                layoutParams.height = mapHeight;
                v.setLayoutParams(layoutParams);
            }

            m_fragmentMap.getMapAsync(googleMap -> {
                m_map =googleMap;
                m_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                m_map.setBuildingsEnabled(false);
                m_map.setIndoorEnabled(false);
                m_map.setMapStyle(new MapStyleOptions(getString(R.string.map_style)));

                // Initial camera priority is a single selected location, then the search area,
                // then the last GPS fix, each at zoom 12. The flag is set even if getLocation
                // returns null, so initMap will not reposition the camera later.
                if(m_activity.m_iSingleLocationID>0) {
                    m_bInitialMapPosition = true;
                    JSONObject loc = m_activity.getLocation(m_activity.m_iSingleLocationID);
                    if(loc!=null)
                        m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.optDouble("x", 0), loc.optDouble("y", 0)), 12));
                }
                else if(m_activity.m_dSearchArea_GPS_X!=0) {
                    m_bInitialMapPosition = true;
                    m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(m_activity.m_dSearchArea_GPS_X, m_activity.m_dSearchArea_GPS_Y), 12));
                }
                else if(m_activity.m_dGPS_LastX!=0) {
                    m_bInitialMapPosition = true;
                    m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(m_activity.m_dGPS_LastX, m_activity.m_dGPS_LastY), 12));
                }

                // Each time panning or zooming stops, the list is refiltered to the new visible
                // region and scrolled to the top.
                m_map.setOnCameraIdleListener(() -> {
                    if(m_activity.m_nearby !=null)
                        m_tableAdapter.rebuildItemsArray(m_activity.m_nearby);
                });

                // Draws markers for any data that arrived before the map was ready.
                initMap();
            });

        }

        m_buttonBack = m_view.findViewById(R.id.back);
        m_table = m_view.findViewById(R.id.table);
        if(m_table!=null) {
            ViewGroup.LayoutParams tableLayout = m_table.getLayoutParams();
            tableLayout.height = tableHeight;
            m_table.setLayoutParams(tableLayout);
        }

        // Controls are disabled first, so repeated taps cannot trigger the navigation twice.
        m_buttonBack.setOnClickListener(v -> {
            enableControls(false);
            if(isAdded() && m_activity!=null) {
                m_activity.m_nav.doNavigateUp();
            }
        });

        m_table = m_view.findViewById(R.id.table);
        // Starts with no data, which produces the single empty-area row until a rebuild happens.
        m_tableAdapter = new tableAdapter(null);
        m_table.setAdapter(m_tableAdapter);

        // When one location is selected and the list holds exactly that one location row, the
        // table is shrunk to its content. The height is measured again 50 ms later, after layout
        // has settled, and set to content plus 10 px with a minimum of 96 px.
        LinearLayoutManager llm = new LinearLayoutManager(m_activity, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                if(m_activity.m_iSingleLocationID>0&&!m_bAdjustedTable&& m_tableAdapter.m_items!=null&& m_tableAdapter.m_items.size()==1) {
                    JSONObject item = m_tableAdapter.m_items.get(0);
                    if(item!=null) {
                        int iRowType = item.optInt("row_type");
                        if(iRowType==ROW_TYPE_NEARBY) {
                            m_bAdjustedTable = true;

                            // Shrink the table to fit a single location
                            int iContentHeight = m_table.computeVerticalScrollExtent();
                            if(iContentHeight<m_table.getHeight()) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(() -> m_activity.runOnUiThread(() -> {
                                    int iContentHeight2 = m_table.computeVerticalScrollExtent();
                                    ViewGroup.LayoutParams tableLayout = m_table.getLayoutParams();
                                    tableLayout.height = Math.max(96, iContentHeight2 + 10);
                                    m_table.setLayoutParams(tableLayout);
                                }), 50);
                            }
                        }
                    }
                }
            }
        };

        m_table.setLayoutManager(llm);

        // Input is ignored for 500 ms after the view is created.
        enableControls(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * Each item is a wrapper holding "row_type" and, for location rows, the location under "data";
     * onBindViewHolder also adds "image_set" once a bitmap has been shown.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items;

        private tableAdapter(JSONArray array) {
            buildItemArray(array);
        }

        /**
         * Checks every location row that has not yet shown an image against the activity's image
         * cache and redraws each one that is now cached.
         */
        void updateImage(String szImageSourceURL) {
            for(int i=0;i<m_items.size();i++) {
                JSONObject item = m_items.get(i);
                int iRowType = getRowType(item);
                if (iRowType == ROW_TYPE_NEARBY) {
                    JSONObject obj = item.optJSONObject("data");
                    if(obj!=null) {
                        if(item.optBoolean("image_set", false)==false) {
                            String szImage = obj.optString("image");
                            if(m_activity.isImageInCache(szImage))
                                m_tableAdapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }

        /**
         * Replaces all rows, refreshes the whole list and returns to the top so the nearest
         * location is visible.
         */
        void rebuildItemsArray(JSONArray array) {
            buildItemArray(array);
            notifyDataSetChanged();

            m_table.scrollToPosition(0);
        }

        /**
         * Without a map the result is a single empty row. With a map, only locations whose
         * coordinates fall inside the visible bounds are kept, and an empty input or no match also
         * yields one empty row. The rows are then sorted by distance from the bounds' center.
         */
        private void buildItemArray(JSONArray array) {
            m_items = new ArrayList<JSONObject>();

            if(m_map!=null) {
                VisibleRegion vr =m_map.getProjection().getVisibleRegion();

                JSONObject o;
                if(array!=null&&array.length()>0) {
                    int iRows = 0;
                    for(int i=0;i<array.length();i++) {
                        JSONObject o2 = array.optJSONObject(i);
                        if(o2!=null) {
                            // Missing coordinates default to 0,0, which falls inside the bounds
                            // only when the map shows that point.
                            double x = o2.optDouble("x", 0.0);
                            double y = o2.optDouble("y", 0.0);
                            LatLng ll = new LatLng(x, y);
                            if(vr.latLngBounds.contains(ll)) {
                                o = new JSONObject();
                                Helpers.JSONObjectPut(o, "row_type", ROW_TYPE_NEARBY);
                                Helpers.JSONObjectPut(o, "data", o2);
                                m_items.add(o);
                                iRows++;
                            }
                        }
                    }

                    if(iRows==0) {
                        o = new JSONObject();
                        Helpers.JSONObjectPut(o, "row_type", ROW_TYPE_NEARBY_EMPTY);
                        m_items.add(o);
                    }
                }
                else {
                    o = new JSONObject();
                    Helpers.JSONObjectPut(o, "row_type", ROW_TYPE_NEARBY_EMPTY);
                    m_items.add(o);
                }

                LatLng ll =vr.latLngBounds.getCenter();
                double dX =ll.latitude;
                double dY =ll.longitude;

                // Sort by distance from the center of the visible map area
                Collections.sort(m_items, (o1, o2) -> {
                    int iRet = 0;
                    JSONObject j1 = o1.optJSONObject("data");
                    JSONObject j2 = o2.optJSONObject("data");

                    if(j1!=null&&j2!=null) {
                        double dX1 = j1.optDouble("x", 0.0);
                        double dY1 = j1.optDouble("y", 0.0);
                        double dX2 = j2.optDouble("x", 0.0);
                        double dY2 = j2.optDouble("y", 0.0);

                        double distanceInFt1 = Helpers.getDistanceInFt(dX1, dY1, dX, dY);
                        double distanceInFt2 = Helpers.getDistanceInFt(dX2, dY2, dX, dY);

                        if(distanceInFt1>distanceInFt2)
                            iRet = 1;
                        else if(distanceInFt1< distanceInFt2)
                            iRet = -1;

                    } else {
                        if(j1!=null)
                            iRet = 1;
                        else if(j2!=null)
                            iRet = -1;
                    }

                    return(iRet);
                });
            }
            else {
                JSONObject o = new JSONObject();
                Helpers.JSONObjectPut(o, "row_type", ROW_TYPE_NEARBY_EMPTY);
                m_items.add(o);
            }
        }

        /**
         * Returns UNKNOWN for a null item or a missing "row_type" key.
         */
        private int getRowType(JSONObject data) {
            int type = ROW_TYPE_UNKNOWN;

            if(data!=null) {
                type = data.optInt("row_type", ROW_TYPE_UNKNOWN);
            }

            return(type);
        }

        @Override
        public int getItemViewType(int position) {
            int type = ROW_TYPE_UNKNOWN;
            JSONObject data = m_items.get(position);
            if(data!=null) {
                type = getRowType(data);
            }

            return(type);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch(viewType) {
                case ROW_TYPE_NEARBY:
                    View nearby = inflater.inflate(R.layout.cell_location_map, parent, false);
                    m_activity.setLayoutTheme(nearby, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    holder = new FragmentCellNearbyLocation(nearby, m_activity);
                    break;
                case ROW_TYPE_NEARBY_EMPTY:
                default:
                    View v = inflater.inflate(R.layout.cell_message, parent, false);
                    m_activity.setLayoutTheme(v, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellMessage cell = new FragmentCellMessage(v);
                    ProgressBar progress = v.findViewById(R.id.progress);
                    if(progress!=null)
                        progress.setVisibility(View.GONE);
                    cell.setText("There aren't any locations in this map area.");
                    holder = cell;
                    break;
            }

            return(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = m_items.get(position);
            int iRowType = getRowType(item);
            switch(iRowType) {
                case ROW_TYPE_NEARBY: {
                    JSONObject obj = item.optJSONObject("data");
                    if(obj!=null) {
                        int iLocationID = obj.optInt("id", -1);
                        int iVendorID = obj.optInt("vendor_id", -1);
                        Bitmap bitmap = null;

                        if(iLocationID != -1) {
                            bitmap = m_activity.getLocationBitmap(iLocationID);
                            if(bitmap!=null)
                                Helpers.JSONObjectPut(item, "image_set", true);
                        }

                        FragmentCellNearbyLocation viewNearbyLocation = (FragmentCellNearbyLocation)holder;
                        View view = viewNearbyLocation.getCellView();

                        RelativeLayout card = view.findViewById(R.id.card);
                        Drawable themeCard = m_activity.m_themeCard;
                        if(themeCard!=null) {
                            Drawable.ConstantState state = themeCard.getConstantState();
                            if(state!=null)
                                card.setBackground(state.newDrawable());
                        }

                        card.setOnClickListener(v -> {
                            m_activity.doResetOrderData();
                            m_activity.doSelectLocation(iLocationID, iVendorID, true);
                        });

                        viewNearbyLocation.setData(obj, bitmap, true);
                    }
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            return(m_items.size());
        }
    }
}
