/*
 * Binds the order-totals row by writing nine money amounts as "$%.2f" text in Locale.US. The
 * delivery or shipping fee, credits and balance rows are hidden, label and value together, when
 * their amount is zero or negative. The total is shown as passed in and is not computed here.
 */
package com.lorvaro.android;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class FragmentCellOrderTotals extends RecyclerView.ViewHolder
{
    private final View m_view;

    FragmentCellOrderTotals(View v)
    {
        super(v);

        m_view = v;
    }

    public void setText(double dItemTotals, double dSalesTax, double dTipAmount, double dFeeAmount, double dDeliveryFee,
                        double dTotal, double dCredits, double dBalance, double dShippingFee)
    {
        ((TextView)m_view.findViewById(R.id.item_total)).setText(String.format(Locale.US, "$%.2f", dItemTotals));

        TextView label = m_view.findViewById(R.id.label_delivery_fee);
        TextView text = m_view.findViewById(R.id.delivery_fee);
        // A positive shipping fee wins over the delivery fee for both the label and the value:
        // delivery 3 and shipping 5 show "Shipping Fee" "$5.00".
        if (dDeliveryFee <= 0 && dShippingFee <= 0)
        {
            label.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
        else
        {
            label.setText((dShippingFee > 0) ? "Shipping Fee" : "Delivery Fee");
            label.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        }
        // The value is written even when the row is hidden, so it is current if the row is shown
        // later.
        text.setText(String.format(Locale.US, "$%.2f", ((dShippingFee > 0) ? dShippingFee : dDeliveryFee)));

        ((TextView)m_view.findViewById(R.id.sales_tax)).setText(String.format(Locale.US, "$%.2f", dSalesTax));
        ((TextView)m_view.findViewById(R.id.tip)).setText(String.format(Locale.US, "$%.2f", dTipAmount));
        ((TextView)m_view.findViewById(R.id.fee)).setText(String.format(Locale.US, "$%.2f", dFeeAmount));

        label = m_view.findViewById(R.id.label_credits);
        text = m_view.findViewById(R.id.credits);
        if (dCredits <= 0)
        {
            label.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
        else
        {
            label.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // Credits arrive as a positive amount and get a leading minus sign here: 2.5 shows
            // "-$2.50".
            text.setText(String.format(Locale.US, "-$%.2f", dCredits));
        }

        label = m_view.findViewById(R.id.label_balance);
        text = m_view.findViewById(R.id.balance);
        if (dBalance <= 0)
        {
            label.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
        else
        {
            label.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // The balance is shown as a deduction in the same way: 10 shows "-$10.00".
            text.setText(String.format(Locale.US, "-$%.2f", dBalance));
        }

        ((TextView)m_view.findViewById(R.id.total)).setText(String.format(Locale.US, "$%.2f", dTotal));
    }

    View getCellView()
    { return m_view; }
}
