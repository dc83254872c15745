package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

/**
 * The part of a price that falls to one county.
 */
public class CountyInfo implements Serializable {

	public String countyCode;
	public String price;
}
