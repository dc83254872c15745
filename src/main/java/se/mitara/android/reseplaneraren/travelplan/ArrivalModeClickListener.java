/*
 * Switches the owner fragment to arrival mode on click by clearing the departure toggle, checking
 * the arrival radio and saving the choice.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.SharedPreferences;
import android.view.View;

class ArrivalModeClickListener  implements View.OnClickListener {
	final TravelModeFragment owner;
	
	ArrivalModeClickListener(TravelModeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.departureToggle.setChecked(false);
		owner.arrivalRadio.setChecked(true);
		SharedPreferences.Editor editor = owner.preferences.edit();
		// This is the same key that DepartureModeClickListener sets to true.
		editor.putBoolean("inDepartureMode", false);
		editor.apply();
	}
}
