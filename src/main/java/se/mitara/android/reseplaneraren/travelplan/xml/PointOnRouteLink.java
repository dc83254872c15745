package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/**
 * A stop that a line passes on a route link.
 */
public class PointOnRouteLink implements Serializable {

	public String id;
	public String name;
	public String stopPoint;
	public String arrDateTime;
	public String arrIsTimingPoint;
	public String distance;
}
