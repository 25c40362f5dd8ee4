package com.lorvaro.android;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * Holder for an order line with a fee or credit. Amounts use Locale.US, so the decimal separator
 * is always ".".
 */
public class FragmentCellOrderCreditFee extends RecyclerView.ViewHolder {
    private final View m_view;

    FragmentCellOrderCreditFee(@NonNull View view )
    {
        super( view );
        m_view = view;
    }

    /**
     * A positive balance is shown after the title. For example, ("Service", 0.5) gives "Service
     * ($0.50)". isDiscount adds a leading minus to value. For example, 2 gives "-$2.00".
     */
    public void setText( String title, double balance, double value, boolean isDiscount )
    {
        // set the label
        TextView label = m_view.findViewById( R.id.text );
        if ( balance > 0.00 )
        {
            label.setText( String.format( Locale.US,"%s ($%.2f)", title, balance ) );
        }
        else
        {
            label.setText( title );
        }

        // set the price
        TextView price = m_view.findViewById( R.id.value );
        if ( isDiscount )
            price.setText( String.format( Locale.US, "-$%.2f", value ) );
        else
            price.setText( String.format( Locale.US,"$%.2f", value ) );
    }

    public void setImage( Bitmap bm )
    {
        ImageView image = m_view.findViewById( R.id.image );
        image.setImageBitmap( bm );
    }

    public void setPrice( double price )
    {
        // set the new text
        TextView textInfo = m_view.findViewById( R.id.price );
        textInfo.setText( String.format( Locale.US,"$%.2f", price ) );
    }

    View getCellView()
    {
        return m_view;
    }
}
