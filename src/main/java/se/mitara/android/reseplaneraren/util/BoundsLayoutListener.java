/*
 * Finishes a marker zoom that could not run before the map's view had a size.
 * TravelPlannerUtils.zoomToMarkersWhenLaidOut registers it after a failed zoom. On the first
 * global layout it unregisters itself, so it runs once, and then calls
 * TravelPlannerUtils.zoomToMarkers.
 */
package se.mitara.android.reseplaneraren.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

final class BoundsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View view;
    final List markers;
    final GoogleMap map;

    BoundsLayoutListener(View v, List m, GoogleMap gm) {
        this.view = v;
        this.markers = m;
        this.map = gm;
    }

    @SuppressLint("NewApi")
	@Override
    public void onGlobalLayout() {
        // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older releases need
        // the earlier removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        TravelPlannerUtils.zoomToMarkers(markers, map);
    }
}
