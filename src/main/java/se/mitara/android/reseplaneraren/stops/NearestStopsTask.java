/*
 * Fetches the stops nearest the list screen's last location and appends them to its adapter.
 * doInBackground builds and sends the request. With no location it returns a local result with
 * code 2 and the position error message instead. onPostExecute shows that message for any positive
 * code and the generic error for a null result, and it hides the loading indicator on every path.
 */
package se.mitara.android.reseplaneraren.stops;

import android.os.AsyncTask;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopAreaList;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * Finds stops nearest to the current position
 */
class NearestStopsTask extends AsyncTask<Void, Void, NearestStopAreaList> {
    final RefinedSearchStopsList list;

    NearestStopsTask(RefinedSearchStopsList t) {
        list = t;
    }

    @Override
    protected void onPreExecute() {
        list.showLoading();

    }

    @Override
    protected NearestStopAreaList doInBackground(Void... params) {
        NearestStopAreaList result;
        if (list.lastLocation != null) {
            Double latitude = list.lastLocation.getLatitude();
            Double longitude = list.lastLocation.getLongitude();
            String request_url = AppSettings.baseUrl
                    + "neareststation.asp?x=" + latitude + "&y=" + longitude
                    + AppSettings.customerQuery;
            result = TravelPlannerUtils
                    .fetchStops(request_url);

            if (result != null)
                return result;
        } else {

            result = new NearestStopAreaList();
            result.code = "2";
            result.message = list
                    .getString(R.string.unable_to_determine_position);
            // No stopAreas list is set here; it is never read, because code 2 always takes the
            // error branch.
            return result;

        }

        return null;
    }

    @Override
    protected void onPostExecute(NearestStopAreaList result) {
        if (result != null) {
            if (Integer.parseInt(result.code) > 0) {
                ErrorDialogs.showErrorMessage(
                        list, result.message,
                        Integer.parseInt(result.code));
            } else {
                // Points are added one by one to whatever the adapter already holds.
                for (NearestStopArea nsa : result.stopAreas) {
                    list.adapter.addPoint(nsa);
                }
            }
        } else {
            ErrorDialogs.showDefaultError(list);
        }
        list.hideLoading();
    }
}
