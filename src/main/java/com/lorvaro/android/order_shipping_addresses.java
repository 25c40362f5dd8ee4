/*
 * Lists the activity's delivery addresses in a RecyclerView and lets the user pick, delete or add
 * one, and edit the delivery phone and note. The nav stack decides how it behaves: with
 * VIEW_ACCOUNT_SETTINGS in the stack a different layout is used and cards ignore taps, and with
 * VIEW_ORDER_LOCATIONS_FILTERS in the stack taps only move a highlight and OK saves it as the
 * filter. m_iSelectedAddressID is shared between the adapter's tap handlers, the list highlight
 * and the OK handler. The activity's delivery phone and note are copied at creation so Back can
 * put them back.
 */
package com.lorvaro.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** @noinspection Convert2MethodRef */
public class order_shipping_addresses extends Fragment {
    private static final int ROW_TYPE_UNKNOWN = 0;
    private static final int ROW_TYPE_ADDRESS = 1;
    private static final int ROW_TYPE_NONE = 2;
    private static final int ROW_TYPE_BLANK = 3;
    private MainActivity m_activity;
    private View m_view;
    private Button m_buttonOK;
    private Button m_buttonBack;
    private Button m_buttonAdd;
    private RecyclerView m_table = null;
    private tableAdapter m_tableAdapter;
    private EditText m_editNote;
    private EditText m_editPhone;
    /**
     * These are captured in onCreateView before any tap can change the activity. Back writes them
     * back when neither VIEW_ORDER_LOCATIONS_FILTERS nor VIEW_ACCOUNT_SETTINGS is in the stack.
     */
    private int m_iOriginalAddressID;
    private String m_strOriginalAddressPhone;
    private String m_strOriginalAddressNote;
    /**
     * Id of the highlighted card, compared with each row's id while binding. It starts at -1,
     * which also matches a row whose address has no "id" key.
     */
    private int m_iSelectedAddressID = -1;

    public order_shipping_addresses() {
        // Required empty public constructor
    }

    /**
     * Turns the activity's address array into typed row objects and binds each one to an address
     * card, a "no addresses" message or a blank cell.
     */
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<JSONObject> m_items = null;

        private tableAdapter() {
            buildItemArray();
        }

        @SuppressLint("NotifyDataSetChanged")
        private void buildItemArray() {
            // The old rows are reported removed from the last one to the first, then the list is
            // rebuilt and announced again with a full change notification.
            if (m_items != null) {
                for (int i = m_items.size() - 1; i >= 0; i--) {
                    notifyItemRemoved(i);
                }
                m_items = null;
            }

            m_items = new ArrayList<>();

            // A null or empty array gives exactly one ROW_TYPE_NONE row, so getItemCount is never
            // zero after a build.
            JSONArray addresses = m_activity.getDeliveryAddresses();
            if (addresses != null && addresses.length() > 0) {
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject address = addresses.optJSONObject(i);
                    JSONObject item = new JSONObject();
                    Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_ADDRESS);
                    // The id is copied to the row's top level so binding and tap handlers can
                    // compare it without opening the nested address.
                    Helpers.JSONObjectPut(item, "id", address.optInt("id", -1));
                    Helpers.JSONObjectPut(item, "address", address);
                    m_items.add(item);
                }
            } else {
                JSONObject item = new JSONObject();
                Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_NONE);
                m_items.add(item);
            }

            notifyDataSetChanged();

            // The layout animation is scheduled only once the list view has been found.
            if (m_table != null) {
                m_table.scheduleLayoutAnimation();
            }
        }

        private int getRowType(JSONObject item) {
            // A row without "row_type" reads as ROW_TYPE_UNKNOWN, and onCreateViewHolder gives it
            // the blank cell.
            return item.optInt("row_type", ROW_TYPE_UNKNOWN);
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
                case ROW_TYPE_ADDRESS:
                    cellView = inflater.inflate(R.layout.cell_address, parent, false);
                    m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellDeliveryAddress(cellView, m_activity);
                    break;

                case ROW_TYPE_NONE:
                    cellView = inflater.inflate(R.layout.cell_address_none, parent, false);
                    m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellMessage(cellView);
                    break;

                // ROW_TYPE_UNKNOWN and ROW_TYPE_BLANK both end up here and get the blank cell.
                // onBindViewHolder does nothing for them.
                default:
                    cellView = inflater.inflate(R.layout.cell_blank, parent, false);
                    m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

                    viewHolder = new FragmentCellBlank(cellView);
                    break;
            }

            return viewHolder;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = m_items.get(position);

            switch (getRowType(item)) {
                case ROW_TYPE_ADDRESS: {
                    FragmentCellDeliveryAddress cell = (FragmentCellDeliveryAddress) holder;
                    View cellView = cell.getCellView();

                    boolean outsideDeliveryRange = false;
                    boolean noDeliveryTime = false;

                    final int iAddressID = item.optInt("id", -1);

                    JSONObject address = item.optJSONObject("address");
                    if (address != null) {
                        // setData gets the highlighted id, and the range and time checks below are
                        // read from the cell after this call.
                        cell.setData(address, m_iSelectedAddressID);
                    }

                    outsideDeliveryRange = cell.isOutsideDeliveryRange();
                    // Delivery times are checked only for an address inside the range, so an
                    // out-of-range address reports just the range error.
                    if (!outsideDeliveryRange) {
                        noDeliveryTime = (!cell.isDeliveryTimeAvailable());
                    }

                    ImageButton button = cellView.findViewById(R.id.remove);
                    // The remove icon uses the selected text colour on the highlighted card and
                    // the subtle card colour on all other cards.
                    ColorStateList colorStateList = ColorStateList.valueOf(m_activity.getThemeColor(
                            (iAddressID == m_iSelectedAddressID) ? R.color.colorGroupButtonTextSelected : R.color.colorCardTextSubtleColor));

                    button.setImageTintList(colorStateList);

                    // The remove button works in every mode. It opens the confirmation dialog for
                    // the id captured with this row.
                    button.setOnClickListener(v -> doDeleteAddress(iAddressID));

                    RelativeLayout cardView = cellView.findViewById(R.id.card);

                    // Make the selected address cell look different.
                    {
                        Drawable background = m_activity.m_themeCard;
                        if (iAddressID == m_iSelectedAddressID) {
                            background = m_activity.m_themeGroupButtonSelected;
                        }

                        if (background != null) {
                            // A new drawable is made from the theme's constant state, so each card
                            // gets its own background instance rather than sharing one.
                            Drawable.ConstantState backgroundConstantState = background.getConstantState();
                            if (backgroundConstantState != null) {
                                cardView.setBackground(backgroundConstantState.newDrawable());
                            }
                        }
                    }

                    // With VIEW_ACCOUNT_SETTINGS in the stack, cards ignore taps. The remove button still works.
                    if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {
                        cardView.setClickable(false);

                    } else {
                        cardView.setClickable(true);

                        // The flags are copied into final locals so the click lambda keeps the
                        // values worked out when this row was bound.
                        final boolean finalNoDeliveryTime = noDeliveryTime;
                        final boolean finalOutsideDeliveryRange = outsideDeliveryRange;

                        cardView.setOnClickListener(v -> {
                            // The id is recorded before any check, so it changes even when an
                            // error is shown next. The list is redrawn only on the paths that call
                            // buildItemArray.
                            m_iSelectedAddressID = iAddressID;

                            // With VIEW_ORDER_LOCATIONS_FILTERS in the stack, the tap only moves the highlight. The
                            // activity learns the choice when OK is pressed.
                            if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS)) {
                                buildItemArray();

                            } else {
                                if (finalOutsideDeliveryRange) {
                                    m_activity.doError("This address is outside the delivery area.", false);

                                } else if (finalNoDeliveryTime) {
                                    m_activity.doError("There are no delivery times available for this address.", false);

                                } else if (m_activity.doSetDeliveryAddress(iAddressID, false)) {
                                    buildItemArray();

                                    // Refresh the phone and note fields for the new address.
                                    String strProfilePhone = m_activity.getCleanPhoneNumber(m_activity.getString("profile_phone"));
                                    if (strProfilePhone == null) {
                                        strProfilePhone = "";
                                    }

                                    String strPhone = m_activity.m_strDeliveryPhone;
                                    if (strPhone == null || strPhone.length() == 0) {
                                        strPhone = strProfilePhone;
                                    }

                                    m_editPhone.setText(strPhone);
                                    m_editNote.setText((m_activity.m_strDeliveryNote != null) ? m_activity.m_strDeliveryNote : "");

                                } else {
                                    m_activity.doError("There was a problem selecting this address!", false);
                                }
                            }
                        });
                    }
                    break;
                }

                case ROW_TYPE_NONE: {
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return m_items.size();
        }
    }

    /**
     * Runs from the dialog's Delete button. It removes the address in the activity, rebuilds the
     * rows from the activity's updated array and re-enables the controls that doDeleteAddress
     * disabled.
     */
    private void removeAddress(int iAddressID) {
        m_activity.removeDeliveryAddress(iAddressID);

        m_tableAdapter.buildItemArray();

        enableControls(true);
    }

    /**
     * Controls stay disabled while the dialog is open. The dialog can't be dismissed by touching
     * outside it, so one of its two buttons always runs and re-enables them.
     */
    private void doDeleteAddress(final int iAddressID) {
        enableControls(false);

        new AlertDialog.Builder(m_activity)
                .setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete this address?")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Delete", (d, w) -> removeAddress(iAddressID))
                .setNegativeButton("Cancel", (d, w) -> enableControls(true))
                .show();
    }

    private void enableControls(boolean enabled) {
        // OK, phone and note are found only when the layout has address_options, so a null OK
        // button means the edit fields are absent too.
        if (m_buttonOK != null) {
            m_buttonOK.setClickable(enabled);
            m_buttonOK.setEnabled(enabled);
            m_editPhone.setClickable(enabled);
            m_editNote.setClickable(enabled);
        }

        m_buttonAdd.setClickable(enabled);
        m_buttonAdd.setEnabled(enabled);

        m_buttonBack.setClickable(enabled);
        m_buttonBack.setEnabled(enabled);

        m_table.setClickable(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a hosting activity no view is created.
        m_activity = (MainActivity) getActivity();
        if (m_activity == null) {
            return null;
        }

        // The layout depends on whether VIEW_ACCOUNT_SETTINGS is in the stack. The chosen layout decides whether
        // address_options, and with it OK, phone and note, are present.
        m_view = inflater.inflate(m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS) ?
                R.layout.fragment_delivery_addresses : R.layout.fragment_order_delivery_address, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // These copies are taken before any card tap can call doSetDeliveryAddress, which changes
        // the activity's values.
        m_iOriginalAddressID = m_activity.m_iSelectedDeliveryAddressID;
        m_strOriginalAddressPhone = m_activity.m_strDeliveryPhone;
        m_strOriginalAddressNote = m_activity.m_strDeliveryNote;
        m_iSelectedAddressID = m_activity.m_iSelectedDeliveryAddressID;

        if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS)) {
            RelativeLayout options = m_view.findViewById(R.id.address_options);
            if (options != null) {
                options.setVisibility(View.GONE);
            }
            // With VIEW_ORDER_LOCATIONS_FILTERS in the stack, the starting highlight comes from the filter value, not
            // from the delivery address.
            m_iSelectedAddressID = m_activity.m_iFilterDeliveryAddress;
        }

        m_table = m_view.findViewById(R.id.table);

        m_buttonAdd = m_view.findViewById(R.id.add);
        // The controls are left disabled after navigating. They are enabled again only if this
        // fragment's view is created anew.
        m_buttonAdd.setOnClickListener(v -> {
            enableControls(false);

            if (isAdded() && m_activity != null) {
                m_activity.m_nav.doNavigate(NavManager.VIEW_ADD_DELIVERY_ADDRESS, null, false);
            }
        });

        // A GONE view is still found, so OK is wired up even when VIEW_ORDER_LOCATIONS_FILTERS hides the options.
        RelativeLayout options = m_view.findViewById(R.id.address_options);
        if (options != null) {
            m_editNote = m_view.findViewById(R.id.delivery_note);
            m_editPhone = m_view.findViewById(R.id.delivery_phone);

            // A null or empty delivery note leaves the note field as the layout defines it.
            String strNote = m_activity.m_strDeliveryNote;
            if (strNote != null && strNote.length() > 0) {
                m_editNote.setText(strNote);
            }

            // getCleanPhoneNumber can return null. That is turned into an empty string here so the
            // fallback and strDefaultPhone below never hold null.
            String strProfilePhone = m_activity.getCleanPhoneNumber(m_activity.getString("profile_phone"));
            if (strProfilePhone == null) {
                strProfilePhone = "";
            }

            String strPhone = m_activity.m_strDeliveryPhone;
            if (strPhone == null || strPhone.length() == 0) {
                strPhone = strProfilePhone;
            }

            m_editPhone.setText(strPhone);

            // Kept so the invalid-phone message can suggest setting a profile phone only when none
            // exists.
            final String strDefaultPhone = strProfilePhone;

            m_buttonOK = m_view.findViewById(R.id.ok);
            m_buttonOK.setOnClickListener(v -> {
                // With VIEW_ORDER_LOCATIONS_FILTERS in the stack, OK only saves the highlighted id as the filter. Phone
                // and note are neither checked nor stored.
                if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS)) {
                    enableControls(false);

                    m_activity.m_iFilterDeliveryAddress = m_iSelectedAddressID;

                    m_activity.m_nav.doNavigateUp();
                    return;
                }

                // A null result from getCleanPhoneNumber is taken as invalid and leads to the
                // message box below. Any non-null result, even an empty one, is accepted.
                String strTempPhone = m_activity.getCleanPhoneNumber(m_editPhone.getText().toString());
                if (strTempPhone != null) {
                    enableControls(false);

                    String temp;

                    // An empty note or phone is stored in the activity as null, but the raw note
                    // text and cleaned phone are persisted as they are, empty strings included.
                    temp = m_editNote.getText().toString();
                    if (temp.length() > 0) {
                        m_activity.m_strDeliveryNote = temp;
                    } else {
                        m_activity.m_strDeliveryNote = null;
                    }

                    temp = strTempPhone;
                    if (temp.length() > 0) {
                        m_activity.m_strDeliveryPhone = temp;
                    } else {
                        m_activity.m_strDeliveryPhone = null;
                    }

                    // The id persisted is the activity's current delivery address, which card taps
                    // changed through doSetDeliveryAddress, not m_iSelectedAddressID.
                    m_activity.setInt("last_delivery_address_id", m_activity.m_iSelectedDeliveryAddressID);
                    m_activity.setString("last_delivery_note", m_editNote.getText().toString());
                    m_activity.setString("last_delivery_phone", strTempPhone);

                    m_activity.m_nav.doNavigateUp();
                    return;
                }

                String temp;
                // For example, with no usable profile phone, strDefaultPhone is "" and the longer
                // message that points to app settings is shown.
                if (strDefaultPhone.length() == 0) {
                    temp = "Please enter a valid phone number for this delivery order.\n\nConsider updating your profile phone number in app settings to use as a default.";
                } else {
                    temp = "Please enter a valid phone number for this delivery order.";
                }

                m_activity.showMessageBox("Invalid Phone Number!", temp);
            });
        }

        m_buttonBack = m_view.findViewById(R.id.back);
        m_buttonBack.setOnClickListener(v -> {
            // In plain order mode, Back undoes the taps by restoring the address, phone and note
            // captured in onCreateView. In the filter and account-settings modes it only navigates
            // up.
            if (!m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_LOCATIONS_FILTERS) &&
                    !m_activity.m_nav.isViewInStack(NavManager.VIEW_ACCOUNT_SETTINGS)) {

                m_activity.doSetDeliveryAddress(m_iOriginalAddressID, true);

                m_activity.m_strDeliveryPhone = m_strOriginalAddressPhone;
                m_activity.m_strDeliveryNote = m_strOriginalAddressNote;

                enableControls(false);

                if (isAdded() && m_activity != null) {
                    m_activity.m_nav.doNavigateUp();
                }
            }
            else {
                enableControls(false);

                m_activity.m_nav.doNavigateUp();
            }
        });

        // The adapter's constructor builds the rows right away, so it must come after m_table and
        // the buttons are found.
        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);

        // Controls are disabled at creation and enabled again 500 ms later by a callback on the
        // main looper, so taps in that window do nothing.
        enableControls(false);

        new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);

        return m_view;
    }
}
