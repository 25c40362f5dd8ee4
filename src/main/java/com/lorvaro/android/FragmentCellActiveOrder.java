/*
 * Binds one active order row. setData reads the order JSON, its location JSON and a logo bitmap,
 * and fills in a four-step progress track, the order number and times, the navigate and dial
 * buttons, a styled list of items, and the store's name, address and logo. The navigate and dial
 * buttons call doNavigate and doDial with the location's id. Those methods fetch the location
 * again through MainActivity.getLocation before starting a maps or dialer activity, and they
 * report missing data through doError. Colors come from the activity's theme and text sizes from
 * scalable sp dimensions.
 */
package com.lorvaro.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCellActiveOrder extends RecyclerView.ViewHolder
{
    /**
     * Row root view used for every findViewById lookup.
     */
    private final View m_view;
    /**
     * Supplies theme colors, resources, location lookups, error display and activity starts.
     */
    private final MainActivity m_activity;

    FragmentCellActiveOrder(View view, MainActivity activity)
    {
        super(view);

        m_view = view;
        m_activity = activity;
    }

    /**
     * Treats an x of 0 as missing coordinates and passes x then y as the query pair, so x 40.5 and
     * y -74.2 give "google.navigation:q=40.500000,-74.200000". An unknown location id returns
     * without any message.
     */
    public void doNavigate(int location_id)
    {
        JSONObject jsonLocation = m_activity.getLocation(location_id);
        if(jsonLocation != null)
        {
            double x_loc = jsonLocation.optDouble("x", 0);
            double y_loc = jsonLocation.optDouble("y", 0);
            if(x_loc != 0) {
                Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", x_loc, y_loc));
                Intent intentNavi = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Setting the package limits the intent to that maps app rather than letting any
                // map handler answer it.
                intentNavi.setPackage("com.google.android.apps.maps");
                m_activity.startActivity(intentNavi);
            } else {
                m_activity.doError("GPS coordinates aren't available at this time.", false);
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user. An empty phone field shows an error, and an unknown id does nothing.
     */
    private void doDial(int location_id)
    {
        JSONObject jsonLocation = m_activity.getLocation(location_id);
        if(jsonLocation != null)
        {
            String phone_number = jsonLocation.optString("phone");
            if(phone_number.length() > 0)
            {
                Uri dialUri = Uri.parse(String.format(Locale.US, "tel:%s", phone_number));
                // Use the Phone app to handle this
                Intent intentDial = new Intent(Intent.ACTION_DIAL, dialUri);
                m_activity.startActivity(intentDial);
            } else {
                m_activity.doError("Phone calls are not accepted at this time.", false);
            }
        }
    }

	public void setData(final JSONObject order, final JSONObject location, final Bitmap storeLogo)
    {
        final TextView tvOrderText = m_view.findViewById(R.id.sent_text);
        final TextView tvAcceptText = m_view.findViewById(R.id.rec_text);
        final TextView tvPreppingText = m_view.findViewById(R.id.started_text);
        final TextView tvReadyText = m_view.findViewById(R.id.ready_text);

        final ImageView imgOrder = m_view.findViewById(R.id.sent_image);
        final ImageView imgAccept = m_view.findViewById(R.id.rec_image);
        final ImageView imgPrepping = m_view.findViewById(R.id.started_image);
        final ImageView imgReady = m_view.findViewById(R.id.ready_image);

        // Declared final with no value so the compiler checks that every switch branch assigns it
        // exactly once.
        final boolean can_cancel;

        // Order types 1 and 5 relabel the final step as Delivery; every other type shows Ready.
        int order_type = order.optInt("order_type", 0);
        if (order_type == 1
        ||  order_type == 5)
        {
            tvReadyText.setText("Delivery");
        } else {
            tvReadyText.setText("Ready");
        }

        // Status 0 to 3 picks the current step: that step's label gets the strong color, its image
        // and every earlier image turn green, and later images turn grey. Only statuses 0 and 1
        // allow cancelling; any other status sets no step views and disallows it.
        int order_status = order.optInt("status", 0);
        switch (order_status)
        {
            default:
            {
                can_cancel = false;
                break;
            }

            case 0:
            {
                can_cancel = true;

                tvOrderText.setTextColor(m_activity.getThemeColor(R.color.colorCardTextStrong));
                tvAcceptText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvPreppingText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvReadyText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));

                imgOrder.setImageResource(R.mipmap.green_progress);
                imgAccept.setImageResource(R.mipmap.grey_progress);
                imgPrepping.setImageResource(R.mipmap.grey_progress);
                imgReady.setImageResource(R.mipmap.grey_progress);
                break;
            }

            case 1:
            {
                can_cancel = true;

                tvOrderText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvAcceptText.setTextColor(m_activity.getThemeColor(R.color.colorCardTextStrong));
                tvPreppingText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvReadyText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));

                imgOrder.setImageResource(R.mipmap.green_progress);
                imgAccept.setImageResource(R.mipmap.green_progress);
                imgPrepping.setImageResource(R.mipmap.grey_progress);
                imgReady.setImageResource(R.mipmap.grey_progress);
                break;
            }

            case 2:
            {
                can_cancel = false;

                tvOrderText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvAcceptText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvPreppingText.setTextColor(m_activity.getThemeColor(R.color.colorCardTextStrong));
                tvReadyText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));

                imgOrder.setImageResource(R.mipmap.green_progress);
                imgAccept.setImageResource(R.mipmap.green_progress);
                imgPrepping.setImageResource(R.mipmap.green_progress);
                imgReady.setImageResource(R.mipmap.grey_progress);
                break;
            }

            case 3:
            {
                can_cancel = false;

                tvOrderText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvAcceptText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvPreppingText.setTextColor(m_activity.getThemeColor(R.color.colorCardText));
                tvReadyText.setTextColor(m_activity.getThemeColor(R.color.colorCardTextStrong));

				imgOrder.setImageResource(R.mipmap.green_progress);
				imgAccept.setImageResource(R.mipmap.green_progress);
				imgPrepping.setImageResource(R.mipmap.green_progress);
				imgReady.setImageResource(R.mipmap.green_progress);
                break;
            }
        }

        // Missing dates fall back in turn: order_date falls back to the current time from
        // Helpers.getTimeSQL, and status_date falls back to the order date.
        String status_message = order.optString("status_message", "");
        String order_time = order.optString("order_date", Helpers.getTimeSQL(false));
        String status_time = order.optString("status_date", order_time);
        ((TextView)m_view.findViewById(R.id.status_time)).setText(String.format(Locale.US, "Order status updated at %s", Helpers.SQLdatetimeStringToTimeDisplayString(status_time)));

        // The id is zero-padded to six digits after a literal 1, so id 42 shows "Order #1000042"
        // and id 1234567 shows "Order #11234567".
        int this_order_id = order.optInt("id", 0);
        ((TextView)m_view.findViewById(R.id.order)).setText(String.format(Locale.US, "Order #1%06d", this_order_id));

        ((TextView)m_view.findViewById(R.id.order_date)).setText(Helpers.SQLdatetimeStringToRelativeDate(order_time, true, false, false, true));

        //noinspection ConstantConditions
        if( ! can_cancel )
        {
            // Only the alpha changes here; this method attaches no handler to the cancel area.
            m_view.findViewById(R.id.cancel_layout).setAlpha(0.25f);
        } else {
            m_view.findViewById(R.id.cancel_layout).setAlpha(1.0f);
        }

        Button btnNavigate = m_view.findViewById(R.id.navigate);
        RelativeLayout layoutNavigate = m_view.findViewById(R.id.navigate_layout);

		double x_loc = 0;

        //noinspection ConstantConditions
        if( location != null ) 
        {
            // The listener captures location and reads its id when clicked; a missing id becomes
            // -1 for getLocation.
            btnNavigate.setOnClickListener(v -> doNavigate(location.optInt("id", -1)));
			x_loc = location.optDouble("x", 0);
        }

        // setOnClickListener also makes a view clickable, so clickability is set after the
        // listener to keep the button disabled when x is 0 or there is no location.
        if(x_loc == 0) 
        {
			btnNavigate.setClickable(false);
			layoutNavigate.setAlpha(0.25f);
        } else {
			btnNavigate.setClickable(true);
			layoutNavigate.setAlpha(1.0f);
        }

        Button btnDial = m_view.findViewById(R.id.dial);
        RelativeLayout layoutDial = m_view.findViewById(R.id.dial_layout);

        String phone_number = null;

        //noinspection ConstantConditions
        if( location != null )
        {
            // An empty phone string becomes null, so the single null check below decides whether
            // dialing is enabled.
            phone_number = location.optString("phone");
            if (phone_number.length() == 0) {
                phone_number = null;
            }

            btnDial.setOnClickListener(v -> doDial(location.optInt("id", -1)));
        }

        if (phone_number == null) {
            btnDial.setClickable(false);
            layoutDial.setAlpha(0.25f);
        } else {
            btnDial.setClickable(true);
            layoutDial.setAlpha(1.0f);
        }

        ColorStateList formatStrong = new ColorStateList(new int[][]{new int[]{}},
                                                         new int[] {m_activity.getThemeColor(R.color.colorCardTextStrong)});
        ColorStateList formatSubtle = new ColorStateList(new int[][]{new int[]{}},
                                                         new int[] {m_activity.getThemeColor(R.color.colorCardTextSubtleColor)});

        int cardNameSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
        int cardOptionSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._9ssp);

        SpannableStringBuilder order_details = new SpannableStringBuilder();
        int start,end;

		String order_method = null;
		String when_order = "";
		// The method heading is built only for statuses 0 to 3.
		if ((order_status == 0) || (order_status == 1) || (order_status == 2) || (order_status == 3))
		{
			String pickup_time = order.optString("pickup_time");

			int pickupType = order.optInt("pickup_type", -1);
			// Pickup types 1, 9 and 11 count as immediate; any other type, including a missing one
			// read as -1, gets a day and time suffix.
			boolean is_now = (pickupType == 1) || (pickupType == 9) || (pickupType == 11);
			if (!is_now)
			{
				String suffix;
				// m_iOrderAdvanceDay picks the day word: 0 gives "today", 1 gives "tomorrow", and
				// any other value gives a weekday name from getDayOfWeekForOrderDay.
				if (m_activity.m_iOrderAdvanceDay == 0) {
					suffix = "today";
				} else if (m_activity.m_iOrderAdvanceDay == 1) {
					suffix = "tomorrow";
				} else {
					suffix = m_activity.getDayOfWeekForOrderDay(m_activity.m_iOrderAdvanceDay,false);
				}

				when_order = String.format(Locale.US, ", %s at about %s", suffix, Helpers.SQLDatetimeStringToTimeDisplayString(pickup_time));
			}

            // Types absent from this switch leave order_method null, so the heading and any
            // computed suffix are both dropped.
            switch (pickupType)
			{
				case 0:
				case 1:
				case 2:
					order_method = "Order for pickup";
					break;

				case 3:
				case 4:
				case 13:
				case 14:
					order_method = "Order for delivery";
					break;

				case 15:
					order_method = "Order for shipping";
					break;

				case 8:
				case 9:
				case 10:
					order_method = "Curbside takeaway";
					break;

				case 11:
				{
					// A non-empty dine_choice is shown in parentheses after Dine-In.
					String dine_choice = order.optString("dine_choice");
					if (dine_choice.length() > 0) {
						order_method = String.format(Locale.US, "Order for Dine-In (%s)", dine_choice);
					} else {
						order_method = "Order for Dine-In";
					}
					break;
				}
				default:
					break;
			}

			// Example: pickup type 0 with advance day 1 yields "Order for pickup, tomorrow at
			// about " followed by the display form of pickup_time.
			if (order_method != null && when_order.length() > 0)
			{
				order_method += when_order;
			}
        }

        if(order_method != null)
        {
            ColorStateList formatRegular = new ColorStateList(new int[][]{new int[]{}},
                                                              new int[] { m_activity.getThemeColor(R.color.colorCardText)});

            int cardBodySize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
            start = order_details.length();
            order_details.append(order_method);
            // The two line breaks sit inside the bold span and separate the heading from the item
            // list.
            order_details.append("\r\n\r\n");
            end = order_details.length();
            order_details.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, cardBodySize, formatRegular, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        JSONArray jsonArray = order.optJSONArray("items");
        if(jsonArray != null)
        {
            // first_time keeps the line break off the first printed item, and null entries are
            // skipped without changing it. For example, quantity 2 "Latte" followed by a "Muffin"
            // with no quantity gives "(2) Latte\r\n(1) Muffin".
            boolean first_time = true;

            for(int io=0;io<jsonArray.length();io++)
            {
                JSONObject jsonItem = jsonArray.optJSONObject(io);
                if(jsonItem != null)
                {
					int qty = jsonItem.optInt("quantity", 1);
                    String name = jsonItem.optString("name", "Unknown Item");
                    String description = jsonItem.optString("description");

                    start = order_details.length();
                    order_details.append(String.format(Locale.US, first_time ? "(%d) %s" : "\r\n(%d) %s", qty, name));
                    end = order_details.length();
                    order_details.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, cardNameSize, formatStrong, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The description span starts at its line break, so the break also takes the
                    // smaller italic size.
                    if(description.length() > 0) {
                        start = order_details.length();
                        order_details.append("\r\n");
                        order_details.append(description);
                        end = order_details.length();
                        order_details.setSpan(new TextAppearanceSpan(null, Typeface.ITALIC, cardOptionSize, formatSubtle, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    first_time = false;
                }
            }
        }

        // A status message goes last, after a blank line, in italic body color.
        if(status_message.length() > 0)
        {
            start = order_details.length();
            int cardBodySize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp);

            ColorStateList formatRegular = new ColorStateList(new int[][]{new int[]{}},
                                                              new int[] { m_activity.getThemeColor(R.color.colorCardText)});

            order_details.append("\r\n\r\n");
            order_details.append(status_message);
            end = order_details.length();

            order_details.setSpan(new TextAppearanceSpan(null, Typeface.ITALIC, cardBodySize, formatRegular, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ((TextView)m_view.findViewById(R.id.order_details)).setText(order_details, TextView.BufferType.SPANNABLE);

        ColorStateList formatTitle = new ColorStateList(new int[][]{new int[]{}},
                                                        new int[] { m_activity.getThemeColor(R.color.colorCardTextStrong)});
        ColorStateList formatBody = new ColorStateList(new int[][]{new int[]{}},
                                                       new int[] { m_activity.getThemeColor(R.color.colorCardText)});

        StringBuilder string_address = new StringBuilder();

        //noinspection ConstantConditions
        if( location != null )
        {
            String location_name = location.optString("name", "Unknown Location");
			String address = location.optString("address1");
			String address2 = location.optString("address2");
			String city = location.optString("city");
			String state = location.optString("state");

            // Each address line starts a new line after the name, while city and state follow with
            // commas on the same line. For example, address1 "12 Main St", city "Springfield" and
            // state "IL" give "\r\n12 Main St, Springfield, IL", while a city alone gives ",
            // Springfield" right after the name.
            if (address.length() > 0) {
                string_address.append("\r\n").append(address);
                if (address2.length() > 0) {
                    string_address.append(" ").append(address2);
                }
            } else if (address2.length() > 0) {
                string_address.append("\r\n").append(address2);
            }

            if (city.length() > 0 && state.length() > 0) {
                string_address.append(", ").append(city).append(", ").append(state);
            } else if (city.length() > 0) {
                string_address.append(", ").append(city);
            } else if (state.length() > 0) {
                string_address.append(", ").append(state);
            }

			String string_address_str = string_address.toString();

            int cardTitleSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
            int cardBodySize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);

            SpannableStringBuilder address_to_show = new SpannableStringBuilder();

            start = address_to_show.length();
            address_to_show.append(location_name);
            end = address_to_show.length();
            address_to_show.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, cardTitleSize, formatTitle, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Typeface.create with a weight needs API 28. The span covers only the name, because
			// the address is appended afterwards.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Set to a little fake bold on P+
				address_to_show.setSpan(new TypefaceSpan(Typeface.create(Typeface.SANS_SERIF, 500, false)), 0, address_to_show.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			start = address_to_show.length();
			address_to_show.append(string_address_str);
			end = address_to_show.length();
			address_to_show.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, cardBodySize, formatBody, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView)m_view.findViewById(R.id.store)).setText(address_to_show, TextView.BufferType.SPANNABLE);
        } else {
			((TextView)m_view.findViewById(R.id.store)).setText( "Info needs updating." );
        }

        ((ImageView)m_view.findViewById(R.id.image)).setImageBitmap(storeLogo);
    }

    /**
     * Returns the row's root view as given to the constructor.
     */
    public View getView() {
        return m_view;
    }
}
