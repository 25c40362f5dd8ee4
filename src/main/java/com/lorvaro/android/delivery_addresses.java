/*
 * Shows the user's saved delivery addresses in a RecyclerView and lets them pick, delete or add
 * one, then confirm a contact phone and a note. The layout and the behaviour both depend on which
 * views are on the navigation stack. Under account settings, rows can't be selected. Under the
 * location filters, the phone and note options are hidden and OK writes the choice into the
 * activity's filter address. Otherwise a tapped row is applied to the activity at once, and OK
 * saves the phone and note. The inner adapter rebuilds its rows from the activity's address array
 * after each delete or selection, and m_iSelectedAddressID decides which row is drawn highlighted.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class delivery_addresses extends Fragment {
    private View m_view;
    private RecyclerView m_table = null;
    private MainActivity m_activity;
    private tableAdapter m_tableAdapter;

    private EditText m_editPhone;
    private EditText m_editNote;
    private Button m_buttonOK;
    private Button m_buttonAdd;
    private Button m_buttonBack;
    /**
     * Snapshot of the activity's address, phone and note taken in onCreateView, before any row tap
     * changes them; Back in the order flow writes these three values back.
     */
    private int m_iOriginalAddressID;
    private String m_strOriginalAddressPhone;
    private String m_strOriginalAddressNote;
    /**
     * Id of the row drawn as selected and compared against each row's "id"; onCreateView
     * overwrites the -1 with the activity's current address, or with the filter address in the
     * filter flow.
     */
    private int m_iSelectedAddressID = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int ROW_TYPE_UNKNOWN = 0;
    /**
     * Used directly as RecyclerView view types; a row whose "row_type" is missing reads as
     * ROW_TYPE_UNKNOWN, and any type other than ADDRESS or NONE is inflated as a blank cell.
     */
    private static final int ROW_TYPE_ADDRESS = 1;
    private static final int ROW_TYPE_NONE = 2;
    private static final int ROW_TYPE_BLANK = 3;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public delivery_addresses() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void removeAddress(int iDeliveryAddressID) {
        // Reached only from the Delete button of the confirmation dialog; after the activity drops
        // the address, the rows are rebuilt from its updated list and the controls that
        // doDeleteAddress disabled are turned back on.
        m_activity.removeDeliveryAddress(iDeliveryAddressID);
        m_tableAdapter.buildItemArray();
        enableControls(true);
    }

    private void doDeleteAddress(final int iDeliveryAddressID) {
        // Controls stay disabled while the dialog is up, and the dialog can't be cancelled, so
        // either Delete (through removeAddress) or Cancel must run to re-enable them.
        enableControls(false);

        new AlertDialog.Builder(m_activity)
                .setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete this address?")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Delete", (DialogInterface dialog, int which) -> removeAddress(iDeliveryAddressID))
                .setNegativeButton("Cancel", (DialogInterface dialog, int which) -> enableControls(true))
                .show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void enableControls(boolean bIsEnabled) {
        // m_buttonOK and both edit fields are assigned only when the inflated layout contains
        // address_options, so they stay null in a layout without it.
        if (m_buttonOK != null) {
            m_buttonOK.setClickable(bIsEnabled);
            m_buttonOK.setEnabled(bIsEnabled);

            m_editPhone.setClickable(bIsEnabled);
            m_editNote.setClickable(bIsEnabled);
        }

        m_buttonAdd.setClickable(bIsEnabled);
        m_buttonAdd.setEnabled(bIsEnabled);

        m_buttonBack.setClickable(bIsEnabled);
        m_buttonBack.setEnabled(bIsEnabled);

        m_table.setClickable(bIsEnabled);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a MainActivity host the fragment returns no view, and none of the listeners
        // below are set up.
        m_activity = (MainActivity) getActivity();
        if (m_activity == null) {
            return null;
        }

        int iResourceID;
        // With account settings on the stack the address-management layout is used; every other
        // flow gets the order layout.
        if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {
            iResourceID = R.layout.fragment_delivery_addresses;
        }
        else {
            iResourceID = R.layout.fragment_order_delivery_address;
        }

        m_view = inflater.inflate(iResourceID, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        m_iOriginalAddressID = m_activity.m_iSelectedDeliveryAddressID;
        m_strOriginalAddressPhone = m_activity.m_strDeliveryPhone;
        m_strOriginalAddressNote = m_activity.m_strDeliveryNote;
        m_iSelectedAddressID = m_activity.m_iSelectedDeliveryAddressID;

        // In the filter flow the phone and note options are hidden and the highlight starts on the
        // filter address instead of the order's delivery address.
        if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS)) {
            RelativeLayout layoutOptions = m_view.findViewById(R.id.address_options);
            if (layoutOptions != null) {
                layoutOptions.setVisibility(View.GONE);
            }

            m_iSelectedAddressID = m_activity.m_iFilterDeliveryAddress;
        }

        m_table = m_view.findViewById(R.id.table);

        m_buttonAdd = m_view.findViewById(R.id.add);
        // isAdded is checked because the click can arrive after the fragment has been detached.
        m_buttonAdd.setOnClickListener(view -> {
            enableControls(false);
            if (isAdded() && m_activity != null) {
                m_activity.m_nav.doNavigate(NavManager.VIEW_ADD_DELIVERY_ADDRESS, null, false);
            }
        });

        // The phone, the note and OK are wired only for layouts that have the options block.
        RelativeLayout layoutOptions = m_view.findViewById(R.id.address_options);
        if (layoutOptions != null) {
            m_editNote = m_view.findViewById(R.id.delivery_note);
            m_editPhone = m_view.findViewById(R.id.delivery_phone);

            // The note is prefilled only when the activity holds a non-empty one, so the layout's
            // own text is kept otherwise.
            String strNote = m_activity.m_strDeliveryNote;
            if (strNote != null && strNote.length() > 0) {
                m_editNote.setText(strNote);
            }

            // The cleaned profile phone is the fallback when the order has no delivery phone; null
            // becomes "" so the OK handler can tell from its length whether a profile phone
            // exists.
            String strPhone = m_activity.getCleanPhoneNumber(m_activity.getString("profile_phone"));
            if (strPhone == null) {
                strPhone = "";
            }

            String strDeliveryPhone = m_activity.m_strDeliveryPhone;
            if (strDeliveryPhone == null || strDeliveryPhone.length() == 0) {
                strDeliveryPhone = strPhone;
            }

            m_editPhone.setText(strDeliveryPhone);

            final String strDefaultPhone = strPhone;

            m_buttonOK = m_view.findViewById(R.id.ok);
            m_buttonOK.setOnClickListener(view -> {
                // In the filter flow OK only records the chosen id as the filter address and goes
                // up; the phone and note are neither checked nor saved.
                if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS)) {
                    enableControls(false);

                    m_activity.m_iFilterDeliveryAddress = m_iSelectedAddressID;
                    m_activity.m_nav.doNavigateUp();
                    return;
                }

                // A null result from getCleanPhoneNumber counts as invalid; order type 6 gets the
                // shipping wording, and the hint about the profile phone is added only when no
                // profile phone was found.
                String strPhone1 = m_activity.getCleanPhoneNumber(m_editPhone.getText().toString());
                if (strPhone1 == null) {
                    if (m_activity.m_iCurrentOrderType == 6) {
                        if (strDefaultPhone.length() == 0) {
                            m_activity.showMessageBox("Invalid Phone Number!", "Please enter a valid phone number for this shipping order.\n\nConsider updating your profile phone number in app settings to use as a default.");
                        } else {
                            m_activity.showMessageBox("Invalid Phone Number!", "Please enter a valid phone number for this shipping order.");
                        }
                    } else {
                        if (strDefaultPhone.length() == 0) {
                            m_activity.showMessageBox("Invalid Phone Number!", "Please enter a valid phone number for this delivery order.\n\nConsider updating your profile phone number in app settings to use as a default.");
                        } else {
                            m_activity.showMessageBox("Invalid Phone Number!", "Please enter a valid phone number for this delivery order.");
                        }
                    }
                    return;
                }

                // Disabled only after validation passes, so a rejected phone leaves the form
                // usable for another try.
                enableControls(false);

                // An empty note or phone is stored as null in the activity, but the raw string,
                // possibly empty, is still written to the "last_delivery_*" settings below.
                String strNote1 = m_editNote.getText().toString();
                if (strNote1.length() > 0) {
                    m_activity.m_strDeliveryNote = strNote1;
                }
                else {
                    m_activity.m_strDeliveryNote = null;
                }

                if (strPhone1.length() > 0) {
                    m_activity.m_strDeliveryPhone = strPhone1;
                }
                else {
                    m_activity.m_strDeliveryPhone = null;
                }

                // The activity's m_iSelectedDeliveryAddressID is saved here rather than
                // m_iSelectedAddressID; in this flow a row tap calls doSetDeliveryAddress before
                // the list is rebuilt.
                m_activity.setInt("last_delivery_address_id", m_activity.m_iSelectedDeliveryAddressID);
                m_activity.setString("last_delivery_note", strNote1);
                m_activity.setString("last_delivery_phone", strPhone1);

                // Order type 6 moves on to the shipping method screen; every other order type
                // returns to the previous view.
                if (m_activity.m_iCurrentOrderType == 6) {
                    m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_SHIPPING_METHOD, null, false);
                }
                else {
                    m_activity.m_nav.doNavigateUp();
                }
            });
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonBack.setOnClickListener(view -> {
            // In these two flows a row tap never calls doSetDeliveryAddress or edits the phone or
            // note, so going up needs nothing restored.
            if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS) || m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {
                enableControls(false);
                m_activity.m_nav.doNavigateUp();
            }
            else {
                // In the order flow taps were applied to the activity immediately, so Back
                // reapplies the original address and restores the phone and note captured in
                // onCreateView.
                m_activity.doSetDeliveryAddress(m_iOriginalAddressID, true);
                m_activity.m_strDeliveryPhone = m_strOriginalAddressPhone;
                m_activity.m_strDeliveryNote = m_strOriginalAddressNote;

                enableControls(false);

                if (isAdded() && m_activity != null) {
                    m_activity.m_nav.doNavigateUp();
                }
            }
        });

        // The constructor builds the rows at once, which relies on m_activity and m_table being
        // assigned above.
        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);

        // Controls are disabled for 500 ms after the view is created and re-enabled on the main
        // thread, so taps made while the screen is still appearing are ignored.
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            enableControls(true);
        }, 500);

        return m_view;
    }

    /**
     * Each item is a JSONObject with "row_type"; address rows also carry "id" and the whole server
     * object under "address".
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items = null;

        private tableAdapter() {
            buildItemArray();
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        private void buildItemArray() {
            // Old rows are reported removed from the last index down, so each reported position is
            // still valid when notified: with 3 rows it calls notifyItemRemoved(2), then (1), then
            // (0).
            if (m_items != null) {
                for (int iIndex = m_items.size() - 1; iIndex >= 0; iIndex--) {
                    notifyItemRemoved(iIndex);
                }

                m_items = null;
            }

            m_items = new ArrayList<>();

            int iType;
            int iIndex;
            JSONObject item;

            JSONObject obj;
            JSONArray arr = m_activity.getDeliveryAddresses();
            // A null or empty array yields a single ROW_TYPE_NONE row, so the list shows its
            // empty-state cell instead of nothing.
            if (arr != null && arr.length() > 0) {
                for (iIndex = 0; iIndex < arr.length(); iIndex++) {
                    obj = arr.optJSONObject(iIndex);

                    iType = ROW_TYPE_ADDRESS;

                    item = new JSONObject();
                    Helpers.JSONObjectPut(item, "row_type", iType);
                    // An address without an "id" gets -1.
                    Helpers.JSONObjectPut(item, "id", obj.optInt("id", -1));
                    Helpers.JSONObjectPut(item, "address", obj);

                    m_items.add(item);
                }
            }
            else {
                iType = ROW_TYPE_NONE;

                item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", iType);
                m_items.add(item);
            }

            // After the full refresh the layout animation is replayed, but only once the table
            // exists.
            notifyDataSetChanged();
            if (m_table != null) {
                m_table.scheduleLayoutAnimation();
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        private int getRowType(JSONObject item) {
            // An item without "row_type" maps to ROW_TYPE_UNKNOWN, which onCreateViewHolder turns
            // into a blank cell.
            return item.optInt("row_type", ROW_TYPE_UNKNOWN);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        public int getItemViewType(int position) {
            int iRowType;

            // A null entry is also reported as ROW_TYPE_UNKNOWN.
            JSONObject item = m_items.get(position);
            if (item != null) {
                iRowType = getRowType(item);
            }
            else {
                iRowType = ROW_TYPE_UNKNOWN;
            }

            return iRowType;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View itemView;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Every cell, whatever its type, is themed with the table background colour before its
            // holder is created.
            switch (viewType) {
                case ROW_TYPE_ADDRESS:
                    itemView = inflater.inflate(R.layout.cell_address, parent, false);
                    m_activity.setLayoutTheme(itemView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellDeliveryAddress(itemView, m_activity);
                    break;

                case ROW_TYPE_NONE:
                    itemView = inflater.inflate(R.layout.cell_address_none, parent, false);
                    m_activity.setLayoutTheme(itemView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellMessage(itemView);
                    break;

                default:
                    itemView = inflater.inflate(R.layout.cell_blank, parent, false);
                    m_activity.setLayoutTheme(itemView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellBlank(itemView);
                    break;
            }

            return viewHolder;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only address rows need binding; the empty-state and blank cells are left as
            // inflated.
            JSONObject item = m_items.get(position);
            int iRowType = getRowType(item);

            switch (iRowType) {
                case ROW_TYPE_ADDRESS:
                    FragmentCellDeliveryAddress cell1 = (FragmentCellDeliveryAddress) holder;

                    View view = cell1.getCellView();

                    final int iDeliveryAddressID = item.optInt("id", -1);
                    final JSONObject objAddress = item.optJSONObject("address");

                    if (objAddress != null) {
                        cell1.setData(objAddress, m_iSelectedAddressID);
                    }

                    // Both flags are read from the cell after setData and captured for the click
                    // handler; outside the range the time check is skipped and set to true, so
                    // only the range error is shown.
                    final boolean bIsOutsideDeliveryRange = cell1.isOutsideDeliveryRange();
                    final boolean bIsDeliveryTimeAvailable = bIsOutsideDeliveryRange ? true : cell1.isDeliveryTimeAvailable();

                    ImageButton buttonRemove = view.findViewById(R.id.remove);

                    // The selected row gets the selected text colour on its remove icon and the
                    // selected group-button background on its card.
                    int iTextColor = m_activity.getThemeColor((iDeliveryAddressID == m_iSelectedAddressID) ? R.color.colorGroupButtonTextSelected : R.color.colorCardTextSubtleColor);
                    ColorStateList csl = ColorStateList.valueOf(iTextColor);
                    buttonRemove.setImageTintList(csl);

                    buttonRemove.setOnClickListener(view1 -> doDeleteAddress(iDeliveryAddressID));

                    RelativeLayout layout = view.findViewById(R.id.card);

                    Drawable backgroundDrawable = m_activity.m_themeCard;

                    if (iDeliveryAddressID == m_iSelectedAddressID) {
                        backgroundDrawable = m_activity.m_themeGroupButtonSelected;
                    }

                    if (backgroundDrawable != null) {
                        // Each card gets a new Drawable from the shared ConstantState, so views
                        // never share one Drawable instance and its state.
                        Drawable.ConstantState constantState = backgroundDrawable.getConstantState();
                        if (constantState != null) {
                            layout.setBackground(constantState.newDrawable());
                        }
                    }

                    // Under account settings rows can only be deleted, not chosen.
                    if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {
                        layout.setClickable(false);
                    }
                    else {
                        layout.setClickable(true);
                        layout.setOnClickListener(view1 -> {
                            // The tapped id becomes the highlight before any check; in the filter
                            // flow only the list is redrawn, and the activity is left unchanged
                            // until OK.
                            m_iSelectedAddressID = iDeliveryAddressID;

                            if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS)) {
                                buildItemArray();
                            }
                            else {
                                if (bIsOutsideDeliveryRange) {
                                    m_activity.doError("This address is outside the delivery area.", false);
                                }
                                else if (!bIsDeliveryTimeAvailable) {
                                    m_activity.doError("There are no delivery times available for this address.", false);
                                }
                                else {
                                    // Once the activity accepts the address, the list is redrawn
                                    // and both fields are reloaded from the activity, with the
                                    // phone falling back to the cleaned profile phone as in
                                    // onCreateView.
                                    if (m_activity.doSetDeliveryAddress(iDeliveryAddressID, false)) {
                                        buildItemArray();

                                        String strPhone = m_activity.getCleanPhoneNumber(m_activity.getString("profile_phone"));
                                        if (strPhone == null) {
                                            strPhone = "";
                                        }

                                        String strDeliveryPhone = m_activity.m_strDeliveryPhone;
                                        if (strDeliveryPhone == null || strDeliveryPhone.length() == 0) {
                                            strDeliveryPhone = strPhone;
                                        }

                                        m_editPhone.setText(strDeliveryPhone);

                                        String strNote = (m_activity.m_strDeliveryNote != null) ? m_activity.m_strDeliveryNote : "";
                                        m_editNote.setText(strNote);
                                    }
                                    else {
                                        m_activity.doError("There was a problem selecting this address!", false);
                                    }
                                }
                            }
                        });
                    }
                    break;
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public int getItemCount() {
            // Never zero after construction, since buildItemArray always adds at least the
            // empty-state row.
            return m_items.size();
        }
    }
}
