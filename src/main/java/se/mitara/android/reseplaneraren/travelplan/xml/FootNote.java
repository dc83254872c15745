/*
 * Serializable pair of strings: a footnote's index and its text.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class FootNote implements Serializable {

	public String index;
	public String text;
}
