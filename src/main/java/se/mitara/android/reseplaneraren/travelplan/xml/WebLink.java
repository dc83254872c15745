/*
 * Serializable holder of one web link, its URL kept as a string.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class WebLink implements Serializable {

	public String uRL;
}
