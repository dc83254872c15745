/*
 * Opens PushActivity from the owner fragment when the dialog is clicked, whichever dialog or
 * button id triggered it.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.DialogInterface;
import android.content.Intent;

import se.mitara.android.reseplaneraren.push.PushActivity;

class PushDialogClickListener  implements DialogInterface.OnClickListener {
	final TravelModeFragment owner;
	
	PushDialogClickListener(TravelModeFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int id) {
		Intent intent = new Intent(owner.getActivity(), PushActivity.class);
		owner.startActivity(intent);
	}
}
