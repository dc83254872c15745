/*
 * Shows points on a map through StopMapActivity and can look up stops around the device. onCreate
 * asks the map fragment for its map asynchronously, handing it a StopMapReadyCallback. The
 * location client exists only after findLoadingView builds and connects it, so each lifecycle
 * method checks apiClient for null. Location requests follow the same path as the stop list: made
 * when connected, otherwise parked in pendingLocationRequest. The first fix starts
 * NearbyStopsMapTask before updates stop.
 */
package se.mitara.android.reseplaneraren.stops;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import geo.CoordinateTransformer;
import se.mitara.android.reseplaneraren.StopMapActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class Stopmap extends StopMapActivity implements GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

    Location lastLocation;
    LatLng position;
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	private boolean pendingLocationRequest;
	private boolean locationUpdatesRequested;
	CoordinateTransformer pointsAdapter;

	@Override
	public void onConnected(Bundle connectionHint) {
		if (pendingLocationRequest) {
			pendingLocationRequest = false;
			requestLocationUpdates();
		}
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (apiClient != null)
			apiClient.disconnect();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		mapView = fragment.getView();
		fragment.getMapAsync(new StopMapReadyCallback(this));
	}
	
	/**
	 * A one-shot handler: a fix is stored and triggers the stop lookup, then updates end and the
	 * client disconnects either way.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			lastLocation = location;
			loadStops();
		}
		stopLocationUpdates();
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onPause() {
		super.onPause();
			if (apiClient != null && apiClient.isConnected()) {
            if (locationUpdatesRequested)
                pendingLocationRequest = true;
            stopLocationUpdates();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Unlike onPause, this doesn't check the connection. requestLocationUpdates parks the
		// request again when unconnected, and onConnected picks it up.
		if (apiClient != null && pendingLocationRequest) {
			pendingLocationRequest = false;
			requestLocationUpdates();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (apiClient != null)
			apiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (apiClient != null)
			apiClient.disconnect();
	}

	/**
	 * Builds the client and the location request together, so requestLocationUpdates always finds
	 * locationRequest set once the client exists.
	 */
	protected synchronized void findLoadingView() {
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		createLocationRequest();
		// Built after onStart has run (the map arrives later), so it is connected here.
		apiClient.connect();
	}

	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		// Set the interval for active location updates to 10 seconds
		locationRequest.setInterval(10000);
		// Set the fastest update interval to 5 seconds
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Overrides the base check for location picking. It is true when no points were given or any
	 * point isn't a stop area, and false when every point is one. For example, [stop area, address
	 * point] gives true and an empty list gives false.
	 */
	@Override
	public boolean isPickingLocation() {
		if (stopPoints == null)
			return true;
		for (Point point : stopPoints) {
			if (!point.type.equals(Point.STOP_AREA))
				return true;
		}
		return false;
	}

	public void loadStops() {
		new NearbyStopsMapTask(this).execute();
	}

	protected void requestLocationUpdates() {
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
			locationUpdatesRequested = true;
		} else {
			pendingLocationRequest = true;
		}
	}

	/**
	 * Clears locationUpdatesRequested so a later onPause doesn't mark a request as pending.
	 */
	protected void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		locationUpdatesRequested = false;
	}

}
