/*
 * No-op handler for the No button of the remove-subscription dialog; the dialog closes by itself
 * after the press.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.DialogInterface;

class RemoveSubscriptionCancelListener implements DialogInterface.OnClickListener {

	final RemoveSubscriptionClickListener owner;
	
	RemoveSubscriptionCancelListener(RemoveSubscriptionClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) { }

	
}
