package com.google.android.gms.common;

/**
 * Stand-in for Google Play services base: the outcome of connecting to Play services (here
 * connecting always succeeds, so only SUCCESS is used).
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
