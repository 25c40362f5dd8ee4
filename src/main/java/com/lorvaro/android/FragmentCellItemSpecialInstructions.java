/*
 * Binds the special-instructions row: a caption and an editable text field prefilled with the
 * saved value.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellItemSpecialInstructions extends RecyclerView.ViewHolder
{
	private final View m_view ;

	FragmentCellItemSpecialInstructions(View view)
	{
		super(view) ;

		m_view = view ;
	}

	public void setText(String caption, String value)
	{
		TextView itemCaption = m_view.findViewById(R.id.text) ;
		itemCaption.setText(caption) ;


		// An empty value is replaced with null, so the field starts empty and the hint set below
		// appears.
		if (value.length() == 0)
		{
			value = null ;
		}

		EditText instructionsValue = m_view.findViewById(R.id.value) ;
		instructionsValue.setText(value) ;
		instructionsValue.setHint("Enter special instructions here") ;
	}

	View getCellView()
	{
		return m_view ;
	}
}
