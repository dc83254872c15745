package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps: a marker image, here the colour (hue) of a default pin.
 */
public final class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	/** The pin's hue in degrees, 0..360. */
	public float getHue() {
		return hue;
	}
}
