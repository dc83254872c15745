package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The real-time part of a route link, line or stop: deviations in time and road information.
 */
public class RealTime implements Serializable {

	public List<RealTimeInfo> realTimeInfoList = new ArrayList<>();
	public List<RealTimeRoadInfo> realTimeRoadInfoList = new ArrayList<>();

	public void addRealTimeInfo(RealTimeInfo info) {
		realTimeInfoList.add(info);
	}

	public void addRealTimeRoadInfo(RealTimeRoadInfo info) {
		realTimeRoadInfoList.add(info);
	}
}
