/*
 * Handles the choice made in a dialog about a map marker. Item 0 sets the marker as the trip's
 * start and item 1 as its destination. A marker found in owner.stopMarkers uses the Point at the
 * same index in owner.stopPoints. Any other marker is replaced through updateMarker and converted
 * with getPointFromMarker. In both cases the long-press marker is cleared, and the Point goes into
 * the owner's intent as STOP_POINT_FROM or STOP_POINT_TO, which is set as the OK result.
 */
package se.mitara.android.reseplaneraren;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.maps.model.Marker;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

class StopPointClickListener implements DialogInterface.OnClickListener {

    final StopMapActivity owner;
    final Marker marker;

    StopPointClickListener(StopMapActivity owner, Marker marker) {
        this.owner = owner;
        this.marker = marker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Point point;
        // Any other item index does nothing.
        switch (which) {
            case 0:
                // stopMarkers and stopPoints must stay parallel lists, because an index found in
                // one is used to read the other.
                int index = owner.stopMarkers.indexOf(marker);
                if (index != -1) {
                    point = owner.stopPoints.get(index);
                    owner.fromMarker = marker;
                    owner.fromMarker.hideInfoWindow();
                    // Hiding and then showing the info window redraws it for the newly chosen
                    // marker.
                    owner.fromMarker.showInfoWindow();
                } else {
                    // fromMarker is cleared first, so updateMarker receives null as the previous
                    // marker. Its return value becomes the new fromMarker, and the pressed marker
                    // is removed from the map.
                    owner.fromMarker = null;
                    owner.fromMarker = owner.updateMarker(marker, owner.fromMarker);
                    point = owner.getPointFromMarker(owner.fromMarker);
                    marker.remove();
                }
                owner.longPressMarker = null;
                // The activity's own launch intent is reused as the result, so its other extras,
                // including an earlier opposite choice, also go back to the caller.
                Intent intent = owner.getIntent();
                intent.putExtra("STOP_POINT_FROM", point);
                // The result is only set here; the activity is not finished.
                owner.setResult(Activity.RESULT_OK, intent);
                break;
            case 1:
                index = owner.stopMarkers.indexOf(marker);
                if (index != -1) {
                    point = owner.stopPoints.get(index);
                    owner.toMarker = marker;
                    owner.toMarker.hideInfoWindow();
                    owner.toMarker.showInfoWindow();
                } else {
                    owner.toMarker = null;
                    owner.toMarker = owner.updateMarker(marker, owner.toMarker);
                    point = owner.getPointFromMarker(owner.toMarker);
                    marker.remove();
                }
                owner.longPressMarker = null;
                intent = owner.getIntent();
                intent.putExtra("STOP_POINT_TO", point);
                owner.setResult(Activity.RESULT_OK, intent);
                break;
        }
    }
}
