/*
 * Builds the account settings screen as a RecyclerView of fixed rows, where a list of integer row
 * types sets the order and each type maps to its own cell layout and click action.
 * rebuildItemsArray fills that list using the activity's prepaid flag. It runs when the adapter is
 * made, on every onStart once the adapter exists, and when a broadcast with a true "refresh" extra
 * comes in through recieveBroadcast, which moves the work onto the UI thread. Each cell is fully
 * set up in onCreateViewHolder and onBindViewHolder does nothing. Controls start disabled and are
 * switched on half a second after the view is created.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the list and its navigation buttons; m_activity is cast from getActivity, so the host must
 * be a MainActivity, and the inner adapter reads its fields and calls its methods for every row.
 */
public class account_settings extends Fragment   {
    private View 					        m_view;
    private MainActivity			        m_activity;
    private NavButtons                      m_navButtons;
    private RecyclerView 			        m_table;
    private tableAdapter 			        m_tableAdapter;

    /**
     * recieveBroadcast calls onReceive on this receiver directly. An intent without a "refresh"
     * extra, or with it set to false, leaves the list unchanged; a true value rebuilds the rows so
     * the prepaid row follows the activity's current flag.
     */
    private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean bRefresh = intent.getBooleanExtra("refresh",false);
            if ( bRefresh ) m_tableAdapter.rebuildItemsArray();
        }};

    /**
     * Each value is used twice: as an entry in the adapter's row list and as the RecyclerView view
     * type returned by getItemViewType. The values must stay distinct because onCreateViewHolder
     * switches on them. Types 1 and 5 have no case of their own and are built by the default
     * header branch.
     */
    private static final int ROW_TYPE_ACCOUNT_HEADER    = 1;
    private static final int ROW_TYPE_EMAIL             = 2;
    private static final int ROW_TYPE_PASSWORD          = 3;
    private static final int ROW_TYPE_LOGOUT            = 4;
    private static final int ROW_TYPE_FEEDBACK_HEADER   = 5;
    private static final int ROW_TYPE_PROFILE           = 6;
    private static final int ROW_TYPE_NOTIFICATIONS     = 7;
    private static final int ROW_TYPE_PAYMENT_METHODS   = 8;
    private static final int ROW_TYPE_ADDRESSES         = 9;
    private static final int ROW_TYPE_FEEDBACK          = 10;
    private static final int ROW_TYPE_VERSION           = 11;
    private static final int ROW_TYPE_PREPAID           = 12;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public account_settings() {  }

    @Override public void onStop()  { super.onStop(); }

    /**
     * m_activity can be null if onStart runs on an instance whose onCreateView has not set it, so
     * it is fetched again here.
     */
    @Override public void onStart() {
        super.onStart();
        if ( m_activity == null ) m_activity = (MainActivity)getActivity();
        // Before onCreateView there is no adapter, so the rebuild is skipped. Afterwards, each
        // return to this screen rebuilds the rows, so a change to m_bPrepaid made elsewhere adds
        // or removes the prepaid row.
        if ( m_activity != null && m_tableAdapter != null ) {
            m_tableAdapter.rebuildItemsArray();
        }
    }

    // ------------------------------------------------------------------------------------
    // Hands a broadcast to this fragment's receiver on the UI thread
    // ------------------------------------------------------------------------------------
    public void recieveBroadcast(Context context, final Intent intent) {
        // getActivity returns null once the fragment is detached. In that case the broadcast is
        // dropped instead of being handled against a missing activity.
        final MainActivity activ = (MainActivity)getActivity();
        if (activ != null) activ.runOnUiThread(() -> m_RefreshReceiver.onReceive(context,intent));
    }

    /**
     * Switches table clickability and the navigation buttons together. onCreateView calls it with
     * false and then with true after 500 ms.
     */
    public void enableControls(boolean b) {
        m_table.setClickable(b);
        m_navButtons.enableControls(b);
    }

    @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // m_activity must be set before the adapter is built, because the adapter's constructor
        // reads m_activity.m_bPrepaid right away.
        m_activity = (MainActivity)getActivity();

        m_view = inflater.inflate(R.layout.fragment_account_settings, container, false);
        m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

        // NavButtons receives the parent-type constant for this screen and the nav_buttons
        // container from the inflated layout, so the layout must contain that id.
        m_navButtons = new NavButtons(m_activity,this,
                NavButtons.NAV_BUTTONS_PARENT_TYPE_ACCOUNT_SETTINGS, m_view.findViewById(R.id.nav_buttons));

        m_table = m_view.findViewById(R.id.table);
        // Creating the adapter runs rebuildItemsArray at once, so the row list exists before the
        // RecyclerView asks for its count.
        m_tableAdapter = new tableAdapter();
        m_table.setAdapter(m_tableAdapter);

        // Controls start disabled, and a task posted on the main looper switches them back on 500
        // ms later.
        enableControls(false);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> enableControls(true),
                500L);

        m_activity.syncNotificationSetting();

        return m_view;
    }
    // ------------------------------------------------------------------------------------
    // RecyclerView table adapter
    // ------------------------------------------------------------------------------------
    public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row types in display order; the index of an entry is the adapter position of that row.
         * The list is replaced rather than cleared on each rebuild.
         */
        List<Integer> m_items;

        /**
         * Private, so only the enclosing fragment creates it. It needs m_activity to be non-null,
         * because the rebuild reads the prepaid flag.
         */
        private tableAdapter() {
            rebuildItemsArray();
        }

        public void rebuildItemsArray()
        {
            // With m_bPrepaid true the list holds 12 rows: account header, prepaid, payment,
            // addresses, profile, e-mail, password, notifications, sign-out, contact header,
            // feedback and version. With it false the prepaid entry is skipped, leaving 11 rows.
            m_items = new ArrayList<>();
            m_items.add(ROW_TYPE_ACCOUNT_HEADER);
            // ------------------------------------------------------------------------------------
            // If prepaid cards are enabled, add the prepaid button.
            // ------------------------------------------------------------------------------------
            if ( m_activity.m_bPrepaid ) m_items.add(ROW_TYPE_PREPAID);
            // ------------------------------------------------------------------------------------

            m_items.add(ROW_TYPE_PAYMENT_METHODS);
            m_items.add(ROW_TYPE_ADDRESSES);
            m_items.add(ROW_TYPE_PROFILE);
            m_items.add(ROW_TYPE_EMAIL);
            m_items.add(ROW_TYPE_PASSWORD);
            m_items.add(ROW_TYPE_NOTIFICATIONS);
            m_items.add(ROW_TYPE_LOGOUT);
            m_items.add(ROW_TYPE_FEEDBACK_HEADER);
            m_items.add(ROW_TYPE_FEEDBACK);
            m_items.add(ROW_TYPE_VERSION);
            // Tells the RecyclerView that every row may have changed, because the prepaid row may
            // have been added or removed and shifted the positions of all later rows.
            notifyDataSetChanged();
        }

        /**
         * The view type is the row type itself. Each type appears at most once in the list, so a
         * holder's type identifies exactly which row it shows.
         */
        @Override public int getItemViewType(int position) { return m_items.get(position); }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View vCell;

            // Every case inflates a layout without attaching it, applies the table background
            // theme, wraps the view in its cell class, and sets the label, icon and listener
            // before returning the holder.
            switch (viewType) {
                case ROW_TYPE_EMAIL:     // Email property...
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellEmail = new FragmentCellProperty(vCell);
                    cellEmail.setData("Change E-mail Address",ContextCompat.getDrawable(m_activity,
                            R.mipmap.icon_email_address),false);
                    vCell.setClickable(true);
                    // A tap opens the e-mail change view through the activity's navigation
                    // manager, passing null and false as the extra arguments. The other navigation
                    // rows below follow this same pattern with their own target views.
                    vCell.setOnClickListener(v-> m_activity.m_nav.doNavigate(NavManager.VIEW_ACCOUNT_SETTINGS_EMAIL,null,false));
                    return cellEmail;

                // ------------------------------------------------------------------------------------------------------------

                case ROW_TYPE_PAYMENT_METHODS:     // Payment details/Credit Cards.
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellCC = new FragmentCellProperty(vCell);
                    cellCC.setData("Payment Details",ContextCompat.getDrawable(m_activity,
                            R.mipmap.icon_credit_cards),false);
                    vCell.setClickable(true);
                    vCell.setOnClickListener(v-> m_activity.m_nav.doNavigate(NavManager.VIEW_PAYMENT_METHODS,null,false));
                    return cellCC;
                    // ------------------------------------------------------------------------------------------------------------

                    case ROW_TYPE_ADDRESSES:     // Saved Addresses
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellAddr = new FragmentCellProperty(vCell);
                    cellAddr.setData("Saved Addresses",ContextCompat.getDrawable(m_activity,
                            R.mipmap.icon_address),false);
                    vCell.setClickable(true);
                    vCell.setOnClickListener(v-> m_activity.m_nav.doNavigate(NavManager.VIEW_DELIVERY_ADDRESSES,null,false));
                    return cellAddr;

                // ------------------------------------------------------------------------------------------------------------

                case ROW_TYPE_PROFILE:     // Account Profile property...
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellProfile = new FragmentCellProperty(vCell);
                    cellProfile.setData("Account Profile",ContextCompat.getDrawable(m_activity,
                            R.mipmap.icon_generic_friend),false);
                    vCell.setClickable(true);
                    vCell.setOnClickListener(v-> m_activity.m_nav.doNavigate(NavManager.VIEW_ACCOUNT_SETTINGS_PROFILE,null,false));
                    return cellProfile;

                // ------------------------------------------------------------------------------------------------------------

                case ROW_TYPE_PASSWORD:     // Password property...
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellPassword = new FragmentCellProperty(vCell);
                    cellPassword.setData("Change Password",ContextCompat.getDrawable(m_activity,
                            R.mipmap.icon_current_password),false);
                    vCell.setClickable(true);
                    vCell.setOnClickListener(v-> m_activity.m_nav.doNavigate(NavManager.VIEW_ACCOUNT_SETTINGS_PASSWORD,null,false));
                    return cellPassword;

                // ------------------------------------------------------------------------------------------------------------
                case ROW_TYPE_NOTIFICATIONS:     // Allow Notifications property...
                    // The checkbox starts from the stored "allow_notifications" boolean. That
                    // value is read only when the holder is created.
                    vCell = inflater.inflate(R.layout.cell_property_checkbox, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellPropertyCheckbox cellNotifs = new FragmentCellPropertyCheckbox(vCell);
                    cellNotifs.setData("Allow Notifications",ContextCompat.getDrawable(m_activity,
                            R.mipmap.icon_notifications),m_activity.getBoolean("allow_notifications"));
                    CheckBox cbNotifications = cellNotifs.getCellView().findViewById(R.id.checkbox);
                    // Handles the toggle in two paths: turning on while the system has
                    // notifications blocked, or any other change, which is saved and reported.
                    cbNotifications.setOnCheckedChangeListener((compoundButton, checked) -> {
                        // If turning notifications on, and notifications are disabled from the OS...
                        if ( checked && !m_activity.areSystemNotificationsEnabled() ) {
                            m_activity.doErrorDialog("Permissions Are Disabled",
                                    "You will have to enable notifications in your phone settings for this app " +
                                            "before we can send you notifications.", false,
                                    () -> {
                                        // This string has the same value as
                                        // Settings.ACTION_APP_NOTIFICATION_SETTINGS, and
                                        // EXTRA_APP_PACKAGE tells that page which app to show.
                                        final String actionOpenSetting = "android.settings.APP_NOTIFICATION_SETTINGS";

                                        // Create an intent that opens the notification settings page for this app
                                        final Intent intentOpenSetting = new Intent(actionOpenSetting).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .putExtra(Settings.EXTRA_APP_PACKAGE, m_activity.getPackageName());

                                        // Navigate to the notification settings page - adding FLAG_ACTIVITY_NEW_TASK should
                                        // allow these settings to be displayed in their own task instead of being added
                                        // to the app's back stack:
                                        startActivity(intentOpenSetting);
                                    });
                            compoundButton.setChecked(false);
                            return; // <<--------------- note: Early exit here...
                        }
                        // The local preference is stored first, then an "up" message is queued.
                        // For example, ticking the box with system notifications allowed queues
                        // "name=notifications&value=1", and unticking it queues "value=0".
                        m_activity.setBoolean("allow_notifications",checked);
                        m_activity.QueueServerMessage("up", String.format("name=notifications&value=%s",(checked?"1":"0")));
                    });
                    return cellNotifs;

                // ------------------------------------------------------------------------------------------------------------
                case ROW_TYPE_LOGOUT:     // Logout button...
                    // The sign-out row reuses the cancel-button cell and relabels its button. Only
                    // the dialog's "Yes" button calls doLogout; "No" has a null listener and just
                    // closes the dialog.
                    vCell = inflater.inflate(R.layout.cell_selection_cancel, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellSelectionCancel cellLogout = new FragmentCellSelectionCancel(vCell);
                    Button btnLogout = cellLogout.getCellView().findViewById(R.id.cancel);
                    btnLogout.setText("SIGN OUT");
                    btnLogout.setOnClickListener(v-> new AlertDialog.Builder(m_activity)
                            .setMessage("Are you sure you want to sign out?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Yes", (dialog, which) -> m_activity.doLogout())
                            .setNegativeButton("No", null).show());
                    return cellLogout;

                // ------------------------------------------------------------------------------------------------------------
                case ROW_TYPE_FEEDBACK:     // Feedback button...
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellFeedback = new FragmentCellProperty(vCell);
                    cellFeedback.setData("Send App Feedback",ContextCompat.getDrawable(m_activity,
                            R.mipmap.button_favorite_hollow),false);
                    vCell.setClickable(true);
                    vCell.setOnClickListener(v-> {
                        Intent feedback = new Intent(Intent.ACTION_SEND);
                        feedback.setType("*/*");
                        if ( m_activity.m_iProductID == 1 )
                            feedback.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app-one.example" });
                        else
                            feedback.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app-two.example" });
                        // Formatting with Locale.US puts the device ID into the subject line, in
                        // the form "Android App Feedback [Ref:<id>]".
                        feedback.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US,"Android App Feedback [Ref:%s]",
                                m_activity.m_strDeviceID));
                        // The chooser comes from the activity's createEmailOnlyChooserIntent. If
                        // no app can handle it, the ActivityNotFoundException is caught and a
                        // short toast is shown instead.
                        try {
                            startActivity(m_activity.createEmailOnlyChooserIntent(feedback, "Send e-mail using:"));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(m_activity,
                                    "There are no e-mail clients installed on this device.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return cellFeedback;
                // ------------------------------------------------------------------------------------------------------------
                case ROW_TYPE_VERSION:      // App Version Information...
                    // The version row only displays "App Version " followed by getAppVersion, and
                    // it is set to not take clicks.
                    vCell = inflater.inflate(R.layout.cell_message, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellMessage cellMessage = new FragmentCellMessage(vCell);
                    cellMessage.setText("App Version "+m_activity.getAppVersion());
                    vCell.setClickable(false);
                    return cellMessage;
                // ------------------------------------------------------------------------------------------------------------
                case ROW_TYPE_PREPAID:     // Prepaid / Gift Cards...
                    vCell = inflater.inflate(R.layout.cell_property, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellProperty cellPrepaid = new FragmentCellProperty(vCell);
                    // using Android material font styles.
                    ColorStateList csl = new ColorStateList(
                            new int[][]{
                                    new int[]{}
                            },
                            new int[] {
                                    m_activity.getThemeColor(R.color.colorCardTextStrong)
                            }
                    );
                    Resources res = m_activity.getResources();
                    // The 16ssp and 13ssp dimensions are turned into pixel sizes for the title and
                    // subtitle spans.
                    int h6 = res.getDimensionPixelSize(com.intuit.ssp.R.dimen._16ssp);
                    int overline = res.getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    // Each append adds its own TextAppearanceSpan with exclusive-exclusive bounds,
                    // so the normal-style title and the italic subtitle after the newline keep
                    // separate sizes and do not spread into each other.
                    ssb.append("Prepaid / Gift Cards ",new TextAppearanceSpan(null, Typeface.NORMAL, h6, csl, null),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append("\nTap to add or change ",new TextAppearanceSpan(null, Typeface.ITALIC, overline, csl, null),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cellPrepaid.setData(ssb,ContextCompat.getDrawable(m_activity, R.mipmap.icon_credit_cards),false);
                    vCell.setClickable(true);
                    vCell.setOnClickListener(v-> m_activity.m_nav.doNavigate(NavManager.VIEW_GIFT_CARDS,null,false));
                    return cellPrepaid;
                // ------------------------------------------------------------------------------------------------------------

                default:                  // Table Header...
                    // Handles both header types: 1 is titled "My Account", 5 is titled "Contact
                    // Us", and any other type that reaches this branch gets empty text. The header
                    // link is hidden in every case.
                    vCell = inflater.inflate(R.layout.cell_header, parent, false);
                    m_activity.setLayoutTheme(vCell,ContextCompat.getColor(m_activity, R.color.colorTableBackground));
                    FragmentCellHeader cellHeader_Main = new FragmentCellHeader(vCell,m_activity);
                    cellHeader_Main.setLinkVisibility(false);
                    if (viewType==ROW_TYPE_ACCOUNT_HEADER)
                        cellHeader_Main.setText("My Account");
                    else if (viewType==ROW_TYPE_FEEDBACK_HEADER )
                        cellHeader_Main.setText("Contact Us");
                    else
                        cellHeader_Main.setText("");
                    return cellHeader_Main;
            }
        }
        /**
         * Does nothing, because all cell content and listeners are set in onCreateViewHolder. A
         * reused holder keeps whatever it was given when it was created.
         */
        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }

        /**
         * Gives 11 or 12, depending on whether the prepaid row was added.
         */
        @Override public int getItemCount() { return(m_items.size()); }
    }
}
