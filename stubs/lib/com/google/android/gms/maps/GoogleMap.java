package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps: the map of a SupportMapFragment. It keeps the markers,
 * polylines, camera and listeners it is given and shows them on a plain view (MapSurface): markers
 * are small labelled views that can be tapped, a tap elsewhere is a map click at that point, a long
 * click is a map long click, and a marker's info window is a view above it that can be tapped.
 * getMarkers/getPolylines are the stand-in's own, for the tests.
 */
public final class GoogleMap implements Marker.Host {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final MapSurface surface;
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	Marker infoWindowMarker;

	/** The visible area: its centre and its size in degrees. */
	double centerLat = 0;
	double centerLng = 0;
	double latSpan = 170;
	double lngSpan = 360;

	GoogleMap(MapSurface surface) {
		this.surface = surface;
		surface.map = this;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		surface.addMarkerView(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		surface.invalidate();
		return polyline;
	}

	/**
	 * Like the library, a move that fits a rectangle fails with IllegalStateException while the
	 * map view has no size yet.
	 */
	public void moveCamera(CameraUpdate update) {
		int w = surface.getWidth();
		int h = surface.getHeight();
		if (update.bounds != null) {
			if (w == 0 || h == 0) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			}
			double usableW = Math.max(1, w - 2 * update.padding);
			double usableH = Math.max(1, h - 2 * update.padding);
			LatLngBounds b = update.bounds;
			double boundsLng = Math.max(b.northeast.longitude - b.southwest.longitude, 0.0001);
			double boundsLat = Math.max(b.northeast.latitude - b.southwest.latitude, 0.0001);
			lngSpan = boundsLng * w / usableW;
			latSpan = boundsLat * h / usableH;
			centerLat = (b.northeast.latitude + b.southwest.latitude) / 2;
			centerLng = (b.northeast.longitude + b.southwest.longitude) / 2;
		} else {
			centerLat = update.target.latitude;
			centerLng = update.target.longitude;
		}
		surface.requestLayout();
		surface.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Like the library, this needs a location permission. */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = surface.getContext();
		if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Stand-in only: the polylines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	// --- the view's events ---

	void onMarkerTapped(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		// default: show the info window and centre on the marker
		showInfoWindow(marker);
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
	}

	void onMapTapped(LatLng point) {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	void onMapLongPressed(LatLng point) {
		if (mapLongClickListener != null) {
			mapLongClickListener.onMapLongClick(point);
		}
	}

	void onInfoWindowTapped() {
		if (infoWindowClickListener != null && infoWindowMarker != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	/** Screen position of a point: {x, y} in pixels of the map view. */
	float[] toScreen(LatLng point) {
		float x = (float) ((point.longitude - (centerLng - lngSpan / 2)) / lngSpan * surface.getWidth());
		float y = (float) (((centerLat + latSpan / 2) - point.latitude) / latSpan * surface.getHeight());
		return new float[] { x, y };
	}

	LatLng fromScreen(float x, float y) {
		int w = Math.max(1, surface.getWidth());
		int h = Math.max(1, surface.getHeight());
		return new LatLng(centerLat + latSpan / 2 - y / h * latSpan, centerLng - lngSpan / 2 + x / w * lngSpan);
	}

	// --- Marker.Host ---

	@Override
	public void onMarkerChanged(Marker marker) {
		surface.updateMarkerView(marker);
	}

	@Override
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		View window = null;
		boolean contentsOnly = false;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
				contentsOnly = true;
			}
		}
		if (window == null) {
			// like the library, a marker without a title has no default info window
			if (marker.getTitle() == null) {
				return;
			}
			window = surface.defaultInfoContents(marker);
			contentsOnly = true;
		}
		infoWindowMarker = marker;
		surface.showInfoWindow(window, contentsOnly);
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			surface.hideInfoWindow();
		}
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return infoWindowMarker == marker;
	}

	@Override
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		if (markers.remove(marker)) {
			surface.removeMarkerView(marker);
		}
	}
}
