/*
 * Prepares the Stopmap screen once its GoogleMap is ready: it sets the activity as the click
 * listener, creates the coordinate transformer and reads the points extra from the starting
 * intent. With the nearby flag set, it starts location updates. With no points, it waits for
 * layout and then fits the region bounds. Otherwise it adds one marker per point, zooms to them
 * and selects the first. The transformer is created before this branching, so every path that
 * converts coordinates finds it set, including NearbyStopsMapTask.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import geo.CoordinateTransformer;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

class StopMapReadyCallback implements OnMapReadyCallback {
    final Stopmap activity;

    StopMapReadyCallback(Stopmap a) {
        activity = a;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map handed in is the activity's map; nothing is set up without one.
        activity.map = map;
        if (activity.map != null) {
            activity.enableMyLocation();
            activity.map.setOnInfoWindowClickListener(activity);
            activity.map.setOnMapClickListener(activity);
            activity.map.setOnMarkerClickListener(activity);

            activity.pointsAdapter = new CoordinateTransformer();
            // Each Point's x and y strings are converted with this projection into latitude at
            // index 0 and longitude at index 1.
            activity.pointsAdapter.setProjection("rt90_2.5_gon_v");

            Intent in = activity.getIntent();
            activity.stopPoints = (ArrayList<Point>) in
                    .getSerializableExtra("points");
            if (in != null) {
                Log.i("STOPMAP", "Start handling intent");
                if (in.getBooleanExtra("nearby", false)) {
                    activity.findLoadingView();
                    activity.requestLocationUpdates();
                } else if (activity.stopPoints == null || activity.stopPoints.isEmpty()) {
                    // The bounds camera move waits for layout through MapBoundsLayoutListener; if
                    // the observer is no longer alive, no camera move is made.
                    if (activity.mapView.getViewTreeObserver()
                            .isAlive()) {
                        activity.mapView
                                .getViewTreeObserver()
                                .addOnGlobalLayoutListener(
                                        new MapBoundsLayoutListener(this));
                    }
                } else {

                    for (Point p : activity.stopPoints) {
                        // Add initial selected point

                        double[] xy = activity.pointsAdapter.convert(Double
                                .parseDouble(p.x), Double.parseDouble(p.y));

                        // Overwritten on each pass, so position ends as the last point's location.
                        activity.position = new LatLng(xy[0], xy[1]);
                        MarkerOptions mk = new MarkerOptions();
                        mk.position(activity.position).title(p.name)
                                .snippet(p.getTypeDescriptionLabel(activity));

                        // Marker colour is chosen by comparing the type label with the address and
                        // place string resources, so any label that matches neither gets green;
                        // defaultMarker takes a hue in degrees.
                        if (p.getTypeDescriptionLabel(activity)
                                .equals(activity.getString(R.string.address))) {
                            mk.icon(BitmapDescriptorFactory
                                    .defaultMarker(273.0F));
                        } else {
                            if (p.getTypeDescriptionLabel(activity)
                                    .equals(activity.getString(R.string.place))) {
                                mk.icon(BitmapDescriptorFactory
                                        .defaultMarker(7.0F));
                            } else {
                                mk.icon(BitmapDescriptorFactory
                                        .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            }
                        }

                        activity.addStopMarker(mk);

                    }

                    TravelPlannerUtils.zoomToMarkersWhenLaidOut(activity.stopMarkers,
                            activity.map, activity.mapView);
                    activity.selectStop(0);
                }
            }
        }
    }

}
