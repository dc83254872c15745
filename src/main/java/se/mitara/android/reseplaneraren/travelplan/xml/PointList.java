/*
 * Wraps a public list of Point objects; addPoint appends in order and getPoints returns that same
 * list.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

public class PointList {
	
	public ArrayList<Point> points = new ArrayList<>();

	public PointList() {
		
	}
	
	public void addPoint(Point point) {
		points.add(point);
	}
	
	public ArrayList<Point> getPoints() {
		return points;
	}
}
