package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps: makes marker images (default pins of a hue).
 */
public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0F;
	public static final float HUE_GREEN = 120.0F;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(HUE_RED);
	}

	/** Like the library, a hue outside 0..360 is refused. */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0 || hue > 360) {
			throw new IllegalArgumentException("hue out of range: " + hue);
		}
		return new BitmapDescriptor(hue);
	}
}
