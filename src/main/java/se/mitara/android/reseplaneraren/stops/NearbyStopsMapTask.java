/*
 * Finds stops near the Stopmap activity's last known location and puts them on its map.
 * doInBackground builds the neareststation request from latitude and longitude and fetches it.
 * Without a location it instead makes a local result with code 2 and the position error message.
 * On the UI thread, onPostExecute shows an error for a positive code or a missing result;
 * otherwise it rebuilds stopPoints, adds one marker per stop, zooms when there are markers and
 * selects the first stop. The loading indicator is shown in onPreExecute and hidden at the end of
 * onPostExecute on every path.
 */
package se.mitara.android.reseplaneraren.stops;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopAreaList;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

/**
 * An AsyncTask that fetches nearest stops and displays them on the map
 */
class NearbyStopsMapTask extends
        AsyncTask<Void, Void, NearestStopAreaList> {

    final Stopmap activity;

    NearbyStopsMapTask(Stopmap a) {
        activity = a;
    }

    @Override
    protected NearestStopAreaList doInBackground(Void... params) {
        NearestStopAreaList result;
        if (activity.lastLocation != null) {
            Double latitude = activity.lastLocation.getLatitude();
            Double longitude = activity.lastLocation
                    .getLongitude();
            String request_url = AppSettings.baseUrl
                    + "neareststation.asp?x=" + latitude + "&y="
                    + longitude + AppSettings.customerQuery;
            result = TravelPlannerUtils
                    .fetchStops(request_url);

            if (result != null)
                return result;
        } else {

            result = new NearestStopAreaList();
            result.code = "2";
            result.message = activity
                    .getString(R.string.unable_to_determine_position);
            // The empty list keeps the null check in onPostExecute from treating this as a failed
            // fetch, so the code 2 message is shown instead.
            result.stopAreas = new ArrayList<NearestStopArea>();

            return result;

        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        activity.showLoading();
    }

    @Override
    protected void onPostExecute(NearestStopAreaList result) {
        if (result != null && result.stopAreas != null) {
            if (Integer.parseInt(result.code) > 0) {
                ErrorDialogs.showErrorMessageWithFlag(activity,
                        result.message, Integer.parseInt(result.code),true);
            } else {

                // Replaced rather than appended to, so stopPoints holds only this fetch's stops,
                // in the order their markers are added.
                activity.stopPoints = new ArrayList<Point>();
                for (NearestStopArea p : result.stopAreas) {
                    // Stop coordinates arrive as strings; the transformer set up in
                    // StopMapReadyCallback returns latitude at index 0 and longitude at index 1.
                    double[] xy = activity.pointsAdapter.convert(Double
                            .parseDouble(p.x), Double.parseDouble(p.y));
                    LatLng pos = new LatLng(xy[0], xy[1]);
                    Point pp = new Point();
                    pp.name = p.name;
                    pp.id = p.id;
                    pp.type = Point.STOP_AREA;
                    pp.x = "" + p.x;
                    pp.y = "" + p.y;
                    activity.stopPoints.add(pp);

                    MarkerOptions mk = new MarkerOptions();
                    mk.position(pos).title(p.name)
                            .snippet(activity.getString(R.string.travel_alternatives_from_name));
                    activity.addStopMarker(mk);
                }

                // Fit the camera to the stops, as the map with given points does.
                if (!activity.stopMarkers.isEmpty()) {
                    TravelPlannerUtils.zoomToMarkersWhenLaidOut(activity.stopMarkers,
                            activity.map, activity.mapView);
                }
                activity.selectStop(0);
            }
        } else {
            ErrorDialogs.showDefaultError(activity);
        }
        activity.hideLoading();
    }
}
