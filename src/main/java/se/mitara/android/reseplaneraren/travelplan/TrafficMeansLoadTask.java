/*
 * Fetches the list of transport modes in the background and, on the UI thread, turns it into the
 * selection dialog on the owning fragment. Errors hide the loading state and show a dialog. On
 * success it builds parallel arrays of names, selected flags and ids. It then stores the new
 * dialog on the fragment, shows it and calls onSelectorReady.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TransportModeDialogFragment;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;
import se.mitara.android.reseplaneraren.xml.ApiResponse;
import se.mitara.android.reseplaneraren.xml.ResponseItem;

class TrafficMeansLoadTask extends AsyncTask<Void, Integer, ApiResponse> {
	final TrafficMeansFragment fragment;
	private String[] trafficMeanNames;
	private boolean[] selected;
	private Integer[] trafficMeanIds;
	
	TrafficMeansLoadTask(TrafficMeansFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@Override
	protected ApiResponse doInBackground(Void... params) {
		// The request carries the customer parameter and the current language code, so the names
		// come back in the app's language.
		return TravelPlannerUtils.fetchJourneys(AppSettings.baseUrl+"trafficmeans.asp" + "?" + AppSettings.customerParam + "&lang=" + AppSettings.getLanguageCode());
	}
	
	@Override
	protected void onPreExecute() {
		fragment.setLoading(true);
	}

	@Override
	protected void onPostExecute(ApiResponse resp) {		
		super.onPostExecute(resp);
		List<String> trafficMeanNamesList = new ArrayList<String>();
		List<Boolean> selectedList = new ArrayList<Boolean>();
		List<Integer> trafficMeansIdsList = new ArrayList<Integer>();
		if (resp == null || resp.getItems() == null) {
			fragment.hideLoading();
			ErrorDialogs.showDefaultError(fragment.getActivity());
		} else {
			String code = resp.code;
			// A null or empty code is treated as success; only a numeric code above zero shows the
			// error message.
			if (code != null && !code.equals("") && Integer.parseInt(code) > 0 ) {
				fragment.hideLoading();
				ErrorDialogs.showErrorMessage(fragment.getActivity(), resp.message, Integer.parseInt(code));
			} else {
				for (ResponseItem mean : resp.getItems()) {
					if (fragment.skipsCars()) {
						// When the fragment skips cars, entries are matched by their display name
						// in either language, and all three lists skip them together so their
						// indexes stay aligned.
						if (mean.getName().equals("Bil") || mean.getName().equals("Car")) {
							continue;
						}
					}
					trafficMeanNamesList.add(mean.getName());
					selectedList.add(mean.isSelected());
					trafficMeansIdsList.add(Integer.parseInt(mean.id));
				}
				
				trafficMeanNames = new String[trafficMeanNamesList.size()];
				trafficMeanNames = trafficMeanNamesList.toArray(trafficMeanNames);
				
				selected = new boolean[selectedList.size()];
				trafficMeanIds = trafficMeansIdsList.toArray(new Integer[trafficMeansIdsList.size()]);
				int i = 0;
				for (Boolean sel : selectedList) {
					selected[i] = sel;
					// A positive mask on the fragment replaces the server's default selection; at
					// the default of -1 the server's flags are kept.
					if (fragment.trafficMeanMask > 0) {
						selected[i] = fragment.matchesMask(trafficMeanIds[i]);
					}
					i++;
				}
				
				fragment.selector = TransportModeDialogFragment.newInstance(trafficMeanNames, selected, trafficMeanIds);
				fragment.selector.setListener(fragment);
				try {
					// Showing the dialog can throw IllegalStateException; it is caught, and
					// onSelectorReady still runs with the selector already stored.
					fragment.selector.show(fragment.getFragmentManager(), "TraficMeansSelector");
				} catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
				}
				fragment.onSelectorReady();
			}
		}
	}
}
