/*
 * Sends tracker reports to the Android log under one tag.
 */
package se.cytatia.bim.util;

import android.util.Log;

/**
 * Writes the reported exceptions and events to the log.
 */
public class LogcatEventReporter implements AnalyticsTracker.EventReporter {

	private static final String TAG = "BimAnalytics";

	@Override
	public void reportException(Throwable e) {
		Log.w(TAG, "Exception", e);
	}

	@Override
	public void reportEvent(String category, String action, String label, Long value) {
		// Joins the fields with " / ", e.g. "nav / open / map / 5"; a null value adds no fourth
		// part.
		Log.i(TAG, category + " / " + action + " / " + label + (value != null ? " / " + value : ""));
	}
}
