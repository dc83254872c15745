/*
 * Starts the calendar intent built by RouteActivity.getCalendarIntent when a dialog button is
 * clicked. Any exception, such as no installed app handling the intent, is printed and swallowed.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.DialogInterface;

class StartActivityClickListener implements DialogInterface.OnClickListener {

    final RouteActivity activity;

    StartActivityClickListener(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(activity.getCalendarIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
