package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * One part of a journey path: its ends, its line, its path coordinates and the colours it is drawn
 * in (dark grey until a line colour is set).
 */
public class RouteLeg {

	public Location2 from;
	public Location2 to;
	public Line line;
	public ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
	public int color = Color.DKGRAY;
	public int textColor = Color.WHITE;

	public void setColors(int color, int textColor) {
		this.color = color;
		this.textColor = textColor;
	}
}
