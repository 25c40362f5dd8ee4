/*
 * Shows the user's saved gift cards and prepaid balance in a RecyclerView. The rows come from a
 * flat list of JSON row objects built from the activity's gift card array. When the order
 * confirmation view is on the navigation stack, rows show checkboxes and a header, and ticking one
 * asks the activity to use that card and then rebuilds the list. Deleting a card goes through a
 * confirmation dialog, then activity removal, order total recomputation and a rebuild. While
 * navigation, a dialog or the delayed table setup is pending, the buttons are disabled through
 * enableControls.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class gift_cards extends Fragment
{
    private View m_view;
    private MainActivity m_activity;
    private RecyclerView m_table = null;
    private tableAdapter m_tableAdapter;
    private Button m_buttonAdd;
    private Button m_buttonBack;
    private Button m_buttonOK;
    /**
     * True when the order confirmation view is in the navigation stack. It controls checkbox
     * visibility, header rows, whether a card's "use" flag is shown as applied, and whether totals
     * are recomputed after a removal.
     */
    private boolean m_bActiveOrder;

    /**
     * These values are stored under each item's "row_type" key and returned directly as
     * RecyclerView view types. UNKNOWN is the default for a missing key and falls to the blank
     * cell in onCreateViewHolder.
     */
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_GIFT_CARD = 1;
    private static final int ROW_TYPE_NONE = 2;
    private static final int ROW_TYPE_BLANK = 3;
    private static final int ROW_TYPE_BALANCE = 4;
    private static final int ROW_TYPE_ORDER_HEADER = 5;

    /**
     * A non-static inner class, so it reads the fragment's m_activity, m_bActiveOrder and m_table
     * directly. Its constructor builds the rows at once.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Replaced by a new list on every rebuild rather than edited in place.
         */
        List<JSONObject> m_items = null;

        private tableAdapter()
        {
            buildItemArray();
        }

        /**
         * Row order is: optional order header, balance row (prepaid only), one row per type 1
         * card, a NONE row if nothing was added, then one trailing BLANK row. For example, prepaid
         * with an active order and two type 1 cards gives header, balance, card, card, blank,
         * which is 5 rows. Not prepaid, with no active order and no cards, gives NONE, BLANK.
         */
        private void buildItemArray()
        {
            JSONObject item;
            int nRowType;
            boolean bOrderHeader = false;

            m_items = new ArrayList<>();

            JSONArray arrayGiftCards = m_activity.getGiftCards();
            // The prepaid balance is stored as the entry with type 0
            JSONObject oBalance = null;
            // Only the first type 0 entry is taken as the balance; any later ones are ignored.
            if (arrayGiftCards != null && arrayGiftCards.length() > 0)
            {
                for (int i = 0; i < arrayGiftCards.length(); i++)
                {
                    JSONObject oGiftCard = arrayGiftCards.optJSONObject(i);
                    if (oGiftCard.optInt("type", -1) == 0)
                    {
                        oBalance = oGiftCard;
                        break;
                    }
                }
            }
            // A balance row is added for every prepaid user, even with no type 0 entry.
            if (m_activity.m_bPrepaid)
            {
                if (m_bActiveOrder)
                {
                    bOrderHeader = true;
                    item = new JSONObject();
                    Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_ORDER_HEADER);
                    m_items.add(item);
                }
                item = new JSONObject();
                if (oBalance != null)
                {
                    nRowType = ROW_TYPE_BALANCE;
                    Helpers.JSONObjectPut(item, "row_type", nRowType);
                    Helpers.JSONObjectPut(item, "id", oBalance.optString("id"));
                    Helpers.JSONObjectPut(item, "balance", oBalance.optDouble("balance", 0.0));
                    Helpers.JSONObjectPut(item, "use", oBalance.optBoolean("use", false));
                    Helpers.JSONObjectPut(item, "applied", oBalance.optDouble("applied", 0.0));
                }
                else
                {
                    // Placeholder balance with id -1 and no "use" or "applied" keys, so binding
                    // falls back to unchecked and 0.0. optString later reads the id as the string
                    // "-1".
                    nRowType = ROW_TYPE_BALANCE;
                    Helpers.JSONObjectPut(item, "row_type", nRowType);
                    Helpers.JSONObjectPut(item, "id", -1);
                    Helpers.JSONObjectPut(item, "balance", 0);
                }
                m_items.add(item);
            }
            // Second pass: only type 1 entries become card rows. Every other type leaves item null
            // and is skipped.
            if (arrayGiftCards != null && arrayGiftCards.length() > 0)
            {
                for (int i = 0; i < arrayGiftCards.length(); i++)
                {
                    JSONObject oGiftCard = arrayGiftCards.optJSONObject(i);

                    item = null;
                    if (oGiftCard.optInt("type", -1) == 1)
                    {
                        nRowType = ROW_TYPE_GIFT_CARD;
                        item = new JSONObject();
                        Helpers.JSONObjectPut(item, "row_type", nRowType);
                        Helpers.JSONObjectPut(item, "id", oGiftCard.optString("id"));
                        Helpers.JSONObjectPut(item, "number", oGiftCard.optString("number"));
                        Helpers.JSONObjectPut(item, "note", oGiftCard.optString("note"));
                        Helpers.JSONObjectPut(item, "balance", oGiftCard.optDouble("balance", 0.0));
                        Helpers.JSONObjectPut(item, "use", oGiftCard.optBoolean("use", false));
                        Helpers.JSONObjectPut(item, "applied", oGiftCard.optDouble("applied", 0.0));
                    }
                    if (item != null)
                    {
                        // The bOrderHeader flag keeps the header to one row. For a non-prepaid
                        // user it is inserted just before the first card, so with no cards no
                        // header appears.
                        if (!bOrderHeader && m_bActiveOrder)
                        {
                            bOrderHeader = true;
                            JSONObject header = new JSONObject();
                            Helpers.JSONObjectPut(header, "row_type", ROW_TYPE_ORDER_HEADER);
                            m_items.add(header);
                        }
                        m_items.add(item);
                    }
                }
            }
            // The list is empty only when the user is not prepaid and has no type 1 cards.
            if (m_items.size() == 0)
            {
                item = new JSONObject();
                nRowType = ROW_TYPE_NONE;
                Helpers.JSONObjectPut(item, "row_type", nRowType);
                m_items.add(item);
            }
            item = new JSONObject();
            nRowType = ROW_TYPE_BLANK;
            Helpers.JSONObjectPut(item, "row_type", nRowType);
            m_items.add(item);

            // The whole list was replaced, so a full data-set change is signalled. m_table is
            // already assigned by the time the adapter is built in onCreateView.
            notifyDataSetChanged();
            if (m_table != null)
            {
                m_table.scheduleLayoutAnimation();
            }
        }

        private int getRowType(@NonNull JSONObject item)
        {
            // A row without "row_type" reads as ROW_TYPE_UNKNOWN.
            return item.optInt("row_type", ROW_TYPE_UNKNOWN);
        }

        @Override
        public int getItemViewType(int position)
        {
            int nViewType;

            JSONObject item = m_items.get(position);
            if (item != null)
            {
                nViewType = getRowType(item);
            }
            else
            {
                // A null entry maps to UNKNOWN, which gets a blank cell.
                nViewType = ROW_TYPE_UNKNOWN;
            }
            return nViewType;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder;
            View cell;

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // BLANK and UNKNOWN share the default branch. Every cell is themed with the table
            // background colour.
            switch (viewType)
            {
                case ROW_TYPE_GIFT_CARD:
                    cell = layoutInflater.inflate(R.layout.cell_gift_card, parent, false);
                    m_activity.setLayoutTheme(cell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellGiftCard(cell, m_activity);
                    break;
                case ROW_TYPE_BALANCE:
                    cell = layoutInflater.inflate(R.layout.cell_prepaid_balance, parent, false);
                    m_activity.setLayoutTheme(cell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellPrepaidBalance(cell, m_activity);
                    break;
                case ROW_TYPE_ORDER_HEADER:
                    cell = layoutInflater.inflate(R.layout.cell_header, parent, false);
                    m_activity.setLayoutTheme(cell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellHeader(cell, m_activity);
                    break;
                case ROW_TYPE_NONE:
                    cell = layoutInflater.inflate(R.layout.cell_gift_card_none, parent, false);
                    m_activity.setLayoutTheme(cell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellMessage(cell);
                    break;
                default:
                    cell = layoutInflater.inflate(R.layout.cell_blank, parent, false);
                    m_activity.setLayoutTheme(cell, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    viewHolder = new FragmentCellBlank(cell);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            int nViewType;

            JSONObject item = m_items.get(position);
            nViewType = getRowType(item);
            // NONE and BLANK rows have static layouts and need no binding.
            switch (nViewType)
            {
                case ROW_TYPE_GIFT_CARD:
                    FragmentCellGiftCard giftCard = (FragmentCellGiftCard) holder;
                    View cellView = giftCard.getCellView();
                    // The applied state is only shown during an active order, even if the card's
                    // "use" flag is set.
                    giftCard.setText(item.optString("number"), item.optString("note"), item.optDouble("balance", 0.0), m_bActiveOrder && item.optBoolean("use", false), item.optDouble("applied", 0.0));

                    String id = item.optString("id");
                    ImageButton bt = cellView.findViewById(R.id.remove);
                    // Listeners are reattached on each bind, so a recycled holder always acts on
                    // the id of the row it now shows.
                    bt.setOnClickListener(view -> doDeleteGiftCard(id));

                    CheckBox cb = cellView.findViewById(R.id.checkbox);
                    cb.setVisibility(m_bActiveOrder ? View.VISIBLE : View.GONE);
                    cb.setClickable(m_bActiveOrder);
                    // The old listener is cleared before setChecked. Otherwise restoring the check
                    // state on a recycled cell would fire doCheckbox, possibly with the previous
                    // row's id, and trigger a rebuild.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(item.optBoolean("use", false));
                    cb.setOnCheckedChangeListener((buttonView, isChecked) -> doCheckbox(id, isChecked));

                    RelativeLayout rl = cellView.findViewById(R.id.card);
                    Drawable drawable = m_activity.m_themeCard;
                    if (drawable != null)
                    {
                        // A fresh drawable from the constant state gives each cell its own
                        // instance instead of sharing one Drawable's bounds and callback across
                        // views.
                        Drawable.ConstantState cs = drawable.getConstantState();
                        if (cs != null)
                        {
                            rl.setBackground(cs.newDrawable());
                        }
                    }
                    break;
                case ROW_TYPE_BALANCE:
                    FragmentCellPrepaidBalance prepaidBalance = (FragmentCellPrepaidBalance) holder;
                    cellView = prepaidBalance.getCellView();
                    prepaidBalance.setText(item.optDouble("balance", 0.0), m_bActiveOrder && item.optBoolean("use", false), item.optDouble("applied", 0.0));

                    String balanceId = item.optString("id");
                    cb = cellView.findViewById(R.id.checkbox);
                    cb.setVisibility(m_bActiveOrder ? View.VISIBLE : View.GONE);
                    cb.setClickable(m_bActiveOrder);
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(item.optBoolean("use", false));
                    cb.setOnCheckedChangeListener((buttonView, isChecked) -> doCheckbox(balanceId, isChecked));

                    rl = cellView.findViewById(R.id.card);
                    drawable = m_activity.m_themeCard;
                    if (drawable != null)
                    {
                        Drawable.ConstantState cs = drawable.getConstantState();
                        if (cs != null)
                        {
                            rl.setBackground(cs.newDrawable());
                        }
                    }

                    // Tapping the balance card opens the add-funds flow.
                    rl.setOnClickListener(view ->
                    {
                        doAddPrepaidFunds();
                    });
                    break;
                case ROW_TYPE_ORDER_HEADER:
                    FragmentCellHeader header = (FragmentCellHeader) holder;
                    String text = item.optString("text");
                    text = "Select card(s) to use on this order";
                    // The header always shows this fixed prompt with its link hidden.
                    header.setText(text);
                    header.setLinkVisibility(false);
                    break;
            }
        }

        @Override
        public int getItemCount()
        {
            return m_items.size();
        }
    }

    /**
     * Tells the activity to mark the card as used or not, then rebuilds so the rows reflect the
     * activity's updated "use" and "applied" values.
     */
    private void doCheckbox(@NonNull String id, boolean bCheck)
    {
        m_activity.useGiftCard(id, bCheck);

        if (m_tableAdapter != null)
        {
            m_tableAdapter.buildItemArray();
        }
    }

    /**
     * Runs from the delete dialog's positive button. With an active order, totals are recomputed
     * from the order's current tip and tip rate (0 if absent). The last step re-enables the
     * controls that doDeleteGiftCard disabled.
     */
    private void removeGiftCard(@NonNull String id)
    {
        m_activity.removeGiftCard(id);

        if (m_bActiveOrder)
        {
            m_activity.setOrderTotals(m_activity.m_oOrder.optDouble("tip", 0), m_activity.m_oOrder.optDouble("tip_rate", 0.00));
        }
        if (m_tableAdapter != null)
        {
            m_tableAdapter.buildItemArray();
        }
        enableControls(true);
    }

    private void doAddPrepaidFunds()
    {
        // Controls stay disabled because this view is being navigated away from. The meal plan
        // flag is cleared so the preload view adds to the prepaid balance.
        enableControls(false);
        m_activity.m_bAddFundsToMealPlan = false;
        m_activity.m_nav.doNavigate(NavManager.VIEW_PRELOAD, null, false);
    }

    private void doDeleteGiftCard(@NonNull String id)
    {
        enableControls(false);
        // The dialog cannot be cancelled, so one of its two buttons always runs, and both paths
        // re-enable the controls.
        new AlertDialog.Builder(m_activity)
                .setTitle("Delete Confirmation")
                .setCancelable(false)
                .setMessage("Are you sure you want to remove this saved gift card?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Delete", (dialog, which) ->
                {
                    removeGiftCard(id);
                })
                .setNegativeButton("Cancel", (dialog, which) ->
                {
                    enableControls(true);
                })
                .show();
    }

    /**
     * Needs all three buttons and m_table already looked up, so it can only run after onCreateView
     * has found them.
     */
    private void enableControls(boolean bEnabled)
    {
        m_buttonAdd.setClickable(bEnabled);
        m_buttonAdd.setEnabled(bEnabled);

        m_buttonOK.setClickable(bEnabled);
        m_buttonOK.setEnabled(bEnabled);

        m_buttonBack.setClickable(bEnabled);
        m_buttonBack.setEnabled(bEnabled);

        m_table.setClickable(bEnabled);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_activity = (MainActivity)getActivity();
        if (m_activity != null)
        {
            // An order is treated as active only when the order confirmation view is somewhere in
            // the navigation stack.
            m_bActiveOrder = m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_CONFIRMATION);
        }
        m_view = inflater.inflate(R.layout.fragment_gift_cards, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
        m_table = m_view.findViewById(R.id.table);

        m_buttonAdd = m_view.findViewById(R.id.add);
        // Each button disables the controls first so a second tap cannot start another navigation.
        // isAdded skips navigation if the fragment has been detached.
        m_buttonAdd.setOnClickListener(view ->
        {
            enableControls(false);
            if (isAdded())
            {
                if (m_activity != null)
                {
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ADD_GIFT_CARD, null, false);
                }
            }
        });

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonBack.setOnClickListener(view ->
        {
            enableControls(false);
            if (isAdded())
            {
                if (m_activity != null)
                {
                    m_activity.m_nav.doNavigateUp();
                }
            }
        });

        // OK and Back both just navigate up; card selections are already applied through
        // useGiftCard as boxes are ticked.
        m_buttonOK = m_view.findViewById(R.id.ok);
        m_buttonOK.setOnClickListener(view ->
        {
            enableControls(false);
            if (isAdded())
            {
                if (m_activity != null)
                {
                    m_activity.m_nav.doNavigateUp();
                }
            }
        });
        // Controls stay disabled until the delayed adapter setup below enables them.
        enableControls(false);
        // Fill the table shortly after the view is created, then enable the controls
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() ->
        {
            // The adapter is built inside the delayed task, so its rows reflect the activity's
            // gift card data as it is 500 ms after creation.
            m_tableAdapter = new tableAdapter();
            m_table.setAdapter(m_tableAdapter);
            enableControls(true);
        }, 500);

        return m_view;
    }
}
