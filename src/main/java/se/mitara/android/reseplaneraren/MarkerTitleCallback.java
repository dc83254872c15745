/*
 * Puts a result string on the owner's long-press marker as its title and refreshes the marker's
 * info window. Errors are ignored.
 */
package se.mitara.android.reseplaneraren;

import android.content.Context;

import async.task.ResultCallback;

class MarkerTitleCallback implements ResultCallback<String> {

    final StopMapActivity owner;

    MarkerTitleCallback(StopMapActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Context context, String result) {
        owner.longPressMarker.setTitle(result);
        // Hiding and then showing the info window redraws it, so the new title appears.
        owner.longPressMarker.hideInfoWindow();
        owner.longPressMarker.showInfoWindow();
    }

    @Override
    public void onError(Context context, Exception exception) {
    }
}
