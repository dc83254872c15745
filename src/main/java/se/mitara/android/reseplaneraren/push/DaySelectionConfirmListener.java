/*
 * Checks the confirm press of the traffic-means dialog by summing the values of the checked rows.
 * With none checked it shows an error and leaves the dialog open; otherwise it reports the choice
 * to the dialog's static listener and closes the dialog.
 */
package se.mitara.android.reseplaneraren.push;

import android.view.View;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;

class DaySelectionConfirmListener implements View.OnClickListener {

	final DaySelectionShowListener owner;
	
	DaySelectionConfirmListener(DaySelectionShowListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		if (TrafficMeansDialogFragment.values != null) {
			int valuesSum = 0;
			int valuesNum = 0;
			// Checked rows 0 and 2 with values 1 and 4 give valuesSum 5 and valuesNum 2.
			for (int i = 0; i < TrafficMeansDialogFragment.values.length; i++) {
				if (TrafficMeansDialogFragment.checked[i]) {
					valuesSum += TrafficMeansDialogFragment.values[i];
					valuesNum++;
				} 
			}
			if (valuesNum < 1) {
				ErrorDialogs.showErrorMessage(owner.owner.getActivity(), owner.owner.getActivity().getString(R.string.no_day_chosen_error_message), 999);
			} else {
				TrafficMeansDialogFragment.listener.onTrafficMeansSelected(TrafficMeansDialogFragment.items, TrafficMeansDialogFragment.checked, valuesSum);
				// The confirmed array becomes the start state that show() clones the next time the
				// dialog opens.
				TrafficMeansDialogFragment.initialChecked = TrafficMeansDialogFragment.checked;
				owner.owner.dismiss();
			}
		}
		else {
			owner.owner.dismiss();
		}
	}
	
}
