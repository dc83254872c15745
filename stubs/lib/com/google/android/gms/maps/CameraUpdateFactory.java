/*
 * Unlike the library, needs no prior maps initialization.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services maps: makes camera moves.
 */
public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds, padding, null);
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(null, 0, target);
	}
}
