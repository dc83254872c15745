/*
 * Forwards each AnalyticsTracker report to EasyTracker, sending exceptions as their string form
 * and marked non-fatal.
 */
package se.cytatia.bim.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Sends the reported exceptions and events to Google Analytics.
 */
public class GoogleAnalyticsEventReporter implements AnalyticsTracker.EventReporter {

	private final Context mContext;

	public GoogleAnalyticsEventReporter(Context context) {
		// Keeps the application context, so a reporter held by the tracker singleton does not hold
		// on to an activity.
		mContext = context.getApplicationContext();
	}

	@Override
	public void reportException(Throwable e) {
		EasyTracker.getInstance(mContext).sendException(String.valueOf(e), false);
	}

	@Override
	public void reportEvent(String category, String action, String label, Long value) {
		EasyTracker.getInstance(mContext).sendEvent(category, action, label, value);
	}
}
