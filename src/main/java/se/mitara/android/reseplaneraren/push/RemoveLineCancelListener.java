/*
 * No-op handler for the No button of the remove-line dialog; the dialog closes by itself after the
 * press.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.DialogInterface;

class RemoveLineCancelListener implements DialogInterface.OnClickListener {

	final RemoveLineClickListener owner;
	
	RemoveLineCancelListener(RemoveLineClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) { }

	
}
