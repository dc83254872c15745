package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location: how often and how precisely positions are wanted.
 * The stand-in provider hands on every position the phone reports, so none of these is applied.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
