/*
 * Yes-button handler that removes the stored line through the detail screen.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.push.soap.LineSubscription;

class RemoveLineConfirmListener implements DialogInterface.OnClickListener {

	final RemoveLineClickListener owner;
	final LineSubscription lineSubscription;
	
	RemoveLineConfirmListener(RemoveLineClickListener owner, LineSubscription lineSubscription) {
		this.owner = owner;
		this.lineSubscription = lineSubscription;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((PushDetailActivity) owner.owner.context).removeLine(lineSubscription);
	}
	
}
