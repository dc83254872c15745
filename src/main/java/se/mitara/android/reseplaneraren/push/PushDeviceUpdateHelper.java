/*
 * Keeps push registration state in a private preferences file so the stored token and the cached
 * registration id reach the server once. setSavedUrbanAirshipToken records the token, and
 * updateDevice sends it while hasUpdatedDevice reports false. setHasUpdatedDevice is called after
 * a successful send, which ends further attempts.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;
import android.content.SharedPreferences;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class PushDeviceUpdateHelper {

	public static SharedPreferences getPreferences() {
		// Every accessor opens the same named file through the application context, so the flags
		// are shared by all callers and survive app restarts.
		return ReseplanerarenApplication.getAppContext().getSharedPreferences("push_device_update_helper", Context.MODE_PRIVATE);
	}
	
	public static String getToken() {
		return getPreferences().getString("urban_airship_token", null);
	}

	public static boolean hasSavedToken() {
		return getPreferences().getBoolean("has_saved_urban_airship_token", false);
	}
	
	public static boolean hasUpdatedDevice() {
		boolean update;
		//A saved-token flag without a stored token counts as updated
		if (hasSavedToken() && getToken() == null) {
			update = true;
		} else {
			update = getPreferences().getBoolean("has_updated_device", false);
		}
		Logger.debug("hasUpdatedDevice() " + update);
		return update;
	}

	public static void setHasUpdatedDevice() {
		Logger.debug("setHasUpdatedDevice()");
		SharedPreferences.Editor e = getPreferences().edit();
		e.putBoolean("has_updated_device", true);
		// apply() updates the in-memory values at once and writes to disk later, so a read right
		// after this already sees true.
		e.apply();
	}
	
	public static void setSavedUrbanAirshipToken(String token) {
		Logger.debug("setSavedUrbanAirshipToken()");
		SharedPreferences.Editor e = getPreferences().edit();
		e.putBoolean("has_saved_urban_airship_token", true);
		e.putString("urban_airship_token", token);
		e.apply();	
	}
	
	public static void updateDevice() {
		Logger.debug("updateDevice()");
		// Runs only until one update succeeds. A failed changeDeviceToken leaves the flag unset,
		// so the next call tries again.
		if (!hasUpdatedDevice()) {
			if (TravelPlannerUtils.changeDeviceToken(getToken(), ReseplanerarenApplication.getCachedRegistrationId())) {
				setHasUpdatedDevice();
			}
		}
	}
	
	
}
