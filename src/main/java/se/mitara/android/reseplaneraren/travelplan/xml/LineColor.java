package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.Color;

/**
 * The colour of one line type from colors.asp. name holds the line type name(s) it applies to,
 * rgb the colour as hex "RRGGBB" (a leading "#" is allowed) and transparency a percentage (0 is
 * opaque).
 */
public class LineColor {

	public String id;
	public String name;
	public String rgb;
	public int transparency;

	/**
	 * The line colour with the alpha given by transparency.
	 */
	public int getColor() {
		int rgbColor = Color.parseColor(rgb.startsWith("#") ? rgb : "#" + rgb);
		int alpha = 255 - transparency * 255 / 100;
		return Color.argb(alpha, Color.red(rgbColor), Color.green(rgbColor), Color.blue(rgbColor));
	}

	/**
	 * Black or white, whichever reads better on the line colour.
	 */
	public int getTextColor() {
		int c = getColor();
		int brightness = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
		return brightness > 150 ? Color.BLACK : Color.WHITE;
	}
}
