/*
 * Dialog button handler that passes its stored SubscriptionResponse to the activity of the
 * CreateSubscriptionTask that built it.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.push.soap.SubscriptionResponse;

class PrenumerationConfirmListener implements DialogInterface.OnClickListener {

	final NewPrenumerationActivity.CreateSubscriptionTask owner;
	final SubscriptionResponse selection;
	
	PrenumerationConfirmListener(NewPrenumerationActivity.CreateSubscriptionTask owner, SubscriptionResponse selection) {
		this.owner = owner;
		this.selection = selection;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The value of which is ignored, so any button using this listener reports the same
		// selection.
		owner.activity.onSubscriptionCreated(selection);
	}
	
}
