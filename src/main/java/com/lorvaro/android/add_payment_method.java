/*
 * Collects a card number, name, expiry and code for a new payment method, shows a brand icon as
 * the number is typed, and hands the fields to the activity's doAddPaymentMethod. Results reported
 * through recieveBroadcast are replayed on the UI thread into m_broadcastReceiver. That receiver
 * either navigates back, or, when the screen sits above order confirmation for a single-location
 * house account outside kiosk mode, attaches the new payment to the order and places it. The Done
 * and Cancel buttons stay unclickable for the first 500 ms after the view is built, and are made
 * clickable again after a failed add.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

public class add_payment_method extends Fragment
{
	private View m_view;
	private MainActivity m_activity;
	private Button m_buttonDone, m_buttonCancel;
	private EditText m_editCard, m_editName, m_editMonth, m_editYear, m_editCCV;

	/**
	 * May be called from any thread; the intent is handled on the UI thread because the receiver
	 * touches views and navigation. Nothing happens once the fragment is detached, since
	 * getActivity then returns null.
	 */
	public void recieveBroadcast(final Context context, final Intent intent)
	{
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
		{
            activity.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
        }
	}

	/**
	 * Reads a boolean "success" extra; on success an int "payment_id" may be read, and on failure
	 * the string "error" is shown.
	 */
	private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			m_activity.hideProgress();

			if (intent.getBooleanExtra("success",false))
			{
			    // This is the same condition that retitles the screen in onCreateView; only in
			    // this case is the new payment attached to the pending order.
			    if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_CONFIRMATION) && (m_activity.m_iHouseAccountSingleLocationID > 0) && !m_activity.m_bKioskMode)
                {
                    int iPaymentID = intent.getIntExtra("payment_id",-1);

                    // A missing extra yields -1, so an absent ID and a non-positive ID both take
                    // this error path.
                    if (iPaymentID <= 0)
                    {
                        enableControls(true);

                        m_activity.doError("There was an unexpected error adding this payment method to the order.  Please try again.",true);
                    }
                    else
                    {
                        // Order matters: the payment is set on the order, then this screen is
                        // left, then the order is placed.
                        m_activity.doSetOrderPayment(iPaymentID);
                        m_activity.m_nav.doNavigateUp();
                        m_activity.doPlaceOrder();
                    }
                }
                else
                {
                    m_activity.m_nav.doNavigateUp();
                }
			}
			else
			{
				enableControls(true);
				String strError = intent.getStringExtra("error");
                m_activity.doError(strError,true);
			}
		}
	};

    @Override
    public void onStop()
    {
        super.onStop();
    }

	@Override
	public void onStart()
	{
		super.onStart();

		// Restores m_activity if it is still null, because the receiver and click handlers
		// dereference it.
		if (m_activity == null)
			m_activity = (MainActivity) getActivity();
	}	

	/**
	 * Only the two buttons are toggled; the text fields stay editable throughout.
	 */
	private void enableControls(boolean bEnabled)
	{
		m_buttonCancel.setClickable(bEnabled);
		m_buttonDone.setClickable(bEnabled);
	}

	/**
	 * Builds a zero-padded format of width iLen (iLen 6 gives "%06d"), then tests every value from
	 * iStart to iEnd inclusive as a prefix. With 644..649 and width 3, "6451..." matches at 645.
	 * The loop runs once per value, so 622126..622925 formats up to 800 strings per call.
	 */
	private boolean startsWithNumbers(String strNumber, int iStart, int iEnd, int iLen)
	{
		String strFormat = String.format(Locale.US, "%%0%dd", iLen);

		for (int i=iStart; i<=iEnd; i++)
		{
			String strFind = String.format(strFormat, i);
			if (strNumber.startsWith(strFind))
				return true;
		}

		return false;
	}

	// 0 = Unknown
	// 1 = AmEx
	// 2 = VISA
	// 3 = MasterCard
	// 4 = Discover
	// 9 = Google pay
	//
	private int getCardType(String strNumber)
	{
		// Checks run top to bottom and the first match wins; prefixes are tested on the raw text,
		// so leading spaces or other characters give 0.
		if (strNumber.startsWith("4"))
        {
            return (2); // VISA
        }
		else if (strNumber.startsWith("34") || strNumber.startsWith("37"))
		{
            return (1); // AmEx
        }
		else if (strNumber.startsWith("6011") || strNumber.startsWith("65") || startsWithNumbers(strNumber, 622126, 622925, 6) || startsWithNumbers(strNumber,644,649,3))
        {
            return (4); // Discover
        }
		else if (startsWithNumbers(strNumber,50,55,2))
        {
            return (3); // MasterCard
        }

		return (0); // Unknown
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_activity = (MainActivity) getActivity();

		m_view = inflater.inflate(R.layout.fragment_add_payment_method, container, false);

		m_activity.setLayoutTheme(m_view,Color.TRANSPARENT);

		m_editCard = m_view.findViewById(R.id.number);
		m_editName = m_view.findViewById(R.id.name);
		m_editMonth = m_view.findViewById(R.id.expires_month);
		m_editYear = m_view.findViewById(R.id.expires_year);
		m_editCCV = m_view.findViewById(R.id.ccv);

		// Each field gets its own Drawable from the constant state rather than all five sharing
		// one instance.
		Drawable drawable = m_activity.m_themeEntryBubble;
		if (drawable != null)
		{
			Drawable.ConstantState constant = drawable.getConstantState();
			if (constant != null)
			{
				m_editName.setBackground(constant.newDrawable());
				m_editMonth.setBackground(constant.newDrawable());
				m_editYear.setBackground(constant.newDrawable());
				m_editCCV.setBackground(constant.newDrawable());
				m_editCard.setBackground(constant.newDrawable());
			}
		}

        // Runs after every edit, re-classifying the whole text and swapping the brand image; any
        // type without its own case falls back to the grid image through default.
        m_editCard.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                int iCardType = getCardType(s.toString());

				Drawable drawable;

				switch (iCardType)
				{
					default:
					case 0:
					{
						drawable = ContextCompat.getDrawable(m_activity, R.mipmap.cc_grid);
						break;
					}
					case 1:
					{
						drawable = ContextCompat.getDrawable(m_activity, R.mipmap.amex);
						break;
					}
					case 2:
					{
						drawable = ContextCompat.getDrawable(m_activity, R.mipmap.visa);
						break;
					}
					case 3:
					{
						drawable = ContextCompat.getDrawable(m_activity, R.mipmap.mc);
						break;
					}
					case 4:
					{
						drawable = ContextCompat.getDrawable(m_activity, R.mipmap.discover);
						break;
					}
					case 9:
					{
						drawable = ContextCompat.getDrawable(m_activity, R.mipmap.googlepay);
						break;
					}
				}

                ImageView imageView = m_view.findViewById(R.id.image);
                imageView.setImageDrawable(drawable);
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void  onTextChanged(CharSequence s, int start, int before, int count) {}
        });

		m_buttonDone = m_view.findViewById(R.id.done);
		m_buttonDone.setOnClickListener(v ->
		{
            // A click can still arrive after the fragment is detached, so it is ignored then.
            if (!isAdded() || (m_activity == null))
                return;

			String strName = m_editName.getText().toString();
			String strCard = m_editCard.getText().toString();
			String strMonth = m_editMonth.getText().toString();
			String strYear = m_editYear.getText().toString();
			String strCCV = m_editCCV.getText().toString();

			// Only the year is checked here; name, number, month and code are passed on as typed.
			int iYear;
			try
			{
				iYear = Integer.parseInt(strYear);
			}
			catch (NumberFormatException e)
			{
				m_activity.doError("Expiration year is invalid.",false);
				return;
			}

			// Short years are widened: "27" becomes 2027 and is accepted, "45" becomes 2045 and is
			// rejected, and "2019" becomes 4019 and is rejected. A year of 2020 or more is passed
			// unchanged.
			if (iYear < 2020)
			{
				iYear += 2000;

				if ((iYear < 2020) || (iYear > 2040))
				{
                    m_activity.doError("Expiration year is invalid.",false);
					return;
				} 

				// Replaces the typed text so a four-digit year is sent.
				strYear = String.format(Locale.US, "%d", iYear);
			}

			// The type is computed again from the final text rather than taken from the icon
			// shown.
			int iCardType = getCardType(strCard);

			m_activity.doAddPaymentMethod(iCardType,strName,strCard,strMonth,strYear,strCCV);
		});
		
		m_buttonCancel = m_view.findViewById(R.id.cancel);
		m_buttonCancel.setOnClickListener(v ->
		{
            if (isAdded() && (m_activity != null))
                m_activity.m_nav.doNavigateUp();
        });

		if (m_activity.m_nav.isViewInStack(NavManager.VIEW_ORDER_CONFIRMATION) && (m_activity.m_iHouseAccountSingleLocationID > 0) && !m_activity.m_bKioskMode)
        {
            TextView textView = m_view.findViewById(R.id.title);
            textView.setText("Manual Card Entry");
        }

		// Buttons start unclickable; the delayed runnable below turns them on.
		enableControls(false);

		// After 500 ms this re-enables the buttons, focuses the name field and asks for the soft
		// keyboard, reading m_view and m_activity from the fields at that time.
		new Handler(Looper.getMainLooper()).postDelayed(() ->
		{
			enableControls(true);

			EditText editText = m_view.findViewById(R.id.name);
			editText.requestFocus();

			InputMethodManager mgr = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr != null)
				mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		},500);

		return m_view;
	}
}
