package se.mitara.android.reseplaneraren.widget.journey;

import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

/**
 * The answer of widget.asp: the departures before, at and after the server time for the widget's
 * from/to, with the deviation and real-time marks of the current one.
 */
public class JourneyWidgetResult {
	/** 0 or less is success. */
	public int code;
	public String message;
	/** yyyy-MM-ddTHH:mm:ss, as TravelPlannerUtils.formatTime reads them. */
	public String previousDepDateTime;
	public String depDateTime;
	public String nextDepDateTime;
	public String serverDateTime;
	boolean deviations;
	/** The real-time information of the current departure; null when it has none. */
	public RealTimeInfo realTimeInfo;

	public boolean hasDeviations() {
		return deviations;
	}

	public boolean hasRealTimeInfo() {
		return realTimeInfo != null;
	}
}
