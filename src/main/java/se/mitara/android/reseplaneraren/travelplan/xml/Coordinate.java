/*
 * Holds a point read as RT90 X/Y and fills in latitude and longitude from it on demand with a
 * CoordinateTransformer. Both angles start at 0.0, which marks them as not yet converted.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import geo.CoordinateTransformer;

public class Coordinate {

	public double rt90X;
	public double rt90Y;
	public double latitude;
	public double longitude;
	
	
	public Coordinate() {
		this.latitude = 0.0;
		this.longitude = 0.0;
	}
	
	public boolean hasLatLon() {
		// Either angle at exactly 0.0 triggers a conversion. The method returns true whether or
		// not it converts.
		if (longitude == 0.0 || latitude == 0.0) {
			convertToLatLon();
		}
		return true;
	}
	
	public void convertToLatLon(){
		CoordinateTransformer transform = new CoordinateTransformer();
		transform.setProjection("rt90_2.5_gon_v");
		double[] convertedCoords = transform.convert(this.rt90X, this.rt90Y);
		// The converted pair is latitude, longitude.
		this.latitude = convertedCoords[0];
		this.longitude = convertedCoords[1];
	}
}
