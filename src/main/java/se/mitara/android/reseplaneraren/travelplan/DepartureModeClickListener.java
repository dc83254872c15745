/*
 * Switches the owner fragment to departure mode on click by clearing the arrival radio, checking
 * the departure toggle and saving the choice.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.SharedPreferences;
import android.view.View;

class DepartureModeClickListener  implements View.OnClickListener {
	final TravelModeFragment owner;
	
	DepartureModeClickListener(TravelModeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.arrivalRadio.setChecked(false);
		owner.departureToggle.setChecked(true);
		SharedPreferences.Editor editor = owner.preferences.edit();
		editor.putBoolean("inDepartureMode", true);
		// apply() writes the preference in the background, so the click handler does not wait on
		// storage.
		editor.apply();
	}
}
