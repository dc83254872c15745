/*
 * Shows one row per ticket type with its name, short description, chosen count, icon and decrease
 * and increase buttons. Clicks are forwarded to the OnTicketPurchaseListener with the row
 * position, and the adapter itself never changes the counts. Button states are computed at bind
 * time: decrease needs a positive count for that type, and increase needs the total over all types
 * to stay below maxItems, which setMaxAmountOfTickets changes before redrawing.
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

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.fragment.OnTicketPurchaseListener;

public class TicketPurchaseTypeListAdapter extends ArrayAdapter<TicketType> {

    private final List<TicketType> items;
    private OnTicketPurchaseListener listener;
    private final int resId;
    private LayoutInflater mInflater;
    /**
     * This caps the summed ticket count across all types and stays at 10 until
     * setMaxAmountOfTickets is called.
     */
    private int maxItems = 10;

    public TicketPurchaseTypeListAdapter(Context context, int resId, List<TicketType> items,
            OnTicketPurchaseListener listener) {
        super(context, resId, items);
        this.resId = resId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    /**
     * Sums getNumberOfTickets over every type, so the cap applies to the whole order. For counts
     * of 3, 4 and 2 the total is 9. The sum is recomputed for each row that is bound.
     */
    private int getNbrOfTotalTickets() {
        int nbrOfTotalTickets = 0;
        for (TicketType ticketType : items) {
            nbrOfTotalTickets += ticketType.getNumberOfTickets();
        }
        return nbrOfTotalTickets;
    }

    @Override
    public View getView(int position, View selectedView, ViewGroup parent) {
        View view = selectedView;

        if (view == null) {
            view = mInflater.inflate(resId, parent, false);
        }

        TicketType selectedTicketType = items.get(position);

        // A null entry skips binding and leaves the view as inflated or as last bound.
        if (selectedTicketType != null) {
            TextView ticketTypeNameTextView =
                    (TextView) view.findViewById(R.id.ticket_purchase_ticket_type);
            TextView ticketTypeNumberOfTickets =
                    (TextView) view
                            .findViewById(R.id.ticket_purchase_ticket_number_of_tickets);
            TextView ticketTypeDescriptionTextView =
                    (TextView) view
                            .findViewById(R.id.ticket_purchase_ticket_type_extra_descr);

            ticketTypeNumberOfTickets.setText(String.valueOf(selectedTicketType
                    .getNumberOfTickets()));
            ticketTypeNameTextView.setText(selectedTicketType.getName());
            ticketTypeDescriptionTextView.setText(selectedTicketType.getShortDescription());

            ImageView decrease =
                    (ImageView) view.findViewById(R.id.ticket_purchase_ticket_decrease);
            // The position is stored as a tag and read at click time, so a recycled view reports
            // the row it is currently bound to. The listener is replaced on each bind.
            decrease.setTag(position);
            decrease.setEnabled(selectedTicketType.getNumberOfTickets() > 0);
            decrease.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    listener.onDecrease(pos);

                }
            });
            ImageView increase =
                    (ImageView) view.findViewById(R.id.ticket_purchase_ticket_increase);
            increase.setTag(position);
            // With a cap of 10 and a total of 9, increase stays enabled on every row. One more
            // ticket brings the total to 10 and disables increase on all rows once they are
            // rebound.
            increase.setEnabled(getNbrOfTotalTickets() < maxItems);
            increase.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    listener.onIncrease(pos);

                }
            });

            ImageView typeImage =
                    (ImageView) view.findViewById(R.id.ticket_purchase_ticket_type_icon);
            int resPriceIcon =
                    BimResourceLookup.getResIdForTicketType(selectedTicketType.getIconId());
            typeImage.setImageResource(resPriceIcon);
        }
        return view;
    }

    public void setMaxAmountOfTickets(int max) {
        this.maxItems = max;
        // Visible rows are rebound so each increase button is checked again against the new cap.
        notifyDataSetChanged();

    }

}
