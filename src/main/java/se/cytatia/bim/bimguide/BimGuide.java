package se.cytatia.bim.bimguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The ticket guide is shown by itself once, on the app's first launch; afterwards only from the
 * ticket settings.
 */
public class BimGuide {

	private static final String PREFS_NAME = "bim_guide";
	private static final String KEY_SHOWN = "guide_shown";

	public static void showIfFirstLaunch(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!prefs.getBoolean(KEY_SHOWN, false)) {
			prefs.edit().putBoolean(KEY_SHOWN, true).apply();
			activity.startActivity(new Intent(activity, GuidePagerActivity.class));
		}
	}

	private BimGuide() {
	}

}
