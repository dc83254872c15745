/*
 * Models a place as strings for name, type and coordinates, with identity taken from name and type
 * alone. getStringRepresentation writes a pipe-joined form that restoreFromString reads back. The
 * type accessors compare the type text case-insensitively and map it to a number or to label
 * strings, which they load from the app's resources through a Context. setPointType normalizes two
 * spellings before storing the type.
 */
package se.mitara.android.reseplaneraren.travelplan.poi;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ble.R;

public class PlacePoint implements Serializable {

	public static String TYPE_POI = "POI";
	public static String TYPE_POINT_OF_INTEREST = "PointOfInterest";
	public static String TYPE_ADDRESS = "ADDRESS";
	public static String TYPE_STOP_AREA = "STOP_AREA";
	public static String TYPE_LOCATION = "LOCATION";

	private static final long serialVersionUID = -691919172765114694L;
	public String name;
	public String note;
	public String id;
	public String x;
	public String y;
	public String label;
	public String type;

	
	/**
	 * Only name and type are compared, matching hashCode; the other point's name and type must be
	 * non-null, since equals is called on them.
	 */
	@Override
	public boolean equals(Object object) {

		if (this == object)
			return true;

		if (object instanceof PlacePoint) {
			PlacePoint otherObject = (PlacePoint) object;
			if (!otherObject.name.equals(name) || !otherObject.type.equals(type)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null name or type contributes 0, and the 31 multiplier mixes the two hashes into one
	 * value.
	 */
	@Override
	public int hashCode() {
		int result = name == null ? 0 : name.hashCode();
		return 31 * result + (type == null ? 0 : type.hashCode());
	}

	/**
	 * A name containing the coordinate marker text is shown as the localized my_position string
	 * instead; name must be non-null.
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
		// An unknown type fails every check and stays 0, the same result as a stop area. Both
		// sides are lowercased, so "address" and "ADDRESS" both give 1.
		int value = 0;
		
		if(PlacePoint.TYPE_STOP_AREA.toLowerCase().equals(type.toLowerCase())){
			value = 0;
		}
		
		if(PlacePoint.TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())){
			value = 1;
		}
		
		if(PlacePoint.TYPE_POI.toLowerCase().equals(type.toLowerCase())){
			value = 2;
		}
		
		if(PlacePoint.TYPE_LOCATION.toLowerCase().equals(type.toLowerCase())){
			value = 3;
		}
		
		return value;
	}
	
	/**
	 * Example: name "A", type "POI", x "1", y "2" gives "A|POI|1|2"; with an empty x only "A|POI"
	 * is written. x must be non-null.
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

		// Every type other than POI and ADDRESS, stop areas and locations included, falls to the
		// travel_alternatives_from_name text.
		if (TYPE_POI.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.place);
		} else if (TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.address);
		} else {
			label = context.getString(R.string.travel_alternatives_from_name);
		}

		return label;
	}

	public String getTypeLabel(Context context) {
		String label;

		// Plural form of the description label; any type other than POI or ADDRESS is labelled as
		// stops.
		if (TYPE_POI.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.places);
		} else if (TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())) {
			label = context.getString(R.string.addresses);
		} else {
			label = context.getString(R.string.stops);
		}

		return label;
	}

	public void restoreFromString(String s) {
		// Needs at least two tokens or indexing throws. x and y are set only when four or more
		// tokens exist; otherwise their earlier values stay.
		String[] tokens = s.split("\\|");
		name = tokens[0];
		type = tokens[1];
		if (tokens.length >= 4) {
			x = tokens[2];
			y = tokens[3];
		}
	}

	/**
	 * Matching here is exact and case-sensitive: "Address" is stored as "ADDRESS", while "address"
	 * is kept unchanged but still gives 1 from getPointType.
	 */
	public void setPointType(String type) {
		if (type.equals("PointOfInterest")) {
			this.type = TYPE_POI;
		} else if (type.equals("Address")) {
			this.type = TYPE_ADDRESS;
		} else {
			this.type = type;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
