/*
 * Shows the options of one ingredient group that MainActivity has selected, and lets the user set
 * quantities, tick options or open a nested selection while the group stays within its minimum and
 * maximum. All selection state lives on the activity: the option id array, the limits, the group
 * name and a saved scroll position are read from it, and each tap writes back through activity
 * calls such as doIncrementIngredient or setIngredientOption. After a change, a rebind of the
 * touched row is posted to the table and the prompt is recomputed from a fresh count. onCreateView
 * must run before the adapter is built, because the adapter reads m_activity and m_table.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class order_item_group extends Fragment {
    /**
     * Host activity holding all selection state; set in onCreateView and, if still null, again in
     * onStart.
     */
    private MainActivity m_activity;
    View m_view;
    Button m_buttonBack;
    private RelativeLayout m_buttonOK;
    private TextView m_tvCount;
    /**
     * Null until onCreateView finds it; buildItemArray checks it before touching the scroll state.
     */
    private RecyclerView m_table = null;
    /**
     * Built in onCreateView; the refresh receiver forwards image arrivals to it.
     */
    tableAdapter m_tableAdapter;

    /**
     * Row kinds. buildItemArray stores HEADER, VALUE_ALTERNATE, VALUE, SELECTION and OPTION in
     * each row's "type" field. The two EMPTY kinds are never stored and only come out of
     * getRowType when a view type is looked up. UNKNOWN is what a row with no type or a null row
     * yields, and onCreateViewHolder gives it the header layout.
     */
    static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_HEADER = 1;
    private static final int ROW_TYPE_VALUE_ALTERNATE = 2;
    private static final int ROW_TYPE_VALUE = 4;
    private static final int ROW_TYPE_VALUE_EMPTY = 5;
    private static final int ROW_TYPE_SELECTION = 8;
    private static final int ROW_TYPE_SELECTION_EMPTY = 9;
    private static final int ROW_TYPE_OPTION = 10;

    /**
     * Its onReceive is called directly by recieveBroadcast on the UI thread. It reads the cache
     * key from the "image" extra and lets the adapter rebind the rows that use that image.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String cacheName = intent.getStringExtra("image");
            // Intents without an "image" extra change nothing.
            if (cacheName != null)
                m_tableAdapter.updateImage(cacheName);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers a start that happens without onCreateView having cached the activity yet.
        if(m_activity == null)
            m_activity = (MainActivity)getActivity();
    }

    /**
     * Entry point for refresh intents. It hops onto the UI thread because the adapter's notify
     * calls must run there, and it drops the intent when the fragment no longer has an activity.
     */
    public void recieveBroadcast(final Context context, final Intent intent) {
        MainActivity activity = (MainActivity) getActivity();

        if (null != activity) {
            activity.runOnUiThread(() -> m_RefreshReceiver.onReceive(context, intent));
        }
    }

    /**
     * Measures how much of the group's limit is used. Quantity (type 0) and option (type 1)
     * ingredients add their current value. Selection ingredients (type 2) add 1 once any value
     * above zero is set, whatever that value is. Ids of zero or less and ingredients at -1 (unset)
     * add nothing. Example: a quantity at 2, a ticked option at 1 and a selection at 3 give 2 + 1
     * + 1 = 4.
     */
    private int getIngredientCount()
    {
        int count = 0;
        if(m_activity.m_arraySelectedGroupOptions != null && m_activity.m_arraySelectedGroupOptions.length() > 0){
            for(int index = 0; index < m_activity.m_arraySelectedGroupOptions.length(); ++index) {
                // The -1 default turns a non-numeric entry into an id that the id > 0 test skips.
                int id = m_activity.m_arraySelectedGroupOptions.optInt(index, -1);
                if (id > 0) {
                    int value = m_activity.getIngredientValue(id);
                    if (value > -1) {
                        JSONObject oIngredient = m_activity.getIngredient(id);
                        int type = oIngredient.optInt("type");
                        if (type == 0 || type == 1)
                            count += value;
                        else if (type == 2)
                            count += (m_activity.getIngredientValue(id) > 0) ? 1 : 0;
                    }
                }
            }
        }
        return count;
    }
    /**
     * Builds the prompt under the title from the limits and the current count. There are three
     * regimes: a range (max above min), an exact or minimum-only requirement (max not above min
     * but min positive), and no requirement. Each regime counts down what is still needed and
     * switches to the OK hint once the relevant bound is reached.
     */
    private void updateCountText()
    {
        int selected = getIngredientCount();
        String text;
        // Range case. With min 2, max 5 and 1 chosen, the count is below min, so the text is
        // "Select 1 more ...". At 3 chosen it becomes "Select up to 2 more ...", and at 5 it is
        // the OK hint.
        if(m_activity.m_iSelectedGroupMax > m_activity.m_iSelectedGroupMin){
            // With no positive minimum only the upper bound matters: max 3 with 1 chosen gives
            // "Select up to 2 more ...".
            if(m_activity.m_iSelectedGroupMin <= 0) {
                if(selected == 0){
                    text = String.format(Locale.US,
                            "Select up to %s ...",
                            Helpers.getNumberString(m_activity.m_iSelectedGroupMax));
                }
                else if (selected < m_activity.m_iSelectedGroupMax){
                    text = String.format(Locale.US,
                            "Select up to %s more ...",
                            Helpers.getNumberString(m_activity.m_iSelectedGroupMax - selected));
                }
                else {
                    text = "Press OK when you're finished.";
                }
            } else {
                if(selected == 0){
                    text = String.format(Locale.US,
                            "Select %s to %s ...",
                            Helpers.getNumberString(m_activity.m_iSelectedGroupMin),
                            Helpers.getNumberString(m_activity.m_iSelectedGroupMax));
                }
                else if (selected < m_activity.m_iSelectedGroupMin){
                    text = String.format(Locale.US,
                            "Select %s more ...",
                            Helpers.getNumberString(m_activity.m_iSelectedGroupMin - selected));
                }
                else if (selected < m_activity.m_iSelectedGroupMax){
                    text = String.format(Locale.US,
                            "Select up to %s more ...",
                            Helpers.getNumberString(m_activity.m_iSelectedGroupMax - selected));
                }
                else {
                    text = "Press OK when you're finished.";
                }
            }
        }
        else if (m_activity.m_iSelectedGroupMin > 0){
            if(selected == 0){
                text = String.format(Locale.US,
                        "Select %s ...",
                        Helpers.getNumberString(m_activity.m_iSelectedGroupMin));
            }
            else if (selected < m_activity.m_iSelectedGroupMin){
                text = String.format(Locale.US,
                        "Select %s more ...",
                        Helpers.getNumberString(m_activity.m_iSelectedGroupMin - selected));
            } else {
                text = "Press OK when you're finished.";
            }
        }
        else {
            text = "Press OK when you're finished.";
        }
        m_tvCount.setText(text);
    }
    /**
     * Only the table and the back button are toggled; OK keeps its own clickability.
     */
    private void enableControls(boolean isClickable){
        m_table.setClickable(isClickable);
        m_buttonBack.setClickable(isClickable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must come first, since the theme call and every handler below go through the activity.
        m_activity = (MainActivity) getActivity();
        m_view = inflater.inflate(R.layout.fragment_order_item_group, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
        m_table = m_view.findViewById(R.id.table);

        m_buttonBack = m_view.findViewById(R.id.back);
        // isAdded stops a late tap from navigating after the fragment has been detached.
        m_buttonBack.setOnClickListener(v -> {
            if(isAdded())
                m_activity.m_nav.doNavigateUp();
        });
        m_buttonOK = m_view.findViewById(R.id.ok);
        m_tvCount = m_view.findViewById(R.id.count);
        // With no lower or upper limit there is nothing to count, so the prompt and OK are hidden
        // and Back is the way out.
        if(m_activity.m_iSelectedGroupMin <= 0 && m_activity.m_iSelectedGroupMax <= 0){
            m_tvCount.setVisibility(View.GONE);
            m_buttonOK.setVisibility(View.GONE);
        }
        else
            updateCountText();
        // OK leaves only once the minimum is met; max is not checked here because the plus,
        // checkbox and empty-selection handlers refuse to add past it. With min 3 and 1 chosen it
        // shows "Please select 2 more!" and stays.
        m_buttonOK.setOnClickListener(v -> {
            int count = getIngredientCount();
            if(count < m_activity.m_iSelectedGroupMin) {
                m_activity.doErrorDialog(null, String.format(Locale.US, "Please select %s more!", Helpers.getNumberString(m_activity.m_iSelectedGroupMin - count)), true, null);
                return;
            }
            if(isAdded())
                m_activity.m_nav.doNavigateUp();
        });
        TextView mTitle = m_view.findViewById(R.id.title);
        // The same group name is used by buildItemArray to suppress a header that would repeat
        // this title.
        mTitle.setText(m_activity.m_strSelectedGroupName);
        // The adapter constructor builds its rows at once and reads m_table to restore scrolling,
        // so the table must be found before this line.
        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);
        // Table and back taps are switched off for half a second after the view is built, then
        // switched back on from the main looper.
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);
        return m_view;
    }
    /**
     * Flattens the group's option ids into row descriptors, each a JSONObject with a "type" and
     * either "text" (header) or "data" (the ingredient). The layout of a row is decided afresh on
     * each lookup by getRowType. A row therefore moves between its empty and filled layout as soon
     * as it is rebound after its value changes.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Row descriptors in display order; replaced as a whole by buildItemArray.
         */
        List<JSONObject> m_items;
        private tableAdapter(){
            buildItemArray();
        }

        private void buildItemArray(){
            // On a rebuild, removals are announced from the last index down so that lower indices
            // stay valid while notifying.
            if(m_items != null){
                for(int index = m_items.size() - 1; index >= 0; --index){
                    notifyItemRemoved(index);
                }
                m_items = null;
            }
            m_items = new ArrayList<>();
            if(m_activity.m_arraySelectedGroupOptions != null &&
                    m_activity.m_arraySelectedGroupOptions.length() > 0){
                // Remembers the previous row's group so a header is emitted only when the group id
                // changes between consecutive options; a group that reappears after another group
                // gets a second header.
                int lastGroupId = -1;
                for(int index = 0; index < m_activity.m_arraySelectedGroupOptions.length(); ++index){
                    int id = m_activity.m_arraySelectedGroupOptions.optInt(index, -1);
                    if(id > 0){
                        JSONObject oIngredient = m_activity.getIngredient(id);
                        int groupId = oIngredient.optInt("group_id", 0);
                        if(groupId != lastGroupId){
                            JSONObject oGroup = m_activity.getGroup(groupId);
                            String name = oGroup.optString("name");
                            // Headers are skipped for unnamed groups and for the group being
                            // shown, whose name is already the title. For ids in groups 3, 3, 7
                            // where 3 is the selected group, the rows are: option, option, header
                            // for 7, option.
                            if(name.length() > 0 && !name.equalsIgnoreCase(m_activity.m_strSelectedGroupName)){
                                JSONObject oItem = new JSONObject();
                                Helpers.JSONObjectPut(oItem, "type", ROW_TYPE_HEADER);
                                Helpers.JSONObjectPut(oItem, "text", name);
                                m_items.add(oItem);
                            }
                            lastGroupId = groupId;
                        }
                        int type = ROW_TYPE_UNKNOWN;
                        // Type 0 is a counted quantity, given the alternate layout when it has no
                        // units or its units equal its name. Type 1 is a checkbox option and type
                        // 2 opens a nested selection. Any other type is left out of the list.
                        int typeIngredient = oIngredient.optInt("type");
                        if(typeIngredient == 0) {
                            type = ROW_TYPE_VALUE;
                            String name = oIngredient.optString("name");
                            String units = oIngredient.optString("units");
                            if (units.length() == 0 || units.equalsIgnoreCase(name))
                                type = ROW_TYPE_VALUE_ALTERNATE;
                        }
                        else if(typeIngredient == 1)
                            type = ROW_TYPE_OPTION;
                        else if(typeIngredient == 2)
                            type = ROW_TYPE_SELECTION;
                        if(type != ROW_TYPE_UNKNOWN){
                            JSONObject oItem = new JSONObject();
                            Helpers.JSONObjectPut(oItem, "type", type);
                            Helpers.JSONObjectPut(oItem, "data", oIngredient);
                            m_items.add(oItem);
                        }
                    }
                }
            }
            // After the rebuild, a scroll position saved by a selection tap is restored and then
            // cleared, so it applies to one rebuild only; without one, the list starts at the top.
            notifyDataSetChanged();
            if(m_table != null) {
                if (m_activity.m_oLastItemGroupScrollState != null) {
                    RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                    if (layoutManager != null)
                        layoutManager.onRestoreInstanceState(m_activity.m_oLastItemGroupScrollState);
                    m_activity.m_oLastItemGroupScrollState = null;
                } else {
                    m_table.scrollToPosition(0);
                }
                // Plays the table's layout animation over the fresh rows.
                m_table.scheduleLayoutAnimation();
            }
        }
        // Value and selection rows use their "empty" layout when the ingredient has no value yet
        private int getRowType(JSONObject oItem){
            // ROW_TYPE_VALUE_ALTERNATE reaches the final return unchanged, so alternate rows keep
            // one layout whether or not a value is set. A value of -1 from getIngredientValue
            // marks an unset ingredient.
            int type = oItem.optInt("type", ROW_TYPE_UNKNOWN);
            switch(type) {
                case ROW_TYPE_VALUE:
                    JSONObject oValue = oItem.optJSONObject("data");
                    if(oValue != null){
                        int id = oValue.optInt("id");
                        int value = m_activity.getIngredientValue(id);
                        if(value > -1)
                            return ROW_TYPE_VALUE;
                    }
                    return ROW_TYPE_VALUE_EMPTY;
                case ROW_TYPE_SELECTION:
                    JSONObject oSelection = oItem.optJSONObject("data");
                    if(oSelection != null){
                        int id = oSelection.optInt("id");
                        int value = m_activity.getIngredientValue(id);
                        if(value > -1)
                            return ROW_TYPE_SELECTION;
                    }
                    return ROW_TYPE_SELECTION_EMPTY;
            }
            return type;
        }

        @Override
        public int getItemViewType(int position) {
            int type = ROW_TYPE_UNKNOWN;
            // A null descriptor yields UNKNOWN, which onCreateViewHolder maps to the header
            // layout.
            JSONObject oItem = m_items.get(position);
            if(oItem != null)
                type = getRowType(oItem);
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView;
            switch (viewType) {
                case ROW_TYPE_VALUE_ALTERNATE:
                    rowView = inflater.inflate(R.layout.cell_item_value_alternate, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemValueAlternate(rowView, m_activity);
                case ROW_TYPE_VALUE:
                    rowView = inflater.inflate(R.layout.cell_item_value, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemValue(rowView, m_activity);
                case ROW_TYPE_VALUE_EMPTY:
                    rowView = inflater.inflate(R.layout.cell_item_value_zero, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemValueEmpty(rowView, m_activity);
                case ROW_TYPE_HEADER:
                    rowView = inflater.inflate(R.layout.cell_item_header, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellHeader(rowView, m_activity);
                case ROW_TYPE_SELECTION:
                    rowView = inflater.inflate(R.layout.cell_item_selection, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemSelection(rowView, m_activity);
                case ROW_TYPE_SELECTION_EMPTY:
                    rowView = inflater.inflate(R.layout.cell_item_selection_none, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemSelectionEmpty(rowView, m_activity);
                case ROW_TYPE_OPTION:
                    rowView = inflater.inflate(R.layout.cell_item_checkbox, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemOption(rowView, m_activity);
                default:
                    rowView = inflater.inflate(R.layout.cell_item_header, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellHeader(rowView, m_activity);
            }
        }
        /**
         * Called when an image is reported under cacheName. Each row with ingredient data whose
         * "image" matches gets a rebind posted to the table, and the rebind asks getCachedImage
         * again. Headers are skipped, and an empty image name never matches.
         */
        void updateImage(String cacheName){
            for(int index = 0; index < m_items.size(); ++index){
                JSONObject oItem = m_items.get(index);
                int type = getRowType(oItem);
                switch(type){
                    case ROW_TYPE_VALUE:
                    case ROW_TYPE_VALUE_ALTERNATE:
                    case ROW_TYPE_VALUE_EMPTY:
                    case ROW_TYPE_SELECTION:
                    case ROW_TYPE_SELECTION_EMPTY:
                    case ROW_TYPE_OPTION:
                        JSONObject item = oItem.optJSONObject("data");
                        String name = item != null ? item.optString("image") : "";
                        if(name.length() > 0 && cacheName.equals(name)) {
                            final int row = index;
                            m_table.post(() -> notifyItemChanged(row));
                        }
                        break;
                }
            }
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int row){
            JSONObject oItem = m_items.get(row);
            int type = getRowType(oItem);
            JSONObject item;
            String name;
            switch(type){
                case ROW_TYPE_HEADER: {
                    FragmentCellHeader oHolder = (FragmentCellHeader)holder;
                    name = oItem.optString("text");
                    oHolder.setText(name);
                    break;
                }
                case ROW_TYPE_VALUE_ALTERNATE: {
                    FragmentCellItemValueAlternate oHolder = (FragmentCellItemValueAlternate)holder;
                    JSONObject oIngredient = oItem.optJSONObject("data");
                    if(oIngredient != null) {
                        name = oIngredient.optString("image");
                        // An empty image name shows no image. For a named one the cached bitmap is
                        // requested, and updateImage rebinds the row when that name is later
                        // reported.
                        oHolder.setImage((name.length() > 0 ? m_activity.getCachedImage(name) : null));
                        name = oIngredient.optString("name");
                        int id = oIngredient.optInt("id", -1);
                        int surchargeGroup = oIngredient.optInt("surcharge_group", 1);
                        double surcharge = oIngredient.optDouble("surcharge", 0);
                        String priceString = null;
                        // Price label: a surcharge of 0.5 with surcharge_group 1 gives "$0.50
                        // each", and with surcharge_group 3 "$0.50 for 3". No surcharge means no
                        // label.
                        if (surcharge > 0) {
                            if (surchargeGroup <= 1)
                                priceString = String.format(Locale.US, "$%.2f each", surcharge);
                            else
                                priceString = String.format(Locale.US, "$%.2f for %d", surcharge, surchargeGroup);
                        }
                        double currentSurcharge = 0;
                        // The surcharge already applied to this ingredient on the current item, or
                        // zero when the item has no entry for it.
                        item = m_activity.getCurrentItemIngredient(id);
                        if (item != null)
                            currentSurcharge = item.optDouble("surcharge", 0);
                        int value = m_activity.getIngredientValue(id);
                        // Alternate rows are bound whether or not a value is set, so -1 (unset) is
                        // shown as 0.
                        if (value < 0)
                            value = 0;
                        oHolder.setText(name, priceString, value, currentSurcharge);
                        View cellView = oHolder.getCellView();
                        final int finalId = id;
                        AppCompatImageButton plus = cellView.findViewById(R.id.plus);
                        plus.setOnClickListener(v -> {
                            // Adding is refused once the count has reached a positive maximum; a
                            // max of zero or less means no upper limit.
                            if (m_activity.m_iSelectedGroupMax > 0 && getIngredientCount() >= m_activity.m_iSelectedGroupMax) {
                                m_activity.doError("You've reached the maximum number selected!", false);
                                return;
                            }
                            m_activity.doIncrementIngredient(finalId);
                            // The rebind is posted rather than done inside the click, so the row's
                            // kind is recomputed afterwards and the cell redraws with its new
                            // value.
                            m_table.post(() -> {
                                notifyItemChanged(row);
                            });
                            updateCountText();
                        });
                        final AppCompatImageButton minus = cellView.findViewById(R.id.minus);
                        // At zero the minus button is disabled and dimmed, and its listener is
                        // cleared because a recycled view may still hold one from an earlier bind.
                        if (value == 0) {
                            minus.setOnClickListener(null);
                            minus.setClickable(false);
                            minus.setAlpha(0.5f);
                        } else {
                            minus.setClickable(true);
                            minus.setAlpha(1.0f);
                            minus.setOnClickListener(v -> {
                                cellView.setOnClickListener(null);
                                m_activity.doDecrementIngredient(finalId);
                                m_table.post(() -> {
                                    notifyItemChanged(row);
                                });
                                updateCountText();
                            });
                        }
                        RelativeLayout card = cellView.findViewById(R.id.card);
                        // A new drawable from the shared constant state gives each card its own
                        // instance; one Drawable object shared across views would also share
                        // bounds and state.
                        Drawable backgroundDrawable = m_activity.m_themeCard;
                        if (backgroundDrawable != null) {
                            Drawable.ConstantState state = backgroundDrawable.getConstantState();
                            if(state != null) {
                                card.setBackground(state.newDrawable());
                            }
                        }
                    }
                    break;
                }
                case ROW_TYPE_VALUE: {
                    FragmentCellItemValue oHolder = (FragmentCellItemValue)holder;
                    JSONObject oIngredient = oItem.optJSONObject("data");
                    if(oIngredient != null) {
                        name = oIngredient.optString("image");
                        oHolder.setImage((name.length() > 0 ? m_activity.getCachedImage(name) : null));
                        name = oIngredient.optString("name");
                        String units = oIngredient.optString("units");
                        int id = oIngredient.optInt("id", -1);
                        int surchargeGroup = oIngredient.optInt("surcharge_group", 1);
                        double surcharge = oIngredient.optDouble("surcharge", 0);
                        String surchargeString = null;
                        if (surcharge > 0) {
                            // Unlike the alternate layout, a label is built here only when the
                            // ingredient has no units; with units it stays null.
                            if (surchargeGroup <= 1) {
                                if (units.length() == 0)
                                    surchargeString = String.format(Locale.US, "$%.2f each", surcharge);
                            } else {
                                if (units.length() == 0)
                                    surchargeString = String.format(Locale.US, "$%.2f for %d", surcharge, surchargeGroup);
                            }
                        }
                        double currentSurcharge = m_activity.getCurrentItemIngredient(id).optDouble("surcharge", 0);
                        // This kind is only produced when the value is above -1, so the value is
                        // passed on without clamping.
                        int value = m_activity.getIngredientValue(id);

                        oHolder.setText(name, surchargeString, value, units, currentSurcharge);
                        View cellView = oHolder.getCellView();
                        final int finalId = id;
                        AppCompatImageButton plus = cellView.findViewById(R.id.plus);
                        plus.setOnClickListener(v -> {
                            if (m_activity.m_iSelectedGroupMax > 0 && getIngredientCount() >= m_activity.m_iSelectedGroupMax) {
                                m_activity.doError("You've reached the maximum number selected!", false);
                                return;
                            }
                            m_activity.doIncrementIngredient(finalId);
                            m_table.post(() -> {
                                notifyItemChanged(row);
                            });
                            updateCountText();
                        });
                        final AppCompatImageButton minus = cellView.findViewById(R.id.minus);
                        if (value == 0) {
                            minus.setOnClickListener(null);
                            minus.setClickable(false);
                            minus.setAlpha(0.5f);
                        } else {
                            minus.setClickable(true);
                            minus.setAlpha(1.0f);
                            minus.setOnClickListener(v -> {
                                cellView.setOnClickListener(null);
                                m_activity.doDecrementIngredient(finalId);
                                m_table.post(() -> {
                                    notifyItemChanged(row);
                                });
                                updateCountText();
                            });
                        }
                        RelativeLayout card = cellView.findViewById(R.id.card);
                        Drawable backgroundDrawable = m_activity.m_themeCard;
                        if (backgroundDrawable != null) {
                            Drawable.ConstantState state = backgroundDrawable.getConstantState();
                            if(state != null) {
                                card.setBackground(state.newDrawable());
                            }
                        }
                    }
                    break;
                }
                    // Used only for unset quantities, so only plus is wired. After the first
                    // increment getRowType yields ROW_TYPE_VALUE, and the posted rebind swaps in
                    // the full quantity cell with its minus button.
                    case ROW_TYPE_VALUE_EMPTY: {
                    FragmentCellItemValueEmpty oHolder = (FragmentCellItemValueEmpty) holder;
                    JSONObject oIngredient = oItem.optJSONObject("data");
                    if (oIngredient != null) {
                        name = oIngredient.optString("name");
                        String image = oIngredient.optString("image");
                        oHolder.setImage((image.length() > 0 ? m_activity.getCachedImage(image) : null));
                        int surchargeGroup = oIngredient.optInt("surcharge_group", 1);
                        double surcharge = oIngredient.optDouble("surcharge", 0);
                        String priceString = null;
                        if (surcharge > 0) {
                            if (surchargeGroup <= 1)
                                priceString = String.format(Locale.US, "$%.2f each", surcharge);
                            else
                                priceString = String.format(Locale.US, "$%.2f for %d", surcharge, surchargeGroup);
                        }
                        oHolder.setText(name, priceString);
                        int id = oIngredient.optInt("id", -1);
                        View cellView = oHolder.getCellView();
                        final int finalId = id;
                        AppCompatImageButton plus = cellView.findViewById(R.id.plus);
                        plus.setOnClickListener(v -> {
                            if (m_activity.m_iSelectedGroupMax > 0 && getIngredientCount() >= m_activity.m_iSelectedGroupMax) {
                                m_activity.doError("You've reached the maximum number selected!", false);
                                return;
                            }
                            m_activity.doIncrementIngredient(finalId);
                            m_table.post(() -> notifyItemChanged(row));
                            updateCountText();
                        });
                        RelativeLayout card = cellView.findViewById(R.id.card);
                        Drawable backgroundDrawable = m_activity.m_themeCard;
                        if (backgroundDrawable != null) {
                            Drawable.ConstantState state = backgroundDrawable.getConstantState();
                            if(state != null) {
                                card.setBackground(state.newDrawable());
                            }
                        }
                    }
                    break;
                }
                case ROW_TYPE_SELECTION: {
                    FragmentCellItemSelection oHolder = (FragmentCellItemSelection)holder;
                    JSONObject oIngredient = oItem.optJSONObject("data");
                    if(oIngredient == null)
                        break;
                    int id = oIngredient.optInt("id", -1);
                    // The second text is the activity's description of the value already chosen
                    // for this selection.
                    oHolder.setText(oIngredient.optString("name"), m_activity.getSelectedIngredientValueString(id), 0);
                    name = oIngredient.optString("image");
                    Bitmap bmp = (name.length() > 0 ? m_activity.getCachedImage(name) : null);
                    oHolder.setImage(bmp);
                    RelativeLayout card = oHolder.getCellView().findViewById(R.id.card);
                    Drawable backgroundDrawable = m_activity.m_themeCard;
                    if(backgroundDrawable != null) {
                        Drawable.ConstantState state = backgroundDrawable.getConstantState();
                        if(state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }
                    card.setClickable(true);
                    // The tap saves the list's scroll state only when the layout manager is
                    // exactly LinearLayoutManager, since a subclass fails the class equality. It
                    // then hands the id to doSelectIngredient, and buildItemArray restores and
                    // clears that state on its next build.
                    card.setOnClickListener(v -> {
                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if(layoutManager!= null && layoutManager.getClass() == LinearLayoutManager.class)
                            m_activity.m_oLastItemGroupScrollState = layoutManager.onSaveInstanceState();
                        else
                            m_activity.m_oLastItemGroupScrollState = null;
                        m_activity.doSelectIngredient(id);
                    });
                    break;
                }
                case ROW_TYPE_SELECTION_EMPTY: {
                    FragmentCellItemSelectionEmpty oHolder = (FragmentCellItemSelectionEmpty)holder;
                    JSONObject oIngredient = oItem.optJSONObject("data");
                    if(oIngredient == null)
                        break;
                    name = oIngredient.optString("name");
                    oHolder.setText(name, 0, 0);
                    name = oIngredient.optString("image");
                    Bitmap bmp = (name.length() > 0 ? m_activity.getCachedImage(name) : null);
                    oHolder.setImage(bmp);
                    int id = oIngredient.optInt("id", -1);
                    RelativeLayout card = oHolder.getCellView().findViewById(R.id.card);
                    Drawable backgroundDrawable = m_activity.m_themeCard;
                    if(backgroundDrawable != null) {
                        Drawable.ConstantState state = backgroundDrawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }
                    card.setClickable(true);
                    // An unset selection adds nothing to getIngredientCount yet, so the limit is
                    // checked before opening it, as the plus buttons do before adding.
                    card.setOnClickListener(v -> {
                        if(m_activity.m_iSelectedGroupMax > 0 && getIngredientCount() >= m_activity.m_iSelectedGroupMax) {
                            m_activity.doError("You've reached the maximum number selected!", false);
                            return;
                        }
                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if(layoutManager!= null && layoutManager.getClass() == LinearLayoutManager.class)
                            m_activity.m_oLastItemGroupScrollState = layoutManager.onSaveInstanceState();
                        else
                            m_activity.m_oLastItemGroupScrollState = null;
                        m_activity.doSelectIngredient(id);
                    });
                    break;
                }
                case ROW_TYPE_OPTION: {
                    FragmentCellItemOption oHolder = (FragmentCellItemOption)holder;
                    JSONObject oIngredient = oItem.optJSONObject("data");
                    if(oIngredient == null)
                        break;
                    name = oIngredient.optString("image");
                    oHolder.setImage((name.length() > 0 ? m_activity.getCachedImage(name) : null));
                    name = oIngredient.optString("name");
                    int id = oIngredient.optInt("id", -1);
                    double price = oIngredient.optDouble("surcharge", 0);
                    String priceString = (price > 0 ? String.format(Locale.US, "$%.2f extra", price) : null);
                    // An option counts as ticked only when the current item holds it with value
                    // exactly 1. With no current entry it is unticked and carries no applied
                    // surcharge.
                    boolean isChecked = false;
                    double currentSurcharge = 0;
                    JSONObject currentIngredient = m_activity.getCurrentItemIngredient(id);
                    if(currentIngredient != null) {
                        currentSurcharge = currentIngredient.optDouble("surcharge", 0);
                        isChecked = (currentIngredient.optInt("value") == 1);
                    }
                    oHolder.setText(name, priceString, isChecked, currentSurcharge);
                    View cellView = oHolder.getCellView();
                    // A tap anywhere on the cell toggles the checkbox, so both routes go through
                    // the listener below.
                    cellView.setOnClickListener(v -> ((CheckBox) cellView.findViewById(R.id.checkbox)).toggle());
                    ((CheckBox) cellView.findViewById(R.id.checkbox)).setOnCheckedChangeListener((buttonView, isCheckedChange) -> {
                        // Only ticking is limited. At the limit, setChecked(false) runs this
                        // listener again with false, which records the option as unticked before
                        // the error is shown.
                        if(isCheckedChange && m_activity.m_iSelectedGroupMax > 0 && getIngredientCount() >= m_activity.m_iSelectedGroupMax) {
                            buttonView.setChecked(false);
                            m_activity.doError("You've reached the maximum number selected!", false);
                            return;
                        }
                        m_activity.setIngredientOption(id, isCheckedChange, false);
                        m_table.post(() -> notifyItemChanged(row));
                        updateCountText();
                    });
                    RelativeLayout card = cellView.findViewById(R.id.card);
                    Drawable backgroundDrawable = m_activity.m_themeCard;
                    if(backgroundDrawable != null) {
                        Drawable.ConstantState state = backgroundDrawable.getConstantState();
                        if(state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }
                    break;
                }
            }
        }
        @Override
        public int getItemCount(){
            // m_items is set by buildItemArray in the constructor, so it is non-null here.
            return m_items.size();
        }
    }
}
