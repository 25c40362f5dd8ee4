/*
 * Lets the user edit location filters on a working copy and commits it to the host activity only
 * on demand. onCreateView copies five flags and the delivery address index from MainActivity into
 * fields, and the nested adapter builds a fixed list of five checkbox rows followed by a delivery
 * address row. Each checkbox tap flips its flag in the copy. Back navigates up without writing
 * anything, while Apply writes all six values back and then navigates up. Tapping the address row
 * also writes them back, then opens the delivery address view. The address row is shown only while
 * the delivery flag is set, and notifyItemChanged refreshes it when that flag flips.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

//===========================================
public class order_locations_filters extends Fragment
{
	//===========================================
	private final static int ROW_TYPE_PICKUP	= 1;
	/**
	 * Row kinds, stored directly in the adapter's list and used as view types; the checkbox rows
	 * also set them as their view id so that one shared click listener can tell which filter to
	 * flip.
	 */
	private final static int ROW_TYPE_DELIVERY	= 2;
	private final static int ROW_TYPE_CURBSIDE	= 3;
	private final static int ROW_TYPE_DINE		= 4;
	private final static int ROW_TYPE_OPEN		= 5;
	private final static int ROW_TYPE_ADDRESS	= 6;
	
	//===========================================
	private MainActivity	m_activity;
	private View			m_view;

	//===========================================
	private RecyclerView 	m_table;
	private tableAdapter 	m_tableAdapter;
	/**
	 * Position of the address row, set by the adapter constructor to the last index (5) and used
	 * to refresh that row when delivery is toggled.
	 */
	private int				m_iAddressRow = -1;
	private Button			m_buttonBack;
	private Button			m_buttonApply;

	//===========================================
	private boolean			m_bFilterPickup;
	private boolean			m_bFilterDelivery;
	private boolean			m_bFilterCurbside;
	private boolean			m_bFilterDine;
	private boolean			m_bFilterOpen;
	private int				m_iFilterDeliveryAddress;

	
	//===========================================
	private void enableControls(boolean bEnable)
	{
		// The buttons are disabled with setEnabled, while the table only loses its clickable flag.
		m_buttonApply.setEnabled(bEnable);
		m_buttonBack.setEnabled(bEnable);
		m_table.setClickable(bEnable);
	}


	//===========================================
	public order_locations_filters()
	{
	}

	//===========================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_activity = (MainActivity)this.getActivity();
		m_view = inflater.inflate(R.layout.fragment_order_locations_filters, container, false);
		m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
		
		// Get current filter data
		m_bFilterPickup = m_activity.m_bFilterPickup;
		m_bFilterDelivery = m_activity.m_bFilterDelivery;
		m_bFilterCurbside = m_activity.m_bFilterCurbside;
		m_bFilterDine = m_activity.m_bFilterDine;
		m_bFilterOpen = m_activity.m_bFilterOpen;
		m_iFilterDeliveryAddress = m_activity.m_iFilterDeliveryAddress;

		// Setup links to our objects
		m_table = m_view.findViewById(R.id.table);
		m_buttonBack = m_view.findViewById(R.id.back);
		m_buttonBack.setOnClickListener((View view) ->
		{
			// Back discards the working copy, and nothing is written to the activity.
			m_activity.m_nav.doNavigateUp();
		});
		m_buttonApply = m_view.findViewById(R.id.button_apply);
		m_buttonApply.setOnClickListener((View view) ->
		{
			// Apply commits all six values before it navigates up.
			m_activity.m_bFilterPickup = m_bFilterPickup;
			m_activity.m_bFilterDelivery = m_bFilterDelivery;
			m_activity.m_bFilterCurbside = m_bFilterCurbside;
			m_activity.m_bFilterDine = m_bFilterDine;
			m_activity.m_bFilterOpen = m_bFilterOpen;
			m_activity.m_iFilterDeliveryAddress = m_iFilterDeliveryAddress;
			m_activity.m_nav.doNavigateUp();
		});

		m_tableAdapter = new tableAdapter();
		m_table.setAdapter(m_tableAdapter);

		// The controls start disabled, and a main-looper post turns them back on 500 ms after
		// creation.
		enableControls(false);
		new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);

		return(m_view);
	}

	//===========================================
	public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		List<Integer> m_items;
		
		//===========================================
	    private tableAdapter()
		{
			// The row list is fixed: positions 0 to 4 are the checkbox rows, in the order of their
			// constants, and position 5 is the address row.
			m_items = new ArrayList<Integer>();
			m_items.add(ROW_TYPE_PICKUP);
			m_items.add(ROW_TYPE_DELIVERY);
			m_items.add(ROW_TYPE_CURBSIDE);
			m_items.add(ROW_TYPE_DINE);
			m_items.add(ROW_TYPE_OPEN);
			m_items.add(ROW_TYPE_ADDRESS);
			m_iAddressRow = m_items.size() - 1;
		}
		
		//===========================================
		@Override
		public int getItemViewType(int iPos)
		{
			// Each list entry is its own view type, so every row gets a holder built for its kind.
			return(m_items.get(iPos));
		}
		
		//===========================================
		@Override
		public int getItemCount()
		{
			return(m_items.size());
		}

		//===========================================
		String makeAddressString(int iAddress)
		{
			// An index of 0 or below, or one for which getDeliveryAddress returns null, gives the
			// prompt text; otherwise the non-empty parts are joined with commas.
			if (iAddress > 0)
			{
				JSONObject oDeliveryAddress = m_activity.getDeliveryAddress(iAddress);
				if (oDeliveryAddress != null)
				{
					String address1 = oDeliveryAddress.optString("address1");
					String address2 = oDeliveryAddress.optString("address2");
					String city = oDeliveryAddress.optString("city");
					String state = oDeliveryAddress.optString("state");
					String zip = oDeliveryAddress.optString("zip");
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					if (address1.length() > 0)
						ssb.append(address1);
					if (address2.length() > 0)
					{
						if (ssb.length() > 0)
							ssb.append(", ");
						ssb.append(address2);
					}
					// Only one city, state and zip form is appended, taken from the first case
					// that matches: all three, city and state, city and zip, state and zip, then
					// any single part. Example: address1 A, city C, an empty state and zip Z give
					// A, C Z; if all five fields are empty, the result is an empty string, not the
					// prompt.
					if (city.length() > 0 && state.length() > 0 && zip.length() > 0)
					{
						if (ssb.length() > 0)
							ssb.append(", ");
						ssb.append(String.format(Locale.US, "%s, %s %s", city, state, zip));
					}
					else
						if (city.length() > 0 && state.length() > 0)
						{
							if (ssb.length() > 0)
								ssb.append(", ");
							ssb.append(String.format(Locale.US, "%s, %s", city, state));
						}
						else
							if (city.length() > 0 && zip.length() > 0)
							{
								if (ssb.length() > 0)
									ssb.append(", ");
								ssb.append(String.format(Locale.US, "%s %s", city, zip));
							}
							else
								if (state.length() > 0 && zip.length() > 0)
								{
									if (ssb.length() > 0)
										ssb.append(", ");
									ssb.append(String.format(Locale.US, "%s %s", state, zip));
								}
								else
									if (city.length() > 0)
									{
										if (ssb.length() > 0)
											ssb.append(", ");
										ssb.append(city);
									}
									else
										if (state.length() > 0)
										{
											if (ssb.length() > 0)
												ssb.append(", ");
											ssb.append(state);
										}
										else
											if (zip.length() > 0)
											{
												if (ssb.length() > 0)
													ssb.append(", ");
												ssb.append(zip);
											}
					return(ssb.toString());
				}
			}
			return("Tap to select a delivery address");
		}
		
		//===========================================
		SpannableStringBuilder makeOptionString(String text, String description)
		{
			// Each color list has one entry with an empty state set, which applies to every state;
			// the text and the description use the same theme color.
			ColorStateList cslTextColor = new ColorStateList(
				new int[][]{new int[]{}},
					new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}
			);
			ColorStateList cslDescriptionColor = new ColorStateList(
				new int[][]{new int[]{}},
				new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)}
			);
			// Sizes come from the ssp dimension resources, so the title is 14ssp and the
			// description 11ssp, both in pixels for the current screen.
			int		iTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
			int		iDescriptionSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The title is bold; a non-empty description follows on a new line in normal weight,
			// and each span covers only its own appended text.
			ssb.append(text, new TextAppearanceSpan(null, Typeface.BOLD, iTextSize, cslTextColor, null), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (description != null && description.length() > 0)
				ssb.append("\n" + description, new TextAppearanceSpan(null, Typeface.NORMAL, iDescriptionSize, cslDescriptionColor, null), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			return(ssb);
		}

		//===========================================
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int iPos)
		{
			// The address row follows the delivery filter, also in a reused holder.
			if (m_items.get(iPos) == ROW_TYPE_ADDRESS)
			{
				// Visibility and text are both set from the working copy, so the notifyItemChanged
				// after a delivery toggle updates this row; checkbox rows are not touched here,
				// because their content was set when the holder was created.
				viewHolder.itemView.setVisibility(m_bFilterDelivery ? View.VISIBLE : View.GONE);
				((TextView)viewHolder.itemView.findViewById(R.id.value)).setText(makeAddressString(m_iFilterDeliveryAddress));
			}
		}

		//===========================================
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
			
			View view;
			TextView	textView;
			TextView	valueView;
			
			// Row content is set here when the holder is created; onBindViewHolder sets the
			// address row again.
			switch (viewType)
			{
				case ROW_TYPE_CURBSIDE:
				case ROW_TYPE_DELIVERY:
				case ROW_TYPE_PICKUP:
				case ROW_TYPE_DINE:
				case ROW_TYPE_OPEN:
				{
					// All five checkbox kinds share one layout and one click listener; the icon
					// card is hidden, and only the text and the check state differ.
					view = layoutInflater.inflate(R.layout.cell_item_checkbox, viewGroup, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					FragmentCellItemOption fciView = new FragmentCellItemOption(view, m_activity);

					// Set Icon
					CardView imageCard = view.findViewById(R.id.imageCard);
					imageCard.setVisibility(View.GONE);

					// Set text
					textView = view.findViewById(R.id.text);

					// Set checked status
					CheckBox checkView = view.findViewById(R.id.checkbox);
					checkView.setClickable(false);		// Avoid "double clicks" on checkbox and view

					// Initial check states come from the working copy at the moment the holder is
					// created.
					switch(viewType)
					{
						case ROW_TYPE_PICKUP:
						{
							textView.setText(makeOptionString("Pick-Up Ordering Available", "Order from the app, pick up inside."), TextView.BufferType.SPANNABLE);
							checkView.setChecked(m_bFilterPickup);
						}
						break;
						case ROW_TYPE_DELIVERY:
						{
							textView.setText(makeOptionString("Delivery Available", "Orders delivered direct to you."), TextView.BufferType.SPANNABLE);
							checkView.setChecked(m_bFilterDelivery);
						}
						break;
						case ROW_TYPE_CURBSIDE:
						{
							textView.setText(makeOptionString("Curbside Takeaway Available", "Your order brought out to your vehicle."), TextView.BufferType.SPANNABLE);
							checkView.setChecked(m_bFilterCurbside);
						}
						break;
						case ROW_TYPE_DINE:
						{
							textView.setText(makeOptionString("Order From Table Available", "Table service with easy ordering."), TextView.BufferType.SPANNABLE);
							checkView.setChecked(m_bFilterDine);
						}
						break;
						case ROW_TYPE_OPEN:
						{
							checkView.setChecked(m_bFilterOpen);
							textView.setText(makeOptionString("Open Right Now", "Show only locations that are currently open."), TextView.BufferType.SPANNABLE);
						}
						break;
					}

					view.setClickable(true);
					// The view id is set to the row type so that the shared listener below can
					// read which filter this row controls.
					view.setId(viewType);
					view.setOnClickListener((View viewButton) ->
					{
						CheckBox checkView1 = viewButton.findViewById(R.id.checkbox);
						// The row toggles its own checkbox first, then copies the new state into
						// the matching flag.
						checkView1.setChecked(!checkView1.isChecked());

						switch(viewButton.getId())
						{
							case ROW_TYPE_PICKUP:
							{
								m_bFilterPickup = checkView1.isChecked();
							}
							break;
							case ROW_TYPE_DELIVERY:
							{
								// Only a real change of the delivery flag refreshes the address
								// row at m_iAddressRow, where onBindViewHolder shows or hides it.
								boolean bOldValue = m_bFilterDelivery;
								boolean bNewValue = checkView1.isChecked();
								if (bOldValue != bNewValue)
								{
									m_bFilterDelivery = bNewValue;
									notifyItemChanged(m_iAddressRow);
								}
							}
							break;
							case ROW_TYPE_CURBSIDE:
							{
								m_bFilterCurbside = checkView1.isChecked();
							}
							break;
							case ROW_TYPE_DINE:
							{
								m_bFilterDine = checkView1.isChecked();
							}
							break;
							case ROW_TYPE_OPEN:
							{
								m_bFilterOpen = checkView1.isChecked();
							}
							break;
						}
					});
					return (fciView);
				}	// ROW_TYPE_x
				case ROW_TYPE_ADDRESS:
				{
					// The address row uses a selection cell with a fixed header, and its value
					// shows the formatted address or the prompt.
					view = layoutInflater.inflate(R.layout.cell_item_selection, viewGroup, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					FragmentCellItemSelection fisView = new FragmentCellItemSelection(view, m_activity);
					
					// Should we show this address selection field or not
					if(m_bFilterDelivery == false)
					{
						view.setVisibility(View.GONE);
					}
					else
					{
						view.setVisibility(View.VISIBLE);
					}
					// Set Icon
					CardView imageCard = view.findViewById(R.id.imageCard);
					imageCard.setVisibility(View.GONE);

					// Set Header
					textView = view.findViewById(R.id.text);
					textView.setText("DELIVERY ADDRESS");
					
					// Set initial value
					valueView = view.findViewById(R.id.value);
					valueView.setText(makeAddressString(m_iFilterDeliveryAddress));
					
					
					view.setClickable(true);
					view.setOnClickListener((View viewButton) ->
					{
						// Tapping the address row commits the whole working copy, including the
						// current address index, before it opens the delivery address view.
						m_activity.m_bFilterPickup = m_bFilterPickup;
						m_activity.m_bFilterDelivery = m_bFilterDelivery;
						m_activity.m_bFilterCurbside = m_bFilterCurbside;
						m_activity.m_bFilterDine = m_bFilterDine;
						m_activity.m_iFilterDeliveryAddress = m_iFilterDeliveryAddress;
						m_activity.m_bFilterOpen = m_bFilterOpen;
						m_activity.m_nav.doNavigate(NavManager.VIEW_DELIVERY_ADDRESSES, null, false);
					});
					return(fisView);
				}
			}
			// Any view type not handled above gets a blank cell.
			view = layoutInflater.inflate(R.layout.cell_blank, viewGroup, false);
			m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));

			return (new FragmentCellBlank(view));
		}
	
	}
}
