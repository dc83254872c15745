package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.ArrayList;

/**
 * Result of timetableTypes.asp: the line types and the list of all municipalities.
 */
public class LineTypesResult {

	public String code;
	public String message;
	public ArrayList<LineType> lineTypes = new ArrayList<LineType>();
	public ArrayList<Municipality> municipalities = new ArrayList<Municipality>();
}
