/*
 * Deletes a Point from the travel history and from the RefinedSearch list when the dialog is
 * confirmed.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.TravelHistory;

/**
 * A listener that removes a {@link Point} from the list of travel history stops
 */
class RemoveItemListener implements DialogInterface.OnClickListener {
    final RefinedSearch search;
    final int position;

    RemoveItemListener(RefinedSearch s, int p) {
        search = s;
        position = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The stored position counts header rows: with one header, position 3 maps to adapter item
        // 2.
        Point p = search.adapter.getItem(position - search.listView
                .getHeaderViewsCount());
        TravelHistory.removeFromHistory(search, p);
        this.search.adapter.points.remove(p);
        // Needed because the adapter's list was changed directly.
        search.adapter.notifyDataSetChanged();
    }
}
