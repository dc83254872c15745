/*
 * Holds one deviation message with its texts, scopes and web links. getDescriptionText picks which
 * text to show from the global AppSettings.fullDeviationDetails flag.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppSettings;

public class Deviation implements Serializable {
	public String importance;
	public String influence;
	public String urgency;
	public String header;
	public String shortText;
	public String details;
	public String summary;
	public String publicNote;

	public ArrayList<DeviationScope> deviationScopes;
	public ArrayList<WebLink> webLinks;
	
	/**
	 * Full details when AppSettings.fullDeviationDetails is on, otherwise the short text.
	 */
	public String getDescriptionText() {
		// Both branches replace this empty string, so the result is null whenever the chosen field
		// is null.
		String result = "";
		
		if(AppSettings.fullDeviationDetails)
			result = details;
		else
			result = shortText;
		
		return result;
	}
}
