/*
 * Forwards any click on its attached view to the fragment's handleClick, so several views can
 * share one handler.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;

class TravelOptionsFragmentClickListener implements View.OnClickListener {
	final TravelOptionsFragment fragment;
	
	TravelOptionsFragmentClickListener(TravelOptionsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.handleClick();
	}
}
