package se.cytatia.bim.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands exceptions and events on to every added reporter. A failing reporter is skipped, so
 * reporting never throws.
 */
public class AnalyticsTracker {

	/**
	 * A receiver of the reported exceptions and events.
	 */
	public interface EventReporter {
		void reportException(Throwable e);

		void reportEvent(String category, String action, String label, Long value);
	}

	private static AnalyticsTracker sInstance;

	private final CopyOnWriteArrayList<EventReporter> mReporters = new CopyOnWriteArrayList<EventReporter>();

	public static synchronized AnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsTracker();
		}
		return sInstance;
	}

	public void addListener(EventReporter reporter) {
		mReporters.add(reporter);
	}

	public void reportException(Throwable e) {
		for (EventReporter reporter : mReporters) {
			try {
				reporter.reportException(e);
			} catch (Throwable ignored) {
			}
		}
	}

	public void reportEvent(String category, String action, String label) {
		reportEvent(category, action, label, null);
	}

	public void reportEvent(String category, String action, String label, Long value) {
		for (EventReporter reporter : mReporters) {
			try {
				reporter.reportEvent(category, action, label, value);
			} catch (Throwable ignored) {
			}
		}
	}
}
