package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services base: names an API that a GoogleApiClient connects to.
 */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
