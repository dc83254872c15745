package se.cytatia.bim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the ticket part's preferences encrypted: each value is stored as the SimpleCrypto hex of
 * its text, with PrefUtil.hexConstant as the seed. Keys are string resource ids. A value that is
 * missing or cannot be read gives "", false or 0.
 */
public class EncPrefUtil {

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void encryptAndSavePref(Context context, int keyResId, String value) {
		if (value == null) {
			removeSavedPref(context, keyResId);
			return;
		}
		try {
			getPrefs(context).edit().putString(context.getString(keyResId),
					SimpleCrypto.encrypt(PrefUtil.hexConstant, value)).commit();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	public static String decryptStringPref(Context context, int keyResId) {
		String stored = getPrefs(context).getString(context.getString(keyResId), null);
		if (stored == null) {
			return "";
		}
		try {
			return SimpleCrypto.decrypt(PrefUtil.hexConstant, stored);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
			return "";
		}
	}

	public static Boolean decryptBooleanPref(Context context, int keyResId) {
		return Boolean.valueOf(decryptStringPref(context, keyResId));
	}

	public static long decryptLongPref(Context context, int keyResId) {
		try {
			return Long.parseLong(decryptStringPref(context, keyResId));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int decryptIntPref(Context context, int keyResId) {
		try {
			return Integer.parseInt(decryptStringPref(context, keyResId));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void removeSavedPref(Context context, int keyResId) {
		getPrefs(context).edit().remove(context.getString(keyResId)).commit();
	}
}
