/*
 * Yes-button handler that passes the stored subscription to PushActivity.removeSubscription.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.DialogInterface;

class RemoveSubscriptionConfirmListener implements DialogInterface.OnClickListener {

	final RemoveSubscriptionClickListener owner;
	final SubscriptionInfo subscription;
	
	RemoveSubscriptionConfirmListener(RemoveSubscriptionClickListener owner, SubscriptionInfo subscription) {
		this.owner = owner;
		this.subscription = subscription;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((PushActivity) owner.owner.context).removeSubscription(subscription);
	}
	
}
