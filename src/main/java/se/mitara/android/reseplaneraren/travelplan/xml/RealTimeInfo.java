/*
 * Carries real-time status: departure and arrival deviations, affect codes, new points and a
 * canceled flag. default_value (-1000) marks a field as unset, and the has methods test for it.
 * convertFromStringValue maps affect text to the numeric IDs. getDescription turns the departure
 * fields into a short status text.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

import e.a.a.a.a_2;

public class RealTimeInfo implements Serializable{
	public static final int default_value = -1000;
	public int depTimeDeviation = default_value;
	public int arrTimeDeviation = default_value;
	public String newDepPoint;
	public String newArrPoint;
	public int depDeviationAffect = default_value;
	public int arrDeviationAffect = default_value;
	
	public boolean canceled = false;
	
	protected static final String CRITICAL = "CRITICAL";
	public static final int CRITICAL_ID = 0;
	protected static final String NON_CRITICAL = "NON_CRITICAL";
	public static final int NON_CRITICAL_ID = 1;
	protected static final String PASSED = "PASSED";
	public static final int PASSED_ID = 2;
	protected static final String NONE = "NONE";
	public static final int NONE_ID = 3;

	/**
	 * Has no matching affect name; convertFromStringValue returns it when no name matches.
	 */
	public static final int ON_TIME_ID = 4;
	
	public boolean isCanceled(){
		return canceled;
	}

	/**
	 * When a_2.b(val) is true the text is parsed as an integer; otherwise the four names map to
	 * their IDs, and any other text gives ON_TIME_ID.
	 */
	public static int convertFromStringValue(String val) {
		int value = ON_TIME_ID;

		if(a_2.b(val)){
			value = Integer.parseInt(val);
		}else{
			if(val.equals(PASSED)){
				value = PASSED_ID;
			}else if(val.equals(NONE)){
				value = NONE_ID;
			}else if(val.equals(NON_CRITICAL)){
				value = NON_CRITICAL_ID;
			}else if(val.equals(CRITICAL)){
				value = CRITICAL_ID;
			}
		}

		return value;
	}
	
	/**
	 * Checked in order: a new departure point, then a set departure deviation, then cancellation,
	 * so a canceled trip that has a deviation shows the deviation. A depTimeDeviation of -3 gives
	 * "Tidig 3 min"; with nothing set the result is empty.
	 */
	public String getDescription(){
		String des = "";
		
		if(hasNewDepPoint()){
			des = "Nytt läge: " + newDepPoint;
		}else if(hasDepTimeDeviation()){
			if(depTimeDeviation > 0){
				des = "Sen "+  depTimeDeviation+" min";
			}else if(depTimeDeviation == 0){
				des = "I tid";
			}else if(depTimeDeviation < 0){
				des = "Tidig "+ (depTimeDeviation*-1) +" min";
			}
		}else if(isCanceled()){
			des = "Inställd";
		}
		
		return des;
	}
	
	public boolean hasNewDepPoint(){
		return newDepPoint != null;
	}
	
	public boolean hasDepDeviationAffect(){
		return depDeviationAffect != default_value;
	}
	
	public boolean hasArrDeviationAffect(){
		return arrDeviationAffect != default_value;
	}
	
	public boolean hasDepTimeDeviation(){
		return depTimeDeviation != default_value;
	}
	
	public boolean hasArrTimeDeviation(){
		return arrTimeDeviation != default_value;
	}
}
