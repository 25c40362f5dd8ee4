/*
 * Shows the current order as a scrolling list of rows, plus tip, checkout, cancel and navigation
 * buttons, all driven by order state kept on the host MainActivity. The inner adapter rebuilds its
 * whole row list from the activity's cart and order JSON each time buildItemArray runs. Every
 * action that changes the order first calls setOrderTotals with this fragment's tip amount and tip
 * rate, then rebuilds the rows so the totals row shows the new figures. Results of background work
 * arrive through recieveBroadcast, which runs them on the UI thread to refresh rows, re-enable
 * controls or resume checkout. m_activity is set in onCreateView and onStart and cleared in
 * onStop, and that decides whether a broadcast is handled at once or held for onStart.
 */
package com.lorvaro.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the order screen. It reads and writes order state that lives on MainActivity (cart,
 * order JSON, coupon, tip settings) and keeps only its tip values, views and one pending broadcast
 * itself.
 */
@SuppressWarnings("rawtypes")
public class order extends Fragment
{
	private MainActivity m_activity;
	private Button m_buttonTipLow;
	private Button m_buttonTipMedium;
	private Button m_buttonTipHigh;
	private Button m_buttonTipOther;
	private Button m_buttonCheckout;
	private Button m_buttonCancelOrder;
	private Button m_buttonKeepShopping;
	private Button m_buttonBack;
	/**
	 * Root view inflated in onCreateView; updateTipButtons looks up the tip text, tip button row
	 * and options section through it.
	 */
	private View m_view;
	private tableAdapter m_tableAdapter;
	private RecyclerView m_table;
	/**
	 * Fixed tip amount. doSetTipAmount and doSetTipRate each zero the other field, so at most one
	 * of m_dTip and m_dTipRate is non-zero after either runs.
	 */
	private double m_dTip = 0.0;
	/**
	 * Tip as a fraction of the order, such as 0.15. It is passed with m_dTip to every
	 * setOrderTotals call.
	 */
	private double m_dTipRate = 0.0;
	/**
	 * The last broadcast that arrived while the fragment was stopped; onStart handles it.
	 */
	private Intent m_intentStopped;

	/**
	 * Row kinds stored under "row_type" in each adapter item. getItemViewType returns them as the
	 * view type, and both onCreateViewHolder and onBindViewHolder switch on them.
	 */
	private static final int ROW_TYPE_UNKNOWN = 0;
	private static final int ROW_TYPE_ITEM = 1;
	private static final int ROW_TYPE_CREDIT = 2;
	private static final int ROW_TYPE_FEE = 3;
	private static final int ROW_TYPE_TOTALS = 4;
	private static final int ROW_TYPE_COUPON = 5;
	private static final int ROW_TYPE_ORDER_TYPE = 6;

	/**
	 * Handles one refresh broadcast. The boolean extras are tested in a fixed order, so only the
	 * first one that is true is acted on, and an intent with none of them does nothing.
	 */
	private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The order data has been refreshed, so totals are recomputed with the current tip
			// before the rows are rebuilt. Rebuilding first would show the old totals.
			if (intent.getBooleanExtra("menu", false))
			{
				m_activity.hideProgress();

				// Now that we've updated our order data, refresh the list...
				m_activity.setOrderTotals(m_dTip, m_dTipRate);
				m_tableAdapter.buildItemArray();

				enableControls(true);
			}
			else if (intent.getBooleanExtra("menu_error", false))
			{
				m_activity.hideProgress();
				m_activity.doErrorDialog("There was a problem updating the order", "Please check your Internet connection and try again", true, null);
				enableControls(true);
			}
			else if (intent.getBooleanExtra("order_type", false))
			{
				m_tableAdapter.buildItemArray();
				enableControls(true);
			}
			else if (intent.getBooleanExtra("cancel_confirmation", false))
			{
				enableControls(true);
			}
			else if (intent.getBooleanExtra("shipping_success", false))
			{
				m_activity.hideProgress();
				// Clearing this flag before the checkout button is clicked again below lets that
				// second pass skip the shipping download. Otherwise checkout would loop back into
				// downloadShippingMethods.
				m_activity.m_bOrderItemsChanged = false;

				String orderShippingID = m_activity.getShippingMethodID();
				boolean bShippingAvailable = false;
				boolean bShippingChanged = false;

				JSONArray availableShippingMethods = m_activity.getShippingMethods();
				if (availableShippingMethods != null)
				{
					for (int i = 0; i < availableShippingMethods.length(); ++i)
					{
						JSONObject availableShippingMethod = availableShippingMethods.optJSONObject(i);
						// IDs are matched without regard to case. An entry without "id" gives an
						// empty string from optString, and the loop stops at the first match.
						if (availableShippingMethod != null && availableShippingMethod.optString("id").equalsIgnoreCase(orderShippingID))
						{
							double originalShippingFee = m_activity.getShippingPrice();
							double newShippingFee = availableShippingMethod.optDouble("price", 0);
							bShippingAvailable = true;
							// This is an exact double comparison, so any difference counts as a
							// change. For example, 5.99 against 6.49 reapplies the method, while
							// 5.99 against 5.99 goes straight on to checkout.
							bShippingChanged = (originalShippingFee != newShippingFee);
							if (bShippingChanged)
							{
								//Re-apply the same shipping method to pick up the new rate...
								m_activity.setShippingMethod(orderShippingID);
								updateTipButtons();
							}
							break;
						}
					}
				}
				// A null method list leaves both flags false, so it is treated the same as a
				// method that is no longer offered.
				if (bShippingAvailable && !bShippingChanged)
				{
					//Shipping method still available at the same price...continue checkout...
					m_buttonCheckout.callOnClick();
				}
				else if (bShippingChanged)
				{
					//Shipping price changed...notify user...
					m_activity.showMessageBox("Shipping Fee", "The shipping fee for your order has been updated, please review your order total before continuing.");
					enableControls(true);
				}
				else
				{
					//Shipping no longer available...return back to orderType...
					m_activity.setShippingMethod(null);
					m_activity.showMessageBox("Shipping Method", "The shipping method you originally selected is no longer available for your order. Please select a new shipping method.");
					m_activity.changeOrderType();
				}
			}
			else if (intent.getBooleanExtra("shipping_error", false))
			{
				m_activity.hideProgress();

				//Error obtaining shipping rates...
				String error = intent.getStringExtra("error");
				m_activity.showMessageBox("Shipping Rate Error", error);

				enableControls(true);
			}
		}
	};

	/**
	 * Broadcasts may arrive on any thread; handling is posted to the UI thread. It is dropped when
	 * the fragment has no activity, and kept for onStart while the fragment is stopped.
	 */
	public void recieveBroadcast(final Context context, final Intent intent)
	{
		// This is the attached activity, not m_activity. m_activity is null while the fragment is
		// stopped, and the intent must still be posted so it can be stored.
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null)
		{
			activity.runOnUiThread(() -> {
				// Tested on the UI thread after posting, so an onStop that ran between the post
				// and this block still routes the intent into storage.
				if (m_activity == null)
				{
					// Only the latest intent is kept. An earlier one stored during the same stop
					// is overwritten and never handled.
					m_intentStopped = intent;
					return;
				}
				m_RefreshReceiver.onReceive(context, intent);
			});
		}
	}

	@Override
	public void onStop()
	{
		// With m_activity null, the click handlers' null checks fail and recieveBroadcast holds
		// intents for onStart.
		super.onStop();
		m_activity = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// On the first start m_activity is already set by onCreateView. After a stop it has to be
		// fetched again before any stored intent is replayed.
		if (m_activity == null)
		{
			m_activity = (MainActivity) getActivity();
		}
		if (m_intentStopped != null)
		{
			// The held intent is handled with the activity as its context and then cleared, so it
			// runs once.
			m_RefreshReceiver.onReceive(m_activity, m_intentStopped);
			m_intentStopped = null;
		}
	}

	/**
	 * Adapter whose rows are JSONObjects holding "row_type". Cart and credit rows also hold their
	 * source object under "data", and cart rows hold their cart position under "cart_index".
	 */
	public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		List<JSONObject> m_items;

		private tableAdapter()
		{
			buildItemArray();
		}

		/**
		 * Rebuilds every row from the activity's current state in this order: order type, cart
		 * items in cart order, credits, coupon, then totals, which is always last. For example, a
		 * location ID of 0, two cart items, one credit of type 1 and no coupon give five rows:
		 * order type, item 0, item 1, credit, totals.
		 */
		private void buildItemArray()
		{
			m_items = new ArrayList<>();

			// Reads m_activity directly, so it must only run while m_activity is set. The
			// constructor call happens inside onCreateView after m_activity is assigned.
			if (m_activity.m_iHouseAccountSingleLocationID <= 0)
			{
				JSONObject item = new JSONObject();
				Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_ORDER_TYPE);
				m_items.add(item);
			}

			//Cart items...
			if (m_activity.m_arrayCart != null)
			{
				for (int iItemIndex = 0; iItemIndex < m_activity.m_arrayCart.length(); ++iItemIndex)
				{
					JSONObject cartItem = m_activity.m_arrayCart.optJSONObject(iItemIndex);
					JSONObject item = new JSONObject();
					Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_ITEM);
					// This index is a position in m_arrayCart, and the edit, remove, quantity and
					// reward callbacks use it. It is valid only until the cart changes, which is
					// why every change rebuilds the rows.
					Helpers.JSONObjectPut(item, "cart_index", iItemIndex);
					Helpers.JSONObjectPut(item, "data", cartItem);
					m_items.add(item);
				}
			}

			//Credit...
			JSONArray order_credits = m_activity.m_oOrder.optJSONArray("credits");
			if (order_credits != null && order_credits.length() > 0)
			{
				for (int iCreditIndex = 0; iCreditIndex < order_credits.length(); ++iCreditIndex)
				{
					JSONObject creditItem = order_credits.optJSONObject(iCreditIndex);
					// Credits whose "type" is missing or not positive are left out of the list.
					if (creditItem != null && creditItem.optInt("type", 0) > 0)
					{
						JSONObject item = new JSONObject();
						Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_CREDIT);
						Helpers.JSONObjectPut(item, "data", creditItem);
						m_items.add(item);
					}
				}
			}

			//Coupon...
			if (m_activity.m_strCouponCode != null)
			{
				JSONObject item = new JSONObject();
				Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_COUPON);
				m_items.add(item);
			}

			//Order totals...
			JSONObject item = new JSONObject();
			Helpers.JSONObjectPut(item, "row_type", ROW_TYPE_TOTALS);
			m_items.add(item);

			notifyDataSetChanged();
		}

		private int getRowType(JSONObject item)
		{
			return item.optInt("row_type", ROW_TYPE_UNKNOWN);
		}

		@Override
		public int getItemViewType(int position)
		{
			JSONObject item = m_items.get(position);
			if (item != null)
			{
				return getRowType(item);
			}
			return ROW_TYPE_UNKNOWN;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (viewType)
			{
				case ROW_TYPE_CREDIT:
				case ROW_TYPE_FEE:
				case ROW_TYPE_COUPON:
					view = inflater.inflate(R.layout.cell_order_credit_fee, parent, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellOrderCreditFee(view);
				case ROW_TYPE_TOTALS:
					view = inflater.inflate(R.layout.cell_order_total, parent, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellOrderTotals(view);
				case ROW_TYPE_ORDER_TYPE:
				{
					view = inflater.inflate(R.layout.cell_order_order_type, parent, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					FragmentCellOrderType orderTypeCell = new FragmentCellOrderType(view, m_activity);

					//Order types UI...
					RelativeLayout orderType = view.findViewById(R.id.order_type);
					// The order type row is made unclickable, and its "change" label hidden, only
					// when dine-in is available, there are no dine choices and the location offers
					// exactly one service. This is set once per holder, and onBindViewHolder reads
					// isClickable back.
					if (m_activity.m_bDineAvailable && (m_activity.m_arrayDineChoices == null || m_activity.m_arrayDineChoices.length() == 0) && m_activity.getCurrentLocationServicesCount() == 1)
					{
						TextView changeText = view.findViewById(R.id.change);
						changeText.setVisibility(View.GONE);
						orderType.setClickable(false);
					}
					else
					{
						//More than one order type available (or dine in choices available), so allow the user to change...
						orderType.setClickable(true);
						orderType.setOnClickListener(v -> m_activity.changeOrderType());
					}

					//Coupons UI...
					Button couponButton = view.findViewById(R.id.button_coupon);
					// The button disables itself on the first tap, so a second tap cannot navigate
					// again. Nothing in this listener enables it again.
					couponButton.setOnClickListener(view1 -> {
						view1.setEnabled(false);
						if (isAdded() && m_activity != null)
						{
							//Check for username, if we don't have one, force the user to log in (or skip first)
							String strUsername = m_activity.getString("username");
							// A null username or this fixed username sends the user to the
							// first-time email screen instead of coupon entry.
							if (strUsername != null && !strUsername.equals("newuser@orderapp.example"))
							{
								m_activity.m_nav.doNavigate(NavManager.VIEW_ADD_COUPON_CODE, null, false);
							}
							else
							{
								//New user, present the login screen to give them a chance to get registered first...
								m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_EMAIL, null, false);
							}
						}
					});
					if (m_activity.m_strCouponCode != null && m_activity.m_strCouponCode.length() > 0)
					{
						couponButton.setText("Use a different coupon code >");
					}

					return orderTypeCell;
				}
				case ROW_TYPE_UNKNOWN:
				case ROW_TYPE_ITEM:
				default:
					view = inflater.inflate(R.layout.cell_order_item, parent, false);
					m_activity.setLayoutTheme(view, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellOrderItem(view, m_activity);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			JSONObject item = m_items.get(position);
			int iRowType = getRowType(item);
			switch (iRowType)
			{
				case ROW_TYPE_ITEM:
				{
					//Cart item...
					JSONObject cartItem = item.optJSONObject("data");
					// A row whose "data" is not an object is left unbound, keeping whatever the
					// reused holder last showed.
					if (cartItem == null)
					{
						break;
					}
					int iItemIndex = item.optInt("cart_index");
					String sItemName = cartItem.optString("name");
					String sSubText = cartItem.optString("description");
					// A missing quantity counts as 1 and a missing price as 0. A non-empty
					// sizePriceUnits hides the plus and minus buttons further down.
					int iQuantity = cartItem.optInt("quantity", 1);
					double dItemPrice = cartItem.optDouble("item_price", 0);
					String sizePriceUnits = cartItem.optString("size_price_units");

					FragmentCellOrderItem itemCell = (FragmentCellOrderItem) holder;
					itemCell.setText(sItemName, sSubText, iQuantity, dItemPrice, sizePriceUnits);

					//UI...
					View v = itemCell.getCellView();
					RelativeLayout card = v.findViewById(R.id.card);
					Drawable cardDrawable = m_activity.m_themeCard;
					if (cardDrawable != null)
					{
						// Each card gets a new Drawable from the shared constant state, so cards
						// do not share one Drawable instance and its bounds.
						Drawable.ConstantState cardDrawableState = cardDrawable.getConstantState();
						if (cardDrawableState != null)
						{
							card.setBackground(cardDrawableState.newDrawable());
						}
					}

					AppCompatImageButton imageEdit = v.findViewById(R.id.edit);
					// The listener clears itself so a second tap before the edit screen opens does
					// nothing. The next bind attaches a new one.
					imageEdit.setOnClickListener(view -> {
						view.setOnClickListener(null);
						m_activity.doEditCartItem(iItemIndex);
					});

					//Rewards UI...
					RelativeLayout rewardLayout = v.findViewById(R.id.reward);
					// Number of rewards already applied to this cart item. A positive count shows
					// the applied state, otherwise the row offers available rewards or hides.
					int itemRewards = m_activity.getItemRewards(iItemIndex);
					if (itemRewards > 0)
					{
						//Item has a reward applied to it...
						rewardLayout.setVisibility(View.VISIBLE);

						ImageView rewardImage = v.findViewById(R.id.reward_image);
						rewardImage.setImageResource(R.mipmap.icon_starfilled);

						//UI...
						double orderItemDiscount = cartItem.optDouble("reward_discount", 0);
						TextView rewardValue = v.findViewById(R.id.reward_value);
						if (orderItemDiscount > 0)
						{
							// For example, a discount of 2.5 shows as "$-2.50".
							rewardValue.setText(String.format(Locale.US, "$-%.2f", orderItemDiscount));
							rewardValue.setVisibility(View.VISIBLE);
						}
						else
						{
							rewardValue.setVisibility(View.GONE);
						}

						TextView rewardText = v.findViewById(R.id.reward_text);
						rewardText.setText("Rewards Discount");

						TextView rewardTextSub = v.findViewById(R.id.reward_text_sub);
						if (itemRewards > 1)
						{
							rewardTextSub.setText("(tap here to remove rewards)");
						}
						else
						{
							rewardTextSub.setText("(tap here to remove reward)");
						}

						rewardLayout.setClickable(true);
						// Removing a reward recomputes totals and rebuilds whatever
						// setRewardForItem returns. The add path below only does so when the call
						// returns true.
						rewardLayout.setOnClickListener(view -> {
							m_activity.setRewardForItem(iItemIndex, false);
							m_activity.setOrderTotals(m_dTip, m_dTipRate);
							buildItemArray();
						});
					}
					else
					{
						ImageView rewardImage = v.findViewById(R.id.reward_image);
						rewardImage.setImageResource(R.mipmap.icon_starhollow);

						//UI...
						TextView rewardValue = v.findViewById(R.id.reward_value);
						rewardValue.setVisibility(View.GONE);

						int iRewardsAvailable = m_activity.getItemRewardsAvailable(iItemIndex);
						if (iRewardsAvailable > 0)
						{
							//Rewards available for this item...
							rewardLayout.setVisibility(View.VISIBLE);

							TextView rewardText = v.findViewById(R.id.reward_text);
							if (iRewardsAvailable > 1)
							{
								rewardText.setText("You have rewards available!");
							}
							else
							{
								rewardText.setText("You have a reward available!");
							}

							TextView rewardTextSub = v.findViewById(R.id.reward_text_sub);
							rewardTextSub.setText("(tap here to use for this item)");

							rewardLayout.setClickable(true);
							rewardLayout.setOnClickListener(view -> {
								boolean bReward = m_activity.setRewardForItem(iItemIndex, true);
								if (bReward)
								{
									m_activity.setOrderTotals(m_dTip, m_dTipRate);
									buildItemArray();
								}
							});
						}
						else
						{
							//No Rewards available...
							rewardLayout.setClickable(false);
							rewardLayout.setVisibility(View.GONE);
						}
					}

					AppCompatImageButton buttonRemove = v.findViewById(R.id.remove);
					// Removal goes through a confirmation dialog. Tip buttons are refreshed
					// because their amounts are based on the item total. An empty cart navigates
					// up instead of rebuilding an order with no items.
					buttonRemove.setOnClickListener(view -> new AlertDialog.Builder(m_activity).setTitle("Confirm Removal").setCancelable(false).setMessage("Are you sure you want to remove this item from your order?").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("Remove Item", (dialog, which) -> {
						m_activity.doRemoveCartItem(iItemIndex);
						m_activity.setOrderTotals(m_dTip, m_dTipRate);
						updateTipButtons();

						//Rebuild our cart...which will update the total...
						if (m_activity.m_arrayCart == null || m_activity.m_arrayCart.length() == 0)
						{
							//Go back to the menu...
							m_activity.m_nav.doNavigateUp();
						}
						else
						{
							buildItemArray();
						}
					}).setNegativeButton("Go Back", null).show());

					AppCompatImageButton buttonPlus = v.findViewById(R.id.plus);
					if (sizePriceUnits.length() > 0)
					{
						buttonPlus.setVisibility(View.GONE);
						buttonPlus.setClickable(false);
					}
					else
					{
						buttonPlus.setVisibility(View.VISIBLE);
						buttonPlus.setClickable(true);
						buttonPlus.setOnClickListener(v2 -> {
							v2.setOnClickListener(null);
							m_activity.doIncrementItemQuantity(iItemIndex);
							m_activity.setOrderTotals(m_dTip, m_dTipRate);
							updateTipButtons();
							buildItemArray();
						});
					}

					AppCompatImageButton buttonMinus = v.findViewById(R.id.minus);
					if (sizePriceUnits.length() > 0)
					{
						buttonMinus.setVisibility(View.GONE);
						buttonMinus.setClickable(false);
					}
					else
					{
						buttonMinus.setVisibility(View.VISIBLE);
						// At quantity 1 the minus button is dimmed and its listener cleared, so a
						// reused holder cannot keep a working listener from a row with a larger
						// quantity. Removing the item goes through the remove button.
						if (iQuantity == 1)
						{
							buttonMinus.setOnClickListener(null);
							buttonMinus.setClickable(false);
							buttonMinus.setAlpha(0.5f);
						}
						else
						{
							buttonMinus.setClickable(true);
							buttonMinus.setAlpha(1.0f);
							buttonMinus.setOnClickListener(v2 -> {
								v2.setOnClickListener(null);
								m_activity.doDecrementItemQuantity(iItemIndex);
								m_activity.setOrderTotals(m_dTip, m_dTipRate);
								updateTipButtons();
								buildItemArray();
							});
						}
					}
					break;
				}
				case ROW_TYPE_CREDIT:
				{
					JSONObject creditItem = item.optJSONObject("data");
					if (creditItem == null)
					{
						break;
					}
					// Without a note, the label is chosen by vendor_id: 0 selects the first fixed
					// label, and any other value selects "Store Credit".
					String sItemName = creditItem.optString("note");
					if (sItemName.length() == 0)
					{
						int iVendorID = creditItem.optInt("vendor_id", 0);
						if (iVendorID == 0)
						{
							sItemName = "LorvaRo Credit";
						}
						else
						{
							sItemName = "Store Credit";
						}
					}

					// optDouble without a default gives NaN when the key is missing, so a credit
					// without "balance" or "used" passes NaN to the cell.
					double dBalanceCredit = creditItem.optDouble("balance");
					double dCreditUsed = creditItem.optDouble("used");
					boolean bCredit = true;

					FragmentCellOrderCreditFee creditFeeCell = (FragmentCellOrderCreditFee) holder;
					creditFeeCell.setText(sItemName, dBalanceCredit, dCreditUsed, bCredit);

					//UI...
					View v = creditFeeCell.getCellView();
					RelativeLayout card = v.findViewById(R.id.card);
					Drawable cardDrawable = m_activity.m_themeCard;
					if (cardDrawable != null)
					{
						Drawable.ConstantState cardDrawableState = cardDrawable.getConstantState();
						if (cardDrawableState != null)
						{
							card.setBackground(cardDrawableState.newDrawable());
						}
					}
					break;
				}
				case ROW_TYPE_FEE:
				{
					JSONObject feeItem = item.optJSONObject("data");
					if (feeItem == null)
					{
						break;
					}
					String sItemName = feeItem.optString("name");
					// As with credits, a missing "fee" becomes NaN. The balance is fixed at 0 and
					// the row is marked as a charge rather than a credit.
					double dItemFee = feeItem.optDouble("fee");
					double dBalanceCredit = 0;
					boolean bCredit = false;

					FragmentCellOrderCreditFee creditFeeCell = (FragmentCellOrderCreditFee) holder;
					creditFeeCell.setText(sItemName, dBalanceCredit, dItemFee, bCredit);

					//UI...
					View v = creditFeeCell.getCellView();
					RelativeLayout card = v.findViewById(R.id.card);
					Drawable cardDrawable = m_activity.m_themeCard;
					if (cardDrawable != null)
					{
						Drawable.ConstantState cardDrawableState = cardDrawable.getConstantState();
						if (cardDrawableState != null)
						{
							card.setBackground(cardDrawableState.newDrawable());
						}
					}
					break;
				}
				case ROW_TYPE_COUPON:
				{
					String sItemName;
					// Type 1 shows the coupon value as a dollar cap. Type 2 treats the value as a
					// fraction and truncates it to a percent: 0.15 with a maximum of 5.0 shows
					// "Coupon (15% off, up to $5.00)". Other types show plain "Coupon".
					switch (m_activity.m_iCouponType)
					{
						case 1:
							sItemName = String.format(Locale.US, "Coupon (up to $%.2f off)", m_activity.m_dCouponValue);
							break;
						case 2:
							sItemName = String.format(Locale.US, "Coupon (%d%% off, up to $%.2f)", (int) (m_activity.m_dCouponValue * 100), m_activity.m_dCouponValueMax);
							break;
						default:
							sItemName = "Coupon";
							break;
					}
					double dBalanceCredit = 0;
					// The amount shown is the order's coupon_total, not the coupon's own value.
					double dItemFee = m_activity.m_oOrder.optDouble("coupon_total", 0);
					boolean bCredit = true;

					FragmentCellOrderCreditFee creditFeeCell = (FragmentCellOrderCreditFee) holder;
					creditFeeCell.setText(sItemName, dBalanceCredit, dItemFee, bCredit);

					//UI...
					View v = creditFeeCell.getCellView();
					RelativeLayout card = v.findViewById(R.id.card);
					Drawable cardDrawable = m_activity.m_themeCard;
					if (cardDrawable != null)
					{
						Drawable.ConstantState cardDrawableState = cardDrawable.getConstantState();
						if (cardDrawableState != null)
						{
							card.setBackground(cardDrawableState.newDrawable());
						}
					}
					break;
				}
				case ROW_TYPE_TOTALS:
				{
					// The coupon total is added both to the item total and to the credit total
					// before they reach the cell. For example, item_total 20.00, credit_total 2.00
					// and coupon_total 3.00 pass 23.00 and 5.00. The order total is charge_total
					// as given and is not summed here.
					double dItemTotal = m_activity.m_oOrder.optDouble("item_total", 0);
					double dTax = m_activity.m_oOrder.optDouble("tax", 0);
					double dTip = m_activity.m_oOrder.optDouble("tip", 0);
					double dCreditBalanceUsed = m_activity.m_oOrder.optDouble("balance_used", 0);
					double dCreditTotal = m_activity.m_oOrder.optDouble("credit_total", 0);
					double dCouponTotal = m_activity.m_oOrder.optDouble("coupon_total", 0);
					double dOrderFee = m_activity.m_oOrder.optDouble("order_fee", 0);
					double dDeliveryFee = m_activity.m_oOrder.optDouble("delivery_fee", 0);
					double dShippingFee = m_activity.m_oOrder.optDouble("shipping_method_price", 0);
					double dOrderTotal = m_activity.m_oOrder.optDouble("charge_total", 0);

					FragmentCellOrderTotals orderTotalCell = (FragmentCellOrderTotals) holder;
					orderTotalCell.setText(dItemTotal + dCouponTotal, dTax, dTip, dOrderFee, dDeliveryFee, dOrderTotal, dCreditTotal + dCouponTotal, dCreditBalanceUsed, dShippingFee);

					//UI...
					View v = orderTotalCell.getCellView();
					RelativeLayout card = v.findViewById(R.id.card);
					Drawable cardDrawable = m_activity.m_themeCard;
					if (cardDrawable != null)
					{
						Drawable.ConstantState cardDrawableState = cardDrawable.getConstantState();
						if (cardDrawableState != null)
						{
							card.setBackground(cardDrawableState.newDrawable());
						}
					}
					break;
				}
				case ROW_TYPE_ORDER_TYPE:
					FragmentCellOrderType viewHolder = (FragmentCellOrderType) holder;
					View v = viewHolder.getCellView();
					TextView changeText = v.findViewById(R.id.change);
					// Set on every bind, so this decides the "change" label's visibility. It stays
					// hidden on a row that the cell's creation made not clickable.
					if (m_activity.m_bBrowseMenuOnly || m_activity.m_iCurrentOrderType == -1 || !v.findViewById(R.id.order_type).isClickable())
					{
						changeText.setVisibility(View.GONE);
					}
					else
					{
						changeText.setVisibility(View.VISIBLE);
					}

					//Order Type...
					JSONObject orderTypeInfo = m_activity.getOrderTypeCellInfo();
					viewHolder.setText(orderTypeInfo.optString("main"), orderTypeInfo.optString("subtext"), orderTypeInfo.optInt("icon", 0));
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
	 * Turns all eight action buttons on or off together. They are turned off while a tap or
	 * network request is in progress and back on by the handlers or receiver branches that finish
	 * the work.
	 */
	private void enableControls(boolean bEnable)
	{
		m_buttonCancelOrder.setEnabled(bEnable);
		m_buttonCheckout.setEnabled(bEnable);
		m_buttonBack.setEnabled(bEnable);
		m_buttonKeepShopping.setEnabled(bEnable);
		m_buttonTipLow.setEnabled(bEnable);
		m_buttonTipMedium.setEnabled(bEnable);
		m_buttonTipHigh.setEnabled(bEnable);
		m_buttonTipOther.setEnabled(bEnable);
	}

	/**
	 * Switches to a fixed tip and drops any rate. updateTipButtons reads m_dTip for the Other
	 * label, then totals are recomputed and the rows rebuilt so the totals row shows the new tip.
	 */
	private void doSetTipAmount(double dAmount)
	{
		m_dTipRate = 0.0;
		m_dTip = dAmount;

		updateTipButtons();
		m_activity.setOrderTotals(m_dTip, m_dTipRate);
		m_tableAdapter.buildItemArray();
	}

	/**
	 * Choosing the rate already in force turns the tip off unless bForceRecalc is set. For
	 * example, with 0.18 active, calling with 0.18 and false sets the rate to 0, while true keeps
	 * 0.18 and recomputes.
	 */
	private void doSetTipRate(double dRate, boolean bForceRecalc)
	{
		if (!bForceRecalc && dRate == m_dTipRate)
		{
			dRate = 0;
		}
		m_dTipRate = dRate;
		m_dTip = 0.0;

		updateTipButtons();
		m_activity.setOrderTotals(m_dTip, m_dTipRate);
		m_tableAdapter.buildItemArray();
	}

	/**
	 * A title with a positive amount gives two lines, so "15%" with 3.0 becomes "15%\r\n($3.00)".
	 * The title is drawn at the _13ssp size and the amount line at _10ssp. A title with zero or a
	 * negative amount shows only the title. No title shows just the amount, such as "$3.00", at
	 * the _13ssp size.
	 */
	private void setButtonText(Button targetButton, String sTitle, double dAmount)
	{
		int iTinyTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._13ssp);
		SpannableString spannableText;
		if (sTitle != null && sTitle.length() > 0)
		{
			int iSmallerTextSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._10ssp);
			String buttonText;
			if (dAmount > 0)
			{
				buttonText = String.format(Locale.US, "%s\r\n($%.2f)", sTitle, dAmount);
			}
			else
			{
				buttonText = sTitle;
			}
			spannableText = new SpannableString(buttonText);
			spannableText.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, iTinyTextSize, null, null), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (dAmount > 0)
			{
				spannableText.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, iSmallerTextSize, null, null), sTitle.length(), spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		else
		{
			String buttonText = String.format(Locale.US, "$%.2f", dAmount);
			spannableText = new SpannableString(buttonText);
			spannableText.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, iTinyTextSize, null, null), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		targetButton.setText(spannableText, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Chooses one of three tip modes. Buttons are shown for third-party delivery, or when the
	 * fixed rate is not zero or more. A positive fixed rate shows a notice and hides the buttons.
	 * A fixed rate of exactly zero hides the whole options section.
	 */
	private void updateTipButtons()
	{
		// Tipping section...
		boolean bThirdPartyDelivery = false;

		if (m_activity.m_iCurrentOrderType == 1 && m_activity.m_oSelectedLocation.optInt("thirdparty_delivery", 0) == 1)
		{
			bThirdPartyDelivery = true;
		}

		TextView tipText = m_view.findViewById(R.id.tip_text);
		// Written as !(x >= 0), this is also true when the fixed rate is NaN, which x < 0 would
		// not be.
		if (bThirdPartyDelivery || !(m_activity.m_dTipRateFixed >= 0))
		{
			if (m_activity.m_strTipPrompt == null || m_activity.m_strTipPrompt.length() == 0)
			{
				//Place-holder in case the prompt is missing...
				m_activity.m_strTipPrompt = "Add a tip to this order?";
			}

			tipText.setText(bThirdPartyDelivery ? "Add a tip for your driver?" : m_activity.m_strTipPrompt);

			//Check order total against the min tip order value...
			double dOrderTotal = m_activity.m_oOrder.optDouble("full_price_item_total");

			// At or above the threshold, buttons show percentages with computed amounts. For
			// example, a total of 30.00 and a low rate of 0.15 show "15%" over "($4.50)". Below
			// it, for example at 8.00, they show the fixed tip amounts.
			if (dOrderTotal >= m_activity.m_dTipRateOrderTotal)
			{
				//Show tip rate...
				setButtonText(m_buttonTipLow, String.format(Locale.US, "%d%%", (int) (m_activity.m_dTipRateLow * 100.0)), dOrderTotal * m_activity.m_dTipRateLow);
				setButtonText(m_buttonTipMedium, String.format(Locale.US, "%d%%", (int) (m_activity.m_dTipRateMedium * 100.0)), dOrderTotal * m_activity.m_dTipRateMedium);
				setButtonText(m_buttonTipHigh, String.format(Locale.US, "%d%%", (int) (m_activity.m_dTipRateHigh * 100.0)), dOrderTotal * m_activity.m_dTipRateHigh);
			}
			else
			{
				//Show tip amount...
				setButtonText(m_buttonTipLow, null, m_activity.m_dTipAmountLow);
				setButtonText(m_buttonTipMedium, null, m_activity.m_dTipAmountMedium);
				setButtonText(m_buttonTipHigh, null, m_activity.m_dTipAmountHigh);
			}

			//Other...
			if (m_dTip > 0 && m_activity.m_iTipButton == 4)
			{
				setButtonText(m_buttonTipOther, "Other", m_dTip);
			}
			else
			{
				setButtonText(m_buttonTipOther, "Other", 0);
			}

			//Colors...
			int colorGroupButtonText = m_activity.getThemeColor(R.color.colorGroupButtonText);
			int colorGroupButtonTextSelected = m_activity.getThemeColor(R.color.colorGroupButtonTextSelected);

			//Show selected tip...
			switch (m_activity.m_iTipButton)
			{
				case 1:
					//Low...
					m_buttonTipLow.setBackground(m_activity.m_themeTipButtonSelected);
					m_buttonTipLow.setTextColor(colorGroupButtonTextSelected);
					m_buttonTipMedium.setBackground(m_activity.m_themeTipButton);
					m_buttonTipMedium.setTextColor(colorGroupButtonText);
					m_buttonTipHigh.setBackground(m_activity.m_themeTipButton);
					m_buttonTipHigh.setTextColor(colorGroupButtonText);
					m_buttonTipOther.setBackground(m_activity.m_themeTipButton);
					m_buttonTipOther.setTextColor(colorGroupButtonText);
					break;
				case 2:
					//Med...
					m_buttonTipLow.setBackground(m_activity.m_themeTipButton);
					m_buttonTipLow.setTextColor(colorGroupButtonText);
					m_buttonTipMedium.setBackground(m_activity.m_themeTipButtonSelected);
					m_buttonTipMedium.setTextColor(colorGroupButtonTextSelected);
					m_buttonTipHigh.setBackground(m_activity.m_themeTipButton);
					m_buttonTipHigh.setTextColor(colorGroupButtonText);
					m_buttonTipOther.setBackground(m_activity.m_themeTipButton);
					m_buttonTipOther.setTextColor(colorGroupButtonText);
					break;
				case 3:
					//High...
					m_buttonTipLow.setBackground(m_activity.m_themeTipButton);
					m_buttonTipLow.setTextColor(colorGroupButtonText);
					m_buttonTipMedium.setBackground(m_activity.m_themeTipButton);
					m_buttonTipMedium.setTextColor(colorGroupButtonText);
					m_buttonTipHigh.setBackground(m_activity.m_themeTipButtonSelected);
					m_buttonTipHigh.setTextColor(colorGroupButtonTextSelected);
					m_buttonTipOther.setBackground(m_activity.m_themeTipButton);
					m_buttonTipOther.setTextColor(colorGroupButtonText);
					break;
				case 4:
				default:
					//Other?
					if (m_dTip > 0)
					{
						m_buttonTipLow.setBackground(m_activity.m_themeTipButton);
						m_buttonTipLow.setTextColor(colorGroupButtonText);
						m_buttonTipMedium.setBackground(m_activity.m_themeTipButton);
						m_buttonTipMedium.setTextColor(colorGroupButtonText);
						m_buttonTipHigh.setBackground(m_activity.m_themeTipButton);
						m_buttonTipHigh.setTextColor(colorGroupButtonText);
						m_buttonTipOther.setBackground(m_activity.m_themeTipButtonSelected);
						m_buttonTipOther.setTextColor(colorGroupButtonTextSelected);
					}
					else
					{
						m_buttonTipLow.setBackground(m_activity.m_themeTipButton);
						m_buttonTipLow.setTextColor(colorGroupButtonText);
						m_buttonTipMedium.setBackground(m_activity.m_themeTipButton);
						m_buttonTipMedium.setTextColor(colorGroupButtonText);
						m_buttonTipHigh.setBackground(m_activity.m_themeTipButton);
						m_buttonTipHigh.setTextColor(colorGroupButtonText);
						m_buttonTipOther.setBackground(m_activity.m_themeTipButton);
						m_buttonTipOther.setTextColor(colorGroupButtonText);
					}
					break;
			}
		}
		else if (m_activity.m_dTipRateFixed > 0)
		{
			//Fixed tip by the vendor...
			double dRate = (m_activity.m_dTipRateFixed * 100.0);
			if ((int) dRate == dRate)
			{
				tipText.setText(String.format(Locale.US, "* This restaurant adds a %d%% tip to all orders.", (int) dRate));
			}
			else
			{
				tipText.setText(String.format(Locale.US, "* This restaurant adds a %.2f%% tip to all orders.", dRate));
			}
			// Only the buttons are hidden. The notice text stays visible.
			LinearLayout linearLayout = m_view.findViewById(R.id.tip_buttons);
			linearLayout.setVisibility(View.GONE);
		}
		else
		{
			//No third party delivery and a zero fixed tip rate, just hide the whole section...
			RelativeLayout orderOptions = m_view.findViewById(R.id.order_options);
			orderOptions.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_view = inflater.inflate(R.layout.fragment_order, container, false);
		m_activity = (MainActivity) getActivity();
		if (m_activity != null)
		{
			m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
			if (m_activity.m_oOrder == null || m_activity.m_oSelectedLocation == null)
			{
				//Order or location data missing, navigate away...
				m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_LOCATIONS, null, true);
				return m_view;
			}

			//Check for rate tip...
			m_dTipRate = m_activity.m_oOrder.optDouble("tip_rate", 0);
			// A saved rate takes priority over a saved amount. tip_rate 0.2 gives rate 0.2 and
			// amount 0, while tip_rate 0 with tip 5.0 gives amount 5.0.
			if (m_dTipRate > 0)
			{
				m_dTip = 0;
			}
			else
			{
				//Get tip amount from our current order...
				m_dTip = m_activity.m_oOrder.optDouble("tip", 0);
			}
			m_activity.setOrderTotals(m_dTip, m_dTipRate);
		}

		//Tipping...
		m_buttonTipLow = m_view.findViewById(R.id.tip_low);
		// Tapping the selected low button clears the tip. Otherwise it selects low as a rate or a
		// fixed amount according to the same total threshold that updateTipButtons uses.
		// m_iTipButton is set before the doSet call so the refresh highlights the new choice.
		m_buttonTipLow.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				if (m_activity.m_iTipButton == 1)
				{
					//Already selected, remove tip...
					m_activity.m_iTipButton = 0;
					doSetTipAmount(0);
				}
				else
				{
					m_activity.m_iTipButton = 1;
					//Check order total against the min tip order value...
					double dOrderTotal = m_activity.m_oOrder.optDouble("full_price_item_total");

					if (dOrderTotal >= m_activity.m_dTipRateOrderTotal)
					{
						//Set tip rate...
						doSetTipRate(m_activity.m_dTipRateLow, false);
					}
					else
					{
						//Set tip amount...
						doSetTipAmount(m_activity.m_dTipAmountLow);
					}
				}
				enableControls(true);
			}
		});

		// Same flow as the low button, using selection 2 and the medium rate or amount.
		m_buttonTipMedium = m_view.findViewById(R.id.tip_medium);
		m_buttonTipMedium.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				if (m_activity.m_iTipButton == 2)
				{
					//Already selected, remove tip...
					m_activity.m_iTipButton = 0;
					doSetTipAmount(0);
				}
				else
				{
					m_activity.m_iTipButton = 2;
					//Check order total against the min tip order value...
					double dOrderTotal = m_activity.m_oOrder.optDouble("full_price_item_total");

					if (dOrderTotal >= m_activity.m_dTipRateOrderTotal)
					{
						//Set tip rate...
						doSetTipRate(m_activity.m_dTipRateMedium, false);
					}
					else
					{
						//Set tip amount...
						doSetTipAmount(m_activity.m_dTipAmountMedium);
					}
				}
				enableControls(true);
			}
		});

		// Same flow as the low button, using selection 3 and the high rate or amount.
		m_buttonTipHigh = m_view.findViewById(R.id.tip_high);
		m_buttonTipHigh.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				if (m_activity.m_iTipButton == 3)
				{
					//Already selected, remove tip...
					m_activity.m_iTipButton = 0;
					doSetTipAmount(0);
				}
				else
				{
					m_activity.m_iTipButton = 3;
					//Check order total against the min tip order value...
					double dOrderTotal = m_activity.m_oOrder.optDouble("full_price_item_total");

					if (dOrderTotal >= m_activity.m_dTipRateOrderTotal)
					{
						//Set tip rate...
						doSetTipRate(m_activity.m_dTipRateHigh, false);
					}
					else
					{
						//Set tip amount...
						doSetTipAmount(m_activity.m_dTipAmountHigh);
					}
				}
				enableControls(true);
			}
		});

		m_buttonTipOther = m_view.findViewById(R.id.tip_other);
		// Hands the choice to the activity's doSelectTip. The controls stay disabled, because this
		// handler does not enable them again.
		m_buttonTipOther.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				m_activity.doSelectTip();
			}
		});

		// Checkout...
		m_buttonCheckout = m_view.findViewById(R.id.place_order);
		// Runs checks in order: the delivery minimums (before controls are disabled, so the user
		// can still edit the order), the username, then shipping re-verification. After an
		// optional first-order log, it either confirms the order directly or navigates to the
		// confirmation screen.
		m_buttonCheckout.setOnClickListener(view -> {
			if (!isAdded() || m_activity == null)
			{
				return;
			}

			//Check min order totals for delivery or local delivery...
			if (m_activity.m_iCurrentOrderType == 1 && m_activity.m_oOrder.optDouble("full_price_item_total", 0) < m_activity.m_dMinDeliveryOrderTotal)
			{
				m_activity.showMessageBox("Unable to Place Order!", String.format(Locale.US, "The minimum order for delivery is $%.2f\n\nPlease adjust your order to continue.", m_activity.m_dMinDeliveryOrderTotal));
				return;
			}
			if (m_activity.m_iCurrentOrderType == 5 && (m_activity.m_oOrder.optDouble("full_price_item_total", 0) < m_activity.m_dMinLocalDeliveryOrderTotal))
			{
				m_activity.showMessageBox("Unable to Place Order!", String.format(Locale.US, "The minimum order for delivery is $%.2f\n\nPlease adjust your order to continue.", m_activity.m_dMinLocalDeliveryOrderTotal));
				return;
			}

			enableControls(false);

			//Check for username, if we don't have one, force the user to log in (or skip first)
			String strUsername = m_activity.getString("username");
			if (strUsername == null || strUsername.equals("newuser@orderapp.example"))
			{
				// New user, present the login screen to give them a chance to get registered before placing an order...
				m_activity.m_nav.doNavigate(NavManager.VIEW_FIRST_TIME_EMAIL, null, false);
				return;
			}

			// For order type 6 with changed items, rates are downloaded and checkout stops here
			// with controls disabled. The shipping_success broadcast clears the changed flag and
			// clicks this button again, so the second pass continues past this check.
			if (m_activity.m_iCurrentOrderType == 6 && m_activity.m_bOrderItemsChanged)
			{
				//Shipping - re-verify that we can still ship this order...
				m_activity.downloadShippingMethods();
				return;
			}

			//Log checkout to server only for the user's first order...
			if (m_activity.getOrderHistoryCount() == 0 && m_activity.m_iProductID < 3)
			{
				m_activity.serverLog(String.format(Locale.US, "CHECKOUT:%d", m_activity.m_iCurrentStore));
			}

			// Confirmation is skipped, and the full checkout screen shown instead, when the order
			// type was changed. It is also skipped when type 1 has no selected address, type 5 has
			// no local address list, or type 4 has dine choices but none is picked.
			boolean bFinalizeFragments = !m_activity.m_bChangedOrderType;
			if ((m_activity.m_iCurrentOrderType == 1 && m_activity.m_iSelectedDeliveryAddressID <= 0) || (m_activity.m_iCurrentOrderType == 5 && (m_activity.m_arrayLocalDeliveryAddress == null || m_activity.m_arrayLocalDeliveryAddress.length() == 0)) || (m_activity.m_iCurrentOrderType == 4 && m_activity.m_strDineChoice == null && m_activity.m_arrayDineChoices != null && m_activity.m_arrayDineChoices.length() > 0))
			{
				// Confirm delivery address or dine choices...
				bFinalizeFragments = false;
			}
			if (bFinalizeFragments)
			{
				// Place order...
				m_activity.showOrderConfirmation();
			}
			else
			{
				// Navigate to checkout...
				m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_CONFIRMATION, null, false);
			}
		});

		// Keep Shopping...
		m_buttonKeepShopping = m_view.findViewById(R.id.keep_shopping);
		// Keep Shopping and Back both navigate to the order menu the same way.
		m_buttonKeepShopping.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, true);
			}
		});

		// Back...
		m_buttonBack = m_view.findViewById(R.id.back);
		m_buttonBack.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				m_activity.m_nav.doNavigate(NavManager.VIEW_ORDER_MENU, null, true);
			}
		});

		// Cancel order...
		m_buttonCancelOrder = m_view.findViewById(R.id.cancel);
		m_buttonCancelOrder.setOnClickListener(view -> {
			enableControls(false);
			if (isAdded() && m_activity != null)
			{
				// "Go Back" enables the controls again. Confirming resets the order and navigates
				// to the home screen when a single location ID is set, or to the location list
				// otherwise.
				new AlertDialog.Builder(m_activity).setTitle("Cancel Confirmation").setCancelable(false).setMessage("Are you sure you want to cancel this order?").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("Cancel Order", (dialog, which) -> {
					// Clear the order data...
					m_activity.doResetOrderData();

					// Navigate...
					m_activity.m_nav.doNavigate(m_activity.m_iSingleLocationID > 0 ? NavManager.VIEW_HOME_SCREEN : NavManager.VIEW_ORDER_LOCATIONS, null, true);
				}).setNegativeButton("Go Back", (dialog, which) -> enableControls(true)).show();
			}
		});

		// Populate order items in table...
		m_table = m_view.findViewById(R.id.table);
		// The constructor's buildItemArray needs m_activity and the totals set above. The buttons
		// must also exist before any broadcast that reaches the receiver calls enableControls.
		m_tableAdapter = new tableAdapter();
		m_table.setAdapter(m_tableAdapter);

		//Tipping...
		if ((m_activity.m_iCurrentOrderType == 1 && m_activity.m_oSelectedLocation.optInt("thirdparty_delivery", 0) == 1) || !(m_activity.m_dTipRateFixed >= 0))
		{
			updateTipButtons();
		}
		else
		{
			//Fixed tip from vendor...re-calc...
			doSetTipRate(m_activity.m_dTipRateFixed, true);
		}

		// Controls start disabled and are enabled again 500 ms later on the main thread.
		enableControls(false);

		//Re-enable controls after a short delay...
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> enableControls(true), 500);

		return m_view;
	}
}
