/*
 * Turns point identifiers whose parts are separated by a URL-encoded '|' into Point objects, and
 * maps numeric type codes to the Point type constants.
 */
package se.mitara.android.reseplaneraren.util;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class PointParser {
	
	public static Point parsePoint(String id) {
		return parsePointUrl(id);
	}
	
	private static Point parsePointUrl(String id) {
		Point p = new Point();
		// Part 1 holds either an id or x and y joined by a URL-encoded ':', and part 2 the type
		// code. With fewer than three parts this throws ArrayIndexOutOfBoundsException. For
		// example, "s%7C12%3A34%7C3" gives id "999", x "12", y "34" and type LOCATION.
		String[] split = id.split("%7C");
		if (split[1].contains("%3A")) {
			p.id = "999";
			String[] splitCoordinates = split[1].split("%3A");
			if (splitCoordinates.length == 2) {
				p.x = splitCoordinates[0];
				p.y = splitCoordinates[1];
			}
		} else {
			p.id = split[1];
		}
		p.type = typeFromCode(Integer.parseInt(split[2]));
		return p;
	}
	
	public static String typeFromCode(int typeCode) {
		switch (typeCode) {
		case 0:
			return Point.STOP_AREA;
		case 1:
			return Point.ADDRESS;
		case 2:
			return Point.POI;
		case 3:
			return Point.LOCATION;
		default:
			// An unknown code leaves the point's type null.
			return null;
		}
	}

	public static boolean isLocation(Point point) {
		return Point.LOCATION.equals(point.type);
	}

}
