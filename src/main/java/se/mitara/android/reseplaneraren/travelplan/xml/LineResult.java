package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/**
 * The stops of one route link's line (LineResults.asp).
 */
public class LineResult {

	public String code;
	public String message;
	public String lineName;
	public String lineNo;
	public ArrayList<TravelLeg> legs = new ArrayList<>();
}
