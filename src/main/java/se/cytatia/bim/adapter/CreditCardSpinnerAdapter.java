/*
 * Binds a list of CreditCardInfo entries to spinner rows, filling each row's name, masked number
 * and a logo chosen from the card's type or name. getView delegates to GetMyView, which inflates
 * the row layout only for a fresh view and caches its child views in a ViewHolder kept as the
 * view's tag. The row at a fixed position also shows a header that separates saved cards from the
 * other options. getCount, getItem and getItemId read the list passed to the constructor.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

/**
 * This class is an alternative adapter for spinner view, showing the name, masked number and
 * logo of each payment option.
 */
public class CreditCardSpinnerAdapter extends ArrayAdapter<CreditCardInfo> {

    private Context context;
    private int resource;
    /**
     * This is the list handed to the superclass, and the overridden getters read from this field.
     */
    private List<CreditCardInfo> creditCardInfos;
    private LayoutInflater mInflater;

    public CreditCardSpinnerAdapter(Context context, int resource, int textViewResourceId,
            List<CreditCardInfo> creditCardInfos) {
        super(context, resource, textViewResourceId, creditCardInfos);
        this.context = context;
        this.resource = resource;
        this.creditCardInfos = creditCardInfos;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The divider position which separates stored credit cards with options. The row at this
     * position shows its header view.
     */
    private static final int SAVED_CARDS_DIVIDER_POSITION = 3;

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
        ViewHolder holder;
        // Only a fresh view is inflated and searched with findViewById. A recycled view reuses the
        // holder from its tag, so the tag has to be set whenever a view is created.
        if (convertView == null) {
            // The view is inflated with no parent, so the parent's layout parameters are not
            // applied here, and the parent argument is otherwise unused.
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
        // Each child view is null-checked, so a layout without one of these ids still binds the
        // rest.
        if (holder.name != null) {
            holder.name.setText(creditCardInfo.getName());
        }
        if (holder.number != null) {
            holder.number.setText(creditCardInfo.getCreditCardMaskedNumber());
            holder.number.setVisibility(View.VISIBLE);
        }
        // The header is set on every bind because views are recycled. With
        // SAVED_CARDS_DIVIDER_POSITION at 3, the fourth row shows it, and a recycled view moved to
        // any other row hides it again.
        if (position == SAVED_CARDS_DIVIDER_POSITION) {
            convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.header).setVisibility(View.GONE);
        }
        if (holder.cardImage != null) {
            holder.cardImage.setVisibility(View.VISIBLE);
            try {
                // Type matching here ignores case using the default locale, so "visa" and "Visa"
                // both become "VISA" and pick the Visa drawable.
                if (creditCardInfo.getCreditCardType().toUpperCase(Locale.getDefault())
                        .equals("VISA")) {
                    holder.cardImage.setImageResource(R.drawable.credit_card_type_visa);
                } else if (creditCardInfo.getCreditCardType().toUpperCase(Locale.getDefault())
                        .equals("MASTERCARD")) {
                    holder.cardImage.setImageResource(R.drawable.credit_card_type_mastercard);
                } else if (creditCardInfo.getName().equals(
                        context.getString(R.string.ticket_purchase_invoice_name))) {
                    // The invoice option is recognised by its display name equalling the
                    // R.string.ticket_purchase_invoice_name string, not by its type. Its logo gets
                    // a top padding of 9 dp converted to pixels.
                    holder.cardImage.setImageResource(R.drawable.invoice_klarna_black_logo);
                    holder.cardImage.setPadding(
                            holder.cardImage.getPaddingLeft(),
                            (int) GUIUtils.convertDpToPixel(9, getContext()),
                            holder.cardImage.getPaddingRight(),
                            holder.cardImage
                                    .getPaddingBottom());
                } else if (creditCardInfo.getCreditCardType().equals(
                        context.getString(R.string.swish))) {
                    // This branch compares the type to the R.string.swish string exactly, without
                    // upper-casing, and sets 4 dp of right padding.
                    holder.cardImage.setImageResource(R.drawable.swish_logo_primary_idshape_big);
                    holder.cardImage.setPadding(
                            holder.cardImage.getPaddingLeft(),
                            holder.cardImage.getPaddingTop(),
                            (int) GUIUtils.convertDpToPixel(4, getContext()),
                            holder.cardImage.getPaddingBottom());
                } else {
                    // Any type that matches none of the branches above falls back to the generic
                    // card drawable.
                    holder.cardImage.setImageResource(R.drawable.credit_card_new);
                }

            } catch (Exception e) {
                // This is reached if a lookup above throws, for example when a null card type
                // makes toUpperCase fail. The exception is reported, the stored card table is
                // cleared and the PIN preference is reset to the default string. The row is still
                // returned with whatever image it already had.
                AnalyticsTracker.getInstance().reportException(e);
                CreditCardHandler.getInstance(context).deleteAllCreditCardInfoTable();
                PrefUtil.setAutheticationPinCode(context,
                        context.getString(R.string.default_pref_string));
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return creditCardInfos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getDropDownView is not overridden, so dropdown rows come from ArrayAdapter's default
        // handling rather than from GetMyView.
        return GetMyView(position, convertView, parent, resource);
    }

    @Override
    public CreditCardInfo getItem(int position) {
        return creditCardInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when its position changes.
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
