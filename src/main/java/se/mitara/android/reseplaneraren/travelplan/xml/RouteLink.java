/*
 * Carries the data for one leg of a trip, set directly through its public fields, and can be
 * serialized. Its helpers format times and decide what to show for stop points, foot notes and
 * details. Several helpers compare line.lineTypeName with app string resources read through
 * ReseplanerarenApplication.getAppContext(), so line must be set before they are called.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class RouteLink implements Serializable {

	// Xml initialized fields, no getters/setters needed
	
	public String routeLinkKey;
	public String accessibility;
	public boolean callTrip;
	
	/**
	 * This element contains real time information if known.
	 */
	
	//Xml initialized
	public RealTime realTime;
	
	/**
	 * Contains detailed information about line
	 */
	
	public Line line;
	
	/**
	 * Contains detailed information about the origin departure stop point
	 */
	//Xml initialized
	public From from;
	
	/**
	 * Contains detailed information about the destination arrival stop point
	 */

	//Xml initialized
	public To to;
	
	public ArrayList<PriceZone> priceZones;
	
	public String arrDateTime;
	public String arrIsTimingPoint;
	
	public String depDateTime;
	public String depIsTimingPoint;
	
	
	public ArrayList<Deviation> deviations;
	
	public String getDepartureTime() {
		return TravelPlannerUtils.formatTime(depDateTime);
	}
	
	public String getArrivalTime() {
		return TravelPlannerUtils.formatTime(arrDateTime);
	}
	
	public String getDepartureStopPointString() {
		// Concatenation turns a null stopPoint into the text "null", which hasDepartureStopPoint
		// checks for.
		String from = this.from.stopPoint + "";
		// Lines of the farjeforbindelser type show no stop point.
		if (line.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser))) {
			from = "";
		}
		return from;
	}
	
	public String getArrivalStopPointString() {
		String to = this.to.stopPoint + "";
		if (line.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser))) {
			to = "";
		}
		return to;
	}
	
	public boolean isDepartureTimingPoint() {
		// Boolean.parseBoolean ignores case: "True" gives true, and null or any other text gives
		// false.
		return Boolean.parseBoolean(depIsTimingPoint);
	}
	
	public boolean isArrivalTimingPoint() {
		return Boolean.parseBoolean(arrIsTimingPoint);
	}
	
	public boolean hasDepartureStopPoint() {
		// Example: a null stopPoint gives "null" and false, a farjeforbindelser line gives "" and
		// false, and stopPoint A gives true.
		return !(getDepartureStopPointString().equals("null") || getDepartureStopPointString().equals(""));
	}
	
	public boolean hasArrivalStopPoint() {
		return !(getArrivalStopPointString().equals("null") || getArrivalStopPointString().equals(""));
	}
	
	public boolean hasTowards() {
		return !(line.towards == null || line.towards.equals(""));
	}
	
	public String getFootNotesString() {
		return line.getFootNotesString();
	}
	
	public boolean hasFootNotes() {
		return !(getFootNotesString() == null || getFootNotesString().isEmpty());
	}
	
	public boolean isWalking() {
		return (line.lineTypeId == Line.LINETYPE_WALKING);
	}
	
	public boolean isDriving() {
		// Only the exact names Bil or Car count.
		return line.name.equals("Bil") || line.name.equals("Car");
	}
	
	public boolean hasDetails() {
		
		// A canceled realtime entry with a critical arrival deviation hides the details even when
		// the rules below would show them.
		if (realTime != null) {
			for (RealTimeInfo rti : realTime.realTimeInfoList) {
				if (rti.arrDeviationAffect == RealTimeInfo.CRITICAL_ID) {
					if (rti.canceled) {
						return false;
					}
				}
			}
		}
		// Otherwise details need a route link key and a line that is not walking, not
		// farjeforbindelser, and whose type name does not begin with the nartrafik resource text.
		return routeLinkKey != null && !(line.lineTypeId == Line.LINETYPE_WALKING 
				|| line.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser)) 
				|| line.lineTypeName.startsWith(ReseplanerarenApplication.getAppContext().getString(R.string.nartrafik)));
	}
	
}
