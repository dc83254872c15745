package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services location: the fused location provider. It hands on the
 * phone's own positions from Android's LocationManager: at once the newest last known location of
 * any provider, then every update a provider reports, on the main thread, until the updates are
 * removed or the client disconnects.
 */
public final class FusedLocationProviderApi {
	private final Map<LocationListener, Registration> registrations = new HashMap<LocationListener, Registration>();

	FusedLocationProviderApi() {
	}

	/** Like the library: the client must be connected and the app must hold a location permission. */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		checkConnected(client);
		Context context = client.getContext();
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission to request location updates.");
		}
		Registration old = registrations.remove(listener);
		if (old != null) {
			old.stop();
		}
		Registration registration = new Registration(client, listener);
		registrations.put(listener, registration);
		registration.start();
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		checkConnected(client);
		Registration registration = registrations.remove(listener);
		if (registration != null) {
			registration.stop();
		}
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	private static LocationManager locationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location newestLastKnown(LocationManager manager) {
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// a provider this app may not read gives nothing
			}
		}
		return best;
	}

	private final class Registration implements android.location.LocationListener {
		final GoogleApiClient client;
		final LocationListener listener;
		final LocationManager manager;
		final Handler handler = new Handler(Looper.getMainLooper());
		boolean active = true;
		Location lastDelivered;

		Registration(GoogleApiClient client, LocationListener listener) {
			this.client = client;
			this.listener = listener;
			this.manager = locationManager(client.getContext());
		}

		void start() {
			final Location last = newestLastKnown(manager);
			if (last != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(last);
					}
				});
			}
			for (String provider : manager.getAllProviders()) {
				try {
					// every position the phone reports is handed on (no throttling by the request's intervals)
					manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				} catch (SecurityException | IllegalArgumentException e) {
					// a provider this app may not use gives nothing
				}
			}
		}

		void stop() {
			active = false;
			manager.removeUpdates(this);
		}

		void deliver(Location location) {
			if (!active) {
				return;
			}
			if (!client.isConnected()) {
				// like the library, a disconnect drops the client's requests
				registrations.remove(listener);
				stop();
				return;
			}
			// several providers may report the same fix
			if (lastDelivered != null && lastDelivered.getTime() == location.getTime()
					&& lastDelivered.getLatitude() == location.getLatitude()
					&& lastDelivered.getLongitude() == location.getLongitude()) {
				return;
			}
			lastDelivered = location;
			listener.onLocationChanged(new Location(location));
		}

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	}
}
