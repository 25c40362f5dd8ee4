/*
 * Shows a list of choices for one order decision and passes the tapped choice's id to the host
 * activity. The activity's m_iItemSelection picks the list: -2 builds fixed tip amounts, -1 builds
 * the selected item's size choices priced for the selected menu, and any other value is taken as
 * an ingredient id whose choices come from the current menu. The nested adapter builds JSON rows
 * with type, id and value keys when it is created, and every list that gets past the size checks
 * ends with a Cancel row. Choice taps call doSelectChoice, while Back and Cancel navigate up.
 * Choice taps and the back button are blocked for the first 500 ms after the view is created.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

//===========================================
public class order_item_selection extends Fragment
{
	//===========================================
	private final static int ROW_TYPE_UNKNOWN			= 0;
	/**
	 * Row kinds stored under each row's type key; getItemViewType returns them directly, so they
	 * also act as the RecyclerView view types, with 0 as the fallback for a row that has no type.
	 */
	private final static int ROW_TYPE_CANCEL			= 1;
	private final static int ROW_TYPE_NAME				= 2;
	private final static int ROW_TYPE_CHOICE			= 3;
	
	//===========================================
	private MainActivity	m_activity;
	private View			m_view;

	//===========================================
	private RecyclerView 	m_table;
	private tableAdapter 	m_tableAdapter;
	private Button			m_buttonBack;
	
	
	//===========================================
	private void enableControls(boolean bEnable)
	{
		// Only clickable flags change here; the choice listeners read m_table.isClickable(), so
		// clearing the table's flag is what blocks choice taps.
		m_table.setClickable(bEnable);
		m_buttonBack.setClickable(bEnable);
	}


	//===========================================
	public order_item_selection()
	{
	}
	
	//===========================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast throws ClassCastException if the host is not MainActivity, and all later code
		// reads the selection state from its fields.
		m_activity = (MainActivity)this.getActivity();
		m_view = inflater.inflate(R.layout.fragment_order_item_selection, container, false);
		m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

		// Setup links to our objects
		m_table = m_view.findViewById(R.id.table);
		m_buttonBack = m_view.findViewById(R.id.back);
		m_buttonBack.setOnClickListener((View viewBack) ->
		{
			// The listener can run after the fragment is detached, so it does nothing unless the
			// fragment is still added and the activity reference is set.
			if (isAdded() == false || m_activity == null) return;
			m_activity.m_nav.doNavigateUp();
		});
		if (m_activity != null)
		{
			TextView titleView = m_view.findViewById(R.id.title);
			// -2 selects a tip amount, -1 selects the item size
			if (m_activity.m_iItemSelection == -2)
				titleView.setText("Select Tip Amount");
			else if (m_activity.m_iItemSelection == -1)
			{
				// The size title comes from the prompt in the item's size object; a missing size
				// object or an empty prompt falls back to the generic title.
				JSONObject oSize = m_activity.m_oSelectedItem.optJSONObject("size");
				String prompt = null;
				if (oSize != null)
					prompt = oSize.optString("prompt");
				if (prompt != null && prompt.length() > 0) titleView.setText(prompt);
				else titleView.setText("Size Selection");
			}
			else
			{
				// Any other selection value is looked up as an ingredient; when none is found, the
				// title is left as the layout sets it.
				JSONObject ingredient = m_activity.getIngredient(m_activity.m_iItemSelection);
				if (ingredient != null)
				{
					String title = ingredient.optString("name");
					if (title.length() > 0) titleView.setText(title);
					else titleView.setText("Item Customization");
				}
			}
		}

		m_tableAdapter = new tableAdapter();
		m_table.setAdapter(m_tableAdapter);

		enableControls(false);
		// A main-looper post turns the controls back on 500 ms after creation, so choice and back
		// taps in that first half second are ignored.
		new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);

		return(m_view);
	}

	//===========================================
	public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		/**
		 * Rows shown by the table, each a JSONObject with a type key and, for choice rows, id and
		 * value keys; buildItemArray replaces the whole list.
		 */
		List<JSONObject> m_items;
		
		//===========================================
	    private tableAdapter()
		{
			buildItemArray();
		}

		//===========================================
		private void buildItemArray()
		{
			// When a list already exists, each old row is reported as removed, from the last
			// position down to the first, and a fresh list is then started.
			if (m_items != null)
			{
				for (int iPos=(m_items.size() - 1); iPos >= 0; iPos--)
					notifyItemRemoved(iPos);
				m_items = null;
			}
			m_items = new ArrayList<JSONObject>();

			//
			// Custom Item Size
			//
			if (m_activity.m_iItemSelection == -1)
			{
				// Add choices for this size
				JSONObject oSize = m_activity.m_oSelectedItem.optJSONObject("size");
				// With no size object or no choices array the method returns here, which leaves
				// the list empty, with no Cancel row and no change notification.
				if (oSize == null) return;
				JSONArray choices = oSize.optJSONArray("choices");
				if (choices == null) return;

				for (int iChoice = 0; iChoice < choices.length(); iChoice++)
				{
					JSONObject oChoice = choices.optJSONObject(iChoice);

					// The price comes from the entry whose menu_id equals the selected menu id; if
					// several match, the last one wins, and with no match the price stays 0 and no
					// price is shown.
					JSONArray prices = oChoice.optJSONArray("prices");
					double price = 0;
					if (prices != null)
					{
						for (int iPrice = 0; iPrice < prices.length(); iPrice++)
						{
							JSONObject oPrice = prices.optJSONObject(iPrice);
							int iPriceMenuID = oPrice.optInt("menu_id", -1);
							if (m_activity.m_iSelectedMenuID == iPriceMenuID) price = oPrice.optDouble("price");
						}
					}

					String text = oChoice.optString("name");
					// Example: a name of Large with a matching price of 2.5 becomes Large ($2.50);
					// an empty name sets the text to null, so that choice is skipped below, as is
					// a choice without an id.
					if (text.length() > 0)
					{
						if (price > 0)
							text = String.format(Locale.US, "%s ($%.2f)", text, price);
					}
					else
						text = null;

					int id = oChoice.optInt("id", -1);

					if (text == null || id == -1)
						continue;
					JSONObject item = new JSONObject();
					Helpers.JSONObjectPut(item, "type", ROW_TYPE_CHOICE);
					Helpers.JSONObjectPut(item, "id", id);
					Helpers.JSONObjectPut(item, "value", text);
					m_items.add(item);
				}
			}

			//
			// Custom Tip
			//
			else if (m_activity.m_iItemSelection == -2)
			{
				// Add Choices
				JSONObject item = null;

				// The tip list is a fixed No Tip row with id 0, followed by rows with ids 1 to 7.
				item = new JSONObject();
				Helpers.JSONObjectPut(item, "type", ROW_TYPE_CHOICE);
				Helpers.JSONObjectPut(item, "id", 0);
				Helpers.JSONObjectPut(item, "value", "No Tip");
				m_items.add(item);

				for (int i = 1; i < 8; i++)
				{
					// The id is not always the dollar amount: ids 1 to 5 show $1.00 to $5.00, id 6
					// shows $10.00 and id 7 shows $20.00, and a tap passes the id, not the amount.
					double amount = i;
					if (i == 6) amount = 10;
					else if (i == 7) amount = 20;
					int id = i;
					item = new JSONObject();
					Helpers.JSONObjectPut(item, "type", ROW_TYPE_CHOICE);
					Helpers.JSONObjectPut(item, "id", id);
					String value = String.format(Locale.US, "$%.2f", amount);
					Helpers.JSONObjectPut(item, "value", value);
					m_items.add(item);
				}
			}
			//
			// Custom Item Ingredient
			//
			else
			{
				// A None row with id -1 is offered only when the ingredient's current value is
				// above -1 and the current item's entry for this ingredient has no default.
				JSONObject currentItemIngredient = m_activity.getCurrentItemIngredient(m_activity.m_iItemSelection);
				boolean bHasDefault = false;
				if (currentItemIngredient != null)
				{
					int iDefault = currentItemIngredient.optInt("default", -1);
					if (iDefault != -1) bHasDefault = true;
				}
				if (m_activity.getIngredientValue(m_activity.m_iItemSelection) > -1 && bHasDefault == false)
				{
					JSONObject item = new JSONObject();
					Helpers.JSONObjectPut(item, "type", ROW_TYPE_CHOICE);
					Helpers.JSONObjectPut(item, "id", -1);
					Helpers.JSONObjectPut(item, "value", "None");
					m_items.add(item);
				}
				// Add choices for this ingredient
				JSONArray ingredients = m_activity.m_oCurrentMenu.optJSONArray("ingredients");
				if (ingredients != null)
				{
					for (int iItem = 0; iItem < ingredients.length(); iItem++)
					{
						JSONObject ingredient = ingredients.optJSONObject(iItem);
						int iIngredient = ingredient.optInt("id", -1);
						if (iIngredient == m_activity.m_iItemSelection)
						{
							JSONArray choices = ingredient.optJSONArray("choices");
							if (choices != null)
							{
								for (int iChoice = 0; iChoice < choices.length(); iChoice++)
								{
									JSONObject oChoice = choices.optJSONObject(iChoice);
									int id = oChoice.optInt("id", -1);
									String value = oChoice.optString("name");
									// The surcharge defaults to 0, and any nonzero surcharge is
									// added to the label, so Extra Cheese with 0.75 becomes Extra
									// Cheese (+$0.75); choices with an empty name are dropped.
									double surcharge = oChoice.optDouble("surcharge", 0);
									if (value.length() > 0)
									{
										if (surcharge != 0)
											value = String.format(Locale.US, "%s (+$%.2f)", value, surcharge);
									}
									else
										value = null;

									if (value == null)
										continue;
									JSONObject item = new JSONObject();
									Helpers.JSONObjectPut(item, "type", ROW_TYPE_CHOICE);
									Helpers.JSONObjectPut(item, "id", id);
									Helpers.JSONObjectPut(item, "value", value);
									m_items.add(item);
								}
							}
						}
					}
				}
			}

			// Cancel
			JSONObject cancel = new JSONObject();
			// The Cancel row has no id or value, and it is always the last row.
			Helpers.JSONObjectPut(cancel, "type", ROW_TYPE_CANCEL);
			m_items.add(cancel);

			// The whole set is reported as changed, and the table's layout animation is scheduled
			// to play on the next layout.
			notifyDataSetChanged();
			m_table.scheduleLayoutAnimation();
		}

		//===========================================
		private int getRowType(JSONObject item)
		{
			return(item.optInt("type", ROW_TYPE_UNKNOWN));
		}

		//===========================================
		@Override
		public int getItemViewType(int iPos)
		{
			JSONObject item = m_items.get(iPos);
			if (item != null)
				return(getRowType(item));
			return(ROW_TYPE_UNKNOWN);
		}
		
		//===========================================
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());

			View view;
			switch (viewType)
			{
				// Each row type maps to its own cell layout and holder class; any other type,
				// including ROW_TYPE_NAME, gets the header cell.
				case ROW_TYPE_CHOICE:
				{
					view = layoutInflater.inflate(R.layout.cell_selection_item, viewGroup, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return (new FragmentCellSelectionItem(view));
				}
				case ROW_TYPE_CANCEL:
				{
					view = layoutInflater.inflate(R.layout.cell_selection_cancel, viewGroup, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return (new FragmentCellSelectionCancel(view));
				}
				default:
				{
					view = layoutInflater.inflate(R.layout.cell_selection_description, viewGroup, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return (new FragmentCellHeader(view, m_activity));
				}
			}
		}
	
		//===========================================
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int iPos)
		{
			JSONObject item = m_items.get(iPos);
			int rowType = getRowType(item);

			switch (rowType)
			{
				case ROW_TYPE_NAME:
				{
					// NAME rows read their label from the text key, not from value.
					FragmentCellHeader cView = (FragmentCellHeader)viewHolder;
					String text = item.optString("text");
					cView.setText(text);
				}
				break;
				case ROW_TYPE_CANCEL:
				{
					FragmentCellSelectionCancel fView = (FragmentCellSelectionCancel)viewHolder;
					Button buttonCancel = fView.getCellView().findViewById(R.id.cancel);
					// The listener is set on every bind, so a reused holder gets its listener
					// replaced.
					buttonCancel.setOnClickListener((View viewCancel) ->
					{
						m_activity.m_nav.doNavigateUp();
					});
				}
				break;
				case ROW_TYPE_CHOICE:
				{
					FragmentCellSelectionItem cView = (FragmentCellSelectionItem)viewHolder;
					String value = item.optString("value");
					cView.setText(value);
					// The id is captured as a final value for the click listener; a row without an
					// id passes -1, the same id the None row uses.
					final int id = item.optInt("id", -1);
					RelativeLayout card = cView.getCellView().findViewById(R.id.card);
					// Apply menu card theme backdrop
					final Drawable themeCard = m_activity.m_themeCard;
					if (themeCard != null)
					{
						// Each card gets a new drawable from the theme drawable's constant state,
						// so the cards do not share one Drawable instance and its bounds; if the
						// theme card or its constant state is missing, the card background is left
						// unchanged.
						Drawable.ConstantState constantState = themeCard.getConstantState();
						if (constantState != null)
							card.setBackground(constantState.newDrawable());
					}

					card.setClickable(true);
					card.setOnClickListener((View viewChoice) ->
					{
						// Taps are ignored while the controls are disabled.
						if (!m_table.isClickable()) return;
						m_activity.doSelectChoice(id);
					});
				}
				break;
			}
		}
		
		//===========================================
		@Override
		public int getItemCount()
		{
			return(m_items.size());
		}
	}
}
