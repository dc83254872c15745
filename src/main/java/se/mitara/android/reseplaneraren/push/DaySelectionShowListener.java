/*
 * Puts DaySelectionConfirmListener on the dialog's OK button once the dialog is on screen.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

class DaySelectionShowListener implements DialogInterface.OnShowListener {

	final TrafficMeansDialogFragment owner;
	final AlertDialog dialog;
	
	DaySelectionShowListener(TrafficMeansDialogFragment owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// The button exists only after the dialog is shown, and a click listener set directly on
		// it stops the builder's automatic dismissal.
		Button positive = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positive.setOnClickListener(new DaySelectionConfirmListener(this));	
	}
	
}
