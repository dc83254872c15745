package se.cytatia.bim.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measures shared by the ticket views and adapters.
 */
public class GUIUtils {

	/**
	 * dp times densityDpi/160, e.g. 2 dp at 320 dpi is 4 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * A size in the given TypedValue unit, in pixels of the system display metrics.
	 */
	public static int getPixels(int unit, float size) {
		return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * A large or extra large screen.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private GUIUtils() {
	}

}
