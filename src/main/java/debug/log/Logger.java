package debug.log;

import android.util.Log;

/**
 * The app's one debug logger, writing to android.util.Log.
 */
public class Logger {

	private static final String TAG = "Reseplaneraren";

	public static void log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
