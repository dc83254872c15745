/*
 * A background job that asks the owning map activity for the address at a position and returns it
 * in upper case.
 */
package se.mitara.android.reseplaneraren;

import com.google.android.gms.maps.model.LatLng;

import async.task.BackgroundWork;

class LatLngAddressProvider implements BackgroundWork<String> {

    final StopMapActivity owner;
    final LatLng latLng;

    LatLngAddressProvider(StopMapActivity owner, LatLng latLng) {
        this.owner = owner;
        this.latLng = latLng;
    }

    @Override
    public String doWork() {
        // Upper-casing uses the device's default locale.
        return owner.lookupAddress(latLng).toUpperCase();
    }
}
