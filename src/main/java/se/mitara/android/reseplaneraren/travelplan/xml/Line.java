/*
 * Describes a line within a route link: its type, number, real-time data, deviations and
 * footnotes. Text helpers build display strings from these fields, and lines whose type name
 * matches the farjeforbindelser resource text get special handling. getTimeDiffInMinutes combines
 * the scheduled journeyDateTime, the real-time departure deviation and the current Stockholm time.
 * getSection groups lines by the date prefix of journeyDateTime.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import sections.SectionItem;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Class representing a line in RouteLink.
 */
public class Line implements Serializable, SectionItem {

	/**
	 * Read through getStopPoint, which returns an empty string instead for farjeforbindelser
	 * lines.
	 */
	private String stopPoint;
	
	public String routeLinkKey;
	public String name;
	public int lineTypeId;
	public String lineTypeName;
	public String no;
	public String runNo;
	
	public String transportModeId;
	public String operatorId;
	public String operatorName;
	
	public String provider;
	
	/**
	 * "0" means no train number, so getLineDescription falls back to the type name and the line
	 * name.
	 */
	public String trainNo = "0";
	
	public String journeyDateTime;
	public String towards;
	public ArrayList<Deviation> deviations;
	public ArrayList<FootNote> footNotes;
	public RealTime realTime;
	public String transportModeName;
	public String isTimingPoint;

	public ArrayList<PointOnRouteLink> pointsOnRouteLink;
	
	/**
	 * False when any real-time info is both critical on arrival and canceled, and for lines with
	 * no routeLinkKey, walking lines, and lines whose type name equals the farjeforbindelser text
	 * or starts with the nartrafik text. lineTypeName must be non-null once the earlier checks
	 * pass.
	 */
	public boolean hasDetails(){
		
		if(realTime != null){
			for (RealTimeInfo info : realTime.realTimeInfoList){
				if(info.arrDeviationAffect == RealTimeInfo.CRITICAL_ID){
					if(info.canceled){
						return false;
					}
				}
			}
		}
		
		if(routeLinkKey == null || lineTypeId == LINETYPE_WALKING ||
				lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser))||
				lineTypeName.startsWith(ReseplanerarenApplication.getAppContext().getString(R.string.nartrafik))){
			return false;
		}
		
		return true;
	}
	
	/** id set for WALKING line. */
	public static int LINETYPE_WALKING;
	
	/**
	 * Each footnote becomes "index - text", with a line break between entries and none after the
	 * last. Notes (1, "a") and (2, "b") give "1 - a", a break, then "2 - b".
	 */
	public String getFootNotesString(){
		String fnString = "";
		
		if(footNotes != null){
			for(FootNote fn : footNotes){
				fnString += fn.index + " - " + fn.text;
				if(footNotes.indexOf(fn) != footNotes.size() - 1){
					fnString += "\n";
				}
			}
		}
		
		return fnString;
	}
	
	/**
	 * Every entry contains " - ", so this is false only when footNotes is null or empty.
	 */
	public boolean hasFootNotes(){
		if(getFootNotesString() == null || getFootNotesString().isEmpty()){
			return false;
		}
		
		return true;
	}
	
	
	public void setStopPoint(String stopPoint) {
		this.stopPoint = stopPoint;
	}

	public String getStopPoint() {
		String result = stopPoint;
		
		if(this.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser))){
			result = "";
		}
		
		return result;
	}
	
	/**
	 * A train number other than "0" gives the type name plus the number. Otherwise, with a type
	 * name present, the type name alone is used if it contains the name, the name alone if it
	 * contains the type name, and both joined if neither holds, all case-insensitive. Type "Buss"
	 * with name "5" gives "Buss 5".
	 */
	public String getLineDescription() {
		String lineDescription = "";

		if (trainNo != null && !trainNo.equals("0")) {
			lineDescription = lineTypeName + " " + trainNo;
		} else if (lineTypeName != null && !lineTypeName.equals("")) {
			if (lineTypeName != null && lineTypeName.toLowerCase().contains(name.toLowerCase())) {
				lineDescription = lineTypeName;
			}else if (this.lineTypeName != null && this.name.toLowerCase().contains(this.lineTypeName.toLowerCase())){
				lineDescription = this.name;
			} else {
				lineDescription = lineTypeName + " " + name;
			}
		}else{
			lineDescription = name;
		}

		return lineDescription;
	}
	
	/**
	 * The loop overwrites depDeviation, so the last real-time info's departure deviation is the
	 * one used.
	 */
	public int getTimeDiffInMinutes(){
		Calendar jourCal = null;
		int depDeviation = 0;
		
		if(realTime != null){
			for (RealTimeInfo info : realTime.realTimeInfoList){
				depDeviation = info.depTimeDeviation;
			}
		}
		
		try {
			jourCal = TravelPlannerUtils.parseDateTime(journeyDateTime);
			Calendar nuCal = TravelPlannerUtils.newStockholmCalendar();
			// Minutes are floored: a scheduled time 10 min 30 s ahead with a 2-minute deviation
			// gives 12. A parse error gives -1 instead.
			int diff = (int) Math.floor((jourCal.getTimeInMillis() + (60000L * depDeviation) - nuCal.getTimeInMillis())/60000.0);
			
			return diff;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return -1;
	}

	@Override
	public String getSection() {
		String res = "";
		try {
			// The first ten characters are taken as the date; a shorter string prints an error and
			// leaves the section empty. Only the index error is caught.
			res = journeyDateTime.substring(0, 10);
		} catch (StringIndexOutOfBoundsException e) {
			System.err.println("Ett felaktigt datum " + e.getMessage() + "Strängen " + this.journeyDateTime);
		}
		return res;
	}
}
