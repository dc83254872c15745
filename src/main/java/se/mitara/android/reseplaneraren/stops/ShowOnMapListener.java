package se.mitara.android.reseplaneraren.stops;

import android.view.View;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A listener that handles the event when the map button is clicked
 */
class ShowOnMapListener implements View.OnClickListener {
    final PointAdapter adapter;

    ShowOnMapListener(PointAdapter a) {
        adapter = a;
    }

    @Override
    public void onClick(View v) {
        // getView sets the row's Point as the map button's tag before attaching this listener.
        Point item = (Point) v.getTag();
        adapter.showOnMap(item);
    }

}
