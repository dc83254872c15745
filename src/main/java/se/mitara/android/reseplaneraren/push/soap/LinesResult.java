package se.mitara.android.reseplaneraren.push.soap;

import java.util.ArrayList;

/**
 * Filled by LineListHandler. lines is null when the reply had no Items element.
 */
public class LinesResult {
	public int code;
	public String message;
	public ArrayList<LineSubscription> lines;
}
