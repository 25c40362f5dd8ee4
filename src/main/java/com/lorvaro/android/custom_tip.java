/*
 * Lets the user key in a custom tip on an on-screen keypad and passes the amount to the activity's
 * setCustomTip. Digit and decimal presses go through addDigit, which appends to m_strAmount,
 * re-parses it into m_dAmount and refreshes the dollar display; clearDigits resets the same state.
 * The flags and counters limit input to one decimal point and at most two decimal digits, and
 * updateDigitButtons mirrors them in the keypad's look. Every keypad button starts unclickable and
 * becomes clickable 500 ms after the view is created.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class custom_tip extends Fragment
{
	private View m_view;
	/**
	 * Parsed value of m_strAmount; this is what OK submits.
	 */
	private double m_dAmount;
	private MainActivity m_activity;
	/**
	 * Set once a '.' has been accepted; later '.' presses are ignored.
	 */
	private boolean m_bDecimal = false;
	/**
	 * Digits after the point, kept between 0 and 2.
	 */
	private int m_iDecimalDigits = 0;
	/**
	 * Digits before the point; only tested for zero, so whole-dollar length is not limited.
	 */
	private int m_iDigits = 0;
	/**
	 * Created in onCreateView, so addDigit and clearDigits need the view built first.
	 */
	private StringBuilder m_strAmount;

	private Button m_buttonZero, m_buttonOne, m_buttonTwo, m_buttonThree, m_buttonFour;
	private Button m_buttonFive, m_buttonSix, m_buttonSeven, m_buttonEight, m_buttonNine;
	private Button m_buttonDecimal, m_buttonClear, m_buttonAmount;
	private Button m_buttonOK, m_buttonCancel;

	public custom_tip()
	{
		m_dAmount = 0;
	}

	/**
	 * The amount display is left out; it is made unclickable once in onCreateView.
	 */
	private void enableControls(boolean bEnabled)
	{
		m_buttonZero.setClickable(bEnabled);
		m_buttonOne.setClickable(bEnabled);
		m_buttonTwo.setClickable(bEnabled);
		m_buttonThree.setClickable(bEnabled);
		m_buttonFour.setClickable(bEnabled);
		m_buttonFive.setClickable(bEnabled);
		m_buttonSix.setClickable(bEnabled);
		m_buttonSeven.setClickable(bEnabled);
		m_buttonEight.setClickable(bEnabled);
		m_buttonNine.setClickable(bEnabled);
		m_buttonClear.setClickable(bEnabled);
		m_buttonDecimal.setClickable(bEnabled);

		m_buttonOK.setClickable(bEnabled);
		m_buttonCancel.setClickable(bEnabled);
	}

	/**
	 * Trace: 1, 2, '.', 5 gives "12.5" and shows $12.50. A second '.' or a third decimal digit
	 * returns with no change. Leading zeros stay in the text, so "005" parses to 5.
	 */
	private void addDigit(char ch)
	{
		if (ch == '.')
		{
			if (m_bDecimal)
				return;

			// A '.' typed first becomes "0.", which parses to 0.0; the added zero is not counted
			// in m_iDigits.
			if (m_iDigits == 0)
				m_strAmount.append('0');

			m_bDecimal = true;
		}
		else
		{
			if (m_bDecimal)
			{
				if (m_iDecimalDigits == 2)
					return;

				m_iDecimalDigits++;
			}
			else
			{
				m_iDigits++;
			}
		}

		m_strAmount.append(ch);
		m_dAmount = Double.parseDouble(m_strAmount.toString());
		m_buttonAmount.setText(String.format(Locale.US,"$%.2f",m_dAmount));

		updateDigitButtons();
	}

	private void updateDigitButtons()
	{
		// The decimal key is highlighted while more decimal digits can still be typed.
		if (m_bDecimal && (m_iDecimalDigits < 2))
		{
			m_buttonDecimal.setBackground(m_activity.m_themeGroupButtonSelected);
			m_buttonDecimal.setTextColor(m_activity.getThemeColor(R.color.colorGroupButtonTextSelected));
		}
		else
		{
			m_buttonDecimal.setBackground(m_activity.m_themeGroupButton);
			m_buttonDecimal.setTextColor(m_activity.getThemeColor(R.color.colorGroupButtonText));
		}

		float fAlpha;
		
		// Dimming is only visual; the keys stay clickable and addDigit itself rejects further
		// digits.
		if (m_iDecimalDigits >= 2)
			fAlpha = 0.5f;
		else
			fAlpha = 1.0f;

		m_buttonZero.setAlpha(fAlpha);
		m_buttonOne.setAlpha(fAlpha);
		m_buttonTwo.setAlpha(fAlpha);
		m_buttonThree.setAlpha(fAlpha);
		m_buttonFour.setAlpha(fAlpha);
		m_buttonFive.setAlpha(fAlpha);
		m_buttonSix.setAlpha(fAlpha);
		m_buttonSeven.setAlpha(fAlpha);
		m_buttonEight.setAlpha(fAlpha);
		m_buttonNine.setAlpha(fAlpha);
		m_buttonDecimal.setAlpha(fAlpha);
	}

	private void clearDigits()
	{
		m_bDecimal = false;
		m_strAmount.setLength(0);
		m_iDecimalDigits = 0;
		m_iDigits = 0;
		m_buttonAmount.setText("$0.00");
		m_dAmount = 0;

		updateDigitButtons();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_view = inflater.inflate(R.layout.fragment_custom_tip, container, false);
		m_activity = (MainActivity) getActivity();
		if (m_activity != null)
			m_activity.setLayoutTheme(m_view, Color.TRANSPARENT);

		m_strAmount = new StringBuilder();

        TextView tv = m_view.findViewById(R.id.item_total);
        double dFullPriceItemTotal = m_activity.m_oOrder.optDouble("full_price_item_total");
        double dItemTotal = m_activity.m_oOrder.optDouble("item_total");
        // When the discounted item_total differs, the pre-discount total is shown with a note.
        if (dFullPriceItemTotal != dItemTotal)
            tv.setText(String.format(Locale.US, "Item Total: $%.2f\n(before discounts)", dFullPriceItemTotal));
        else
            tv.setText(String.format(Locale.US, "Item Total: $%.2f", dFullPriceItemTotal));

		m_buttonAmount = m_view.findViewById(R.id.tip);
		m_buttonAmount.setClickable(false);

		// The display gets its own copy of the theme drawable, built from its constant state.
		Drawable drawable = m_activity.m_themeGroupButton;
		if (drawable != null)
		{
			Drawable.ConstantState constant = drawable.getConstantState();
			if (constant != null)
			{
				m_buttonAmount.setBackground(constant.newDrawable());
			}
		}

		m_buttonZero = m_view.findViewById(R.id.zero);
		m_buttonZero.setOnClickListener(view -> addDigit('0'));

		m_buttonOne = m_view.findViewById(R.id.one);
		m_buttonOne.setOnClickListener(view -> addDigit('1'));

		m_buttonTwo = m_view.findViewById(R.id.two);
		m_buttonTwo.setOnClickListener(view -> addDigit('2'));

		m_buttonThree = m_view.findViewById(R.id.three);
		m_buttonThree.setOnClickListener(view -> addDigit('3'));

		m_buttonFour = m_view.findViewById(R.id.four);
		m_buttonFour.setOnClickListener(view -> addDigit('4'));

		m_buttonFive = m_view.findViewById(R.id.five);
		m_buttonFive.setOnClickListener(view -> addDigit('5'));

		m_buttonSix = m_view.findViewById(R.id.six);
		m_buttonSix.setOnClickListener(view -> addDigit('6'));

		m_buttonSeven = m_view.findViewById(R.id.seven);
		m_buttonSeven.setOnClickListener(view -> addDigit('7'));

		m_buttonEight = m_view.findViewById(R.id.eight);
		m_buttonEight.setOnClickListener(view -> addDigit('8'));

		m_buttonNine = m_view.findViewById(R.id.nine);
		m_buttonNine.setOnClickListener(view -> addDigit('9'));

		m_buttonDecimal = m_view.findViewById(R.id.decimal);
		m_buttonDecimal.setOnClickListener(view -> addDigit('.'));

		m_buttonClear = m_view.findViewById(R.id.clear);
		m_buttonClear.setOnClickListener(view -> clearDigits());

		m_buttonOK = m_view.findViewById(R.id.ok);
        // Listeners are attached only when the layout provides these buttons.
        if (m_buttonOK != null)
    		m_buttonOK.setOnClickListener(v ->
    		{
    			// Disabling first means repeated taps cannot submit the tip twice; nothing here
    			// re-enables the controls.
    			enableControls(false);
    
                if (!isAdded() || (m_activity == null))
                    return;
    
    			m_activity.setCustomTip(m_dAmount);
    		});
		
		m_buttonCancel = m_view.findViewById(R.id.cancel);
        if (m_buttonCancel != null)
    		m_buttonCancel.setOnClickListener(v ->
    		{
    			enableControls(false);
    
                if (!isAdded() || (m_activity == null))
                    return;
    
    			m_activity.m_nav.doNavigateUp();
    		});

		enableControls(false);

		// Same 500 ms delay before the keypad accepts taps.
		new Handler(Looper.getMainLooper()).postDelayed(() -> enableControls(true),500);

		return m_view;
	}
}
