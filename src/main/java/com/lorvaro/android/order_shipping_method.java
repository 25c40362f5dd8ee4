/*
 * Shows the shipping methods held by the activity as tappable cards, followed by a Cancel row.
 * Creating the view asks the activity to download the methods and builds the list from whatever
 * the activity holds at that moment. The result arrives as a broadcast passed to recieveBroadcast,
 * which moves onto the UI thread. On success onReceiveBroadcast rebuilds the rows. On error it
 * shows a dialog that retries or leaves. Whether the table is clickable is the shared gate that
 * every tap handler checks before acting.
 */
package com.lorvaro.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the shipping methods held by the activity, followed by a Cancel row. Tapping a method
 * stores its id and navigates to VIEW_ORDER_TYPE.
 */
public class order_shipping_method extends Fragment {
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_CANCEL = 1;
    private static final int ROW_TYPE_CHOICE = 2;

    private MainActivity m_activity;
    private View m_view;
    private Button m_buttonBack;
    private RecyclerView m_table;
    private tableAdapter m_tableAdapter;
    /**
     * Refreshed from the activity on each rebuild. Null means no methods, and only the Cancel row
     * is shown.
     */
    private JSONArray m_oShippingMethods;
    private JSONObject m_oChoice;

    public order_shipping_method() {
        // Required empty public constructor
    }

    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items;

        private tableAdapter() {
            m_items = null;

            buildItemArray();
        }

        @SuppressLint("NotifyDataSetChanged")
        private void buildItemArray() {
            if (m_items != null) {
                for (int i = m_items.size() - 1; i >= 0; i--) {
                    notifyItemRemoved(i);
                }
                m_items = null;
            }

            m_items = new ArrayList<>();

            m_oShippingMethods = m_activity.getShippingMethods();
            if (m_oShippingMethods != null) {
                for (int i = 0; i < m_oShippingMethods.length(); i++) {
                    JSONObject object = m_oShippingMethods.optJSONObject(i);

                    JSONObject item = new JSONObject();
                    Helpers.JSONObjectPut(item, "type", ROW_TYPE_CHOICE);
                    // Every field is stored as a string. The price is parsed back with optDouble
                    // when bound.
                    Helpers.JSONObjectPut(item, "id", object.optString("id"));
                    Helpers.JSONObjectPut(item, "name", object.optString("name"));
                    Helpers.JSONObjectPut(item, "note", object.optString("note"));
                    Helpers.JSONObjectPut(item, "price", object.optString("price"));
                    m_items.add(item);
                }
            }

            JSONObject item = new JSONObject();
            Helpers.JSONObjectPut(item, "type", ROW_TYPE_CANCEL);
            m_items.add(item);

            notifyDataSetChanged();

            // m_table is not null-checked here. That holds because onCreateView assigns the table
            // before creating the adapter.
            m_table.scheduleLayoutAnimation();
        }

        private int getRowType(JSONObject item) {
            // These rows use the key "type", and a row without it reads as ROW_TYPE_UNKNOWN.
            return item.optInt("type", ROW_TYPE_UNKNOWN);
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = m_items.get(position);
            if (item != null) {
                return getRowType(item);
            }
            return ROW_TYPE_UNKNOWN;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder;
            View cellView;

            switch (viewType) {
                case ROW_TYPE_CHOICE:
                    cellView = inflater.inflate(R.layout.cell_menu_item_noimage, parent, false);
                    m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellMenuItemNoImage(cellView, m_activity);
                    break;

                // Unknown rows also get the cancel layout, but onBindViewHolder has no case for
                // them, so their button is never wired.
                default:
                    cellView = inflater.inflate(R.layout.cell_selection_cancel, parent, false);
                    m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellSelectionCancel(cellView);
                    break;
            }

            return viewHolder;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = m_items.get(position);

            switch (getRowType(item)) {
                case ROW_TYPE_CHOICE: {
                    FragmentCellMenuItemNoImage cell = (FragmentCellMenuItemNoImage) holder;

                    cell.setText(item.optString("name"), item.optString("note"));
                    // With org.json, a missing or non-numeric price string falls back to 0.0, and
                    // a string such as "4.50" parses to 4.5.
                    cell.setPrice(item.optDouble("price", 0.0), null);

                    final String strShipID = item.optString("id");
                    RelativeLayout cardView = cell.getCellView().findViewById(R.id.card);

                    Drawable background = m_activity.m_themeCard;
                    if (background != null) {
                        Drawable.ConstantState backgroundConstantState = background.getConstantState();
                        if (backgroundConstantState != null) {
                            cardView.setBackground(backgroundConstantState.newDrawable());
                        }
                    }

                    // Every card gets a fresh copy of the theme's card background. No choice is
                    // highlighted.
                    cardView.setClickable(true);
                    cardView.setOnClickListener(v -> {
                        // Taps are ignored while the controls are disabled.
                        if (!m_table.isClickable()) {
                            return;
                        }
                        // The method is stored before navigating, so VIEW_ORDER_TYPE sees the new choice.
                        m_activity.setShippingMethod(strShipID);
                        // Navigates to VIEW_ORDER_TYPE, passing true as doNavigate's last
                        // argument.
                        m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_TYPE, null, true);
                    });
                    break;
                }

                case ROW_TYPE_CANCEL: {
                    FragmentCellSelectionCancel cell = (FragmentCellSelectionCancel) holder;

                    Button button = cell.getCellView().findViewById(R.id.cancel);
                    button.setOnClickListener(v -> {
                        // Cancel navigates up only while the table is clickable.
                        if (m_table.isClickable()) {
                            m_activity.m_nav.doNavigateUp();
                        }
                    });
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return m_items.size();
        }
    }

    /**
     * Only clickability is changed. The Back button is never set to disabled, and its handler
     * doesn't check this flag.
     */
    private void enableControls(boolean enabled) {
        m_table.setClickable(enabled);
        m_buttonBack.setClickable(enabled);
    }

    /**
     * The result is not returned here. It arrives later through recieveBroadcast, which then
     * re-enables the controls or shows the error dialog.
     */
    private void doTryGetShippingMethods() {
        enableControls(false);

        m_activity.downloadShippingMethods();

    }

    private void doShippingMethodsError(String strError) {
        // The dialog can't be dismissed by touching outside it. Retry starts another download and
        // shows this dialog again on another failure. Cancel leaves the screen.
        new AlertDialog.Builder(m_activity)
                .setTitle("Error")
                .setMessage(strError)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> doTryGetShippingMethods())
                .setNegativeButton("Cancel", (d, w) -> m_activity.m_nav.doNavigateUp())
                .show();
    }

    public void onReceiveBroadcast(Context context, Intent intent) {
        // A non-empty "error" extra wins over "success". If the intent has neither, nothing
        // happens and the controls stay as they are.
        String strError = intent.getStringExtra("error");
        if (strError != null && strError.length() > 0) {
            m_activity.hideProgress();

            doShippingMethodsError(strError);
        } else if (intent.getBooleanExtra("success", false)) {
            m_activity.hideProgress();

            // The rows are rebuilt from the activity's freshly downloaded methods.
            m_tableAdapter.buildItemArray();

            enableControls(true);
        }
    }

    public void recieveBroadcast(final Context context, final Intent intent) {
        // This can be called from any thread. Handling is posted to the UI thread, and if the
        // fragment has no activity the broadcast is dropped.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                onReceiveBroadcast(context, intent);
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_order_shipping_method, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_table = m_view.findViewById(R.id.table);

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonBack.setOnClickListener(v -> {
            if (isAdded() && m_activity != null) {
                m_activity.m_nav.doNavigateUp();
            }
        });

        // The download is requested before the adapter exists, so the first build shows only the
        // methods the activity already holds.
        doTryGetShippingMethods();

        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);

        enableControls(false);

        // This re-enables the controls after 500 ms, whether or not the download has finished.
        new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);

        return m_view;
    }
}
