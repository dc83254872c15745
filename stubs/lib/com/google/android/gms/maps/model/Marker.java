package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps: a marker on a map. The map it belongs to
 * (com.google.android.gms.maps.GoogleMap) draws it and shows its info window.
 */
public final class Marker {
	/** What a marker asks of its map. */
	public interface Host {
		void onMarkerChanged(Marker marker);

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);

		void removeMarker(Marker marker);
	}

	private final Host host;
	private final LatLng position;
	private String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(Host host, MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		this.host = host;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** Like the library, a shown info window keeps its old text until it is shown again. */
	public void setTitle(String title) {
		this.title = title;
		host.onMarkerChanged(this);
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}

	public void remove() {
		host.removeMarker(this);
	}
}
