package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services maps: a camera move, made by CameraUpdateFactory.
 */
public final class CameraUpdate {
	/** Set for a move that fits a rectangle, with padding in pixels. */
	final LatLngBounds bounds;
	final int padding;
	/** Set for a move to a point, keeping the zoom. */
	final LatLng target;

	CameraUpdate(LatLngBounds bounds, int padding, LatLng target) {
		this.bounds = bounds;
		this.padding = padding;
		this.target = target;
	}
}
