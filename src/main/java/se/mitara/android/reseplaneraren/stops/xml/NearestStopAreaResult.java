package se.mitara.android.reseplaneraren.stops.xml;

/**
 * Holds the list object created when a NearestStopAreas element opens.
 */
public class NearestStopAreaResult {

	/**
	 * The list created for the NearestStopAreas element.
	 */
	NearestStopAreaList response;
	
}
