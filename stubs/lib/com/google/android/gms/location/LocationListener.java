package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services location: told of new positions.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
