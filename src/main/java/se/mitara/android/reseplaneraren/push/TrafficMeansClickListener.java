/*
 * Click handler for NewPrenumerationActivity that shows the activity's pending picker dialog if
 * there is one, and otherwise calls startVerification. It reads the activity's package-private
 * members, so it has to stay in this package.
 */
package se.mitara.android.reseplaneraren.push;

import android.view.View;

class TrafficMeansClickListener implements View.OnClickListener {

    final NewPrenumerationActivity activity;

    TrafficMeansClickListener(NewPrenumerationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The picker is shown with the activity's support fragment manager under a fixed tag.
        if (activity.pendingPicker != null) {
            activity.pendingPicker.show(activity.getSupportFragmentManager(), "TraficMeansSelector");
        } else {
            activity.startVerification();
        }
    }
}
