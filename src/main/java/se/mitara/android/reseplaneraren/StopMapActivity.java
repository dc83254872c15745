package se.mitara.android.reseplaneraren;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import async.task.TaskRunner;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * Base of the map screens: a SupportMapFragment (id map) with stop markers. Tapping a marker's info
 * window offers it as origin or destination (STOP_POINT_FROM / STOP_POINT_TO in the result). While
 * picking a location, a long press drops a pin titled with the address found for the spot.
 */
public class StopMapActivity extends LoadingActivity implements GoogleMap.OnMapLongClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

	public GoogleMap map;
	public View mapView;
	/** The points behind stopMarkers, index for index. */
	public ArrayList<Point> stopPoints;
	public List<Marker> stopMarkers = new ArrayList<Marker>();
	Marker longPressMarker;
	Marker fromMarker;
	Marker toMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_map);
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		fragment.getMapAsync(new MapReadyCallback(this));
	}

	/**
	 * Shows the device's position on the map, asking for the location permission first if needed.
	 */
	public void enableMyLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 2);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && map != null) {
			map.setMyLocationEnabled(true);
		}
	}

	public void addStopMarker(MarkerOptions options) {
		stopMarkers.add(map.addMarker(options));
	}

	/**
	 * Opens the info window of the marker at index, if there is one.
	 */
	public void selectStop(int index) {
		if (index < stopMarkers.size())
			stopMarkers.get(index).showInfoWindow();
	}

	/**
	 * Whether a long press may drop a pin for any place. Subclasses that pick places say so.
	 */
	public boolean isPickingLocation() {
		return false;
	}

	/**
	 * Puts a new marker where pressed is, with its title, in place of previous (if any).
	 */
	Marker updateMarker(Marker pressed, Marker previous) {
		if (previous != null)
			previous.remove();
		Marker marker = map.addMarker(new MarkerOptions().position(pressed.getPosition())
				.title(pressed.getTitle()).snippet(pressed.getSnippet())
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		marker.showInfoWindow();
		return marker;
	}

	/**
	 * A LOCATION point for the marker, as "my position" is sent: x is latitude, y longitude.
	 */
	Point getPointFromMarker(Marker marker) {
		Point point = new Point();
		point.id = "-1";
		point.name = marker.getTitle();
		point.type = Point.LOCATION;
		point.x = String.valueOf(marker.getPosition().latitude);
		point.y = String.valueOf(marker.getPosition().longitude);
		return point;
	}

	/**
	 * The first address line found for the place, or its coordinates when none is found.
	 */
	String lookupAddress(LatLng latLng) {
		try {
			List<Address> addresses = new Geocoder(this).getFromLocation(latLng.latitude,
					latLng.longitude, 1);
			if (addresses != null && !addresses.isEmpty()
					&& addresses.get(0).getMaxAddressLineIndex() >= 0)
				return addresses.get(0).getAddressLine(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return String.format(Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude);
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		if (!isPickingLocation())
			return;
		if (longPressMarker != null)
			longPressMarker.remove();
		longPressMarker = map.addMarker(new MarkerOptions().position(latLng)
				.title(getString(R.string.looking_up_address)));
		longPressMarker.showInfoWindow();
		TaskRunner.run(this, new LatLngAddressProvider(this, latLng), new MarkerTitleCallback(this));
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		new AlertDialog.Builder(this).setTitle(marker.getTitle())
				.setItems(new String[] { getString(R.string.set_as_from), getString(R.string.set_as_to) },
						new StopPointClickListener(this, marker))
				.setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// false keeps the map's own behaviour: the info window opens.
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
	}

	/**
	 * Info window content: title, snippet, and whether the marker is the chosen origin or
	 * destination.
	 */
	class StopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view = getLayoutInflater().inflate(R.layout.stop_map_info_window, null);
			((TextView) view.findViewById(R.id.info_title)).setText(marker.getTitle());
			((TextView) view.findViewById(R.id.info_snippet)).setText(marker.getSnippet());
			TextView choice = (TextView) view.findViewById(R.id.info_choice);
			if (marker.equals(fromMarker))
				choice.setText(R.string.chosen_as_from);
			else if (marker.equals(toMarker))
				choice.setText(R.string.chosen_as_to);
			else
				choice.setText(R.string.tap_to_choose);
			return view;
		}
	}
}
