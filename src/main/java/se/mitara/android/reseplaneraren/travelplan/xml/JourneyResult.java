package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/**
 * The journeys of a journey search (resultspage.asp).
 */
public class JourneyResult {

	public String errorCode;
	public String message;
	public String journeyResultKey;
	public ArrayList<Journey> journeys;
}
