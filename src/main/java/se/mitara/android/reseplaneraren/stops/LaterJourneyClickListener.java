/*
 * Loads later departures when the later button is clicked. It takes the journey time of the last
 * line shown and puts it on the activity's own intent as the "inpLast" extra, then reloads through
 * loadStopData. If anything throws, the generic error dialog is shown instead.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Intent;
import android.view.View;

import se.mitara.android.reseplaneraren.util.ErrorDialogs;

/**
 * Listener that processes clicks on the later button
 */
class LaterJourneyClickListener implements View.OnClickListener {
    final StopsResult activity;

    LaterJourneyClickListener(StopsResult a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        try {
            Intent serviceIntent = activity.getIntent();

            // With no lines shown, the extra is set to null rather than to a time.
            if (activity.lines.size() == 0) {
                activity.stopAreaId = null;
            } else {
                activity.stopAreaId = activity.lines.get(
                        activity.lines.size() - 1).journeyDateTime
                        .replace("T", " ");
            }
            serviceIntent.putExtra("inpLast",
                    activity.stopAreaId);

            activity.loadStopData(activity.lineAdapter,
                    serviceIntent);

        } catch (Exception ex) {
            ErrorDialogs.showDefaultError(activity);
        }
    }
}
