package se.mitara.android.reseplaneraren.widget;

/**
 * A class holding the from name and point, to name and point and the transport mode used
 *
 */
public class WidgetSelection {
	public String fromName;
	public String toName;
	public String fromPoint;
	public String toPoint;
	/**
	 * Stays 0 unless a non-negative mode was chosen; it is sent as transportmode.
	 */
	public int transportMode = 0;
}
