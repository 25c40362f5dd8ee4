/*
 * Lists the payment methods kept by the activity and lets the user add, delete or pick one.
 * onCreateView inflates the screen, wires the Add and Back buttons, and creates tableAdapter. Its
 * buildItemArray reads m_activity.getPaymentMethods(), turns each entry into a row, and appends a
 * blank row. Deleting goes through a confirmation dialog, removes the method on the activity and
 * rebuilds the rows. The table's clickable flag, set by enableControls, is the gate that row click
 * listeners check, so taps are ignored while the dialog is open and for 500 ms after creation.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists saved payment methods. Tapping a card selects it as the payment, except when VIEW_ACCOUNT_SETTINGS is in
 * the navigation stack and VIEW_PRELOAD is not. In that case the list is read-only and the title
 * changes.
 */
public class payment_methods extends Fragment {
    private View m_view = null;

    /**
     * Row kinds stored under "row_type" in each item. A missing key yields ROW_TYPE_UNKNOWN, which
     * onCreateViewHolder maps to the blank cell through its default case.
     */
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_PAYMENT_METHOD = 1;
    private static final int ROW_TYPE_NONE = 2;
    private static final int ROW_TYPE_BLANK = 3;
    private static final int ROW_TYPE_BALANCE = 4;
    private RecyclerView m_table = null;
    private tableAdapter m_tableAdapter = null;

    private Button m_buttonAdd = null;
    private Button m_buttonBack = null;

    private MainActivity m_activity = null;

    /**
     * Runs after the user confirms the dialog. It removes the method on the activity by id,
     * rebuilds every row from the activity's updated list, then lifts the lock set by
     * doDeletePayment. No extra notify is needed because buildItemArray notifies the RecyclerView
     * itself.
     */
    private void removePayment(int iPayment) {
        m_activity.removePaymentMethod(iPayment);
        m_tableAdapter.buildItemArray();
        enableControls(true);
    }

    /**
     * Locks the controls first so no second delete or selection can start while the dialog is up.
     * The dialog is not cancelable, so the user must press one of its two buttons, and both paths
     * end in enableControls(true).
     */
    private void doDeletePayment(final int iPayment) {
        enableControls(false);
        new AlertDialog.Builder(m_activity)
                .setTitle("Delete Confirmation")
                .setCancelable(false)
                .setMessage("Are you sure you want to delete this payment method?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Delete", (dialogInterface, i) -> removePayment(iPayment))
                .setNegativeButton("Cancel", (dialogInterface, i) -> enableControls(true))
                .show();
    }

    /**
     * The two buttons are disabled outright. For the table only its clickable flag is cleared, and
     * the row listeners in onBindViewHolder read that flag as their gate.
     */
    private void enableControls(boolean bEnable) {
        m_buttonAdd.setClickable(bEnable);
        m_buttonAdd.setEnabled(bEnable);
        m_buttonBack.setClickable(bEnable);
        m_buttonBack.setEnabled(bEnable);
        m_table.setClickable(bEnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_activity = (MainActivity) getActivity();

        m_view = inflater.inflate(R.layout.fragment_payment_methods, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // This is the same condition as the read-only check in onBindViewHolder. The two must stay
        // in step, or the title will not match whether cards can be picked.
        if (!m_activity.m_nav.isViewInStack(NavManager.VIEW_PRELOAD)) {
            if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {
                TextView title = m_view.findViewById(R.id.title);
                if (title != null) {
                    title.setText("Saved Payment Methods");
                }
            }
        }

        m_table = m_view.findViewById(R.id.table);

        m_buttonAdd = m_view.findViewById(R.id.add);
        m_buttonAdd.setOnClickListener(view -> {
            // Controls are locked before navigating so a second tap cannot start another
            // navigation. isAdded and the activity check skip navigation once the fragment is
            // detached.
            enableControls(false);

            if (isAdded()) {
                if (m_activity != null) {
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ADD_PAYMENT_METHOD, null, false);
                }
            }
        });
        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonBack.setOnClickListener(view -> {
            // Uses the same lock and attachment checks as Add, then navigates up.
            enableControls(false);

            if (isAdded()) {
                if (m_activity != null) {
                    m_activity.m_nav.doNavigateUp();
                }
            }
        });
        // m_table must be assigned first, because the constructor builds rows at once and
        // schedules the layout animation only when m_table is non-null.
        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);

        // Controls stay disabled for 500 ms after creation; a main-looper post then re-enables
        // them.
        enableControls(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> enableControls(true), 500);

        return m_view;
    }

    /**
     * Mirrors the activity's payment methods as JSON row items, with positions mapping one-to-one
     * onto m_items.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items = null;

        private tableAdapter() {
            buildItemArray();
        }

        /**
         * Rebuilds the whole list. With no methods (null or empty array) a single NONE row stands
         * in for the cards, and a BLANK row is always appended last. So the count is methods + 1,
         * minimum 2. Example: three saved cards give rows 0 to 2 as cards and row 3 blank, so
         * getItemCount returns 4.
         */
        private void buildItemArray() {
            if (m_items != null) {
                // Removals are reported from the last index down so each reported index still
                // refers to a row not yet reported removed. On the first build m_items is null and
                // this is skipped.
                for (int i = m_items.size() - 1; i >= 0; i--) {
                    notifyItemRemoved(i);
                }
                m_items = null;
            }
            m_items = new ArrayList<>();

            JSONArray paymentMethods = m_activity.getPaymentMethods();
            if ((paymentMethods == null) || (paymentMethods.length() <= 0)) {
                JSONObject item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NONE);
                m_items.add(item);
            } else {
                for (int i = 0; i < paymentMethods.length(); i++) {
                    JSONObject paymentMethod = paymentMethods.optJSONObject(i);
                    JSONObject item = new JSONObject();
                    Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_PAYMENT_METHOD);
                    // Missing id, month, year or type fall back to -1, and a missing last_four
                    // becomes an empty string.
                    Helpers.JSONObjectPut(item, "id", paymentMethod.optInt("id", -1));
                    Helpers.JSONObjectPut(item, "last_four", paymentMethod.optString("last_four"));
                    Helpers.JSONObjectPut(item, "month", paymentMethod.optInt("month", -1));
                    Helpers.JSONObjectPut(item, "year", paymentMethod.optInt("year", -1));
                    Helpers.JSONObjectPut(item, "type", paymentMethod.optInt("type", -1));

                    m_items.add(item);
                }
            }

            {
                JSONObject item = new JSONObject();

                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_BLANK);
                m_items.add(item);
            }

            // A full-change notification follows the per-row removals, and the table's layout
            // animation is restarted when the table exists.
            notifyDataSetChanged();

            if (m_table != null) {
                m_table.scheduleLayoutAnimation();
            }
        }

        private int getRowType(JSONObject obj) {
            return (obj.optInt("row_type", ROW_TYPE_UNKNOWN));
        }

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
                // Unknown view types fall through to the blank cell.
                default:
                case ROW_TYPE_BLANK:
                    rowView = inflater.inflate(R.layout.cell_blank, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return (new FragmentCellBlank(rowView));

                case ROW_TYPE_PAYMENT_METHOD:
                    rowView = inflater.inflate(R.layout.cell_payment_method, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return (new FragmentCellPaymentMethod(rowView, m_activity));
                case ROW_TYPE_NONE:
                    rowView = inflater.inflate(R.layout.cell_payment_none, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return (new FragmentCellMessage(rowView));
                case ROW_TYPE_BALANCE:
                    rowView = inflater.inflate(R.layout.cell_account_balance, parent, false);
                    m_activity.setLayoutTheme(rowView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    return (new FragmentCellAccountBalance(rowView, m_activity));

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = m_items.get(position);

            switch (getRowType(item)) {
                case ROW_TYPE_PAYMENT_METHOD: {
                    FragmentCellPaymentMethod fragment = (FragmentCellPaymentMethod) holder;
                    Drawable imageDrawable;

                    // The type code picks the card icon. Any code not listed, including the -1
                    // stored for a missing type, shows the generic grid image.
                    int iCardType = item.optInt("type");
                    switch (iCardType) {
                        default:
                            imageDrawable = ContextCompat.getDrawable(m_activity, R.mipmap.cc_grid);
                            break;

                        case 1:
                            imageDrawable = ContextCompat.getDrawable(m_activity, R.mipmap.amex);
                            break;

                        case 2:
                            imageDrawable = ContextCompat.getDrawable(m_activity, R.mipmap.visa);
                            break;

                        case 3:
                            imageDrawable = ContextCompat.getDrawable(m_activity, R.mipmap.mc);
                            break;

                        case 4:
                            imageDrawable = ContextCompat.getDrawable(m_activity, R.mipmap.discover);
                            break;

                        case 9:
                            imageDrawable = ContextCompat.getDrawable(m_activity, R.mipmap.googlepay);
                            break;
                    }

                    View cellView = fragment.getCellView();
                    ImageView imageView = cellView.findViewById(R.id.image);

                    imageView.setImageDrawable(imageDrawable);

                    fragment.setText(item.optInt("type"), item.optString("last_four"), item.optInt("month"), item.optInt("year"));

                    // Listeners below are replaced on every bind, so a recycled holder always acts
                    // on the id of the row it currently shows.
                    final int iPaymentID = item.optInt("id");

                    // Google Pay entries cannot be deleted
                    ImageButton buttonDelete = cellView.findViewById(R.id.remove);
                    if (item.optInt("type") == 9) {
                        // Holders are recycled, so the listener from an earlier deletable card
                        // must be cleared explicitly.
                        buttonDelete.setOnClickListener(null);
                        buttonDelete.setVisibility(View.GONE);
                    } else {
                        buttonDelete.setOnClickListener(view -> {
                            if (m_table.isClickable()) {
                                doDeletePayment(iPaymentID);
                            }
                        });
                        // Restores the button in case this holder last showed a type 9 row, where
                        // it was hidden.
                        buttonDelete.setVisibility(View.VISIBLE);
                    }

                    RelativeLayout container = cellView.findViewById(R.id.card);
                    // newDrawable gives each cell its own drawable instance from the theme's
                    // shared state, so bounds set on one card do not move another. Without a theme
                    // drawable or constant state, the layout's own background stays.
                    Drawable background = m_activity.m_themeCard;
                    if (background != null) {
                        Drawable.ConstantState state = background.getConstantState();
                        if (state != null) {
                            container.setBackground(state.newDrawable());
                        }
                    }

                    // Read-only when account settings is in the stack and preload is not, so
                    // tapping a card does nothing there.
                    if (!m_activity.m_nav.isViewInStack(NavManager.VIEW_PRELOAD) && m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {
                        container.setClickable(false);
                    } else {
                        container.setClickable(true);
                        container.setOnClickListener(view -> {
                            // Taps are ignored while the controls are disabled.
                            if (!m_table.isClickable()) {
                                return;
                            }
                            // The flag is true whenever the top view is not VIEW_ORDER_CONFIRMATION, and it is passed
                            // on to doSetPayment. The payment choice is set to 1 only when the top
                            // view was VIEW_ORDER_CONFIRMATION.
                            boolean bPreload = false;
                            if (m_activity.m_nav.getLastView() != NavManager.VIEW_ORDER_CONFIRMATION) {
                                bPreload = true;
                            }
                            // A false result from doSetPayment is reported as an expired card, and
                            // the screen stays open. On success the screen navigates up.
                            if (m_activity.doSetPayment(iPaymentID, bPreload)) {
                                if (!bPreload) {
                                    m_activity.m_iPaymentChoice = 1;
                                }
                                m_activity.m_nav.doNavigateUp();
                            } else {
                                m_activity.doError("You can't select an expired payment method.", false);
                            }
                        });
                    }
                }
                break;

                // The NONE row takes its message from its layout and needs no binding. BLANK rows
                // likewise fall through without binding.
                case ROW_TYPE_NONE:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Always at least 2 after any build: the NONE or card rows plus the trailing blank
            // row.
            return (m_items.size());
        }
    }
}
