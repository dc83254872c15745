/*
 * Stores the delivered map on the activity; when it is non-null, reads the "from" and "to" names
 * from the activity's launching intent and calls findLoadingView.
 */
package se.mitara.android.reseplaneraren.travelplan;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class RouteMapReadyCallback implements OnMapReadyCallback {
	final RouteMapActivity activity;

	RouteMapReadyCallback(RouteMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		activity.map = googleMap;
		if (activity.map != null) {
			activity. originName = activity.getIntent().getStringExtra("from");
			activity.destinationName = activity.getIntent().getStringExtra("to");
			activity.findLoadingView();
		}

	}
}
