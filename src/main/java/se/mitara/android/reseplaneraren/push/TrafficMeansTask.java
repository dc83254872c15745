/*
 * Loads the list of traffic means from the server in the background and opens a picker for them on
 * the activity. onPreExecute disables the button and shows a loading text, and doInBackground
 * builds the request URL and fetches the response. onPostExecute either shows an error or turns
 * the items into parallel name, checked and value arrays for the picker, then re-enables the
 * button.
 */
package se.mitara.android.reseplaneraren.push;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TransportModeDialogFragment;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.xml.ApiResponse;
import se.mitara.android.reseplaneraren.xml.ResponseItem;

class TrafficMeansTask extends AsyncTask<Void, Integer, ApiResponse> {

	
	final NewPrenumerationActivity activity;
	private String[] names;
	private boolean[] checked;
	private Integer[] values;
	
	TrafficMeansTask(NewPrenumerationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected ApiResponse doInBackground(Void... params) {
		
		String url = AppSettings.baseUrl + 
				"trafficmeans.asp?" +
				AppSettings.customerQuery +
				"&lang=" + AppSettings.getLanguageCode();
		
		return TravelPlannerUtils.fetchJourneys(url);
	}
	
	@Override
	protected void onPreExecute() {
		activity.trafficMeansText.setText(R.string.loading_travel_options);
		activity.trafficMeansButton.setEnabled(false);
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		List<String> tempNames = new ArrayList<String>();
		List<Boolean> tempChecked = new ArrayList<Boolean>();
		List<Integer> tempValues = new ArrayList<Integer>();
		if (result != null && result.getItems() != null) {
			// A non-empty code greater than zero marks a server error; a code that is null, empty
			// or "0" leads to reading the items. A non-numeric code throws NumberFormatException
			// here.
			if (result.code != null && !result.code.equals("") && Integer.parseInt(result.code)>0) {
				activity.trafficMeansText.setText("");
				activity.trafficMeansButton.setEnabled(true);
				ErrorDialogs.showErrorMessage(activity, result.message, Integer.parseInt(result.code));
			} else {
				for (ResponseItem item : result.getItems()) {
					if (!item.getName().equals("Bil")) {
						//"Bil" is returned as a traffic means but is left out of the selection
						tempNames.add(item.getName());
						tempChecked.add(item.isSelected());
						// Each id must be a decimal integer, and the three lists grow together, so
						// index i names, checks and values the same entry.
						tempValues.add(Integer.parseInt(item.id));
					}
				}
				names = tempNames.toArray(new String[]{});
				this.checked = new boolean[tempChecked.size()];
				values = tempValues.toArray(new Integer[]{});
				int i = 0;
				// Copies the boxed flags into the primitive boolean array that the picker takes.
				for (Boolean bool: tempChecked) {
					this.checked[i] = bool;
					i++;
				}
				activity.pendingPicker = TransportModeDialogFragment.newInstance(names, checked, values);
				activity.pendingPicker.setListener(activity);
				try {
					activity.pendingPicker.show(activity.getSupportFragmentManager(), "TraficMeansSelector");
				} catch (IllegalStateException e) {					
					e.printStackTrace();
				} 
				activity.trafficMeansText.setText("");
				activity.trafficMeansButton.setEnabled(true);
			}
			
		} else {
			activity.trafficMeansText.setText("");
			activity.trafficMeansButton.setEnabled(true);
			ErrorDialogs.showDefaultError(activity);
		}
	}

}
