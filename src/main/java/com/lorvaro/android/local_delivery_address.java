/*
 * Lets the user build a local delivery address one level at a time, then confirm it with a phone
 * number and an optional note. The address is kept in the activity's working array, with one
 * selected entry per level. The adapter walks the activity's choice tree alongside that array and
 * makes one row per level. Tapping a row records that level's index and node ID on the activity,
 * then opens the selection screen, which fills in the entry. OK commits the working array only
 * when it reaches a leaf of the tree. Back restores the values captured when the view was created.
 */
package com.lorvaro.android;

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
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class local_delivery_address extends Fragment
{
	private MainActivity	m_activity;
	private View			m_view;
	private EditText		m_editPhone;
	private EditText		m_editNote;

	private Button			m_buttonBack;
	private Button			m_buttonOK;

	private tableAdapter 	m_tableAdapter;
	private RecyclerView	m_table                      = null;

	/**
	 * Row kinds returned by getItemViewType; onCreateViewHolder maps each to a cell layout, and
	 * any value it does not handle gets the blank cell.
	 */
	private static final int ROW_TYPE_UNKNOWN			= 0;
	private static final int ROW_TYPE_CHOICE			= 1;
	private static final int ROW_TYPE_NONE				= 2;
	private static final int ROW_TYPE_BLANK				= 3;
	
	/**
	 * The OK button and the phone and note fields exist only when the layout has the address
	 * options group, so they are touched only when the OK button was found; Back and the table are
	 * used unconditionally.
	 */
	private void enableControls(boolean bEnable)
	{
		if (m_buttonOK != null)
		{
			m_buttonOK.setClickable(bEnable);
			m_buttonOK.setEnabled(bEnable);
			m_editPhone.setClickable(bEnable);
			m_editNote.setClickable(bEnable);
		}
		m_buttonBack.setClickable(bEnable);
		m_buttonBack.setEnabled(bEnable);
		m_table.setClickable(bEnable);
	}

	/**
	 * Depth-first search that checks the node itself first, then each entry of its "choices" in
	 * order. It returns the first node whose "id" equals iID, or null if none does. A node without
	 * an "id" reads as -1, so only positive IDs are searched for.
	 */
	private JSONObject getAddressPartByID(int iID,
		JSONObject oLocalDeliveryChoice)
	{
		if (oLocalDeliveryChoice.optInt("id", -1) == iID)
			return oLocalDeliveryChoice;

		JSONArray arraySubChoices = oLocalDeliveryChoice.optJSONArray(
			"choices");
		if (arraySubChoices != null)
		{
			for (int i = 0; i < arraySubChoices.length(); ++i)
			{
				JSONObject oAddressPart = getAddressPartByID(iID,
					arraySubChoices.optJSONObject(i));
				if (oAddressPart != null)
					return oAddressPart;
			}
		}
		
		return null;
	}

	/**
	 * Complete means four things: the working array is non-empty, its last entry has a positive
	 * ID, that ID names a node in the tree, and that node has no further choices. For example,
	 * entries with IDs 5 then 12 pass only if node 12 exists and its "choices" is missing or
	 * empty. If node 12 still has choices, another level must be picked first.
	 */
	private boolean isWorkingAddressComplete()
	{
		if (m_activity.m_arrayWorkingLocalDeliveryAddress == null ||
			m_activity.m_arrayWorkingLocalDeliveryAddress.length() == 0)
		{
			return false;
		}

		JSONObject oWorkingLastPart = m_activity.m_arrayWorkingLocalDeliveryAddress.optJSONObject(
			m_activity.m_arrayWorkingLocalDeliveryAddress.length() - 1);
		int iWorkingLastPartID = oWorkingLastPart.optInt("id", -1);
		if (iWorkingLastPartID <= 0)
			return false;

		JSONObject oLastPartFromTree = getAddressPartByID(iWorkingLastPartID,
			m_activity.m_oLocalDeliveryChoices);
		if (oLastPartFromTree == null)
			return false;

		JSONArray oMissingChoices = oLastPartFromTree.optJSONArray("choices");
		if (oMissingChoices != null && oMissingChoices.length() > 0)
			return false;

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		m_activity = (MainActivity)getActivity();
		if (m_activity == null)
			return null;

		m_view = inflater.inflate(R.layout.fragment_order_local_delivery,
			container, false);
		m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

		// Keep a copy of the current address so Back can restore it
		if (m_activity.m_arrayLocalDeliveryAddress != null &&
			m_activity.m_arrayLocalDeliveryAddress.length() > 0)
		{
			// The snapshot is serialized text, so later changes to the array object do not alter
			// what Back restores.
			m_activity.m_strWorkingLocalDeliveryAddress = m_activity.m_arrayLocalDeliveryAddress.toString();
		}
		else
		{
			// A null snapshot tells Back to clear the address instead of restoring one.
			m_activity.m_strWorkingLocalDeliveryAddress = null;
		}
		m_activity.m_strWorkingLocalDeliveryPhone = m_activity.m_strLocalDeliveryPhone;
		m_activity.m_strWorkingLocalDeliveryNote = m_activity.m_strLocalDeliveryNote;

		// Find controls
		m_table = m_view.findViewById(R.id.table);
		RelativeLayout addressOptions = m_view.findViewById(
			R.id.address_options);
		// The phone, note and OK controls are wired only inside this group; without it those
		// fields stay null.
		if (addressOptions != null)
		{
			m_editNote = m_view.findViewById(R.id.delivery_note);
			m_editPhone = m_view.findViewById(R.id.delivery_phone);

			{
				String strLocalDeliveryNote = m_activity.m_strLocalDeliveryNote;
				if (strLocalDeliveryNote != null &&
					strLocalDeliveryNote.length() > 0)
				{
					m_editNote.setText(strLocalDeliveryNote);
				}

				// The normalized profile phone is the fallback shown when no delivery phone is
				// set. A null result becomes an empty string so the OK handler can test its
				// length.
				String strDefaultPhone = m_activity.getString(
					"profile_phone");
				strDefaultPhone = m_activity.getCleanPhoneNumber(
					strDefaultPhone);
				if (strDefaultPhone == null)
					strDefaultPhone = "";

				String strLocalDeliveryPhone = m_activity.m_strLocalDeliveryPhone;
				if (strLocalDeliveryPhone == null ||
					strLocalDeliveryPhone.length() == 0)
				{
					strLocalDeliveryPhone = strDefaultPhone;
				}
				m_editPhone.setText(strLocalDeliveryPhone);

				// Captured as final so the OK listener can pick between the two invalid-phone
				// messages; the longer one suggests a profile phone when none is usable.
				final String strProfilePhone = strDefaultPhone;
				m_buttonOK = m_view.findViewById(R.id.ok);
				m_buttonOK.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The address is checked before the phone, so an incomplete address is
						// reported even when the phone is also invalid.
						if (isWorkingAddressComplete() == false)
						{
							m_activity.showMessageBox("Invalid Delivery " +
								"Location!",
								"Please select your delivery location from " +
								"the available choices.");
							return;
						}

						// The field's current text is validated; a null result counts as invalid
						// and leaves the screen open and usable.
						String strPhone = m_activity.getCleanPhoneNumber(
							m_editPhone.getText().toString());
						if (strPhone == null)
						{
							if (strProfilePhone.length() == 0)
								m_activity.showMessageBox("Invalid Phone Number!",
									"Please enter a valid phone number for this delivery order.\n\nConsider updating your profile phone number in app settings to use as a default.");
							else
								m_activity.showMessageBox("Invalid Phone Number!",
									"Please enter a valid phone number for this delivery order.");
							return;

						}
						enableControls(false);

						String strNote = m_editNote.getText().toString();
						// An empty note is committed and stored as null rather than as an empty
						// string.
						if (strNote.length() == 0)
							strNote = null;

						m_activity.setLocalDeliveryAddress(
							m_activity.m_arrayWorkingLocalDeliveryAddress,
							strPhone, strNote);

						// Save as the future local delivery options
						m_activity.setString("last_local_delivery_address",
							m_activity.m_arrayLocalDeliveryAddress.toString());
						m_activity.setString("last_local_delivery_note",
							strNote);
						m_activity.setString("last_local_delivery_phone",
							strPhone);
						m_activity.m_nav.doNavigateUp();
					}
				});
			}
		}

		m_buttonBack = m_view.findViewById(R.id.back);
		m_buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Ignore clicks once the fragment is no longer attached
				if (isAdded() == false || m_activity == null)
					return;

				enableControls(false);
				// The snapshot from onCreateView is parsed back and committed with the phone and
				// note captured at the same time, which undoes any selections made since.
				if (m_activity.m_strWorkingLocalDeliveryAddress != null)
				{
					JSONArray arrayWorkingLocalDeliveryAddress;
					arrayWorkingLocalDeliveryAddress = Helpers.JSONArrayFromString(
						m_activity.m_strWorkingLocalDeliveryAddress);
					m_activity.setLocalDeliveryAddress(
						arrayWorkingLocalDeliveryAddress,
						m_activity.m_strWorkingLocalDeliveryPhone,
						m_activity.m_strWorkingLocalDeliveryNote);
				}
				else
				{
					// No address existed when the view was created, so the address, phone and note
					// are all cleared.
					m_activity.setLocalDeliveryAddress(null, null, null);
				}
				m_activity.m_nav.doNavigateUp();
			}
		});

		// Store the adapter
		m_tableAdapter = new tableAdapter();
		m_table.setAdapter(m_tableAdapter);

		// Disable the controls briefly after the view is created
		enableControls(false);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> enableControls(true), 500);

		return m_view;
	}

	/**
	 * Builds one row per address level from the activity's choice tree and working address; the
	 * list is built in the constructor.
	 */
	public class tableAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		List<JSONObject> m_items = null;

		private tableAdapter()
		{
			buildItemArray();
		}

		private void buildItemArray()
		{
			if (m_items != null)
			{
				for (int i = m_items.size() - 1; i >= 0; --i)
					notifyItemRemoved(i);
				m_items = null;
			}
			m_items = new ArrayList<>();

			JSONObject oChoice = m_activity.m_oLocalDeliveryChoices;
			// Walks down the tree, where i is the level and oChoice is that level's node; a node
			// with an empty "choice_label" ends the walk. For example, take a root labelled City
			// with working entry 0 at ID 5. This gives row 0, City, showing that entry's value,
			// and the walk moves to child 5. If child 5 is labelled District and there is no
			// working entry 1, row 1 shows the tap prompt and the walk stops.
			for (int i = 0; oChoice != null; ++i)
			{
				String strLocalDeliveryChoiceLabel = oChoice.optString(
					"choice_label");
				int iID = oChoice.optInt("id", -1);
				if (strLocalDeliveryChoiceLabel.length() <= 0)
					break;

				JSONObject oRow = new JSONObject();
				Helpers.JSONObjectPut(oRow, "row_type", ROW_TYPE_CHOICE);
				Helpers.JSONObjectPut(oRow, "label",
					strLocalDeliveryChoiceLabel);
				// The level index is where the selection screen truncates the working address when
				// a new choice is picked for this row.
				Helpers.JSONObjectPut(oRow, "index", i);
				
				String strChoice;
				if (m_activity.m_arrayWorkingLocalDeliveryAddress != null &&
					m_activity.m_arrayWorkingLocalDeliveryAddress.length() > i)
				{
					JSONObject oSelectedChoice = m_activity.m_arrayWorkingLocalDeliveryAddress.optJSONObject(i);

					int iSelectedID = oSelectedChoice.optInt("id", -1);
					strChoice = oSelectedChoice.optString("value",
						"Unknown");

					// Descend into the selected sub-choice
					JSONArray arrayChoices = oChoice.optJSONArray("choices");
					if (arrayChoices != null)
					{
						// Only a child whose "id" equals the stored selection continues the walk.
						// If none matches, or the node has no "choices", oChoice becomes null and
						// no deeper rows are made.
						for (int j = 0; j < arrayChoices.length(); ++j)
						{
							oChoice = arrayChoices.optJSONObject(j);
							if (oChoice.optInt("id", -1) == iSelectedID)
								break;
							oChoice = null;
						}
					}
					else
					{
						oChoice = null;
					}
				}
				else
				{
					// The first level without a selection is the last row shown, so levels beyond
					// it do not appear.
					strChoice = "Tap to select ...";
					oChoice = null;
				}
				// The row keeps the ID of this level's node, read before oChoice moved on; the
				// selection screen looks up that node to list its choices.
				Helpers.JSONObjectPut(oRow, "id", iID);
				Helpers.JSONObjectPut(oRow, "value", strChoice);

				m_items.add(oRow);
			}

			// An empty list gets a single placeholder row so the table shows the no-address cell.
			if (m_items.size() == 0)
			{
				JSONObject oRow = new JSONObject();
				Helpers.JSONObjectPut(oRow, "row_type", ROW_TYPE_NONE);
				m_items.add(oRow);
			}

			notifyDataSetChanged();
			if (m_table != null)
				m_table.scheduleLayoutAnimation();
		}

		private int getRowType(JSONObject oRow)
		{
			return oRow.optInt("row_type", ROW_TYPE_UNKNOWN);
		}

		@Override
		public int getItemViewType(int position)
		{
			JSONObject oRow = m_items.get(position);
			if (oRow != null)
				return getRowType(oRow);
			else
				return ROW_TYPE_UNKNOWN;
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(
			@NonNull ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View item;
			switch (viewType)
			{
				case ROW_TYPE_CHOICE:
					item = inflater.inflate(R.layout.cell_local_delivery_selection,
							parent, false);
					m_activity.setLayoutTheme(item, ContextCompat.getColor(
						m_activity, R.color.colorTableBackground));
					return new FragmentCellLocalDeliverySelection(item,
						m_activity);

				case ROW_TYPE_NONE:
					item = inflater.inflate(R.layout.cell_address_none,
						parent, false);
					m_activity.setLayoutTheme(item, ContextCompat.getColor(
						m_activity, R.color.colorTableBackground));
					return new FragmentCellMessage(item);

				case ROW_TYPE_BLANK:
				default:
					item = inflater.inflate(R.layout.cell_blank, parent,
							false);
					m_activity.setLayoutTheme(item, ContextCompat.getColor(
						m_activity, R.color.colorTableBackground));
					return new FragmentCellBlank(item);
			}
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
			int position)
		{
			JSONObject oRow = m_items.get(position);
			int iRowType = getRowType(oRow);
			View cellView;
			switch (iRowType)
			{
				case ROW_TYPE_CHOICE:
					FragmentCellLocalDeliverySelection holderChoice = (FragmentCellLocalDeliverySelection)holder;
					cellView = holderChoice.getCellView();

					int iIndex = oRow.optInt("index", -1);
					int iID = oRow.optInt("id", -1);
					String strValue = oRow.optString("value", "");

					holderChoice.setText(oRow.optString("label", ""), strValue);

					RelativeLayout card = cellView.findViewById(
						R.id.card);
					// Each card gets its own drawable from the shared theme card's constant state
					// rather than sharing one instance.
					Drawable dw = m_activity.m_themeCard;
					if (dw != null)
					{
						Drawable.ConstantState cs = dw.getConstantState();
						if (cs != null)
							card.setBackground(cs.newDrawable());
					}
					card.setClickable(true);
					// The selection screen reads both values. The ID picks which node's choices to
					// list, and the index says where in the working address the pick goes.
					card.setOnClickListener(view ->
					{
						m_activity.m_iLocalDeliveryChoiceIndex = iIndex;
						m_activity.m_iLocalDeliveryChoiceID = iID;
						// Open the local delivery selection screen
						m_activity.m_nav.doNavigate(NavManager.VIEW_LOCAL_DELIVERY_SELECTION, null, false);
					});
					break;

				case ROW_TYPE_BLANK:	// Nothing to do
				case ROW_TYPE_NONE:
				default:
					break;
			}
		}

		@Override
		public int getItemCount()
		{
			return m_items.size();
		}
	}
}
