package se.mitara.android.reseplaneraren.stops;

import android.view.View;
import android.widget.AdapterView;

import se.mitara.android.reseplaneraren.travelplan.xml.Line;

/**
 * Listener for the event that a line is clicked (the line details will be opened)
 */
class LineItemClickListener implements
        AdapterView.OnItemClickListener {
    final StopsResult activity;

    LineItemClickListener(StopsResult s) {
        activity = s;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // The position is used as the adapter index unchanged. A null item opens nothing.
        Line item = activity.lineAdapter.getItem(position);
        if (item != null)
            activity.openLineDetails(item);
    }
}
