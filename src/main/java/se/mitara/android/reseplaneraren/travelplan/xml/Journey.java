/*
 * Holds one journey of a travel plan: date-time strings, prices and an ordered list of route
 * links. Deviation, real-time and icon queries scan routeLinks, taking departure data from the
 * first link and arrival data from the last. Time formatting and parsing go through
 * TravelPlannerUtils. Another journey can be attached through originJourney, and getSection groups
 * journeys by departure date.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import sections.SectionItem;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Class representing a journey in a travel plan.
 */
public class Journey implements SectionItem, Serializable {

	public String depDateTime;
	public String arrDateTime;
	public String journeyKey;
	public String noOfZones;
	public String distance;
	public String sequenceNo;
	public ArrayList<PriceInfo> prices;
	public ArrayList<RouteLink> routeLinks;
	public String journeyResultKey;
	public Journey originJourney;
	public boolean isOriginJourney;
	public boolean guaranteed;
	public String priceZoneList;
	public String salesRestriction;
	public String originalTime;
	/**
	 * Any nonzero value makes getLineTypeDrawable choose the multi icon unless a call trip is
	 * present.
	 */
	public int noOfChanges;
	public String fareType;
	public boolean recalculated;
	public String cO2value;
	public String cO2factor;
	public String depWalkDist;
	public String arrWalkDist;

	/**
	 * routeLinks must be non-null; a link whose deviations list is null or empty does not count.
	 */
	public boolean hasDeviations() {
		for (RouteLink link : routeLinks) {
			if (link.deviations != null && !link.deviations.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Priority when infos differ: any critical gives CRITICAL_ID, else non-critical
	 * NON_CRITICAL_ID, else a NONE affect with zero deviation ON_TIME_ID, else passed PASSED_ID.
	 * With none of these, NONE_ID. Example: one passed and one non-critical info give
	 * NON_CRITICAL_ID.
	 */
	public int getInfoAffect(){
		boolean hasCritical = false;
		boolean hasNonCritical = false;
		boolean hasOnTime = false;
		boolean hasPassed = false;

		
		// One info can set several flags, because the departure and arrival affects are tested
		// separately; the chain after the loop then picks one by priority.
		for(RouteLink link : this.routeLinks){
			RealTime rt = link.realTime;
			
			if(rt != null){
				for(RealTimeInfo info : rt.realTimeInfoList){
					
					if(RealTimeInfo.PASSED_ID == info.depDeviationAffect || RealTimeInfo.PASSED_ID == info.arrDeviationAffect){
						hasPassed = true;
					}
					
					// On time needs a NONE affect together with a zero deviation on the same side;
					// a NONE affect with a nonzero or default deviation sets no flag.
					if((RealTimeInfo.NONE_ID == info.depDeviationAffect && info.depTimeDeviation == 0) ||
						(RealTimeInfo.NONE_ID == info.arrDeviationAffect && info.arrTimeDeviation == 0)){
						hasOnTime = true;
					}
					
					
					if(RealTimeInfo.NON_CRITICAL_ID == info.depDeviationAffect || RealTimeInfo.NON_CRITICAL_ID == info.arrDeviationAffect){
						hasNonCritical = true;
					}
					
					if(RealTimeInfo.CRITICAL_ID == info.depDeviationAffect || RealTimeInfo.CRITICAL_ID == info.arrDeviationAffect){
						hasCritical = true;
					}
				}
			}
		}
		
		if(hasCritical){
			return RealTimeInfo.CRITICAL_ID;
		}else if(hasNonCritical){
			return RealTimeInfo.NON_CRITICAL_ID;
		}else if(hasOnTime){
			return RealTimeInfo.ON_TIME_ID;
		}else if(hasPassed){
			return RealTimeInfo.PASSED_ID;
		}
		
		return RealTimeInfo.NONE_ID;
	}
	
	public String getArrivalTime() {
		return TravelPlannerUtils.formatTime(arrDateTime);
	}
	
	/**
	 * Reads the first real-time info of the last route link; with no links, no real time or an
	 * empty info list it returns default_value, -1000.
	 */
	public int getArrTimeDeviation(){
		
		if(!this.routeLinks.isEmpty()){
			if(this.routeLinks.get(this.routeLinks.size() - 1).realTime != null){
				if(!this.routeLinks.get(this.routeLinks.size() - 1).realTime.realTimeInfoList.isEmpty()){
					return this.routeLinks.get(this.routeLinks.size() - 1).realTime.realTimeInfoList.get(0).arrTimeDeviation;
				}
			}
		}

		return RealTimeInfo.default_value;
	}
	
	public Calendar getArrivalCalendar() throws ParseException{
		return TravelPlannerUtils.parseDateTime(this.arrDateTime);
	}
	
	/**
	 * A call trip on any link wins and gives the phone icon; otherwise any change gives the multi
	 * icon. A direct journey uses the icon of its first non-walking link, or of its only link even
	 * if that link is walking.
	 */
	public Drawable getLineTypeDrawable() {
		Drawable lineTypeDrawable = null;

		boolean callTrip = false;
		
		for (RouteLink link : routeLinks) {
			
			if(link.callTrip){
				callTrip = true;
			}
			
		}

		if (this.noOfChanges != 0 || callTrip) {
			
			if(callTrip){
				lineTypeDrawable = ReseplanerarenApplication.getAppContext().getResources().getDrawable(R.drawable.phone);
			}else{
				lineTypeDrawable = ReseplanerarenApplication.getAppContext().getResources().getDrawable(R.drawable.multi);
			}
			
			return lineTypeDrawable;
		}

		// An exception while scanning is printed and the method returns null. Null is also
		// returned when a journey of several links has only walking links.
		try {
			for (RouteLink link : routeLinks) {
				String lineType = link.line.lineTypeName;
				if (Line.LINETYPE_WALKING != link.line.lineTypeId
						|| routeLinks.size() == 1) {

					lineTypeDrawable = TravelPlannerUtils
							.getCachedIcon(lineType);

					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lineTypeDrawable;
	}

	/**
	 * originalTime must contain a "/". The part after it loses its dashes, is parsed as mmss and
	 * is formatted as mm:ss, so "12-34/13-05" gives "13:05". A parse error returns "".
	 */
	public String getOriginalArrivalTime() {
		SimpleDateFormat sdfFrom = TravelPlannerUtils.createDateFormat("mmss");
		SimpleDateFormat sdfTo = TravelPlannerUtils.createDateFormat("mm:ss");

		String oriTime = "";
		try {
			Date d = sdfFrom.parse(this.originalTime.split("/")[1].replace("-", ""));
			oriTime = sdfTo.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return oriTime;
	}

	/**
	 * Same steps on the part before the "/", so "12-34/13-05" gives "12:34".
	 */
	public String getOriginalDepartureTime() {
		SimpleDateFormat sdfFrom = TravelPlannerUtils.createDateFormat("mmss");
		SimpleDateFormat sdfTo = TravelPlannerUtils.createDateFormat("mm:ss");

		String oriTime = "";
		try {
			Date d = sdfFrom.parse(this.originalTime.split("/")[0].replace("-", ""));
			oriTime = sdfTo.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return oriTime;
	}
	
	public Calendar getDepartureCalendar() throws ParseException{
		return TravelPlannerUtils.parseDateTime(this.depDateTime);
	}
	
	/**
	 * Returns the text before the first "T" of depDateTime, or the whole string when it has no
	 * "T".
	 */
	public String getDepartureDateString(){
		String [] split = depDateTime.split("T");
		return split[0];
	}
	
	public String getDepartureTime() {
		return TravelPlannerUtils.formatTime(depDateTime);
	}
	
	/**
	 * Mirrors getArrTimeDeviation with the first link and depTimeDeviation, but get(0) is
	 * unchecked, so routeLinks must hold at least one link.
	 */
	public int getDepTimeDeviation(){
		
		if(this.routeLinks.get(0).realTime != null){
			if(!this.routeLinks.get(0).realTime.realTimeInfoList.isEmpty()){
				return this.routeLinks.get(0).realTime.realTimeInfoList.get(0).depTimeDeviation;
			}
		}

		return RealTimeInfo.default_value;
		
	}
	

	public boolean hasOriginJourney() {
		if (originJourney != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getSection() {
		return TravelPlannerUtils.getDatePart(depDateTime);
	}

	/**
	 * True only when salesRestriction is present and empty; null or any restriction text gives
	 * false.
	 */
	public boolean isTicketAvailable() {
		if (salesRestriction == null)
			return false;

		return salesRestriction.equals("");
	}
}
