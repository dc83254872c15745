/*
 * Holds a place as name, type and coordinate strings, and treats two records as equal when their
 * name and type match. A record can be written as pipe-separated text and read back with
 * restoreFromString. Type queries ignore case and turn the type into a numeric code or into
 * resource labels looked up through a Context. setPointType maps two incoming spellings onto the
 * class constants.
 */
package se.mitara.android.reseplaneraren.travelplan.poi;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.ble.R;

public class PlaceRecord implements Serializable {

	public static String TYPE_POI = "POI";
	public static String TYPE_POINT_OF_INTEREST = "PointOfInterest";
	public static String TYPE_ADDRESS = "ADDRESS";
	public static String TYPE_STOP_AREA = "STOP_AREA";
	public static String TYPE_LOCATION = "LOCATION";

	private static final long serialVersionUID = -7137368794180833075L;
	public String name;
	public String note;
	public String id;
	public String x;
	public String y;
	public String label;
	public String type;

	
	/**
	 * Equality looks only at name and type, as hashCode does; the other record's two fields must
	 * be non-null because their equals methods are called.
	 */
	@Override
	public boolean equals(Object object) {

		if (this == object)
			return true;

		if (object instanceof PlaceRecord) {
			PlaceRecord otherObject = (PlaceRecord) object;
			if (!otherObject.name.equals(name) || !otherObject.type.equals(type)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null fields hash as 0, so a record with no name or type still gets a hash.
	 */
	@Override
	public int hashCode() {
		int result = name == null ? 0 : name.hashCode();
		return 31 * result + (type == null ? 0 : type.hashCode());
	}

	/**
	 * Any name containing the marker text is replaced by the my_position string resource; name
	 * must be non-null here.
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
		// Checks run in sequence with no else, and a type matching none of them keeps the initial
		// 0, so it reads as a stop area. Lowercasing both sides makes "poi" give 2.
		int value = 0;
		
		if(PlaceRecord.TYPE_STOP_AREA.toLowerCase().equals(type.toLowerCase())){
			value = 0;
		}
		
		if(PlaceRecord.TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())){
			value = 1;
		}
		
		if(PlaceRecord.TYPE_POI.toLowerCase().equals(type.toLowerCase())){
			value = 2;
		}
		
		if(PlaceRecord.TYPE_LOCATION.toLowerCase().equals(type.toLowerCase())){
			value = 3;
		}
		
		return value;
	}
	
	/**
	 * With x "1" and y "2" a record named "A" of type "POI" becomes "A|POI|1|2"; an empty x leaves
	 * just "A|POI". x must not be null.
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

		// Stop areas, locations and unknown types all share the travel_alternatives_from_name
		// text.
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

		// Gives the plural label; types other than POI and ADDRESS all get the stops text.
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
		// Fewer than two tokens throws. With under four tokens, x and y keep their previous
		// values.
		String[] tokens = s.split("\\|");
		name = tokens[0];
		type = tokens[1];
		if (tokens.length >= 4) {
			x = tokens[2];
			y = tokens[3];
		}
	}

	/**
	 * Exact, case-sensitive matches only: "PointOfInterest" becomes "POI", and any other text,
	 * lowercase variants included, is stored as given.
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
