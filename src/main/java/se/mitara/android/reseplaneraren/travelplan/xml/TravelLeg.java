/*
 * Holds one travel leg's parsed strings, a timing-point flag and optional real-time data.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.List;

public class TravelLeg {

	public String name;
	public String type;
	public String id;
	public String timeStamp;
	public boolean timingPoint;
	public RealTime realTime;
	
	public TravelLeg() {
	}
	
	/**
	 * True only when realTime exists and its realTimeInfoList is non-null and non-empty.
	 */
	public boolean hasRealTimeInfo() {
		RealTime realTime = this.realTime;
		if (realTime != null) {
			List<RealTimeInfo> realTimeInfoList = realTime.realTimeInfoList;
			if (realTimeInfoList != null && realTimeInfoList.size() != 0) {
				return true;
			}
		}
		
		return false;
	}

}
