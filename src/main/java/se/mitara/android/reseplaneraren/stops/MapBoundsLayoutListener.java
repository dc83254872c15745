/*
 * Once the Stopmap view has been laid out, moves the camera to fit the app's region bounds with no
 * padding.
 */
package se.mitara.android.reseplaneraren.stops;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;

import se.mitara.android.reseplaneraren.AppSettings;

/**
 * Listener for the event that the layout of the map view has been laid out
 */
class MapBoundsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final StopMapReadyCallback owner;

    MapBoundsLayoutListener(StopMapReadyCallback m) {
        owner = m;
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters itself first so the camera move happens only on the first layout pass;
        // newLatLngBounds needs the map to have a size.
        if (owner.activity.mapView
                .getViewTreeObserver().isAlive()) {
            owner.activity.mapView
            .getViewTreeObserver()
            .removeGlobalOnLayoutListener(this);
        }
        owner.activity.map
                .moveCamera(CameraUpdateFactory
                        .newLatLngBounds(AppSettings.regionBounds,
                                0));
    }
}
