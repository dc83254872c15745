package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;

/**
 * This class is an alternative adapter for spinner view, showing the name, masked number and
 * card logo of each credit card.
 */
public class CreditCardListAdapter2 extends ArrayAdapter<CreditCardInfo> {

    private Context context;
    private int resource;
    private List<CreditCardInfo> creditCardInfos;
    private LayoutInflater mInflater;

    /**
     * Keeps its own reference to the passed list. getCount, getItem and GetMyView all read this
     * list, so rows always reflect its current contents.
     */
    public CreditCardListAdapter2(Context context, int resource, int textViewResourceId,
            List<CreditCardInfo> creditCardInfos) {
        super(context, resource, textViewResourceId, creditCardInfos);
        this.context = context;
        this.resource = resource;
        this.creditCardInfos = creditCardInfos;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Method GetMyView is used to retrieve current cached view and updating it to the correct
     * layout.
     * 
     * @param position the position
     * @param convertView the converting view
     * @param parent the parent view
     * @param layoutId the layout id
     * @return the my view
     */
    private View GetMyView(int position, View convertView, ViewGroup parent, int layoutId) {
        // A recycled convertView is assumed to carry the ViewHolder set when it was inflated, so
        // every row must come from this method.
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout params on the row's root element are not
            // applied.
            convertView = mInflater.inflate(layoutId, null);
            holder = new ViewHolder();
            holder.name =
                    (TextView) convertView.findViewById(R.id.ticket_purchase_credit_card_row_name);
            holder.number =
                    (TextView) convertView
                            .findViewById(R.id.ticket_purchase_credit_card_row_number);
            holder.cardImage =
                    (ImageView) convertView.findViewById(R.id.ticket_purchase_credit_card_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CreditCardInfo creditCardInfo = creditCardInfos.get(position);
        // Name and number views are optional in the row layout; a layout without them still shows
        // the logo.
        if (holder.name != null) {
            holder.name.setText(creditCardInfo.getName());
        }
        if (holder.number != null) {
            holder.number.setText(creditCardInfo.getCreditCardMaskedNumber());
            holder.number.setVisibility(View.VISIBLE);
        }
        if (holder.cardImage != null) {
            holder.cardImage.setVisibility(View.VISIBLE);
            // The match is exact and case-sensitive. Only "Visa" and "MasterCard" get their own
            // logos; any other value, e.g. "VISA", gets the generic card image. A null type throws
            // here.
            if (creditCardInfo.getCreditCardType().equals("Visa")) {
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.credit_card_type_visa));
            } else if (creditCardInfo.getCreditCardType().equals("MasterCard")) {
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.credit_card_type_mastercard));
            } else {
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.credit_card_new));
            }

        }
        return convertView;
    }

    @Override
    public int getCount() {
        // The count comes from the list given to the constructor, not from items added through
        // ArrayAdapter methods.
        return creditCardInfos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return GetMyView(position, convertView, parent, resource);
    }

    @Override
    public CreditCardInfo getItem(int position) {
        return creditCardInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list order changes.
        return position;
    }

    /**
     * Caches the views of a row.
     */
    static class ViewHolder {

        /**
         * Holds the name view for the current row.
         */
        TextView name;

        /**
         * Holds the number view for the current row.
         */
        TextView number;

        /**
         * Image view showing company's logo.
         */
        ImageView cardImage;
    }
}
