/*
 * Plain holder that DepartureArrivalParser fills with the response code, message, lines and stop
 * area data.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.travelplan.xml.Line;

public class DepartureArrivalResult {
    public String code;
    public String message;
    public ArrayList<Line> lines;
    public StringTriple stopAreaData;
}
