package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of colors.asp: the colours of the line types.
 */
public class ColorsResult {

	public String code;
	public String message;
	public List<LineColor> colors = new ArrayList<LineColor>();
}
