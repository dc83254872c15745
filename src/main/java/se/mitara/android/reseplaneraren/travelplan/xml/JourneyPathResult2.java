package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/**
 * The legs of a journey path (the ResultXML block of journeypath.asp), with the outer code and
 * message.
 */
public class JourneyPathResult2 {

	public String code;
	public String message;
	public ArrayList<RouteLeg> legs = new ArrayList<RouteLeg>();
}
