/*
 * Receives the map once it is ready and stores it on the owning map activity. It then turns on
 * my-location, registers the activity as the long-click and info-window-click listener, and
 * installs the activity's info-window adapter. When no map is delivered, it checks whether Google
 * Play services is available instead.
 */
package se.mitara.android.reseplaneraren;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyCallback implements OnMapReadyCallback {
    final StopMapActivity owner;

    MapReadyCallback(StopMapActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is assigned before the null check, so a null map also sets owner.map to null.
        owner.map = googleMap;
        if (owner.map != null) {
            owner.enableMyLocation();
            owner.map.setOnMapLongClickListener(owner);
            owner.map.setOnInfoWindowClickListener(owner);
            // StopInfoWindowAdapter is an inner class, so it is created through the owner instance
            // and bound to it.
            owner.map.setInfoWindowAdapter(owner.new StopInfoWindowAdapter());
        }
        else
        {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(owner);
            if (status != ConnectionResult.SUCCESS)
            {
                GooglePlayServicesUtil.getErrorDialog(status, owner, 0);
            }
        }
    }
}
