/*
 * One entry of RealTime's road list: road, reason and info text.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class RealTimeRoadInfo implements Serializable {

	public String road;
	public String reason;
	public String info;
}
