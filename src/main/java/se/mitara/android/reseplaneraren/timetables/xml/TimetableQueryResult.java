package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.ArrayList;

/**
 * Result of timetableQuery.asp and timetableUpdates.asp. silent tells the update check whether it
 * may show dialogs.
 */
public class TimetableQueryResult {

	public String code;
	public String message;
	public ArrayList<TimetableInfo> timetables = new ArrayList<TimetableInfo>();
	public boolean silent;
}
