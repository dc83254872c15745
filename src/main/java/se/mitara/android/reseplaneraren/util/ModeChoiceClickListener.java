/*
 * OK-button handler for the transport mode dialog. It reads the static selection state of
 * TransportModeDialogFragment, sums the values of the checked modes and reports them, with a
 * joined name list, to the static listener.
 */
package se.mitara.android.reseplaneraren.util;

import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.ble.R;

class ModeChoiceClickListener implements DialogInterface.OnClickListener {

	final TransportModeDialogFragment transportModeDialogFragment;

	ModeChoiceClickListener(TransportModeDialogFragment transportModeDialogFragment) {
		this.transportModeDialogFragment = transportModeDialogFragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (TransportModeDialogFragment.modeValues != null) {
			// modes is the sum of the chosen modeValues entries. With values {1, 2, 4} and the
			// first and third checked, modes becomes 5 and chosenNumber 2.
			int modes = 0;
			int chosenNumber = 0;
			for (int i = 0; i < TransportModeDialogFragment.modeValues.length; i++) {
				if (TransportModeDialogFragment.checked[i]) {
					modes += TransportModeDialogFragment.modeValues[i];
					chosenNumber++;
				}
			}
			
			// With nothing checked, an error is shown instead, and neither the listener nor
			// savedChecked is touched.
			if (chosenNumber < 1) {
				ErrorDialogs.showErrorMessage(transportModeDialogFragment.getActivity(), transportModeDialogFragment.getActivity().getString(R.string.choose_at_least_one_mode_of_transport), 999);
			} else {
			
				String modeNamesString = "";
				// Builds a comma-separated list in mode order, such as "A, C" for the example
				// above. modeNames and checked are indexed alongside modeValues, so all three must
				// have matching lengths.
				for (int i = 0; i < TransportModeDialogFragment.modeNames.length; i++)
				{
					if (TransportModeDialogFragment.checked[i]) {
						if (modeNamesString.length() == 0) // First
						{
							modeNamesString += TransportModeDialogFragment.modeNames[i];
						} else {
							modeNamesString += ", " + TransportModeDialogFragment.modeNames[i];
						}
					}
				}

				TransportModeDialogFragment.listener.onModesSelected(TransportModeDialogFragment.modeNames, chosenNumber, modes, modeNamesString);
				// savedChecked now shares the checked array itself. show() clones it before the
				// next round of editing, so later toggles don't change it until OK is pressed
				// again.
				TransportModeDialogFragment.savedChecked = TransportModeDialogFragment.checked;
				transportModeDialogFragment.dismiss();
			}
		} else
			transportModeDialogFragment.dismiss();
	}
}
