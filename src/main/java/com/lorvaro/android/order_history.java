/*
 * Shows the user's orders as a two-section list, active orders above recent history, and drives
 * reordering from a past order. The nested adapter turns the activity's order array into a sorted
 * list of header, placeholder and order rows, each a JSONObject, and binds cards with cancel,
 * totals, presence and reorder buttons. Broadcasts reach the fragment through recieveBroadcast,
 * which moves to the UI thread and dispatches on intent extras. A reorder runs in steps:
 * initiateReorder stores the order and location IDs and posts a location request, the gl reply
 * drives updateLocation, and a later menu broadcast finishes navigation; the failure paths and the
 * menu step reset both IDs to -1.
 */
package com.lorvaro.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose host is cast to MainActivity in onStart, onCreateView and recieveBroadcast, so
 * every call into m_activity assumes that host type.
 */
public class order_history extends Fragment
{
    private MainActivity m_activity;
    /**
     * Row kinds, also used as RecyclerView view types. Header and placeholder rows store row_type
     * explicitly; order objects carry none and are classified from their status in getRowType.
     */
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_ACTIVE = 1;
    private static final int ROW_TYPE_HISTORY = 2;
    private static final int ROW_TYPE_ACTIVE_HEADER = 3;
    private static final int ROW_TYPE_HISTORY_HEADER = 4;
    private static final int ROW_TYPE_ACTIVE_EMPTY = 5;
    private static final int ROW_TYPE_HISTORY_EMPTY = 6;

    private View m_view;

    private Button m_buttonService;
    private RecyclerView m_table;
    private tableAdapter m_tableAdapter;
    private NavButtons m_navButtons;

    /**
     * Order and location being reordered, -1 when no reorder is pending. initiateReorder sets
     * them; failure paths and the menu step clear them. The refresh handler reads the order ID to
     * avoid rebuilding the table mid-reorder.
     */
    private int m_iReorderOrderID;
    private int m_iReorderLocationID;

    /**
     * Adapter over m_items. The list mixes synthetic rows with the order objects taken from the
     * array passed to rebuildItemsArray, so flags written into items (call_button, presence
     * fields) land on those objects.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Null until the first rebuildItemsArray call; each rebuild replaces the whole list.
         */
        List<JSONObject> m_items;

        private tableAdapter() {}

        /**
         * Rebuilds, then signals a full data change so every visible row is rebound; called from
         * onStart and refreshTableData.
         */
        private void rebuildItemsArray(JSONArray orders)
        {
            buildItemArray(orders);

            notifyDataSetChanged();
        }

        /**
         * Rebinds only order rows whose location's image field equals image_name, so a newly
         * loaded location image refreshes just the cards that show it. Header and placeholder rows
         * are skipped, and orders with no location_id or an unknown location never match.
         */
        void updateImage(String image_name)
        {
            for (int i = 0; i < m_items.size(); i++) {
                JSONObject item = m_items.get(i);

                int row_type = getRowType(item);
                if ((row_type == ROW_TYPE_ACTIVE) || (row_type == ROW_TYPE_HISTORY)) {
                    int iLocationID = item.optInt("location_id", -1);
                    if (iLocationID != -1) {
                        JSONObject jsonLocation = m_activity.getLocation(iLocationID);
                        String strImage;
                        if (jsonLocation != null) {
                            strImage = jsonLocation.optString("image");
                        }
                        else {
                            strImage = null;
                        }
                        if ((strImage != null) && (image_name.equals(strImage))) {
                            m_tableAdapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }

        /**
         * Runs under the activity's orders_lock while reading the order array. The list is built
         * in three stages: collect rows and count each section, sort into section order, then mark
         * at most one active order for the call button.
         */
        private void buildItemArray(JSONArray orders)
        {
            synchronized (m_activity.orders_lock) {
                m_items = new ArrayList<>();

                // Both headers are always added, so the list never has fewer than four rows: two
                // headers, plus an empty placeholder for each section that has no orders.
                JSONObject jsonHeader = new JSONObject();
                Helpers.JSONObjectPut(jsonHeader, "row_type", ROW_TYPE_ACTIVE_HEADER);
                m_items.add(jsonHeader);

                jsonHeader = new JSONObject();
                Helpers.JSONObjectPut(jsonHeader, "row_type", ROW_TYPE_HISTORY_HEADER);
                m_items.add(jsonHeader);

                int iActive = 0;
                int iHistory = 0;
                if (orders != null) {
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject order = orders.optJSONObject(i);
                        // Null entries in the array are skipped and count toward neither section.
                        if (order == null) {
                            continue;
                        }

                        int status = order.optInt("status", 0);
                        // Only status 6 is filtered by age. Statuses 4 and 5 stay in history
                        // whatever their age, and a missing or unparsable order_date keeps the
                        // order.
                        if (status == 6) {
                            String strDateCompleted = order.optString("order_date");
                            if (strDateCompleted.length() > 0) {
                                Date dateCompleted = Helpers.SQLdatetimeStringToDate(strDateCompleted);
                                if (dateCompleted != null) {
                                    long msDiff = System.currentTimeMillis() - dateCompleted.getTime();

                                    // Only show 7 days worth of history
                                    final long iDays = msDiff / 86400000L;
                                    // Integer division truncates. An order 7.9 days old gives 7
                                    // and stays; one 8.5 days old (734400000 ms / 86400000 = 8) is
                                    // dropped. A future order_date gives a negative difference and
                                    // is kept.
                                    if (iDays > 7) {
                                        continue;
                                    }
                                }
                            }
                        }

                        // Statuses 4, 5 and 6 count toward history and anything else toward
                        // active. The counts only decide whether each empty placeholder is added.
                        if ((status == 4) || (status == 5) || (status == 6)) {
                            iHistory++;
                        }
                        else {
                            iActive++;
                        }

                        m_items.add(order);
                    }
                }

                // Placeholders are appended after the orders; the sort below moves each one
                // directly under its header.
                if (iHistory == 0) {
                    JSONObject empty = new JSONObject();
                    Helpers.JSONObjectPut(empty, "row_type", ROW_TYPE_HISTORY_EMPTY);
                    m_items.add(empty);
                }

                if (iActive == 0) {
                    JSONObject empty = new JSONObject();
                    Helpers.JSONObjectPut(empty, "row_type", ROW_TYPE_ACTIVE_EMPTY);
                    m_items.add(empty);
                }

                // Sort: each section's header and empty row first, newest orders first
                Collections.sort(m_items, (o1, o2) -> {
                    // Rank is active header, active placeholder, active orders, history header,
                    // history placeholder, history orders. Within a section, order_date strings
                    // compare lexically and the result is negated, so the larger string comes
                    // first; a missing date reads as the empty string and sorts last.
                    String key_order_date = "order_date";
                    String time1;
                    String time2;

                    int iRowType1 = getRowType(o1);
                    int iRowType2 = getRowType(o2);

                    if (iRowType1 == ROW_TYPE_ACTIVE_HEADER) {
                        return -1;
                    }

                    if (iRowType2 == ROW_TYPE_ACTIVE_HEADER) {
                        return 1;
                    }

                    if (iRowType1 == ROW_TYPE_ACTIVE_EMPTY) {
                        return -1;
                    }

                    if (iRowType2 == ROW_TYPE_ACTIVE_EMPTY) {
                        return 1;
                    }

                    // Two active orders compare by date. An active order against any row from the
                    // history section returns -1 here, and the check that follows handles the
                    // reverse argument order.
                    if (iRowType1 == ROW_TYPE_ACTIVE) {
                        if (iRowType2 != ROW_TYPE_ACTIVE) {
                            return -1;
                        }

                        time1 = o1.optString(key_order_date, "");
                        time2 = o2.optString(key_order_date, "");
                        int iCompare = time1.compareTo(time2);

                        return -iCompare;
                    }

                    if (iRowType2 == ROW_TYPE_ACTIVE) {
                        return 1;
                    }

                    if (iRowType1 == ROW_TYPE_HISTORY_HEADER) {
                        return -1;
                    }

                    if (iRowType2 == ROW_TYPE_HISTORY_HEADER) {
                        return 1;
                    }

                    if (iRowType1 == ROW_TYPE_HISTORY_EMPTY) {
                        return -1;
                    }

                    if (iRowType2 == ROW_TYPE_HISTORY_EMPTY) {
                        return 1;
                    }

                    if (iRowType1 == ROW_TYPE_HISTORY) {
                        if (iRowType2 != ROW_TYPE_HISTORY) {
                            return -1;
                        }

                        time1 = o1.optString(key_order_date, "");
                        time2 = o2.optString(key_order_date, "");
                        int iCompare = time1.compareTo(time2);

                        return -iCompare;
                    }

                    // Pairs not matched by any case above compare as equal.
                    return 0;
                });

                // Add a single call button among the active orders
                boolean bCheckedActive = false;
                boolean bAddedCallButton = false;
                for (int i = 0; i < m_items.size(); i++) {
                    JSONObject jsonItem = m_items.get(i);

                    int iRowType = getRowType(jsonItem);
                    switch (iRowType) {
                        case ROW_TYPE_ACTIVE:
                            // Add call button to the first call-button enabled active order
                            if (!bAddedCallButton && (jsonItem.optInt("pickup_type", -1) == 11)) {
                                Helpers.JSONObjectPut(jsonItem, "call_button", true);
                                bAddedCallButton = true;
                            }
                            else if (jsonItem.optBoolean("call_button", false)) {
                                jsonItem.remove("call_button");
                            }
                          break;

                        case ROW_TYPE_ACTIVE_HEADER:
                            break;

                        default:
                            bCheckedActive = true;
                            break;
                    }

                    if (bCheckedActive) {
                        break;
                    }
                }
            }
        }

        /**
         * An explicit row_type wins for synthetic rows. Orders fall back to status: 0–3 are
         * active, 4–6 are history, anything else is ROW_TYPE_UNKNOWN. A missing status defaults to
         * 0 and so reads as active.
         */
        private int getRowType(@NonNull JSONObject jsonItem)
        {
            int iRowType = jsonItem.optInt("row_type", ROW_TYPE_UNKNOWN);
            if (iRowType != ROW_TYPE_UNKNOWN) {
                return iRowType;
            }

            int status = jsonItem.optInt("status", 0);
            switch (status) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return ROW_TYPE_ACTIVE;

                case 4:
                case 5:
                case 6:
                    return ROW_TYPE_HISTORY;
            }

            return ROW_TYPE_UNKNOWN;
        }

        /**
         * Returns the row kind as the view type, so onCreateViewHolder receives these same
         * constants.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject jsonItem = m_items.get(position);
            if (jsonItem != null) {
                return getRowType(jsonItem);
            }

            return ROW_TYPE_UNKNOWN;
        }

        /**
         * Each row kind inflates its own layout and applies the table background theme.
         * Placeholder and header holders get their fixed text here at creation, which works
         * because a view type always shows the same text. ROW_TYPE_UNKNOWN falls to the default
         * branch and gets a header cell titled Order History.
         */
        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;

            switch (viewType)
            {
                case ROW_TYPE_ACTIVE:
                    view = inflater.inflate(R.layout.cell_active_order2, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellActiveOrder(view, m_activity);

                case ROW_TYPE_HISTORY:
                    view = inflater.inflate(R.layout.cell_order_history, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return new FragmentCellOrderHistory(view, m_activity);

                case ROW_TYPE_HISTORY_EMPTY:
                case ROW_TYPE_ACTIVE_EMPTY:
                    view = inflater.inflate(R.layout.cell_message, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellMessage messageViewHolder = new FragmentCellMessage(view);
                    messageViewHolder.setText((viewType == ROW_TYPE_ACTIVE_EMPTY) ? "There are no active orders to display." : "There are no completed orders yet.");
                    return messageViewHolder;

                case ROW_TYPE_HISTORY_HEADER:
                case ROW_TYPE_ACTIVE_HEADER:
                default:
                    view = inflater.inflate(R.layout.cell_header, parent, false);
                    m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellHeader headerViewHolder = new FragmentCellHeader(view, m_activity);
                    headerViewHolder.setText((viewType == ROW_TYPE_ACTIVE_HEADER) ? "Active Orders" : "Order History");
                    headerViewHolder.setLinkVisibility(false);
                    return headerViewHolder;
            }
        }

        /**
         * Only active and history rows need binding per position. Header and placeholder cells
         * keep the text set at creation, and unknown rows are left as created.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            JSONObject jsonItem = m_items.get(position);
            final int iRowType = getRowType(jsonItem);

            switch (iRowType)
            {
                case ROW_TYPE_ACTIVE:
                {
                    // ROW_TYPE_ACTIVE
                    final int iLocationID = jsonItem.optInt("location_id", -1);
                    final int iPickupType = jsonItem.optInt("pickup_type");
                    final boolean bHavePresence = (jsonItem.optString("customer_presence_timestamp").length() > 0);
                    final boolean bHaveCallButton = jsonItem.optBoolean("call_button", false);
                    Bitmap bitmap;

                    if (iLocationID != -1) {
                        bitmap = m_activity.getLocationBitmap(iLocationID);
                    }
                    else {
                        bitmap = null;
                    }

                    // getLocation is also called when iLocationID is -1. A null result leaves
                    // jsonLocation null, and each presence branch below then hides the button.
                    JSONObject jsonLocation = m_activity.getLocation(iLocationID);
                    if ((jsonLocation != null) && (jsonItem.optJSONObject("deliverect") != null)) {
                        // Don't show manual presence for deliverect...
                        jsonLocation.remove("manual_presence");
                    }

                    FragmentCellActiveOrder activeOrderHolder = (FragmentCellActiveOrder) holder;
                    activeOrderHolder.setData(jsonItem, jsonLocation, bitmap);

                    final int status = jsonItem.optInt("status");
                    final int id = jsonItem.optInt("id", -1);

                    // Required for buttons
                    View view = activeOrderHolder.getView();

                    // Cancel is offered only for status 0 or 1. Other statuses dim the control to
                    // 25% opacity but leave it clickable, so a tap shows why the order cannot be
                    // cancelled.
                    RelativeLayout cancel_layout = view.findViewById(R.id.cancel_layout);
                    if ((status == 0) || (status == 1)) {
                        cancel_layout.setAlpha(1.0f);
                    }
                    else {
                        cancel_layout.setAlpha(0.25f);
                    }

                    Button buttonCancel = view.findViewById(R.id.cancel);
                    // status and id are captured when the row is bound; a later status change
                    // reaches this listener only after a rebuild rebinds the row.
                    buttonCancel.setOnClickListener(v -> {

                        if ((status == 0) || (status == 1)) {
                            // The dialog cannot be dismissed by tapping outside it. Confirming
                            // asks the activity to cancel by order ID; Go Back re-enables
                            // controls.
                            new AlertDialog.Builder(m_activity).setTitle("Cancel Confirmation")
                                    .setCancelable(false)
                                    .setMessage("Are you sure you want to cancel this order?")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("Cancel Order", (dialog, whichButton) -> m_activity.doCancelActiveOrder(id))
                                    .setNegativeButton("Go Back", (dialog, which) -> enableControls(true))
                                    .show();
                        }
                        else {
                            m_activity.doError("Unable to cancel an order that's being prepared.", false);
                        }

                    });

                    Button totals = view.findViewById(R.id.totals);
                    totals.setOnClickListener(v -> doOrderTotals(id));

                    RelativeLayout here = view.findViewById(R.id.here);
                    here.setScaleY(1.0f);

                    // Call-button branch: the button shows only when the location's
                    // manual_presence has non-empty call_button_text.
                    if (bHaveCallButton) {
                        // Check for call button enabled
                        String strCallButton = null;
                        JSONObject jsonPresence;
                        if (jsonLocation != null) {
                            jsonPresence = jsonLocation.optJSONObject("manual_presence");
                        }
                        else {
                            jsonPresence = null;
                        }

                        if (jsonPresence != null) {
                            strCallButton = jsonPresence.optString("call_button_text");
                        }

                        if ((strCallButton == null) || (strCallButton.length() <= 0)) {
                            here.setVisibility(View.GONE);
                            here.setClickable(false);
                        }
                        else {
                            here.setVisibility(View.VISIBLE);
                            here.setClickable(true);

                            // A new drawable from the theme's constant state gives each view its
                            // own instance instead of one Drawable shared across views. A null
                            // theme or constant state leaves the layout's own background.
                            Drawable buttonBackground = m_activity.m_themeCardButton;
                            if (buttonBackground != null) {
                                Drawable.ConstantState constantState = buttonBackground.getConstantState();
                                if (constantState != null) {
                                    here.setBackground(constantState.newDrawable());
                                }
                            }

                            TextView here_text = view.findViewById(R.id.here_text);
                            here_text.setText(strCallButton);

                            TextView here_subtext = view.findViewById(R.id.here_subtext);
                            // jsonPresence is non-null here, because a non-empty call_button_text
                            // could only come from it.
                            String strCallButtonSubtext = jsonPresence.optString("call_button_subtext");
                            if (strCallButtonSubtext.length() > 0) {
                                here_subtext.setVisibility(View.VISIBLE);
                                here_subtext.setText(strCallButtonSubtext);
                            } else {
                                here_subtext.setVisibility(View.GONE);
                            }

                            // If there's a note prompt, bring up the presence viewer to collect the note
                            String strCallNotePrompt = jsonPresence.optString("call_note_prompt");
                            // With a note prompt, the activity's presence viewer collects the note
                            // (last flag true). Otherwise a confirmation dialog records presence
                            // directly.
                            if (strCallNotePrompt.length() > 0) {
                                here.setOnClickListener(v -> m_activity.showPresence(id, v, false, true));
                            }
                            else {
                                here.setOnClickListener(v -> new AlertDialog.Builder(m_activity).setMessage("Our staff will be notified to come to your table.\n\nDo you wish to continue?")
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton("Yes", (dialog, which) -> {
                                            Helpers.JSONObjectPut(jsonItem, "customer_presence_timestamp", Helpers.getTimeSQL(false));
                                            Helpers.JSONObjectPut(jsonItem, "customer_presence", "");
                                            m_activity.saveOrders();
                                            m_activity.QueueServerMessage("he", String.format(Locale.US, "o=%d&c=1", id));
                                        })
                                        .setNegativeButton("No", null)
                                        .show()
                                );
                            }
                        }
                    }
                    else if ((!bHavePresence) && (iPickupType != 3) && (iPickupType != 4) &&
                            (iPickupType != 15) && (iPickupType != 13) && (iPickupType != 14) &&
                            (iPickupType != 11)) {
                        // If there's a manual presence, show 'I'm Here' button
                        String strButtonText = null;
                        JSONObject jsonPresence;
                        if (jsonLocation != null) {
                            jsonPresence = jsonLocation.optJSONObject("manual_presence");
                        }
                        else {
                            jsonPresence = null;
                        }

                        if (jsonPresence != null) {
                            strButtonText = jsonPresence.optString("button_text");
                        }

                        if ((strButtonText == null) || (strButtonText.length() <= 0)) {
                            here.setClickable(false);
                            here.setVisibility(View.GONE);
                        }
                        else {
                            here.setVisibility(View.VISIBLE);
                            here.setClickable(true);

                            Drawable buttonBackground = m_activity.m_themeCardButton;
                            if (buttonBackground != null) {
                                Drawable.ConstantState constantState = buttonBackground.getConstantState();
                                if (constantState != null) {
                                    here.setBackground(constantState.newDrawable());
                                }
                            }

                            ((TextView) view.findViewById(R.id.here_text)).setText("I'm Here");
                            TextView here_subtext = view.findViewById(R.id.here_subtext);
                            here_subtext.setVisibility(View.VISIBLE);
                            here_subtext.setText(strButtonText);

                            String strPresenceChoices = jsonPresence.optString("choices_prompt");
                            String strPresenceNote = jsonPresence.optString("note_prompt");
                            // Either a choices prompt or a note prompt opens the presence viewer
                            // (last flag false). With neither, a confirmation dialog records
                            // presence in place.
                            if ((strPresenceChoices.length() > 0) || (strPresenceNote.length() > 0)) {
                                here.setOnClickListener(v -> {
                                    m_activity.showPresence(id, v, false, false);
                                });
                            }
                            else {
                                here.setOnClickListener(v -> {
                                    new AlertDialog.Builder(m_activity).setMessage("Our staff will be notified that you are here.\n\nDo you wish to continue?")
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton("Yes, I'm here", (dialog, which) -> {

                                            // The collapse runs alongside the save below. When it
                                            // ends the button is set GONE, and the scale reset at
                                            // bind time restores it for recycled holders.
                                            here.animate()
                                                    .scaleY(0.0f)
                                                    .setDuration(300)
                                                    .setListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            here.clearAnimation();
                                                            here.setVisibility(View.GONE);
                                                        }
                                                    });

                                            // Same record-and-send sequence as the call-button
                                            // path, but with c=0.
                                            Helpers.JSONObjectPut(jsonItem, "customer_presence_timestamp", Helpers.getTimeSQL(false));
                                            Helpers.JSONObjectPut(jsonItem, "customer_presence", "");
                                            m_activity.saveOrders();
                                            m_activity.QueueServerMessage("he", String.format(Locale.US, "o=%d&c=0", id));
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                                });
                            }
                        }
                    }
                    else {
                        // Reached when presence is already recorded, the pickup type is excluded,
                        // or pickup type 11 lacks the call_button flag; the button stays hidden.
                        here.setVisibility(View.GONE);
                        here.setClickable(false);
                    }

                    // The card background uses the same per-view copy of the theme drawable as the
                    // button.
                    RelativeLayout cardLayout = view.findViewById(R.id.card);
                    Drawable themeCard = m_activity.m_themeCard;
                    if (themeCard != null) {
                        Drawable.ConstantState constantState = themeCard.getConstantState();
                        if (constantState != null) {
                            cardLayout.setBackground(constantState.newDrawable());
                        }
                    }
                }
              break;

            case ROW_TYPE_HISTORY:
                {
                    // Order History
                    final int iLocationID = jsonItem.optInt("location_id", -1);
                    final int iOrderID = jsonItem.optInt("id", -1);
                    Bitmap bitmap;

                    if (iLocationID != -1) {
                        bitmap = m_activity.getLocationBitmap(iLocationID);
                    }
                    else {
                        bitmap = null;
                    }

                    FragmentCellOrderHistory historyViewHolder = (FragmentCellOrderHistory) holder;
                    historyViewHolder.setData(jsonItem, m_activity.getLocation(iLocationID), bitmap);

                    // Required for buttons
                    View view = historyViewHolder.getView();

                    Button buttonReorder = view.findViewById(R.id.reorder);
                    ImageView imageReOrder = view.findViewById(R.id.reorder_image);
                    TextView textReorder = view.findViewById(R.id.reorder_text);

                    // Orders carrying this nested object get no reorder control. The listener is
                    // also cleared so a recycled holder cannot keep one bound to an earlier order.
                    JSONObject jsonDeliverect = jsonItem.optJSONObject("deliverect");
                    if (jsonDeliverect != null) {
                        imageReOrder.setVisibility(View.GONE);
                        textReorder.setVisibility(View.GONE);
                        buttonReorder.setVisibility(View.GONE);

                        buttonReorder.setClickable(false);
                        buttonReorder.setOnClickListener(null);
                    }
                    else {
                        imageReOrder.setVisibility(View.VISIBLE);
                        textReorder.setVisibility(View.VISIBLE);
                        buttonReorder.setVisibility(View.VISIBLE);

                        buttonReorder.setClickable(true);
                        // The item summary is read from the holder after setData, so the dialog
                        // lists this order's items.
                        String strOrderItemString = historyViewHolder.getOrderItemsString();
                        buttonReorder.setOnClickListener(v -> new AlertDialog.Builder(m_activity).setTitle("Order these items again?")
                                .setCancelable(false)
                                .setMessage(strOrderItemString + "\r\n\r\nNote: You will be able to make changes before placing your order.")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("Yes", (dialog, whichButton) -> initiateReorder(iOrderID, iLocationID))
                                .setNegativeButton("Cancel", null)
                                .show()
                        );
                    }

                    Button totals = view.findViewById(R.id.totals);
                    totals.setOnClickListener(v -> doOrderTotals(iOrderID));

                    RelativeLayout cardLayout = view.findViewById(R.id.card);
                    Drawable themeCard = m_activity.m_themeCard;
                    if (themeCard != null) {
                        Drawable.ConstantState constantState = themeCard.getConstantState();
                        if (constantState != null) {
                            cardLayout.setBackground(constantState.newDrawable());
                        }
                    }
                }
              break;
            }
        }

        @Override
        public int getItemCount() {
            return m_items.size();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        // The list is rebuilt from the activity's current orders each time the fragment starts.
        // The activity is fetched again if m_activity is still null.
        super.onStart();

        if (m_activity == null) {
            m_activity = (MainActivity) getActivity();
        }

        if ((m_activity != null) && (m_tableAdapter != null)) {
            m_tableAdapter.rebuildItemsArray(m_activity.getOrders());
        }
    }

    private void doOrderTotals(int order_id)
    {
        m_activity.showReceipt(order_id);
    }

    /**
     * Handles the reply to initiateReorder's location request and does nothing unless a reorder is
     * pending. On success it selects the location and starts the reorder, leaving both IDs set for
     * the menu step. Each failure hides progress, shows an error, clears the IDs and re-enables
     * controls.
     */
    private void updateLocation(boolean bError)
    {
        if ((m_iReorderOrderID != -1) && (m_iReorderLocationID != -1)) {
            JSONObject jsonLocation = m_activity.getLocation(m_iReorderLocationID);

            if ((!bError) && (jsonLocation != null)) {
                JSONObject services = jsonLocation.optJSONObject("services");
                // Checked before selecting the location, so a location with ordering disabled
                // never becomes m_oSelectedLocation.
                if ((services != null) && services.optBoolean("ordering_disabled", false)) {
                    m_activity.hideProgress();
                    m_activity.doErrorDialog("Cannot Place Order", "It is either outside of ordering hours or mobile ordering has been temporarily disabled.", true, null);

                    m_iReorderLocationID = -1;
                    m_iReorderOrderID = -1;

                    enableControls(true);

                    return;
                }

                m_activity.m_oSelectedLocation = jsonLocation;

                // A false return from doReorder is treated like the other failures and unwinds the
                // pending reorder.
                if (!m_activity.doReorder(m_iReorderOrderID)) {
                    m_activity.hideProgress();
                    m_activity.doErrorDialog("Order Error", "There was a problem starting this order.  Please try again.", true, null);

                    m_iReorderLocationID = -1;
                    m_iReorderOrderID = -1;

                    enableControls(true);
                }
            }
            else {
                m_activity.hideProgress();
                m_activity.doErrorDialog("Update Error", "Unable to update location hours and ordering availability. Please check your Internet connection and try again.", true, null);

                m_iReorderLocationID = -1;
                m_iReorderOrderID = -1;

                enableControls(true);
            }
        }
    }

    /**
     * Starts a reorder. It stores the IDs that the broadcast handlers read, clears the saved order
     * name and phone, and disables controls with progress shown until a reply arrives.
     */
    private void initiateReorder(int orderID, int iLocationID)
    {
        m_iReorderOrderID = orderID;
        m_iReorderLocationID = iLocationID;

        m_activity.m_strOrderName = null;
        m_activity.m_strOrderPhone = null;

        enableControls(false);

        m_activity.showProgress("Checking Ordering Availability");

        // The reply arrives as a broadcast with the gl extra, which the receiver routes to
        // updateLocation with its error flag.
        m_activity.DirectPostServerMessage("gl", String.format(Locale.US, "lid=%d", iLocationID));
    }

    /**
     * Toggles list clickability and the nav buttons together. It is called with false while a
     * network step runs and with true when one fails.
     */
    public void enableControls(boolean bEnable)
    {
        m_table.setClickable(bEnable);

        m_navButtons.enableControls(bEnable);
    }

    private void refreshTableData()
    {
        m_tableAdapter.rebuildItemsArray(m_activity.getOrders());
    }

    /**
     * Dispatches on intent extras in a fixed order: debug text, gl, menu, image, menu_error,
     * refresh, then cancel_error. The first match wins, so an intent with several flags is handled
     * only by the earliest one.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String strDebug = intent.getStringExtra("debug");
            if (strDebug != null) {
                // Debug text replaces the screen title and stops further handling.
                TextView title = m_view.findViewById(R.id.title);
                title.setText(strDebug);
                return;
            }

            if (intent.getBooleanExtra("gl", false)) {
                boolean bError = intent.getBooleanExtra("error", false);
                updateLocation(bError);
                return;
            }

            if (intent.getBooleanExtra("menu", false)) {
                // The cart size is read before fixOrderItems, which returns how many cart items
                // still fit the menu, so the difference gives the number dropped.
                int iOrigItems = m_activity.m_arrayCart.length();
                int iOkItems = m_activity.fixOrderItems();

                // No surviving items abandons the order object and stays on this screen.
                if (iOkItems == 0) {
                    m_activity.hideProgress();

                    m_activity.m_oOrder = null;

                    m_activity.doErrorDialog("Order Error", "The menu has changed since your previous order, none of the items could be added.", true, null);

                    enableControls(true);
                }
                else {
                    if (iOkItems != iOrigItems) {
                        // Example: 5 items before and 3 after gives 2 and the plural message;
                        // exactly one dropped uses the singular wording. Navigation continues
                        // after either warning.
                        int iRemoveItems = iOrigItems - iOkItems;
                        if (iRemoveItems == 1) {
                            m_activity.doErrorDialog("Order Error", "The menu has changed since your previous order, one item could not be added.", true, null);
                        }
                        else {
                            m_activity.doErrorDialog("Order Error", String.format(Locale.US, "The menu has changed since your previous order, %d items could not be added.", iRemoveItems), true, null);
                        }
                    }

                    // Swaps this screen off the nav stack and pushes locations, menu and order in
                    // its place before navigating onward.
                    m_activity.m_nav.removeViewFromStack(NavManager.VIEW_ORDER_HISTORY);

                    m_activity.m_nav.pushViewToStack(NavManager.VIEW_ORDER_LOCATIONS);
                    m_activity.m_nav.pushViewToStack(NavManager.VIEW_ORDER_MENU);
                    m_activity.m_nav.pushViewToStack(NavManager.VIEW_ORDER);

                    m_activity.m_bReorder = true;
                    m_activity.m_iNavButton = NavManager.VIEW_ORDER_LOCATIONS;

                    // The order-type screen is used when delivery, local delivery or shipping is
                    // available, or the current location offers more than one service; otherwise
                    // navigation goes straight to pickup time.
                    if (m_activity.m_bDeliveryAvailable || m_activity.m_bLocalDeliveryAvailable || m_activity.m_bShippingAvailable || (m_activity.getCurrentLocationServicesCount() > 1)) {
                        m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_TYPE, null, false);
                    }
                    else {
                        m_activity.m_nav.doNavigate(NavManager.VIEW_PICKUP_TIME, null, false);
                    }
                }

                // Cleared on both outcomes, so later refresh broadcasts rebuild the table again.
                m_iReorderLocationID = -1;
                m_iReorderOrderID = -1;

                return;
            }

            String strImage = intent.getStringExtra("image");
            if (strImage != null) {
                // Image notifications rebind only matching rows instead of rebuilding the list.
                m_tableAdapter.updateImage(strImage);
                return;
            }

            if (intent.getBooleanExtra("menu_error", false)) {
                m_activity.hideProgress();
                m_activity.doErrorDialog("There was a problem updating the menu", "Please check your Internet connection and try again", true, null);

                m_iReorderLocationID = -1;
                m_iReorderOrderID = -1;

                enableControls(true);
            }
            else if (intent.getBooleanExtra("refresh", false)) {
                // Skip while a reorder is in progress
                if (m_iReorderOrderID <= 0) {
                    // The IDs are -1 when idle, so any non-positive order ID counts as no reorder.
                    // Progress is hidden only when the table is actually rebuilt.
                    m_activity.hideProgress();
                    refreshTableData();
                }
            }
            else {
                // Cancel failures carry a message; a missing or empty message is ignored.
                String strError = intent.getStringExtra("cancel_error");
                if ((strError != null) && (strError.length() > 0)) {
                    m_activity.hideProgress();
                    m_activity.doError(strError, true);
                }
            }
        }
    };

    /**
     * Runs the receiver on the UI thread because its handlers touch views. The intent is dropped
     * if the fragment has no activity.
     */
    public void recieveBroadcast(Context context, Intent intent)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> m_RefreshReceiver.onReceive(context, intent));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reorder IDs start at -1, so the refresh handler and updateLocation see no pending
        // reorder.
        m_iReorderLocationID = -1;
        m_iReorderOrderID = -1;

        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_order_history, container, false);

        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // Any order object on the activity is discarded each time this screen's view is created.
        m_activity.m_oOrder = null;

        m_navButtons = new NavButtons(m_activity, this, NavButtons.NAV_BUTTONS_PARENT_TYPE_ORDER_HISTORY, m_view.findViewById(R.id.nav_buttons));

        m_buttonService = m_view.findViewById(R.id.button_service);

        m_table = m_view.findViewById(R.id.table);

        // The service button is shown only when the activity's product ID is 2. A tap opens the
        // support page only if some activity resolves the view intent, and does nothing otherwise.
        if (m_activity.m_iProductID == 2) {
            m_buttonService.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-support.example/service.html"));
                if (browserIntent.resolveActivity(m_activity.getPackageManager()) != null){
                    startActivity(browserIntent);
                }
            });
        }
        else {
            m_buttonService.setVisibility(View.GONE);
        }

        // Fill out table
        m_tableAdapter = new tableAdapter();
        // The adapter's item list stays null until onStart rebuilds it from the activity's orders.
        m_table.setAdapter(m_tableAdapter);

        // Disable buttons briefly, then re-enable them after a delay
        enableControls(false);

        // Posting to the main looper runs the re-enable on the UI thread 500 ms after the view is
        // created.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.postDelayed(() -> {
            // Enable buttons
            enableControls(true);
        }, 500);

        return m_view;
    }
}
