/*
 * Lists the choices under one node of the local delivery choice tree and records the picked one
 * into the activity's working address. The node is found from the activity's selected choice ID,
 * or is the tree root when that ID is not positive; its label becomes the screen title. Picking a
 * choice truncates the working address at the activity's selected level index, appends the new
 * entry and navigates up. The cancel row and Back navigate up without changing anything.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class local_delivery_selection extends Fragment
{
	private MainActivity	m_activity;
	private View			m_view;
	private Button			m_buttonBack;
	private RecyclerView.Adapter<RecyclerView.ViewHolder> m_tableAdapter;
	private RecyclerView	m_table;
	/**
	 * The node whose choices are listed; it is set in onCreateView before the adapter, which reads
	 * it, is built.
	 */
	private JSONObject		m_oChoice;

	/**
	 * Row kinds stored under "type". buildItemArray makes only choice rows and one cancel row, and
	 * onCreateViewHolder gives unknown kinds the header cell.
	 */
	private static final int ROW_TYPE_UNKNOWN = 0;
	private static final int ROW_TYPE_CANCEL = 1;
	private static final int ROW_TYPE_NAME = 2;
	private static final int ROW_TYPE_CHOICE = 3;

	/**
	 * Only clickability is toggled; the views are not disabled.
	 */
	private void enableControls(boolean bEnable)
	{
		m_table.setClickable(bEnable);
		m_buttonBack.setClickable(bEnable);
	}

	/**
	 * Depth-first search returning the first node, the given one included, whose "id" equals iID,
	 * or null. A missing "id" reads as -2, so it never equals the positive ID passed by
	 * onCreateView.
	 */
	JSONObject getLocalDeliveryChoice(JSONObject oLocalDeliveryChoice, int iID)
	{
		if (iID == oLocalDeliveryChoice.optInt("id", -2))
			return oLocalDeliveryChoice;

		JSONArray arrayChoices = oLocalDeliveryChoice.optJSONArray("choices");
		if (arrayChoices != null)
		{
			for (int i = 0; i < arrayChoices.length(); ++i)
			{
				JSONObject oResultChoice = getLocalDeliveryChoice(
					arrayChoices.optJSONObject(i), iID);
				if (oResultChoice != null)
					return oResultChoice;
			}
		}

		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		m_activity = (MainActivity)getActivity();

		m_view = inflater.inflate(R.layout.fragment_order_local_delivery_selection, container, false);
		m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
		m_table = m_view.findViewById(R.id.table);

		m_buttonBack = m_view.findViewById(R.id.back);
		m_buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (isAdded() && m_activity != null)
					m_activity.m_nav.doNavigateUp();
			}
		});

		if (m_activity != null)
		{
			TextView title = m_view.findViewById(R.id.title);
			// A positive ID can pick a node anywhere in the tree; otherwise the root's choices are
			// listed.
			if (m_activity.m_iLocalDeliveryChoiceID > 0)
			{
				m_oChoice = getLocalDeliveryChoice(m_activity.m_oLocalDeliveryChoices,
					m_activity.m_iLocalDeliveryChoiceID);
			}
			else
			{
				m_oChoice = m_activity.m_oLocalDeliveryChoices;
			}
			// An ID not found in the tree leaves nothing to list, so the screen navigates up and
			// returns before the adapter is created.
			if (m_oChoice == null)
			{
				m_activity.m_nav.doNavigateUp();
				return m_view;
			}

			title.setText(m_oChoice.optString("choice_label"));
		}

		// Store the adapter
		m_tableAdapter = new tableAdapter();
		m_table.setAdapter(m_tableAdapter);

		// Disable the controls briefly after the view is created
		enableControls(false);
		Handler handler = new Handler(Looper.getMainLooper());
		// Taps are ignored for the first 500 ms after creation.
		handler.postDelayed(() -> enableControls(true), 500);

		return m_view;
	}

	public class tableAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		List<JSONObject> m_items;

		private tableAdapter()
		{
			m_items = null;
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

			// Each entry in the node's "choices" becomes a choice row carrying its ID, value and
			// surcharge. A node without choices yields only the cancel row.
			JSONArray oChoices = m_oChoice.optJSONArray("choices");
			if (oChoices != null)
			{
				for (int i = 0; i < oChoices.length(); ++i)
				{
					JSONObject oChoice = oChoices.optJSONObject(i);
					JSONObject row = new JSONObject();
					Helpers.JSONObjectPut(row, "type", ROW_TYPE_CHOICE);
					Helpers.JSONObjectPut(row, "id", oChoice.optInt("id"));
					Helpers.JSONObjectPut(row, "value", oChoice.optString("value"));
					// The surcharge is kept as text and parsed back to a double when bound; a
					// missing or non-numeric value becomes 0.0.
					Helpers.JSONObjectPut(row, "surcharge", oChoice.optString(
						"surcharge"));
					m_items.add(row);
				}
			}

			// Add the cancel cell last
			JSONObject row = new JSONObject();
			Helpers.JSONObjectPut(row, "type", ROW_TYPE_CANCEL);
			m_items.add(row);

			notifyDataSetChanged();
			m_table.scheduleLayoutAnimation();
		}

		private int getRowType(JSONObject row)
		{
			return row.optInt("type", ROW_TYPE_UNKNOWN);
		}

		@Override
		public int getItemViewType(int position)
		{
			JSONObject row = m_items.get(position);
			if (row != null)
				return getRowType(row);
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
				case ROW_TYPE_CANCEL:
					item = inflater.inflate(R.layout.cell_selection_cancel,
						parent, false);
					m_activity.setLayoutTheme(item, ContextCompat.getColor(
						m_activity, R.color.colorTableBackground));
					return new FragmentCellSelectionCancel(item);

				case ROW_TYPE_CHOICE:
					item = inflater.inflate(R.layout.cell_selection_item,
						parent, false);
					m_activity.setLayoutTheme(item, ContextCompat.getColor(
						m_activity, R.color.colorTableBackground));
					return new FragmentCellSelectionItem(item);

				case ROW_TYPE_NAME:
				default:
					item = inflater.inflate(
						R.layout.cell_selection_description, parent, false);
					m_activity.setLayoutTheme(item, ContextCompat.getColor(
						m_activity, R.color.colorTableBackground));
					return new FragmentCellHeader(item, m_activity);
			}
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
			int position)
		{
			JSONObject row = m_items.get(position);
			View cellView;
			switch (getRowType(row))
			{
				case ROW_TYPE_CANCEL:
					FragmentCellSelectionCancel holderCancel = (FragmentCellSelectionCancel)holder;
					cellView = holderCancel.getCellView();
					Button btn = cellView.findViewById(R.id.cancel);
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Cancel leaves the working address as it was.
							m_activity.m_nav.doNavigateUp();
						}
					});
					break;

				case ROW_TYPE_CHOICE:
					FragmentCellSelectionItem holderChoice = (FragmentCellSelectionItem)holder;
					cellView = holderChoice.getCellView();

					String strValue = row.optString("value");
					holderChoice.setText(strValue);
					int iID = row.optInt("id", -1);
					double dSurcharge = row.optDouble("surcharge", 0.0);
					RelativeLayout card = cellView.findViewById(
						R.id.card);
					Drawable dw = m_activity.m_themeCard;
					if (dw != null)
					{
						Drawable.ConstantState cs = dw.getConstantState();
						if (cs != null)
							card.setBackground(cs.newDrawable());
					}
					card.setClickable(true);
					card.setOnClickListener(view ->
					{
						// The new entry pairs the listed node's label with the picked value, ID
						// and surcharge. The address screen matches this ID against the tree.
						JSONObject oSelection = new JSONObject();
						Helpers.JSONObjectPut(oSelection, "label",
							m_oChoice.optString("choice_label"));
						Helpers.JSONObjectPut(oSelection, "value", strValue);
						Helpers.JSONObjectPut(oSelection, "id", iID);
						Helpers.JSONObjectPut(oSelection, "surcharge",
							dSurcharge);

						// Drop this level and any deeper selections
						if (m_activity.m_arrayWorkingLocalDeliveryAddress !=
							null)
						{
							// Entries at and beyond the selected level are removed, because deeper
							// picks were made under the old choice. For example, with three
							// entries and index 1, index 1 is removed twice, leaving one entry.
							// The new pick is then appended as entry 1.
							while (m_activity.m_arrayWorkingLocalDeliveryAddress.length() > m_activity.m_iLocalDeliveryChoiceIndex)
							{
								m_activity.m_arrayWorkingLocalDeliveryAddress.remove(
									m_activity.m_iLocalDeliveryChoiceIndex);
							}
						}
						else
						{
							// With no working address yet, a new array is started and the pick
							// becomes its first entry.
							m_activity.m_arrayWorkingLocalDeliveryAddress = new JSONArray();
						}

						m_activity.m_arrayWorkingLocalDeliveryAddress.put(
							oSelection);
						m_activity.m_nav.doNavigateUp();
					});
					break;

				case ROW_TYPE_NAME:
					FragmentCellHeader holderCellHeader = (FragmentCellHeader)holder;
					holderCellHeader.setText(row.optString("text"));
					break;
					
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
