package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/**
 * Where a route link ends.
 */
public class To implements Serializable {

	public String id;
	public String name;
	public String stopPoint;
}
