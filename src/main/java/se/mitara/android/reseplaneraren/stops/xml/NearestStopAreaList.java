/*
 * Holds the status code, message and stop areas parsed from one nearest-stop-area response; the
 * list starts empty and grows through addStopArea.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;
import java.util.List;

public class NearestStopAreaList {
	public String code;
	public String message;
	public List<NearestStopArea> stopAreas;
	
	public NearestStopAreaList() {
		this.stopAreas = new ArrayList<NearestStopArea>();
	}
	
	public void addStopArea(NearestStopArea s) {
		this.stopAreas.add(s);
	}
	
	@Override
	public String toString() {
		String stopAreasParsed = "code:" + code + "\nMessage:" + message + "\n";
		for(NearestStopArea s: stopAreas) {
			// Appends one line per stop area using its own toString.
			stopAreasParsed = stopAreasParsed + s + "\n";
		}
		
		return stopAreasParsed;
		
	}
	
}
