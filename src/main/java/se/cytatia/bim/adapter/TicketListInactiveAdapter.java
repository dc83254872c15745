package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;

/**
 * This class holds the layout and views to present ticket information to each row in the ticket
 * list.
 * 
 */
public class TicketListInactiveAdapter extends ArrayAdapter<Ticket> {

    private final List<Ticket> items;
    private OnClickBimListener listener;
    /**
     * The resId holds the resource to a inflatable layout containing views needed for the
     * TicketListRow.
     */
    private final int resId;
    private LayoutInflater mInflater;

    /**
     * The Constructor for the TicketListRow. It initializes all member variables.
     * 
     * @param context the context
     * @param resId the layout for each ticket list row
     * @param items all the ticket to present in the ticket information
     * @param listener receives the position of the row whose activate button is clicked
     */
    public TicketListInactiveAdapter(Context context, int resId, List<Ticket> items,
            OnClickBimListener listener) {
        super(context, resId, items);
        this.resId = resId;
        // The inflater comes from the system service of the given context.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    /**
     * The getter for a single view for a ticket list row.
     * 
     * @param position position to get the view for
     * @param selectedView the view for current position
     * @param parent the parent holding all the views
     * @return The view for current row
     */
    @Override
    public View getView(int position, View selectedView, ViewGroup parent) {
        View view = selectedView;
        ViewHolder viewHolder;

        if (view == null) {
            // Inflated against the parent but not attached, so the list view attaches the row
            // itself.
            view = mInflater.inflate(resId, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
            // The button is tagged with its row position so the click handler reads the position
            // at click time instead of capturing it.
            viewHolder.activate.setTag(position);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A recycled row's button still carries the position it was first bound to, so the tag
            // is overwritten on every bind.
            viewHolder.activate.setTag(position);
        }

        Ticket currentTicket = items.get(position);
        int resIcon =
                BimResourceLookup.getResIdForTicketType(currentTicket.getTypeIconId());

        viewHolder.from.setText(items.get(position).getFrom());
        viewHolder.icon.setImageResource(resIcon);
        viewHolder.from.setText(items.get(position).getFrom());
        viewHolder.to.setText(items.get(position).getTo());
        viewHolder.price.setText(items.get(position).getPrice());
        viewHolder.type.setText(Localizer.translateTicketTypeName(items.get(position).getType()));
        // A new click listener replaces the old one on each bind. It passes the tagged position to
        // the listener, which must not be null.
        viewHolder.activate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick((Integer) v.getTag());

            }
        });

        return view;
    }

    /***
     * View holder pattern for caching references to the row's views.
     */
    private static class ViewHolder {
        public TextView from = null;
        public ImageView icon = null;
        public TextView to = null;
        public TextView price = null;
        public TextView type = null;
        public Button activate = null;

        /**
         * All six views are looked up once per inflated row and used later without null checks.
         */
        ViewHolder(View row) {
            from = (TextView) row.findViewById(R.id.ticket_list_row_from);
            icon = (ImageView) row.findViewById(R.id.ticket_list_row_type_ticket_icon);
            to = (TextView) row.findViewById(R.id.ticket_list_row_to);
            price = (TextView) row.findViewById(R.id.ticket_list_row_ticket_price);
            type = (TextView) row.findViewById(R.id.ticket_list_row_type);
            activate =
                    (Button) row
                            .findViewById(R.id.ticket_list_row_activate_button);
        }
    }

}
