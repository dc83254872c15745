package se.mitara.android.reseplaneraren.travelplan.xml;

/**
 * The points that a point search (querypage.asp) found.
 */
public class StartEndPointResult {

	public String code;
	public String message;
	public PointList startPoints;

	/**
	 * The points found; empty when the answer held none.
	 */
	public PointList getPoints() {
		return startPoints != null ? startPoints : new PointList();
	}
}
