package se.mitara.android.reseplaneraren.stops;

import android.view.View;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * Listener to process selection of a point that is displayed in a list
 */
class PointSelectListener implements View.OnClickListener {

    final RefinedSearchStopsList.StopAdapter listener;

    PointSelectListener(RefinedSearchStopsList.StopAdapter a) {
        listener = a;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must carry its Point as its tag; any other tag throws
        // ClassCastException.
        Point point = (Point) v.getTag();
        listener.openStopOnMap(point);

    }
}
