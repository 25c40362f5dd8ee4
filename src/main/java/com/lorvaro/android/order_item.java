/*
 * Shows one menu item so the user can customize it, then either adds it to the cart or saves
 * changes to a cart entry. The fragment builds a flat list of row descriptors (JSON objects keyed
 * by "type") from the activity's selected item, and the inner RecyclerView adapter maps each
 * descriptor to a cell. Whether a row uses its filled or "empty" layout is worked out again from
 * the activity's ingredient values on every bind. Cell actions write ingredient changes back to
 * the activity, refresh the item total and rebind the touched row through a posted
 * notifyItemChanged. Image updates arrive through recieveBroadcast, which moves to the UI thread
 * and rebinds rows whose image file matches.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class order_item extends Fragment {

    /**
     * Row type codes are stored under "type" in each row descriptor and also serve as RecyclerView
     * view types. buildItemArray never stores VALUE_EMPTY, SELECTION_EMPTY or GROUP_EMPTY;
     * getRowType derives them from stored VALUE, SELECTION and GROUP rows when nothing is chosen,
     * so one stored row can switch between two layouts from one bind to the next.
     */
    static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_HEADER = 1;
    private static final int ROW_TYPE_NAME = 2;
    private static final int ROW_TYPE_IMAGE = 3;
    private static final int ROW_TYPE_VALUE = 4;
    private static final int ROW_TYPE_VALUE_EMPTY = 5;
    private static final int ROW_TYPE_SIZE = 6;
    private static final int ROW_TYPE_SPECIAL_INSTRUCTIONS = 7;
    private static final int ROW_TYPE_SELECTION = 8;
    private static final int ROW_TYPE_SELECTION_EMPTY = 9;
    private static final int ROW_TYPE_OPTION = 10;
    private static final int ROW_TYPE_GROUP = 11;
    private static final int ROW_TYPE_GROUP_EMPTY = 12;
    private static final int ROW_TYPE_VALUE_ALTERNATE = 13;

    /**
     * Host activity holding the selected item, menu, cart, customized item and ingredient values
     * that this fragment reads and changes; assigned in onCreateView and, if still null, again in
     * onStart.
     */
    private MainActivity m_activity;
    private View m_view;
    Button m_buttonBack;
    private RelativeLayout m_buttonAdd;
    private RecyclerView m_table = null;
    private tableAdapter m_tableAdapter;
    /**
     * Set in onCreateView when the customized item is found in the cart; the match is by object
     * identity, so an equal copy does not count.
     */
    private boolean m_bEditItem = false;

    /**
     * Handles intents passed in through recieveBroadcast: an "image" extra names a file that has
     * become available, and the adapter rebinds the rows that show it.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String imageFile = intent.getStringExtra("image");
            // Intents without an "image" extra are ignored.
            if (imageFile != null) {

                m_tableAdapter.updateImage(imageFile);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Keeps the reference set in onCreateView and only fills it when it is still null.
        if (m_activity == null) {
            m_activity = (MainActivity) this.getActivity();
        }
    }

    /**
     * Forwards an intent to m_RefreshReceiver on the UI thread, so the adapter and RecyclerView
     * are only touched there. When the fragment has no activity, getActivity returns null and the
     * intent is dropped.
     */
    public void recieveBroadcast(Context context, Intent intent) {

        MainActivity activity = (MainActivity) this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> m_RefreshReceiver.onReceive(context, intent));
        }
    }

    /**
     * Shows "item_price" from the customized item with two decimals, e.g. 7.5 becomes "Item Total:
     * $7.50", and a missing price shows "$0.00". Locale.US keeps the decimal point whatever the
     * device locale. The text is left unchanged when the layout has no total view or there is no
     * customized item; every ingredient change handler calls this so the total follows the edits.
     */
    private void updateItemPrice() {

        TextView textView = m_view.findViewById(R.id.total);
        if (textView != null) {
            if (m_activity != null && m_activity.m_oCustomizedItem != null) {
                textView.setText(String.format(Locale.US, "Item Total: $%.2f", m_activity.m_oCustomizedItem.optDouble("item_price", 0.0)));
            }
        }
    }

    /**
     * Reports whether onCreateView found the customized item among the cart entries.
     */
    boolean isEditItem() {
        return m_bEditItem;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Clears the back-reference registered in onCreateView, so the activity no longer reaches
        // this fragment once it is destroyed.
        m_activity.m_viewOrderItem = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.m_activity = ((MainActivity) this.getActivity());

        this.m_view = inflater.inflate(R.layout.fragment_order_item, container, false);
        this.m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        this.m_table = this.m_view.findViewById(R.id.table);

        // Registers this fragment with the activity before the adapter is built, so calls from the
        // activity during setup can already reach it.
        this.m_activity.m_viewOrderItem = this;

        this.m_buttonBack = this.m_view.findViewById(R.id.back);
        this.m_buttonAdd = this.m_view.findViewById(R.id.button_order_item_add);

        TextView textView = this.m_view.findViewById(R.id.button_text);
        // Walks the cart comparing each entry to the customized item with ==. Only the very same
        // JSONObject instance switches the button label to "Save Changes" and turns on edit mode.
        if (this.m_activity != null && this.m_activity.m_arrayCart != null) {

            for (int i = 0; i < this.m_activity.m_arrayCart.length(); i++) {

                JSONObject oCartItem = this.m_activity.m_arrayCart.optJSONObject(i);
                if (oCartItem == this.m_activity.m_oCustomizedItem) {

                    textView.setText("Save Changes");
                    this.m_bEditItem = true;
                    break;
                }
            }
        }

        // An index above -1 means a cart entry is being edited. The back button is then hidden and
        // made unclickable; otherwise it navigates up.
        if (this.m_activity != null && this.m_activity.m_iSelectedCartItemIndex > -1) {

            this.m_buttonBack.setVisibility(View.GONE);
            this.m_buttonBack.setClickable(false);
        }
        else {

            this.m_buttonBack.setOnClickListener(v -> {

                // Do nothing if we're not active
                if (!isAdded()) {
                    return;
                }

                this.m_activity.m_nav.doNavigateUp();
            });
        }

        // Checks run in a fixed order: browse-only mode first, then shipping eligibility, then
        // group minimums. Only when all pass does the activity add the item.
        this.m_buttonAdd.setOnClickListener(v -> {

            // Do nothing if we're not active
            if (!isAdded()) {
                return;
            }

            // In browse-only mode nothing can be ordered; the message tells disabled ordering
            // apart from a closed location.
            if (this.m_activity.m_bBrowseMenuOnly) {
                if (m_activity.m_bOrderingDisabled) {
                    this.m_activity.showMessageBox("Unable To Order", "This location has temporarily disabled ordering.");
                }
                else {
                    this.m_activity.showMessageBox("Unable To Order", "This location is currently closed.");
                }
                return;
            }

            // Shipping flag rules as checked here: 0 blocks a shipping order (type 6), and 2
            // blocks every other order type. Any other value, such as 1, passes both checks; a
            // missing flag reads as 0.
            int iShipping = this.m_activity.m_oCustomizedItem.optInt("shipping", 0);
            // Order type 6 is a shipping order
            if (this.m_activity.m_iCurrentOrderType == 6) {

                if (iShipping == 0) {
                    this.m_activity.showMessageBox("Unable To Order", "This item cannot be ordered for shipping.");
                    return;
                }
            }
            else {

                if (iShipping == 2) {
                    this.m_activity.showMessageBox("Unable To Order", "This item can only be ordered for shipping.");
                    return;
                }
            }

            // Reports only the first group row that is under its minimum; the item is not added
            // until every required group has enough choices.
            String message = this.m_tableAdapter.getNextGroupSelectionError();
            if (message != null) {

                this.m_activity.doErrorDialog(null, message, true, null);
                return;
            }

            this.m_activity.doAddCurrentItemToCart();
        });

        // The constructor returns early when the selected item or the current menu is null.
        // m_items then stays null and getItemCount reports zero rows.
        tableAdapter tableAdapter = new tableAdapter(this.m_activity.m_oSelectedItem, this.m_activity.m_oCurrentMenu);
        this.m_tableAdapter = tableAdapter;
        this.m_table.setAdapter(tableAdapter);

        updateItemPrice();

        // Must come after the setOnClickListener calls above, because attaching a listener makes a
        // view clickable again. Controls come back 500 ms later on the main looper, so taps in the
        // first half second after the view is created do nothing.
        this.enableControls(false);

        new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * Toggles clickability of the list and both buttons together.
     */
    private void enableControls(boolean enable) {

        this.m_table.setClickable(enable);
        this.m_buttonBack.setClickable(enable);
        this.m_buttonAdd.setClickable(enable);
    }

    /**
     * Turns the selected item and its options into row descriptors and binds each one to a cell
     * that reads and updates the activity's ingredient state.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Row descriptors in display order, each with a "type" and, depending on the type, "text",
         * "value", "data", "options", "min", "max" or "items_required". Null until buildItemArray
         * runs.
         */
        List<JSONObject> m_items;

        JSONObject m_item;
        JSONObject m_menu;

        /**
         * Keeps the item and menu and builds the rows at once; with a null argument nothing is
         * built.
         */
        private tableAdapter(JSONObject item, JSONObject menu) {

            if (item == null || menu == null) {
                return;
            }

            this.m_item = item;
            this.m_menu = menu;

            buildItemArray(this.m_item);
        }

        /**
         * Rebuilds all rows in a fixed order: image, name, size, then one row per option. Options
         * come from the chosen size's option ids followed by the item's add-on ids, and are
         * grouped into category headers and group rows as they go. Group counts are then computed
         * and the scroll position is restored or reset.
         */
        private void buildItemArray(JSONObject item) {

            // On a rebuild, each old row is reported removed from the last index down to zero, so
            // every index is still valid when it is announced.
            if (this.m_items != null) {

                for (int i = this.m_items.size() - 1; i >= 0; i--) {
                    notifyItemRemoved(i);
                }

                this.m_items = null;
            }

            this.m_items = new ArrayList<>();

            // Image
            String image = item.optString("image");
            // The image row carries no data; the bind reads the file name from the activity's
            // selected item again.
            if (image.length() > 0) {

                JSONObject row = new JSONObject();
                Helpers.JSONObjectPut(row, "type", ROW_TYPE_IMAGE);
                m_items.add(row);
            }

            // Name
            String name = item.optString("name");
            if (name.length() > 0) {

                JSONObject row = new JSONObject();
                Helpers.JSONObjectPut(row, "type", ROW_TYPE_NAME);
                m_items.add(row);
            }

            // Ingredient ids in the order their rows will appear: options of the chosen size
            // first, then add-ons.
            JSONArray options = new JSONArray();

            // Size
            JSONObject size = item.optJSONObject("size");
            if (size != null) {

                JSONArray sizeChoices = size.optJSONArray("choices");
                if (sizeChoices != null) {

                    String sizeValue = null;

                    // The activity's size choice wins; -1 from it falls back to the size's
                    // "default", which reads as 0 when absent.
                    int iSelectedSize = m_activity.getItemSizeChoice();
                    if (iSelectedSize == -1) {
                        iSelectedSize = size.optInt("default", 0);
                    }

                    for (int i = 0; i < sizeChoices.length(); i++) {

                        JSONObject sizeChoice = sizeChoices.optJSONObject(i);

                        int iSize = sizeChoice.optInt("id", -1);
                        // Only the choice whose id matches the selected size supplies options and
                        // the label. If several choices share that id, each adds its options and
                        // the last one sets the label.
                        if (iSize == iSelectedSize) {

                            JSONArray sizeOptions = sizeChoice.optJSONArray("options");
                            if (sizeOptions != null) {

                                for (int j = 0; j < sizeOptions.length(); j++) {

                                    JSONObject sizeOption = sizeOptions.optJSONObject(j);
                                    if (sizeOption != null) {

                                        int iSizeOption = sizeOption.optInt("id", -1);
                                        // Size options need an id above 0, so id 0 (special
                                        // instructions) can only come in through the add-ons list.
                                        if (iSizeOption > 0) {
                                            options.put(iSizeOption);
                                        }
                                    }
                                }
                            }

                            String surchargeUnits = null;
                            double fSurcharge = 0.0;

                            // The surcharge comes from the price entry whose menu_id equals the
                            // selected menu id, and a later match overwrites an earlier one.
                            // Example: name "Large", price 1.5, units "oz" gives "Large
                            // ($1.50/oz)"; without units it gives "Large ($1.50)"; with no match
                            // or a price of 0 it gives just "Large".
                            JSONArray sizeSurcharges = sizeChoice.optJSONArray("prices");
                            if (sizeSurcharges != null) {

                                for (int j = 0; j < sizeSurcharges.length(); j++) {

                                    JSONObject sizeSurcharge = sizeSurcharges.optJSONObject(j);
                                    int iSurchargeMenuID = sizeSurcharge.optInt("menu_id", -1);
                                    if (m_activity.m_iSelectedMenuID == iSurchargeMenuID) {

                                        // optDouble without a default yields NaN for a missing
                                        // price. NaN > 0.0 is false, so such a size is shown by
                                        // name alone.
                                        fSurcharge = sizeSurcharge.optDouble("price");
                                        surchargeUnits = sizeSurcharge.optString("units");
                                    }
                                }
                            }

                            String sizeName = sizeChoice.optString("name");
                            if (sizeName.length() > 0) {

                                if (fSurcharge > 0.0) {

                                    if (surchargeUnits.length() > 0) {
                                        sizeValue = String.format(Locale.US, "%s ($%.2f/%s)", sizeName, fSurcharge, surchargeUnits);
                                    } else {
                                        sizeValue = String.format(Locale.US, "%s ($%.2f)", sizeName, fSurcharge);
                                    }
                                }
                                else {
                                    sizeValue = sizeName;
                                }
                            }
                        }
                    }

                    // "Unknown Size" shows when no choice matches the selected id or the matching
                    // choice has no name.
                    if (sizeValue == null) {
                        sizeValue = "Unknown Size";
                    }

                    // The size row is added only when there are at least two choices. A
                    // single-size item shows no size row, although that size's options were still
                    // collected above.
                    if (sizeChoices.length() > 1) {

                        JSONObject row = new JSONObject();
                        Helpers.JSONObjectPut(row, "type", ROW_TYPE_SIZE);
                        Helpers.JSONObjectPut(row, "text", size.optString("prompt"));
                        Helpers.JSONObjectPut(row, "value", sizeValue);
                        m_items.add(row);
                    }
                }
            }

            // Add the add-ons to the options list
            JSONArray addons = item.optJSONArray("addons");
            if (addons != null && addons.length() > 0) {

                for (int i = 0; i < addons.length(); i++) {

                    int iAddon = addons.optInt(i, -1);
                    // Add-on entries that are missing or not numbers read as -1 and are skipped; 0
                    // is kept so it can become the special instructions row.
                    if (iAddon > -1) {
                        options.put(iAddon);
                    }
                }
            }

            // Turns each collected id into rows. Headers are emitted per run of consecutive
            // ingredients that share a category. Grouped ingredients are folded into one group row
            // per run, and the other ingredients get one row each by type.
            if (options.length() > 0) {

                String categoryTitle = "";
                JSONArray currentGroup = null;
                int iLastCategoryID = -1;

                for (int i = 0; i < options.length(); i++) {

                    int iOption = options.optInt(i, -1);
                    // Entries that could not be read as integers come back as -1 and are skipped.
                    if (iOption < 0) {
                        continue;
                    }

                    // Special Instructions have ID of 0
                    if (iOption == 0) {

                        JSONObject row = new JSONObject();
                        Helpers.JSONObjectPut(row, "type", ROW_TYPE_SPECIAL_INSTRUCTIONS);
                        m_items.add(row);
                        continue;
                    }

                    // Ids the activity cannot resolve produce no row and leave the category and
                    // group state unchanged.
                    JSONObject ingredient = m_activity.getIngredient(iOption);
                    if (ingredient == null) {
                        continue;
                    }

                    int iCategoryID = ingredient.optInt("category_id", -1);

                    JSONObject category = m_activity.getCategory(iCategoryID);
                    // The title is refreshed for every ingredient; it becomes the header text and
                    // the group row's prompt.
                    categoryTitle = category.optString("name", "");

                    // If this is a new category, add the category header to the table
                    if (iCategoryID != iLastCategoryID) {

                        boolean bHeader = category.optBoolean("header", false);
                        if (bHeader) {

                            JSONObject row = new JSONObject();
                            Helpers.JSONObjectPut(row, "type", ROW_TYPE_HEADER);
                            Helpers.JSONObjectPut(row, "text", categoryTitle);
                            m_items.add(row);
                        }

                        iLastCategoryID = iCategoryID;
                        currentGroup = null;
                    }

                    // Add the ingredient to the table
                    int iGroupID = ingredient.optInt("group_id", -1);
                    // Ingredients with a group id above 0 get no row of their own. The first one
                    // in a category run creates a single GROUP row; later ones join that row even
                    // if their group id differs, and the row keeps the min and max of the first
                    // group.
                    if (iGroupID > 0) {

                        if (currentGroup == null) {

                            currentGroup = new JSONArray();

                            JSONObject group = m_activity.getGroup(iGroupID);

                            int iMin = group.optInt("min", -1);
                            int iMax = group.optInt("max", -1);

                            JSONObject row = new JSONObject();
                            Helpers.JSONObjectPut(row, "type", ROW_TYPE_GROUP);
                            Helpers.JSONObjectPut(row, "min", iMin);
                            Helpers.JSONObjectPut(row, "max", iMax);
                            Helpers.JSONObjectPut(row, "text", categoryTitle);
                            // The row holds the currentGroup array itself, so ids added after this
                            // point still show up in the row's "options".
                            Helpers.JSONObjectPut(row, "options", currentGroup);
                            m_items.add(row);
                        }

                        currentGroup.put(iOption);
                        iLastCategoryID = iCategoryID;
                    }
                    else {

                        // A missing "type" reads as 0 and is treated as numeric. A numeric
                        // ingredient whose units are empty or equal its name ignoring case, e.g.
                        // name "Cheese" with units "cheese", uses the alternate value layout.
                        // Types other than 0, 1 and 2 produce no row.
                        int iIngredientType = ingredient.optInt("type");

                        int iRowType;
                        switch (iIngredientType) {
                            // Numeric ingredient
                            case 0: {

                                String ingredientName = ingredient.optString("name");
                                String units = ingredient.optString("units");

                                if (units.length() == 0 || units.equalsIgnoreCase(ingredientName)) {
                                    iRowType = ROW_TYPE_VALUE_ALTERNATE;
                                }
                                else {
                                    iRowType = ROW_TYPE_VALUE;
                                }

                                break;
                            }

                            // Option ingredient
                            case 1: {
                                iRowType = ROW_TYPE_OPTION;
                                break;
                            }

                            // Selection ingredient
                            case 2: {
                                iRowType = ROW_TYPE_SELECTION;
                                break;
                            }

                            default: {
                                iRowType = ROW_TYPE_UNKNOWN;
                                break;
                            }
                        }

                        if (iRowType != ROW_TYPE_UNKNOWN) {

                            JSONObject row = new JSONObject();
                            Helpers.JSONObjectPut(row, "type", iRowType);
                            Helpers.JSONObjectPut(row, "data", ingredient);

                            m_items.add(row);
                        }

                        iLastCategoryID = iCategoryID;
                    }
                }
            }

            // Counts are computed before the data-set notification, so the first bind of each
            // group row already sees "items_required".
            this.updateCurrentGroupCounts();
            notifyDataSetChanged();

            // Scroll state saved by a selection or group card tap is restored once and then
            // cleared; without it the list returns to the top. m_table is assigned in onCreateView
            // before the adapter is built.
            if (m_table != null) {

                if (m_activity.m_oLastItemScrollState != null) {

                    RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.onRestoreInstanceState(m_activity.m_oLastItemScrollState);
                    }
                    m_activity.m_oLastItemScrollState = null;
                }
                else {

                    m_table.scrollToPosition(0);
                }

                // Replays the RecyclerView's layout animation on its next layout pass.
                m_table.scheduleLayoutAnimation();
            }
        }

        /**
         * Maps a stored row to the view type to use right now. VALUE and SELECTION rows become
         * their empty variants unless the activity reports a value above -1, so a value of 0 still
         * counts as filled. GROUP becomes GROUP_EMPTY when the activity's display string for its
         * options is null or empty. VALUE_ALTERNATE and the other types are returned unchanged.
         */
        private int getRowType(JSONObject row) {

            int iRowType = row.optInt("type", ROW_TYPE_UNKNOWN);

            switch (iRowType) {

                case ROW_TYPE_VALUE: {

                    iRowType = ROW_TYPE_VALUE_EMPTY;

                    JSONObject ingredient = row.optJSONObject("data");
                    if (ingredient != null) {

                        int id = ingredient.optInt("id");
                        int iValue = m_activity.getIngredientValue(id);
                        if (iValue > -1) {
                            iRowType = ROW_TYPE_VALUE;
                        }
                    }

                    break;
                }

                case ROW_TYPE_SELECTION: {

                    iRowType = ROW_TYPE_SELECTION_EMPTY;

                    JSONObject ingredient = row.optJSONObject("data");
                    if (ingredient != null) {

                        int id = ingredient.optInt("id");
                        int iValue = m_activity.getIngredientValue(id);
                        if (iValue > -1) {
                            iRowType = ROW_TYPE_SELECTION;
                        }
                    }

                    break;
                }

                // Last case, so falling out of it needs no break.
                case ROW_TYPE_GROUP: {

                    JSONArray options = row.optJSONArray("options");
                    String selectedOption = m_activity.getSelectedIngredientGroupValueString(options);
                    if (selectedOption == null || selectedOption.length() <= 0) {
                        iRowType = ROW_TYPE_GROUP_EMPTY;
                    }
                }
            }

            return iRowType;
        }

        /**
         * Sets "items_required" on each group row that has a positive "min". Types 0 and 1 add
         * their value when it is above 0, and type 2 adds 1 when its value is above -1. The key is
         * set only for partial progress (0 < count < min); groups with nothing chosen or enough
         * chosen lose it. Example: min 3, a numeric option at 1 and one selection chosen gives
         * count 2, so items_required is 1.
         */
        void updateCurrentGroupCounts() {

            for (JSONObject row : this.m_items) {

                int iRowType = row.optInt("type", -1);
                if (iRowType != ROW_TYPE_GROUP) {
                    continue;
                }

                int minOptions = row.optInt("min");
                if (minOptions <= 0) {

                    row.remove("items_required");
                    continue;
                }

                int iValue = 0;

                JSONArray options = row.optJSONArray("options");
                if (options != null) {

                    for (int i = 0; i < options.length(); i++) {

                        int iOption = options.optInt(i, -1);
                        // Ids of 0 or below (special instructions or unreadable entries) are not
                        // counted.
                        if (iOption <= 0) {
                            continue;
                        }

                        JSONObject ingredientRow = m_activity.getIngredient(iOption);
                        int iType = ingredientRow.optInt("type", -1);

                        // Numeric and option ingredients count by value, selections count once
                        if (iType == 0 || iType == 1) {

                            int iIngredientValue = m_activity.getIngredientValue(iOption);
                            if (iIngredientValue > 0) {
                                iValue += iIngredientValue;
                            }
                        }
                        else {

                            if (iType == 2) {

                                int iIngredientValue = m_activity.getIngredientValue(iOption);
                                if (iIngredientValue > -1) {
                                    iValue++;
                                }
                            }
                        }
                    }
                }

                // A count of 0 leaves the key off, so an untouched group shows no "more needed"
                // badge; getNextGroupSelectionError still rejects it when adding.
                if (iValue < minOptions && iValue > 0) {

                    int iItemsRequired = minOptions - iValue;
                    Helpers.JSONObjectPut(row, "items_required", iItemsRequired);
                }
                else {
                    row.remove("items_required");
                }
            }
        }

        /**
         * Uses the same counting as updateCurrentGroupCounts but also fails when nothing is
         * chosen. Example: min 2 with count 0 returns the message here, while no badge is shown.
         * Returns null when every group with a positive min is satisfied or when no group row
         * exists.
         */
        String getNextGroupSelectionError() {

            for (JSONObject row : this.m_items) {

                int iRowType = row.optInt("type", -1);
                if (iRowType != ROW_TYPE_GROUP) {
                    continue;
                }

                int minOptions = row.optInt("min");
                if (minOptions <= 0) {
                    continue;
                }

                int iValue = 0;

                JSONArray options = row.optJSONArray("options");
                if (options != null) {

                    for (int i = 0; i < options.length(); i++) {

                        int iOption = options.optInt(i, -1);
                        if (iOption <= 0) {
                            continue;
                        }

                        JSONObject ingredientRow = m_activity.getIngredient(iOption);
                        int iType = ingredientRow.optInt("type", -1);

                        if (iType == 0 || iType == 1) {

                            int iIngredientValue = m_activity.getIngredientValue(iOption);
                            if (iIngredientValue > 0) {
                                iValue += iIngredientValue;
                            }
                        }
                        else {

                            if (iType == 2) {

                                int iIngredientValue = m_activity.getIngredientValue(iOption);
                                if (iIngredientValue > -1) {
                                    iValue++;
                                }
                            }
                        }
                    }
                }

                if (iValue < minOptions) {
                    return "You haven't selected enough options for this item!";
                }
            }

            return null;
        }

        /**
         * The view type is re-derived on each call, so when a posted notifyItemChanged follows an
         * ingredient change, RecyclerView can swap the row to a different holder type.
         */
        @Override
        public int getItemViewType(int position) {

            int iRowType = ROW_TYPE_UNKNOWN;

            JSONObject row = this.m_items.get(position);
            if (row != null) {

                iRowType = this.getRowType(row);
            }

            return iRowType;
        }

        /**
         * Each view type inflates its layout and applies the table background theme. SIZE,
         * SELECTION and GROUP share the selection cell, and SELECTION_EMPTY and GROUP_EMPTY share
         * the empty selection cell. The casts in onBindViewHolder depend on these pairings, so a
         * changed mapping needs a matching change there.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (viewType) {
                case ROW_TYPE_NAME: {

                    View view = inflater.inflate(R.layout.cell_item_name, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemName(view, m_activity);
                }

                case ROW_TYPE_SPECIAL_INSTRUCTIONS: {

                    View view = inflater.inflate(R.layout.cell_item_special_instructions, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemSpecialInstructions(view);
                }

                case ROW_TYPE_HEADER: {

                    View view = inflater.inflate(R.layout.cell_item_header, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellHeader(view, m_activity);
                }

                case ROW_TYPE_IMAGE: {

                    View view = inflater.inflate(R.layout.cell_item_image, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemImage(view);
                }

                case ROW_TYPE_VALUE: {

                    View view = inflater.inflate(R.layout.cell_item_value, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemValue(view, m_activity);
                }

                case ROW_TYPE_VALUE_ALTERNATE: {

                    View view = inflater.inflate(R.layout.cell_item_value_alternate, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemValueAlternate(view, m_activity);
                }

                case ROW_TYPE_VALUE_EMPTY: {

                    View view = inflater.inflate(R.layout.cell_item_value_zero, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemValueEmpty(view, m_activity);
                }

                case ROW_TYPE_SIZE:
                case ROW_TYPE_SELECTION:
                case ROW_TYPE_GROUP: {

                    View view = inflater.inflate(R.layout.cell_item_selection, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemSelection(view, m_activity);
                }

                case ROW_TYPE_SELECTION_EMPTY:
                case ROW_TYPE_GROUP_EMPTY: {

                    View view = inflater.inflate(R.layout.cell_item_selection_none, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemSelectionEmpty(view, m_activity);
                }

                case ROW_TYPE_OPTION: {

                    View view = inflater.inflate(R.layout.cell_item_checkbox, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellItemOption(view, m_activity);
                }
            }

            // ROW_TYPE_UNKNOWN and any other code land here. onBindViewHolder has no case for
            // them, so the header cell stays unfilled.
            View view = inflater.inflate(R.layout.cell_item_header, parent, false);
            m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
            return new FragmentCellHeader(view, m_activity);
        }

        /**
         * Finds rows that show the given file and rebinds them through posted notifications.
         * Ingredient rows compare against their data's "image" and the scan goes on after a match.
         * A match on the item image row returns at once, so rows after it are not checked. Header,
         * name, size, group and instructions rows are never rebound here.
         */
        void updateImage(String imageFile) {

            for (int i = 0; i < this.m_items.size(); i++) {

                JSONObject item = m_items.get(i);
                int iRowType = this.getRowType(item);
                switch (iRowType) {

                    case ROW_TYPE_VALUE:
                    case ROW_TYPE_VALUE_EMPTY:
                    case ROW_TYPE_VALUE_ALTERNATE:
                    case ROW_TYPE_SELECTION:
                    case ROW_TYPE_SELECTION_EMPTY:
                    case ROW_TYPE_OPTION: {

                        JSONObject rowData = item.optJSONObject("data");

                        // Rows without data or without an image name are skipped.
                        String ingredientImageFile = (rowData != null) ? rowData.optString("image") : "";
                        if (ingredientImageFile.length() <= 0) {
                            break;
                        }

                        if (imageFile.equals(ingredientImageFile)) {

                            int iFinalPosition = i;
                            // The position is copied into a final local for the lambda; posting
                            // delays the change notification until the current work on the UI
                            // thread has finished.
                            m_table.post(() -> m_tableAdapter.notifyItemChanged(iFinalPosition));
                        }

                        break;
                    }

                    case ROW_TYPE_IMAGE: {

                        String itemImageFile = m_activity.m_oSelectedItem.optString("image");
                        if (itemImageFile.length() <= 0) {
                            break;
                        }

                        if (imageFile.equals(itemImageFile)) {

                            int iFinalPosition = i;
                            m_table.post(() -> m_tableAdapter.notifyItemChanged(iFinalPosition));
                            return;
                        }

                        break;
                    }
                }
            }
        }

        /**
         * Fills a holder from its row. Each case casts the holder to the cell class that
         * onCreateViewHolder made for the same view type, and reattaches click handlers on every
         * bind, so recycled cells pick up the current row's id and position.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            final JSONObject row = m_items.get(position);
            final int iRowType = getRowType(row);

            switch (iRowType) {
                case ROW_TYPE_IMAGE: {

                    FragmentCellItemImage cellItemImage = (FragmentCellItemImage) holder;

                    // An item without an image name passes a null bitmap; otherwise whatever
                    // getCachedImage returns is shown, and updateImage rebinds this row when the
                    // matching file arrives.
                    Bitmap bitmap = null;
                    String imageFile = m_activity.m_oSelectedItem.optString("image");
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }

                    cellItemImage.setImage(bitmap);
                    break;
                }

                case ROW_TYPE_NAME: {

                    FragmentCellItemName cellItemName = (FragmentCellItemName) holder;
                    cellItemName.setText(m_activity.m_oSelectedItem.optString("name"), m_activity.m_oSelectedItem.optString("description"));

                    break;
                }

                case ROW_TYPE_HEADER: {

                    FragmentCellHeader cellHeader = (FragmentCellHeader) holder;

                    String text = row.optString("text");
                    cellHeader.setText(text);
                    break;
                }

                case ROW_TYPE_SIZE: {

                    FragmentCellItemSelection cellItemSelection = (FragmentCellItemSelection) holder;
                    String prompt = row.optString("text");
                    String value = row.optString("value");

                    cellItemSelection.setText(prompt, value, 0);
                    cellItemSelection.setImage(null);

                    View cellView = cellItemSelection.getCellView();

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    // newDrawable from the constant state gives each card its own drawable
                    // instance instead of one shared object across cards; when no theme card or
                    // constant state is present, the card keeps its layout background.
                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    card.setClickable(true);
                    // Unlike selection and group cards, a size tap does not save the scroll state
                    // before handing off to the activity.
                    card.setOnClickListener(v -> m_activity.doSelectSize());
                    break;
                }

                case ROW_TYPE_OPTION: {

                    FragmentCellItemOption cellItemOption = (FragmentCellItemOption) holder;

                    JSONObject rowData = row.optJSONObject("data");
                    if (rowData == null) {
                        break;
                    }

                    String name = rowData.optString("name");
                    int iOption = rowData.optInt("id", -1);
                    double surcharge = rowData.optDouble("surcharge", 0.0);

                    // Shows e.g. "$0.75 extra" for a 0.75 surcharge, and no price text when there
                    // is no surcharge.
                    String priceString = null;
                    if (surcharge > 0.0) {
                        priceString = String.format(Locale.US, "$%.2f extra", surcharge);
                    }

                    boolean bSelected = false;
                    double currentSurcharge = 0.0;

                    // Checked only when the activity's current ingredient has value 1. A missing
                    // ingredient shows unchecked with a surcharge of 0.
                    JSONObject ingredient = m_activity.getCurrentItemIngredient(iOption);
                    if (ingredient != null) {

                        int iValue = ingredient.optInt("value");
                        bSelected = (iValue == 1);

                        currentSurcharge = ingredient.optDouble("surcharge", 0.0);
                    }

                    cellItemOption.setText(name, priceString, bSelected, currentSurcharge);

                    String imageFile = rowData.optString("image");
                    Bitmap bitmap = null;
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }
                    cellItemOption.setImage(bitmap);

                    View cellView = cellItemOption.getCellView();
                    // A tap anywhere on the cell toggles the checkbox, so it goes through the same
                    // change listener as a tap on the box itself.
                    cellView.setOnClickListener(v -> {

                        CheckBox checkBox = cellView.findViewById(R.id.checkbox);
                        checkBox.toggle();
                    });

                    CheckBox checkBox = cellView.findViewById(R.id.checkbox);
                    // Writes the new state for this option id to the activity, refreshes the total
                    // and rebinds this row so its surcharge display follows.
                    checkBox.setOnCheckedChangeListener((compoundButton, bChecked) -> {

                        m_activity.setIngredientOption(iOption, bChecked, false);

                        updateItemPrice();
                        m_table.post(() -> m_tableAdapter.notifyItemChanged(position));
                    });

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    break;
                }

                case ROW_TYPE_SELECTION: {

                    FragmentCellItemSelection cellItemSelection = (FragmentCellItemSelection) holder;

                    JSONObject rowData = row.optJSONObject("data");
                    if (rowData == null) {
                        break;
                    }

                    // The id reads as -1 when missing and is captured for the tap handler below.
                    int id = rowData.optInt("id", -1);
                    String name = rowData.optString("name");
                    String value = m_activity.getSelectedIngredientValueString(id);

                    cellItemSelection.setText(name, value, 0);

                    String imageFile = rowData.optString("image");
                    Bitmap bitmap = null;
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }
                    cellItemSelection.setImage(bitmap);

                    View cellView = cellItemSelection.getCellView();

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    card.setClickable(true);
                    // Saves the layout state only when the layout manager's class is exactly
                    // LinearLayoutManager (subclasses fail the equality check). buildItemArray
                    // then restores it on the next rebuild; afterwards the activity opens the
                    // chooser for this ingredient.
                    card.setOnClickListener(v -> {

                        // Store the current scroll position so when we come back here, we jump to the same spot
                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if (layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class) {
                            m_activity.m_oLastItemScrollState = layoutManager.onSaveInstanceState();
                        }
                        else {
                            m_activity.m_oLastItemScrollState = null;
                        }

                        m_activity.doSelectIngredient(id);
                    });

                    break;
                }

                case ROW_TYPE_SELECTION_EMPTY: {

                    FragmentCellItemSelectionEmpty cellItemSelectionEmpty = (FragmentCellItemSelectionEmpty) holder;

                    JSONObject rowData = row.optJSONObject("data");
                    if (rowData == null) {
                        break;
                    }

                    String name = rowData.optString("name");

                    cellItemSelectionEmpty.setText(name, 0, 0);

                    String imageFile = rowData.optString("image");
                    Bitmap bitmap = null;
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }
                    cellItemSelectionEmpty.setImage(bitmap);

                    // Captured for the tap handler, which opens the same chooser as a filled
                    // selection row.
                    int id = rowData.optInt("id", -1);

                    View cellView = cellItemSelectionEmpty.getCellView();

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    card.setClickable(true);
                    card.setOnClickListener(v -> {

                        // Store the current scroll position so when we come back here, we jump to the same spot
                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if (layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class) {
                            m_activity.m_oLastItemScrollState = layoutManager.onSaveInstanceState();
                        }
                        else {
                            m_activity.m_oLastItemScrollState = null;
                        }

                        m_activity.doSelectIngredient(id);
                    });

                    break;
                }

                case ROW_TYPE_SPECIAL_INSTRUCTIONS: {

                    FragmentCellItemSpecialInstructions cellItemSpecialInstructions = (FragmentCellItemSpecialInstructions) holder;

                    View cellView = cellItemSpecialInstructions.getCellView();

                    // The current instructions are filled in after the previous watcher is removed
                    // and before the new one is added, so loading the text does not write it
                    // straight back to the activity.
                    EditText editText = cellView.findViewById(R.id.special_instructions);
                    // The watcher of an earlier bind is removed, so a rebound row keeps only one.
                    editText.removeTextChangedListener((TextWatcher) editText.getTag());
                    editText.setText(m_activity.m_oCustomizedItem.optString("instructions", ""));

                    // Every text change stores the whole field content in the activity.
                    TextWatcher watcher = new TextWatcher() {

                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            m_activity.setSpecialInstructions(s.toString());
                        }
                    };
                    // The view's tag holds the watcher so the next bind of this view can remove
                    // it, which means nothing else may store a different object in this EditText's
                    // tag.
                    editText.setTag(watcher);
                    editText.addTextChangedListener(watcher);

                    break;
                }

                case ROW_TYPE_GROUP: {

                    FragmentCellItemSelection cellItemSelection = (FragmentCellItemSelection) holder;

                    JSONArray options = row.optJSONArray("options");
                    String selection = m_activity.getSelectedIngredientGroupValueString(options);
                    // Min and max read as -1 when absent and are passed on to the group chooser.
                    int min = row.optInt("min", -1);
                    int max = row.optInt("max", -1);

                    // Reflects the last updateCurrentGroupCounts run, and reads as 0 when that run
                    // removed the key.
                    int iItemsRequired = row.optInt("items_required", 0);

                    String text = row.optString("text");

                    cellItemSelection.setText(text, selection, iItemsRequired);
                    cellItemSelection.setImage(null);

                    View cellView = cellItemSelection.getCellView();

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    card.setClickable(true);
                    // Saves the scroll state like a selection card, then opens the group chooser
                    // with this row's title, option ids, min and max as captured at bind time.
                    card.setOnClickListener(v -> {

                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if (layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class) {
                            m_activity.m_oLastItemScrollState = layoutManager.onSaveInstanceState();
                        }
                        else {
                            m_activity.m_oLastItemScrollState = null;
                        }

                        m_activity.doSelectGroup(text, options, min, max);
                    });

                    break;
                }

                case ROW_TYPE_GROUP_EMPTY: {

                    FragmentCellItemSelectionEmpty cellItemSelectionEmpty = (FragmentCellItemSelectionEmpty) holder;

                    JSONArray options = row.optJSONArray("options");
                    int min = row.optInt("min", -1);
                    int max = row.optInt("max", -1);

                    String text = row.optString("text");

                    // The empty group cell gets the group's min and max in place of a chosen
                    // value.
                    cellItemSelectionEmpty.setText(text, min, max);
                    cellItemSelectionEmpty.setImage(null);

                    View cellView = cellItemSelectionEmpty.getCellView();

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    card.setClickable(true);
                    card.setOnClickListener(v -> {

                        RecyclerView.LayoutManager layoutManager = m_table.getLayoutManager();
                        if (layoutManager != null && layoutManager.getClass() == LinearLayoutManager.class) {
                            m_activity.m_oLastItemScrollState = layoutManager.onSaveInstanceState();
                        }
                        else {
                            m_activity.m_oLastItemScrollState = null;
                        }

                        m_activity.doSelectGroup(text, options, min, max);
                    });

                    break;
                }

                case ROW_TYPE_VALUE_EMPTY: {

                    FragmentCellItemValueEmpty cellItemValueEmpty = (FragmentCellItemValueEmpty) holder;

                    JSONObject rowData = row.optJSONObject("data");
                    if (rowData == null) {
                        break;
                    }

                    String name = rowData.optString("name");

                    // The surcharge group defaults to 1, which gives labels such as "$0.50 each";
                    // a group of 3 with 1.00 gives "$1.00 for 3".
                    int group = rowData.optInt("surcharge_group", 1);
                    double surcharge = rowData.optDouble("surcharge", 0.0);

                    String priceString = null;
                    if (surcharge > 0.0) {
                        if (group <= 1) {
                            priceString = String.format(Locale.US, "$%.2f each", surcharge);
                        }
                        else {
                            priceString = String.format(Locale.US, "$%.2f for %d", surcharge, group);
                        }
                    }

                    cellItemValueEmpty.setText(name, priceString);

                    String imageFile = rowData.optString("image");
                    Bitmap bitmap = null;
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }
                    cellItemValueEmpty.setImage(bitmap);

                    int iOption = rowData.optInt("id", -1);

                    View cellView = cellItemValueEmpty.getCellView();

                    ImageButton plusButton = cellView.findViewById(R.id.plus);
                    // An empty value row offers only a plus button. After an increment the rebind
                    // runs getRowType again, so the row moves to the VALUE layout once the
                    // activity reports a value above -1.
                    plusButton.setOnClickListener(v -> {

                        m_activity.doIncrementIngredient(iOption);
                        updateItemPrice();
                        m_table.post(() -> notifyItemChanged(position));
                    });

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    break;
                }

                case ROW_TYPE_VALUE: {

                    FragmentCellItemValue cellItemValue = (FragmentCellItemValue) holder;

                    JSONObject rowData = row.optJSONObject("data");
                    if (rowData == null) {
                        break;
                    }

                    String name = rowData.optString("name");
                    String units = rowData.optString("units");

                    int group = rowData.optInt("surcharge_group", 1);
                    double surcharge = rowData.optDouble("surcharge", 0.0);

                    String priceString = null;
                    if (surcharge > 0.0) {
                        if (group <= 1) {
                            priceString = String.format(Locale.US, "$%.2f each", surcharge);
                        }
                        else {
                            priceString = String.format(Locale.US, "$%.2f for %d", surcharge, group);
                        }
                    }

                    int iOption = rowData.optInt("id", -1);

                    double currentSurcharge = m_activity.getCurrentItemIngredient(iOption).optDouble("surcharge", 0.0);

                    // Rows reach this case only with a value above -1, so the lowest value shown
                    // here is 0.
                    int iValue = m_activity.getIngredientValue(iOption);
                    cellItemValue.setText(name, priceString, iValue, units, currentSurcharge);

                    String imageFile = rowData.optString("image");
                    Bitmap bitmap = null;
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }
                    cellItemValue.setImage(bitmap);

                    View cellView = cellItemValue.getCellView();

                    AppCompatImageButton plusButton = cellView.findViewById(R.id.plus);
                    plusButton.setOnClickListener(v -> {

                        m_activity.doIncrementIngredient(iOption);
                        updateItemPrice();
                        m_table.post(() -> notifyItemChanged(position));
                    });

                    AppCompatImageButton minusButton = cellView.findViewById(R.id.minus);
                    // At zero the minus button is dimmed, made unclickable and its handler
                    // cleared, so a recycled view keeps no handler from an earlier bind and the
                    // value is not lowered below 0 from here.
                    if (iValue == 0) {

                        minusButton.setOnClickListener(null);
                        minusButton.setClickable(false);
                        minusButton.setAlpha(0.5f);
                    }
                    else {

                        minusButton.setClickable(true);
                        minusButton.setAlpha(1.0f);
                        minusButton.setOnClickListener(v -> {

                            // Remove the cell's click handler
                            cellView.setOnClickListener(null);

                            m_activity.doDecrementIngredient(iOption);
                            updateItemPrice();
                            // Uses the position captured when this holder was bound and posts the
                            // notification so the rebind happens after the click has been handled.
                            m_table.post(() -> notifyItemChanged(position));
                        });
                    }

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    break;
                }

                case ROW_TYPE_VALUE_ALTERNATE: {

                    FragmentCellItemValueAlternate cellItemValueAlternate = (FragmentCellItemValueAlternate) holder;

                    JSONObject rowData = row.optJSONObject("data");
                    if (rowData == null) {
                        break;
                    }

                    String name = rowData.optString("name");

                    int iOption = rowData.optInt("id", -1);
                    int iGroup = rowData.optInt("surcharge_group", 1);
                    double surcharge = rowData.optDouble("surcharge", 0.0);

                    String priceString = null;
                    if (surcharge > 0.0) {
                        if (iGroup <= 1) {
                            priceString = String.format(Locale.US, "$%.2f each", surcharge);
                        }
                        else {
                            priceString = String.format(Locale.US, "$%.2f for %d", surcharge, iGroup);
                        }
                    }

                    double currentSurcharge = 0.0;

                    JSONObject ingredient = m_activity.getCurrentItemIngredient(iOption);
                    if (ingredient != null) {
                        currentSurcharge = ingredient.optDouble("surcharge", 0.0);
                    }

                    // Alternate rows never switch to an empty layout, so a -1 from the activity is
                    // shown as 0, which also dims the minus button below.
                    int iValue = m_activity.getIngredientValue(iOption);
                    if (iValue < 0) {
                        iValue = 0;
                    }
                    cellItemValueAlternate.setText(name, priceString, iValue, currentSurcharge);

                    String imageFile = rowData.optString("image");
                    Bitmap bitmap = null;
                    if (imageFile.length() > 0) {
                        bitmap = m_activity.getCachedImage(imageFile);
                    }
                    cellItemValueAlternate.setImage(bitmap);

                    View cellView = cellItemValueAlternate.getCellView();

                    // Same increment path as the standard value row: the activity changes the
                    // count, the total is refreshed and this position is rebound.
                    AppCompatImageButton plusButton = cellView.findViewById(R.id.plus);
                    plusButton.setOnClickListener(v -> {

                        m_activity.doIncrementIngredient(iOption);
                        updateItemPrice();
                        m_table.post(() -> notifyItemChanged(position));
                    });

                    AppCompatImageButton minusButton = cellView.findViewById(R.id.minus);
                    if (iValue == 0) {

                        minusButton.setOnClickListener(null);
                        minusButton.setClickable(false);
                        minusButton.setAlpha(0.5f);
                    }
                    else {

                        minusButton.setClickable(true);
                        minusButton.setAlpha(1.0f);
                        minusButton.setOnClickListener(v -> {

                            // Remove the cell's click handler
                            cellView.setOnClickListener(null);

                            m_activity.doDecrementIngredient(iOption);
                            updateItemPrice();
                            m_table.post(() -> notifyItemChanged(position));
                        });
                    }

                    RelativeLayout card = cellView.findViewById(R.id.card);

                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null) {

                        Drawable.ConstantState state = drawable.getConstantState();
                        if (state != null) {
                            card.setBackground(state.newDrawable());
                        }
                    }

                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows when the constructor returned early and no descriptors were built.
            return (this.m_items != null) ? m_items.size() : 0;
        }
    }
}
