package se.cytatia.bim.domain.model;

/**
 * The server clock (UTC milliseconds) and the longest round trip that the server accepts for a
 * clock sync.
 */
public class ClockSynchResponse {

	private final long currentDateTimeUTC;
	private final long minAcceptableClockSyncRequestTimeMs;

	public ClockSynchResponse(long currentDateTimeUTC, long minAcceptableClockSyncRequestTimeMs) {
		this.currentDateTimeUTC = currentDateTimeUTC;
		this.minAcceptableClockSyncRequestTimeMs = minAcceptableClockSyncRequestTimeMs;
	}

	public long getCurrentDateTimeUTC() {
		return currentDateTimeUTC;
	}

	public long getMinAcceptableClockSyncRequestTimeMs() {
		return minAcceptableClockSyncRequestTimeMs;
	}
}
