/*
 * Represents a point of a travel plan as name, type and coordinate strings. Equality and hashing
 * use name and type only. The pipe-joined string form is written by getStringRepresentation and
 * read by restoreFromString. Type-based helpers compare the type without case and return a numeric
 * code, an icon resource or labels read through a Context.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ble.R;

public class Point implements Serializable {

	public static String POI = "POI";
	public static String POI2 = "PointOfInterest";
	public static String ADDRESS = "ADDRESS";
	public static String STOP_AREA = "STOP_AREA";
	public static String LOCATION = "LOCATION";

	static final long serialVersionUID = -2459605796154671066L;
	public String name;
	public String id;
	public String x;
	public String y;
	/**
	 * Defaults to STOP_AREA, so a new point gives 0 from getPointType and gets the stop-area icon.
	 */
	public String type = STOP_AREA;

	
	/**
	 * Compares name and type only, consistent with hashCode; the other point's name and type must
	 * be non-null.
	 */
	@Override
	public boolean equals(Object object) {

		if (this == object)
			return true;

		if (object instanceof Point) {
			Point otherObject = (Point) object;
			if (!otherObject.name.equals(name) || !otherObject.type.equals(type)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null name or type adds 0 to the hash.
	 */
	@Override
	public int hashCode() {
		int result = name == null ? 0 : name.hashCode();
		return 31 * result + (type == null ? 0 : type.hashCode());
	}

	/**
	 * LOCATION (3) and unknown types hit no case and keep the stop-area icon set before the
	 * switch.
	 */
	public int getIconResource(){
		int resource = R.drawable.ic_point_stop_area;
		
		switch(getPointType()){
		case 0:
			resource = R.drawable.ic_point_stop_area;
			break;
		case 1:
			resource = R.drawable.ic_point_adress;
			break;
		case 2:
			resource = R.drawable.ic_point_poi;
			break;
		}
		
		return resource;
	}
	
	/**
	 * A name containing the marker text is shown as the localized my_position string; name must be
	 * non-null.
	 */
	public String getName(Context context) {
		String name = this.name;

		if (name.contains("user defined coordinate:")) {
			return context.getString(R.string.my_position);
		}

		return name;
	}

	/**
	 * @return 0 for stop_area, 1 for address, 2 for poi, and 3 for
	 *         location.
	 */
	public int getPointType(){
		// A type matching no constant keeps 0 and reads as a stop area; lowercasing both sides
		// makes "location" give 3.
		int value = 0;
		
		if(Point.STOP_AREA.toLowerCase().equals(type.toLowerCase())){
			value = 0;
		}
		
		if(Point.ADDRESS.toLowerCase().equals(type.toLowerCase())){
			value = 1;
		}
		
		if(Point.POI.toLowerCase().equals(type.toLowerCase())){
			value = 2;
		}
		
		if(Point.LOCATION.toLowerCase().equals(type.toLowerCase())){
			value = 3;
		}
		
		return value;
	}
	
	/**
	 * Name "A", type "POI", x "1", y "2" gives "A|POI|1|2"; an empty x gives just "A|POI". x must
	 * be non-null.
	 */
	public String getStringRepresentation() {
		String s = name + "|" + type;

		if (x.length() > 0) {
			s += "|" + x + "|" + y;
		}

		return s;
	}

	
	public String getType() {
		return type;
	}

	public String getTypeDescriptionLabel(Context context) {
		String label;

		// Stop areas, locations and unknown types all fall to the travel_alternatives_from_name
		// text.
		if (POI.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.place);
		} else if (ADDRESS.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.address);
		} else {
			label = context.getString(R.string.travel_alternatives_from_name);
		}

		return label;
	}

	public String getTypeLabel(Context context) {
		String label;

		// The plural label; every type other than POI and ADDRESS is labelled as stops.
		if (POI.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.places);
		} else if (ADDRESS.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.addresses);
		} else {
			label = context.getString(R.string.stops);
		}

		return label;
	}

	public void restoreFromString(String s) {
		// Fewer than two tokens throws. x and y change only when four or more tokens are
		// present.
		String[] tokens = s.split("\\|");
		name = tokens[0];
		type = tokens[1];
		if (tokens.length >= 4) {
			x = tokens[2];
			y = tokens[3];
		}
	}

	/**
	 * Only the exact spellings "PointOfInterest" and "Address" are converted; other text,
	 * "address" included, is stored unchanged.
	 */
	public void setPointType(String type) {
		if (type.equals("PointOfInterest")) {
			this.type = POI;
		} else if (type.equals("Address")) {
			this.type = ADDRESS;
		} else {
			this.type = type;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
