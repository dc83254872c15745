/*
 * Serializable holder of one price zone's id, kept as a string.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class PriceZone implements Serializable {

	public String id;
}
