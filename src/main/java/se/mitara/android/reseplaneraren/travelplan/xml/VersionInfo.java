package se.mitara.android.reseplaneraren.travelplan.xml;

/**
 * The period that the server's timetable data covers (versioninfo.asp).
 */
public class VersionInfo {

	public String code;
	public String message;
	public String validFromDate;
	public String validToDate;
}
