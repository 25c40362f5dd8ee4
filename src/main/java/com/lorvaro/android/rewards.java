/*
 * Shows the user's credits and rewards as one scrolling list built from the activity's shared
 * m_arrayCredits and m_arrayRewards arrays. On creation it sends the "rc" server request and shows
 * progress. Results come back through recieveBroadcast, which runs m_RefreshReceiver on the UI
 * thread to rebuild the list, switch to the error state, or rebind rows that use a newly named
 * image. The nested adapter flattens the source arrays into JSONObject rows tagged with
 * "row_type", and the view-type, create and bind methods all dispatch on that tag. The shared
 * arrays are read under the activity's credits_lock.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class rewards extends Fragment {

	/**
	 * Set in onCreateView and again in onStart if still null; it supplies theming, progress UI,
	 * the image cache, the lock and the source arrays.
	 */
	private MainActivity m_activity;
	private View m_view;
	private NavButtons m_navButtons;
	private RecyclerView m_table;
	private tableAdapter m_tableAdapter;

	/**
	 * Set by the receiver's "error" extra and cleared by its "refresh" extra or by
	 * refreshServerData; while true, buildItemArray produces only the retry row.
	 */
	private boolean m_bRefreshError = false;

	/**
	 * Each row stores one of these codes under "row_type", and the adapter returns it as the
	 * RecyclerView view type; ROW_TYPE_UNKNOWN is what getRowType yields when the key is absent.
	 */
	private final static int ROW_TYPE_UNKNOWN 					= 0;
	private final static int ROW_TYPE_REWARD_PUNCHCARD 			= 1;
	private final static int ROW_TYPE_REWARD_EARNEDCREDIT 		= 2;
	private final static int ROW_TYPE_CREDITS_HEADER			= 3;
	private final static int ROW_TYPE_REWARDS_HEADER 			= 4;
	private final static int ROW_TYPE_CREDITS 					= 5;
	private final static int ROW_TYPE_INTERNET_ERROR			= 6;
	private final static int ROW_TYPE_REWARD_POINTS				= 7;
	private final static int ROW_TYPE_NONE 						= 8;

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The activity is fetched again here because onCreateView may not have run for this
		// instance.
		if (m_activity == null) m_activity = (MainActivity) getActivity();
		if (m_activity != null) {
			if (m_tableAdapter != null) {
				// Rebuilding on start lets the list pick up credit or reward changes made while
				// the fragment was stopped.
				m_tableAdapter.rebuildItemsArray();
			}
		}
	}

	/**
	 * Invoked from outside with server results; when the fragment is detached, getActivity returns
	 * null and the intent is dropped. The receiver is called directly here, and hopping to the UI
	 * thread is needed because the adapter's notify calls must run on the main thread.
	 */
	public void recieveBroadcast(final Context context, final Intent intent) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> m_RefreshReceiver.onReceive(context,intent));
		}
	}

	/**
	 * The extras are checked in a fixed order and the first match returns, so an intent carrying
	 * both "image" and "refresh" only rebinds image rows.
	 */
	private final BroadcastReceiver m_RefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String image = intent.getStringExtra("image");
			if (image != null) {
				// Only rows whose "image" equals this name are rebound; the rest of the list is
				// left alone.
				m_tableAdapter.updateImage(image);
				return;
			}

			if (intent.getBooleanExtra("refresh",false)) {
				// The flag is cleared before the rebuild so the real rows replace the retry row.
				m_bRefreshError = false;
				m_activity.hideProgress();
				refreshTableData();
				return;
			}

			if (intent.getBooleanExtra("error",false)) {
				// With the flag set, the rebuild collapses the list to the single retry row.
				m_bRefreshError = true;
				m_activity.hideProgress();
				refreshTableData();
				return;
			}

		}
	};

	public void enableControls(boolean enable) {
		// onCreateView disables these and turns them back on after 500 ms.
		m_table.setClickable(enable);
		m_navButtons.enableControls(enable);
	}

	private void refreshTableData() {
		// No server request is made; the list is rebuilt from whatever the activity currently
		// holds.
		m_tableAdapter.rebuildItemsArray();
	}

	private void refreshServerData() {
		// Clearing the flag and rebuilding first replaces a shown retry row with the current data,
		// or the empty message, while the request is in flight. The progress indicator is hidden
		// again by the receiver's "refresh" or "error" branch. Called on creation and by the retry
		// button.
		m_bRefreshError = false;
		refreshTableData();
		m_activity.showProgress("Updating credits and rewards...");
		m_activity.DirectPostServerMessage("rc", null);		// /rc will return credits and rewards
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_activity = (MainActivity) getActivity();
		m_view = inflater.inflate(R.layout.fragment_rewards, container, false);
		m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);
		// The nav buttons view must be found before enableControls runs, since that method
		// forwards to m_navButtons.
		m_navButtons = new NavButtons(m_activity, this, NavButtons.NAV_BUTTONS_PARENT_TYPE_REWARDS, m_view.findViewById(R.id.nav_buttons));
		m_table = m_view.findViewById(R.id.table);
		// The adapter has to exist before refreshServerData, which rebuilds through
		// m_tableAdapter.
		m_tableAdapter = new tableAdapter();
		m_table.setAdapter(m_tableAdapter);
		enableControls(false);
		refreshServerData();
		// Posted on the main looper so the re-enable happens on the UI thread half a second after
		// creation.
		new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true), 500);
		return m_view;
	}

	/**
	 * Each row is a JSONObject. Content rows carry "data", either one reward object or a JSONArray
	 * of credits. Credit group rows may also carry "vendor_id", "name", "description" and "image".
	 */
	public class tableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Replaced wholesale by every build rather than edited in place.
		 */
		List<JSONObject> m_items;

		private tableAdapter() {}

		private void rebuildItemsArray() {
			// The whole list is rebuilt and announced with a single data-set change; there is no
			// per-row diffing.
			buildItemArray();
			notifyDataSetChanged();
		}

		/**
		 * Reward rows whose reward's "image" value equals imageFileName are rebound, so their bind can
		 * take the bitmap from the cache.
		 */
		private void updateImage(String imageFileName) {
			int iItems = m_items.size();
			int iImageItem;
			for (iImageItem = 0; iImageItem < iItems; iImageItem++) {		// i.e. get a list of all items using this image file name
				JSONObject item = m_items.get(iImageItem);
				int iRowType = getRowType(item);
				// The row-type filter is required: header, error and none rows have no "data", and
				// credit rows keep a JSONArray there, for which optJSONObject returns null.
				if (iRowType != ROW_TYPE_REWARD_PUNCHCARD && iRowType != ROW_TYPE_REWARD_EARNEDCREDIT && iRowType != ROW_TYPE_REWARD_POINTS) continue;
				String szImage = item.optJSONObject("data").optString("image");
				// Several rewards can share one image file, so every match is notified, not just
				// the first.
				if (szImage.equals(imageFileName)) m_tableAdapter.notifyItemChanged(iImageItem);
			}
		}

		/**
		 * Rows are ordered as the credits header and credit rows, then the rewards header and
		 * reward rows, and finally a lone "none" row when nothing else was added.
		 */
		private void buildItemArray() {

			// The error path returns before taking the lock, so no source array is read.
			if (m_bRefreshError) {
				m_items = new ArrayList<JSONObject>();
				JSONObject errorItem = new JSONObject();
				Helpers.JSONObjectPut(errorItem, "row_type", ROW_TYPE_INTERNET_ERROR);
				m_items.add(errorItem);
				return;
			}

			// The lock covers the whole build because rows hold the activity's credit and reward
			// objects and arrays directly.
			synchronized (m_activity.credits_lock) {

				// SECTION: CREDITS

				m_items = new ArrayList<JSONObject>();

				if (m_activity.m_arrayCredits != null && m_activity.m_arrayCredits.length() > 0) {

					// Entries that are not objects, or whose type is missing or 0, are skipped. If
					// none qualify, credit ends null and the credits section adds nothing.
					// Example: types [0, 0, 2] stop the scan at index 2.
					int iCredit = 0;
					JSONObject credit = null;
					for (; iCredit < m_activity.m_arrayCredits.length(); iCredit++) {			// find the first non-zero credit above zero
						credit = m_activity.m_arrayCredits.optJSONObject(iCredit);
						if (credit == null) continue;
						if (credit.optInt("type", 0) > 0) break;								// stop on the first non-zero credit above zero
						credit = null;
					}

					if (credit != null) {

						JSONObject creditHeaderRow = new JSONObject();
						Helpers.JSONObjectPut(creditHeaderRow, "row_type", ROW_TYPE_CREDITS_HEADER);
						m_items.add(creditHeaderRow);

						// For product IDs other than 1 and 2, one row with vendor_id -1 holds the
						// entire array, type-0 entries included; its bind totals only entries
						// whose type is above 0.
						if (m_activity.m_iProductID != 1 && m_activity.m_iProductID != 2) {		// all credits can be used for everything so just do a single row for all credits, together
							JSONObject allCreditsRow = new JSONObject();
							Helpers.JSONObjectPut(allCreditsRow, "row_type", ROW_TYPE_CREDITS);
							Helpers.JSONObjectPut(allCreditsRow, "vendor_id", -1);
							Helpers.JSONObjectPut(allCreditsRow, "data", m_activity.m_arrayCredits);
							m_items.add(allCreditsRow);
						}
						else {						// credits are grouped by vendor

							// All stay null until a matching credit is found; null means there are
							// no credits of that kind.
							JSONArray ungroupedCredits = null;
							ArrayList<Integer> vendorIds = null;
							ArrayList<String> vendorNames = null;
							ArrayList<String> vendorNotes = null;
							ArrayList<String> vendorImages = null;

							for (iCredit = 0; iCredit < m_activity.m_arrayCredits.length(); iCredit++) {		// create groups for credits that have a vendor associated
								credit = m_activity.m_arrayCredits.optJSONObject(iCredit);
								if (credit == null) continue;
								// The same type filter is repeated in the collecting pass below.
								// That keeps every vendor recorded here matched by at least one
								// credit there.
								if (credit.optInt("type", 0) == 0) continue;
								int iVendorID = credit.optInt("vendor_id");
								// A missing vendor_id reads as 0 through optInt, so such credits
								// land in the ungrouped set.
								if (iVendorID < 1) {
									if (ungroupedCredits == null) ungroupedCredits = new JSONArray();
									ungroupedCredits.put(credit);			// just dump this ungrouped (has no vendorId) credit into the array of ungroupedCredits
									continue;
								}
								if (vendorIds == null) {
									vendorIds = new ArrayList<>();
									vendorNames = new ArrayList<>();
									vendorNotes = new ArrayList<>();
									vendorImages = new ArrayList<>();
								}
								// The first credit of each vendor supplies the group's name, note
								// and image, and groups keep first-seen order. Example: vendors 7,
								// 0, 7 give ungrouped [the vendor-0 credit] and vendorIds [7].
								if (vendorIds.contains(iVendorID)) continue;
								String szName = credit.optString("companyname", "Unknown Merchant?");
								String szNote = credit.optString("note", "");
								String szImage = credit.optString("image", "");
								vendorIds.add(iVendorID);
								vendorNames.add(szName);
								vendorNotes.add(szNote);
								vendorImages.add(szImage);
							}

							// The ungrouped row comes before the vendor groups and uses vendor_id
							// 0, so its bind shows the app icon and app name.
							if (ungroupedCredits != null) {
								JSONObject creditsRow = new JSONObject();
								Helpers.JSONObjectPut(creditsRow, "row_type", ROW_TYPE_CREDITS);
								Helpers.JSONObjectPut(creditsRow, "vendor_id", 0);
								Helpers.JSONObjectPut(creditsRow, "data", ungroupedCredits);
								m_items.add(creditsRow);
							}

							if (vendorIds != null) {

								// Each group rescans the full credits array, so the cost grows as
								// groups times credits.
								for (int iGroup = 0; iGroup < vendorIds.size(); iGroup++) {

									int iVendorId = vendorIds.get(iGroup);
									String szGroupName = vendorNames.get(iGroup);
									String szGroupNote = vendorNotes.get(iGroup);
									String szGroupImage = vendorImages.get(iGroup);
									JSONArray groupedCredits = null;

									for (iCredit = 0; iCredit < m_activity.m_arrayCredits.length(); iCredit++) {		// collect the credits of this vendor
										credit = m_activity.m_arrayCredits.optJSONObject(iCredit);
										if (credit == null) continue;
										if (credit.optInt("type", 0) == 0) continue;
										int iCreditVendorId = credit.optInt("vendor_id");
										if (iCreditVendorId != iVendorId) continue;
										if (groupedCredits == null) groupedCredits = new JSONArray();
										groupedCredits.put(credit);
									}

									if (groupedCredits != null) {
										JSONObject creditsRow = new JSONObject();
										Helpers.JSONObjectPut(creditsRow, "row_type", ROW_TYPE_CREDITS);
										Helpers.JSONObjectPut(creditsRow, "vendor_id", iVendorId);
										Helpers.JSONObjectPut(creditsRow, "name", szGroupName);
										// Empty note or image keys are left out; the bind's
										// optString then yields "", and an empty image hides the
										// icon.
										if (szGroupNote.length() > 0) Helpers.JSONObjectPut(creditsRow, "description", szGroupNote);
										if (szGroupImage.length() > 0) Helpers.JSONObjectPut(creditsRow, "image", szGroupImage);
										Helpers.JSONObjectPut(creditsRow, "data", groupedCredits);
										m_items.add(creditsRow);
									}

								}

							}

						}

					}

				}

				// SECTION: REWARDS

				if (m_activity.m_arrayRewards != null && m_activity.m_arrayRewards.length() > 0) {

					// The header is added lazily at the first reward of type 1, 2 or 3. Rewards of
					// other types produce neither a header nor a row, and the source order is
					// kept.
					boolean bRewardHeaderAdded = false;

					for (int iReward = 0; iReward < m_activity.m_arrayRewards.length(); iReward++) {

						JSONObject reward = m_activity.m_arrayRewards.optJSONObject(iReward);
						if (reward == null) continue;

						int iRewardType = reward.optInt("type", 0);
						if (!bRewardHeaderAdded && (iRewardType == 1 || iRewardType == 2 || iRewardType == 3)) {
							bRewardHeaderAdded = true;
							JSONObject rewardHeaderRow = new JSONObject();
							Helpers.JSONObjectPut(rewardHeaderRow, "row_type", ROW_TYPE_REWARDS_HEADER);
							m_items.add(rewardHeaderRow);
						}

						if (iRewardType == 1) {
							JSONObject punchcardRow = new JSONObject();
							Helpers.JSONObjectPut(punchcardRow, "row_type", ROW_TYPE_REWARD_PUNCHCARD);
							Helpers.JSONObjectPut(punchcardRow, "data", reward);
							m_items.add(punchcardRow);
						}
						if (iRewardType == 2) {
							JSONObject earnedCreditRow = new JSONObject();
							Helpers.JSONObjectPut(earnedCreditRow, "row_type", ROW_TYPE_REWARD_EARNEDCREDIT);
							Helpers.JSONObjectPut(earnedCreditRow, "data", reward);
							m_items.add(earnedCreditRow);
						}
						if (iRewardType == 3) {
							JSONObject pointsRow = new JSONObject();
							Helpers.JSONObjectPut(pointsRow, "row_type", ROW_TYPE_REWARD_POINTS);
							Helpers.JSONObjectPut(pointsRow, "data", reward);
							m_items.add(pointsRow);
						}

					}

				}

				// Reached empty when, for example, every credit has type 0 and every reward has a
				// type outside 1 to 3.
				if (m_items.size() == 0) {
					JSONObject noneRow = new JSONObject();
					Helpers.JSONObjectPut(noneRow, "row_type", ROW_TYPE_NONE);
					m_items.add(noneRow);
				}

			}

		}

		private int getRowType(JSONObject item) {
			// A row without "row_type" maps to ROW_TYPE_UNKNOWN, which creates a header cell and
			// binds nothing.
			return item.optInt("row_type", ROW_TYPE_UNKNOWN);
		}

		public int getItemViewType(int position) {
			JSONObject item = m_items.get(position);
			if (item != null) {
				return getRowType(item);
			}
			return ROW_TYPE_UNKNOWN;
		}

		/**
		 * Every layout is themed with the table background colour. The three reward types share
		 * FragmentCellReward but inflate different layouts.
		 */
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View cellView;
			RecyclerView.ViewHolder mViewHolder;
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (viewType) {

				case ROW_TYPE_REWARD_PUNCHCARD:
					cellView = inflater.inflate(R.layout.cell_reward_punchcard, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellReward(cellView, m_activity);
				case ROW_TYPE_REWARD_EARNEDCREDIT:
					cellView = inflater.inflate(R.layout.cell_reward_earnedcredit, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellReward(cellView, m_activity);
				case ROW_TYPE_REWARD_POINTS:
					cellView = inflater.inflate(R.layout.cell_reward_points, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellReward(cellView, m_activity);
				case ROW_TYPE_INTERNET_ERROR:
					cellView = inflater.inflate(R.layout.cell_location_retry, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					FragmentCellLocationRetry retryCell = new FragmentCellLocationRetry(cellView, m_activity);
					retryCell.setText("There was a download error! Check your Internet connection and click retry.");
					Button retryButton = cellView.findViewById(R.id.retry);
					// Retry clears the error flag, shows progress and re-sends the "rc" request
					// through refreshServerData.
					retryButton.setOnClickListener(view -> {
						refreshServerData();
					});
					return retryCell;
				case ROW_TYPE_CREDITS:
					cellView = inflater.inflate(R.layout.cell_credits, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellCredits(cellView, m_activity);
				case ROW_TYPE_NONE:
					cellView = inflater.inflate(R.layout.cell_message, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					return new FragmentCellMessage(cellView);
				// Handles both header types and ROW_TYPE_UNKNOWN; an unknown type gets the
				// "Rewards" text because only the credits header is tested.
				default:
					cellView = inflater.inflate(R.layout.cell_header, parent, false);
					m_activity.setLayoutTheme(cellView, ContextCompat.getColor(m_activity, R.color.colorTableBackground));
					mViewHolder = new FragmentCellHeader(cellView, m_activity);
					((FragmentCellHeader) mViewHolder).setText(viewType == ROW_TYPE_CREDITS_HEADER ? "Credits" : "Rewards");
					((FragmentCellHeader) mViewHolder).setLinkVisibility(false);
					return mViewHolder;

			}

		}

		/**
		 * Rows are looked up by position in m_items, and the cell is filled according to the row's
		 * "row_type".
		 */
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			JSONObject item = m_items.get(position);
			int iRowType = getRowType(item);

			switch (iRowType) {

				case ROW_TYPE_REWARD_PUNCHCARD: {
					FragmentCellReward cell = (FragmentCellReward) holder;
					View cellView = cell.getCellView();
					RelativeLayout card = cellView.findViewById(R.id.card);
					// A fresh Drawable is built from the theme's constant state, so each card gets
					// its own instance instead of sharing the theme one.
					Drawable background = m_activity.m_themeCard;
					if (background != null) {
						Drawable.ConstantState cs = background.getConstantState();
						if (cs != null) card.setBackground(cs.newDrawable());
					}
					JSONObject data = item.optJSONObject("data");
					// When "data" is not an object, only the card background is applied.
					if (data == null) break;
					ImageView image = cellView.findViewById(R.id.image);
					String szImage = data.optString("image");
					// The image has three states. A cached bitmap is shown. If it is not cached
					// yet, the view goes INVISIBLE, keeping its space, and cacheBitmap is asked
					// for it; a later "image" intent rebinds the row. An empty name hides the view
					// with GONE.
					if (szImage.length() > 0) {
						Bitmap bitmap = m_activity.getCachedImage(szImage);
						if (bitmap != null) {
							image.setVisibility(View.VISIBLE);
							image.setImageBitmap(bitmap);
						} else {
							image.setVisibility(View.INVISIBLE);
							m_activity.cacheBitmap(szImage);
						}
					} else {
						image.setVisibility(View.GONE);
					}
					TextView name = cellView.findViewById(R.id.name);		// offer name
					String szName = data.optString("name");
					name.setText(szName);
					TextView description = cellView.findViewById(R.id.description);
					String szDesc = data.optString("description");
					if (szDesc.length() > 0) {
						description.setVisibility(View.VISIBLE);
						description.setText(szDesc);
					}
					else {
						description.setVisibility(View.GONE);
					}
					TextView balance = cellView.findViewById(R.id.balance);
					// Without a default, a missing balance reads as NaN, and NaN > 0 is false, so
					// the line is hidden. The value is truncated, so 2.7 shows as 2 rewards.
					double dBalance = data.optDouble("balance");
					if (dBalance > 0) {
						balance.setVisibility(View.VISIBLE);
						balance.setText(String.format(Locale.US, "You have %d rewards available", (int) dBalance));
					}
					else {
						balance.setVisibility(View.GONE);
					}
					double dTarget = data.optDouble("target", 0);
					String szUnitName = data.optString("unit_name");
					TextView tip = cellView.findViewById(R.id.reward_tip);		// purchase quantity
					// Example: target 10 and unit "coffees" give "Buy 10 coffees, get one free!".
					tip.setText(String.format(Locale.US, "Buy %d %s, get one free!", (int) dTarget, szUnitName));
					TextView note = cellView.findViewById(R.id.reward_note);	// max value
					double maxValue = data.optDouble("max", 0);
					// A positive maximum selects the mobile-order wording with the cap in dollars;
					// otherwise the generic note is used.
					if (maxValue > 0) {
						note.setText(String.format(Locale.US, "Offer valid for mobile orders. $%.2f maximum value.", maxValue));
					}
					else {
						note.setText("Offer valid for in-app purchases on menu items.");
					}
					double dProgress = data.optDouble("progress", 0);			// progress of purchases of menu items
					ProgressBar progress = cellView.findViewById(R.id.progress);
					// Example: progress 3 of target 10 gives 3 / 10 * 100 = 30 percent.
					progress.setProgress((int) (dProgress / dTarget * 100));
					TextView value = cellView.findViewById(R.id.reward_value);	// amount of purchases until next reward
					// Both values are truncated before subtracting, so target 10 and progress 3.5
					// give 10 - 3 = 7.
					int remaining = (int) dTarget - (int) dProgress;
					value.setText(String.format(Locale.US, "%d more %s until your next reward!", remaining, szUnitName));
					break;
				}

				case ROW_TYPE_REWARD_EARNEDCREDIT: {
					FragmentCellReward cell = (FragmentCellReward) holder;
					View cellView = cell.getCellView();
					RelativeLayout card = cellView.findViewById(R.id.card);
					Drawable background = m_activity.m_themeCard;
					if (background != null) {
						Drawable.ConstantState cs = background.getConstantState();
						if (cs != null) card.setBackground(cs.newDrawable());
					}
					JSONObject data = item.optJSONObject("data");
					if (data == null) break;
					ImageView image = cellView.findViewById(R.id.image);
					String szImage = data.optString("image");
					if (szImage.length() > 0) {
						Bitmap bitmap = m_activity.getCachedImage(szImage);
						if (bitmap != null) {
							image.setVisibility(View.VISIBLE);
							image.setImageBitmap(bitmap);
						} else {
							image.setVisibility(View.INVISIBLE);
							m_activity.cacheBitmap(szImage);
						}
					} else {
						image.setVisibility(View.GONE);
					}
					TextView name = cellView.findViewById(R.id.name);
					String szName = data.optString("name");
					name.setText(szName);
					TextView description = cellView.findViewById(R.id.description);
					String szDesc = data.optString("description");
					if (szDesc.length() > 0) {
						description.setVisibility(View.VISIBLE);
						description.setText(szDesc);
					}
					else {
						description.setVisibility(View.GONE);
					}
					// Target, reward value and progress are dollar amounts here. Example: reward
					// 5, target 50 and progress 12.5 give a coupon line for $5.00 at $50.00, a bar
					// at 25, and "$37.50 until your next reward!".
					double dTarget = data.optDouble("target", 0);
					double dRewardValue = data.optDouble("reward_value", 0);
					TextView tip = cellView.findViewById(R.id.reward_tip);
					tip.setText(String.format(Locale.US, "Earn a $%.2f discount coupon by spending $%.2f!", dRewardValue, dTarget));
					TextView note = cellView.findViewById(R.id.reward_note);
					note.setText("Offer valid for in-app purchases on menu items.");
					double dProgress = data.optDouble("progress", 0);
					ProgressBar progress = cellView.findViewById(R.id.progress);
					progress.setProgress((int) (dProgress / dTarget * 100));
					TextView value = cellView.findViewById(R.id.reward_value);
					double remaining = dTarget - dProgress;
					value.setText(String.format(Locale.US, "$%.2f until your next reward!", remaining));
					break;
				}

				// Points rows set only the card, image, name, description and balance; no tip,
				// note or progress is written.
				case ROW_TYPE_REWARD_POINTS: {
					FragmentCellReward cell = (FragmentCellReward) holder;
					View cellView = cell.getCellView();
					RelativeLayout card = cellView.findViewById(R.id.card);
					Drawable background = m_activity.m_themeCard;
					if (background != null) {
						Drawable.ConstantState cs = background.getConstantState();
						if (cs != null) card.setBackground(cs.newDrawable());
					}
					JSONObject data = item.optJSONObject("data");
					if (data == null) break;
					ImageView image = cellView.findViewById(R.id.image);
					String szImage = data.optString("image");
					if (szImage.length() > 0) {
						Bitmap bitmap = m_activity.getCachedImage(szImage);
						if (bitmap != null) {
							image.setVisibility(View.VISIBLE);
							image.setImageBitmap(bitmap);
						} else {
							image.setVisibility(View.INVISIBLE);
							m_activity.cacheBitmap(szImage);
						}
					} else {
						image.setVisibility(View.GONE);
					}
					TextView name = cellView.findViewById(R.id.name);
					String szName = data.optString("name");
					name.setText(szName);
					TextView description = cellView.findViewById(R.id.description);
					String szDesc = data.optString("description");
					if (szDesc.length() > 0) {
						description.setVisibility(View.VISIBLE);
						description.setText(szDesc);
					}
					else {
						description.setVisibility(View.GONE);
					}
					TextView balance = cellView.findViewById(R.id.balance);
					// As with punchcards, a missing balance is NaN and hides the line, and
					// fractions are truncated.
					double dBalance = data.optDouble("balance");
					if (dBalance > 0) {
						balance.setVisibility(View.VISIBLE);
						balance.setText(String.format(Locale.US, "You have %d points available", (int) dBalance));
					}
					else {
						balance.setVisibility(View.GONE);
					}
					break;
				}

				case ROW_TYPE_REWARDS_HEADER:
					// Headers also get their text at creation; setting it here again covers every
					// bind.
					FragmentCellHeader cell = (FragmentCellHeader) holder;
					cell.setText("Rewards");
					break;

				case ROW_TYPE_CREDITS_HEADER:
					// cell was declared in the case above, and switch cases share one scope, so it
					// is reassigned rather than redeclared.
					cell = (FragmentCellHeader) holder;
					cell.setText("Credits");
					break;

				case ROW_TYPE_NONE: {
					// The leading newline adds a blank line above the message.
					String szMessage = "\nYou don't have any rewards or credits.";
					FragmentCellMessage messageCell = (FragmentCellMessage) holder;
					messageCell.setText(szMessage);
					break;
				}

				case ROW_TYPE_CREDITS: {

					FragmentCellCredits creditsCell = (FragmentCellCredits) holder;
					View cellView = creditsCell.getCellView();
					RelativeLayout card = cellView.findViewById(R.id.card);
					Drawable background = m_activity.m_themeCard;
					if (background != null) {
						Drawable.ConstantState cs = background.getConstantState();
						if (cs != null) card.setBackground(cs.newDrawable());
					}

					// Only entries with type above 0 count. Example: balances 5 (type 1), 3 (type
					// 0) and 2.5 (type 2) total $7.50.
					JSONArray credits = item.optJSONArray("data");
					double availableCredit = 0;

					if (credits != null) {
						for (int iCredit = 0; iCredit < credits.length(); iCredit++) {
							JSONObject credit = credits.optJSONObject(iCredit);
							if (credit != null && credit.optInt("type", 0) > 0) availableCredit += credit.optDouble("balance", 0);				// is this credit usable?
						}
					}

					TextView credit = cellView.findViewById(R.id.credit);
					credit.setText(String.format(Locale.US, "You have $%.2f in available credit.", availableCredit));

					int iVendorID = item.optInt("vendor_id", 0);
					ImageView imageView = cellView.findViewById(R.id.image);
					// Vendor IDs 0 (ungrouped) and -1 (all credits) show the launcher icon and app
					// name. Positive IDs show the group's cached image and name, with the same
					// three image states as reward rows.
					if (iVendorID <= 0) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.mipmap.ic_launcher);
						TextView source = cellView.findViewById(R.id.source);
						source.setText(R.string.app_name);
					}
					else {
						String szImage = item.optString("image");
						if (szImage.length() > 0) {
							Bitmap bitmap = m_activity.getCachedImage(szImage);
							if (bitmap != null) {
								imageView.setVisibility(View.VISIBLE);
								imageView.setImageBitmap(bitmap);
							} else {
								imageView.setVisibility(View.INVISIBLE);
								m_activity.cacheBitmap(szImage);
							}
						} else {
							imageView.setVisibility(View.GONE);
						}
						String szName = item.optString("name");
						TextView source = cellView.findViewById(R.id.source);
						source.setText(szName);
					}
					TextView description = cellView.findViewById(R.id.description);
					// The same fixed text is used for every credit row, whatever its vendor.
					description.setText("This credit can be used for in-app purchases.");
					break;
				}

			}

		}

		public int getItemCount() {
			// Counts the rows from the most recent build, including a single error or none row.
			return m_items.size();
		}

	}

}
