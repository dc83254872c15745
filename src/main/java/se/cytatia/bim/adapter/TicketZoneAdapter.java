package se.cytatia.bim.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The zones on the back of a ticket, one row each (row layout ticket_back_zone_row, a TextView).
 */
public class TicketZoneAdapter extends ArrayAdapter<String> {

    public TicketZoneAdapter(Context context, int rowLayout, ArrayList<String> zones) {
        super(context, rowLayout, zones);
    }

}
