/*
 * A stop area point that keeps a distance and shows it in metres as its type label.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import android.content.Context;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class NearestStopArea extends Point {

    public int distance;

    public NearestStopArea() {
        this.type = STOP_AREA;
    }

    @Override
    public String getTypeDescriptionLabel(Context context) {
        // A distance of 250 gives "250 m".
        return distance + " m";
    }
}
