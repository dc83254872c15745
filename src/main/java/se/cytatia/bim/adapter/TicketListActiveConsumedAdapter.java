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
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * This class holds the layout and views to present ticket information to each row in the ticket
 * list.
 * 
 */
public class TicketListActiveConsumedAdapter extends ArrayAdapter<Ticket> {

    private final List<Ticket> items;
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
     */
    public TicketListActiveConsumedAdapter(Context context, int resId, List<Ticket> items) {
        super(context, resId, items);
        this.resId = resId;
        // The inflater comes from the system service of the given context.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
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
            // Inflated against the parent but not attached, so the row's root layout params apply
            // and the list view attaches the row itself.
            view = mInflater.inflate(resId, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Ticket currentTicket = items.get(position);
        // The ticket's type icon id is mapped to a drawable resource.
        int resIcon =
                BimResourceLookup.getResIdForTicketType(currentTicket.getTypeIconId());

        viewHolder.from.setText(currentTicket.getFrom());
        viewHolder.icon.setImageResource(resIcon);
        viewHolder.from.setText(currentTicket.getFrom());
        viewHolder.to.setText(currentTicket.getTo());
        viewHolder.price.setText(currentTicket.getPrice());
        viewHolder.type.setText(Localizer.translateTicketTypeName(currentTicket.getType()));

        // Old-format tickets use their old-format timestamps with getUnspecifiedTimeZoneDateTime.
        // Other tickets use their UTC timestamps with getServerLocalDateTimeFromUtc. Start and end
        // always come from the same branch, so both are shown in the same convention.
        if (currentTicket.isOldTimeFormat()) {
            long activiationTimeStampFormatted =
                    currentTicket.getOldFormatActivationTimeStamp();
            long activiationEndTimeStampFormatted =
                    currentTicket.getOldFormatActivationEndTimeStamp();
            viewHolder.validStart.setText(DateTimeUtil
                    .getUnspecifiedTimeZoneDateTime(activiationTimeStampFormatted));
            viewHolder.validEnd.setText(DateTimeUtil
                    .getUnspecifiedTimeZoneDateTime(activiationEndTimeStampFormatted));
        } else {
            long activiationTimeStampFormatted = currentTicket.getActivationTimeStampUtc();
            long activiationEndTimeStampFormatted =
                    currentTicket.getActivationEndTimeStampUtc();
            viewHolder.validStart.setText(DateTimeUtil
                    .getServerLocalDateTimeFromUtc(activiationTimeStampFormatted));
            viewHolder.validEnd.setText(DateTimeUtil
                    .getServerLocalDateTimeFromUtc(activiationEndTimeStampFormatted));
        }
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
        public TextView validStart = null;
        public TextView validEnd = null;

        /**
         * Each view is looked up once per inflated row. The layout must contain all seven ids,
         * because getView uses them without null checks.
         */
        ViewHolder(View row) {
            from =
                    (TextView) row.findViewById(R.id.ticket_list_row_active_consumed_from);
            icon =
                    (ImageView) row
                            .findViewById(R.id.ticket_list_row_active_consumed_type_ticket_icon);
            to = (TextView) row.findViewById(R.id.ticket_list_row_active_consumed_to);
            price =
                    (TextView) row
                            .findViewById(R.id.ticket_list_row_active_consumed_ticket_price);
            type =
                    (TextView) row.findViewById(R.id.ticket_list_row_active_consumed_type);
            validStart =
                    (TextView) row
                            .findViewById(R.id.ticket_list_row_active_consumed_consumed_valid_from_time);
            validEnd =
                    (TextView) row
                            .findViewById(R.id.ticket_list_row_active_consumed_consumed_valid_to_time);
        }
    }

}
