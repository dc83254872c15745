/*
 * Forwards any click on its attached view to the owner fragment's handleClick, ignoring which view
 * was clicked.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;

class TravelModeFragmentClickListener implements View.OnClickListener {
	final TravelModeFragment owner;
	
	TravelModeFragmentClickListener(TravelModeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.handleClick();
	}
}
