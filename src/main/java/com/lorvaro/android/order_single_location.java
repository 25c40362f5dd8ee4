/*
 * Shows a one-row status table while the activity fetches nearby locations, then selects the
 * activity's single configured location for a new order. onCreateView starts the request and sets
 * the downloading flag. Results come back through recieveBroadcast, which replays the intent on
 * the UI thread into m_RefreshReceiver. The receiver stores the nearby list on the activity and
 * calls doNewOrder, or switches the fragment to its error state. The flags m_bDownloading and
 * m_bDownloadError are shared with the adapter, which turns them into at most one row, so each
 * flag change must be followed by rebuildItemsArray.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class order_single_location extends Fragment {
    private View m_view = null;
    /**
     * True while a nearby-locations request is outstanding. When both this and m_bDownloadError
     * are set, the error row wins because buildItemArray checks the error flag first.
     */
    private boolean m_bDownloading = false;
    private boolean m_bDownloadError = false;
    /**
     * Row kinds stored under "row_type" in each item. ROW_TYPE_UNKNOWN is what getRowType returns
     * when that key is absent.
     */
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_DOWNLOADING = 1;
    private static final int ROW_TYPE_ERROR = 2;
    private RecyclerView m_table = null;
    private tableAdapter m_tableAdapter = null;
    private NavButtons m_navButtons = null;
    private MainActivity m_activity = null;

    /**
     * The intent extras choose the branch. "error" true switches to the error row. "menu" opens
     * the order menu and returns before any rebuild. "gln" carries the nearby-locations JSON under
     * "json".
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bError = intent.getBooleanExtra("error", false);

            // If its not an error, then respond.
            if (!bError) {
                boolean menuBroadcast = intent.getBooleanExtra("menu", false);
                if (menuBroadcast) {
                    m_activity.doOrderMenu();
                    return;
                }
                boolean getNearbyLocations = intent.getBooleanExtra("gln", false);
                if (getNearbyLocations) {
                    String responseStr = intent.getStringExtra("json");
                    // A missing or unparsable payload, or one without a "nearby" array, leaves the
                    // activity's previous list and refresh date untouched but still goes on to
                    // doNewOrder.
                    if (responseStr != null) {
                        JSONObject json = Helpers.JSONObjectFromString(responseStr);
                        if (json != null) {
                            JSONArray nearby = json.optJSONArray("nearby");
                            if (nearby != null) {
                                m_activity.m_nearby = nearby;
                                m_activity.m_dateLastStoreRefresh = new Date();
                            }
                        }
                    }
                    // The flags are not cleared on this path, so the downloading row stays shown
                    // unless doSelectLocation returns false.
                    doNewOrder();
                }
            } else {
                m_bDownloading = false;
                m_bDownloadError = true;
            }
            // The adapter exists only after onCreateView, so a broadcast arriving earlier updates
            // the flags without redrawing anything.
            if (m_tableAdapter != null) {
                m_tableAdapter.rebuildItemsArray();
            }
        }
    };

    public void onStop() {
        super.onStop();
    }


    @Override
    public void onStart() {
        super.onStart();

        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }
    }

    /**
     * Drops the intent when the fragment has no activity. It posts the receiver call to the UI
     * thread because the receiver touches the adapter and RecyclerView.
     */
    public void recieveBroadcast(Context context, Intent intent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The receiver uses m_activity, which onCreateView may not have set yet.
        m_activity = activity;
        activity.runOnUiThread(() -> m_RefreshReceiver.onReceive(context, intent));
    }

    /**
     * Requires onCreateView to have run, since m_table and m_navButtons are assigned there.
     */
    public void enableControls(boolean bEnable) {
        m_table.setClickable(bEnable);
        m_navButtons.enableControls(bEnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request starts only when the activity reports its stored locations as expired.
        // Otherwise the current row is kept.
        if (m_activity.expireOutdatedLocations()) {
            m_activity.getNearbyLocations();
            m_bDownloading = true;
            m_bDownloadError = false;
            m_tableAdapter.rebuildItemsArray();
        }
    }

    /**
     * Clears the activity's order data, then selects the configured single location for the
     * current vendor. If selection fails, the refresh date is cleared and the error row with its
     * retry button is shown.
     */
    private void doNewOrder() {
        m_activity.doResetOrderData();
        if (!m_activity.doSelectLocation(m_activity.m_iSingleLocationID, this.m_activity.m_iCurrentVendor, false)) {
            this.m_activity.m_dateLastStoreRefresh = null;
            m_bDownloading = false;
            m_bDownloadError = true;
            if (m_tableAdapter != null) {
                m_tableAdapter.rebuildItemsArray();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation resets the activity's order data and starts a fresh download, so the
        // first build always shows the downloading row.
        m_activity = (MainActivity) getActivity();
        if (m_activity != null) {
            m_activity.expireOutdatedLocations();
            m_activity.resetOrderData(true);
        }
        m_view = inflater.inflate(R.layout.fragment_order_single_location, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_navButtons = new NavButtons(m_activity, this, NavButtons.NAV_BUTTONS_PARENT_TYPE_ORDER_LOCATIONS, m_view.findViewById(R.id.nav_buttons));
        m_table = m_view.findViewById(R.id.table);

        m_table = m_view.findViewById(R.id.table);

        m_activity.getNearbyLocations();
        m_bDownloadError = false;
        m_bDownloading = true;

        // Created after the flags are set because the constructor builds its rows from them
        // immediately.
        m_tableAdapter = new tableAdapter(null);
        m_table.setAdapter(m_tableAdapter);

        // Controls stay disabled for 500 ms after the view is created; a post to the main looper
        // then re-enables them.
        enableControls(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * Builds its rows from the fragment's two flags rather than from data: one error row, one
     * downloading row, or an empty list when neither flag is set.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items = null;

        private tableAdapter(JSONArray locations) {
            buildItemArray();
        }

        /**
         * Call this after any flag change, because buildItemArray replaces the list without
         * notifying the RecyclerView.
         */
        void rebuildItemsArray() {
            buildItemArray();
            notifyDataSetChanged();
        }

        private void buildItemArray() {
            m_items = new ArrayList<>();

            if (m_bDownloadError) {
                JSONObject item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_ERROR);
                m_items.add(item);
            } else {
                if (m_bDownloading) {
                    JSONObject item = new JSONObject();
                    Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_DOWNLOADING);
                    m_items.add(item);
                }
            }
        }

        private int getRowType(JSONObject obj) {
            return (obj.optInt("row_type", ROW_TYPE_UNKNOWN));
        }

        /**
         * Null items fall back to ROW_TYPE_UNKNOWN, which onCreateViewHolder renders as the retry
         * cell.
         */
        public int getItemViewType(int position) {
            JSONObject obj = m_items.get(position);

            if (obj != null) {
                return (getRowType(obj));
            }
            return (ROW_TYPE_UNKNOWN);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView;
            switch (viewType) {
                case ROW_TYPE_DOWNLOADING:
                    rowView = inflater.inflate(R.layout.cell_single_location, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return (new FragmentCellSingleLocation(rowView, m_activity));
                // Default falls through to the error case, so any unrecognised view type also
                // inflates the retry layout.
                default:
                case ROW_TYPE_ERROR:
                    rowView = inflater.inflate(R.layout.cell_single_location_retry, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return (new FragmentCellMessage(rowView));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = m_items.get(position);
            switch (getRowType(item)) {
                case ROW_TYPE_DOWNLOADING: {
                    FragmentCellSingleLocation fragment = (FragmentCellSingleLocation) holder;
                    View cellView = fragment.getCellView();
                    ProgressBar progressBar = cellView.findViewById(R.id.progressbar);
                    // Indeterminate because the request reports no progress amount.
                    progressBar.setIndeterminate(true);
                }
                break;
                case ROW_TYPE_ERROR: {
                    FragmentCellMessage fragment = (FragmentCellMessage) holder;
                    View cellView = fragment.getView();
                    Button buttonRetry = cellView.findViewById(R.id.retry);
                    // Retry restarts the request and flips back to the downloading row, following
                    // the same steps as onResume.
                    buttonRetry.setOnClickListener(view -> {
                        m_activity.getNearbyLocations();
                        m_bDownloading = true;
                        m_bDownloadError = false;
                        m_tableAdapter.rebuildItemsArray();
                    });
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            return (m_items.size());
        }
    }
}
