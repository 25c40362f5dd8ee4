/*
 * Holds the image row of an item view. setImage puts the given bitmap into the row's image view
 * and replaces whatever an earlier bind showed.
 */
package com.lorvaro.android;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class FragmentCellItemImage extends RecyclerView.ViewHolder
{
	private final View m_view ;

	FragmentCellItemImage(View view)
	{
		super(view) ;

		m_view = view ;
	}

	public void setImage(Bitmap bitmap)
	{
		ImageView image_value = m_view.findViewById(R.id.image) ;
		image_value.setImageBitmap(bitmap) ;
	}
}
