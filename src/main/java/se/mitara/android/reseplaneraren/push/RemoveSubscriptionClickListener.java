/*
 * Asks for confirmation before a subscription is removed, when the delete icon of a row in the
 * base list adapter is tapped.
 */
package se.mitara.android.reseplaneraren.push;

import android.support.v7.app.AlertDialog;
import android.view.View;

import se.mitara.android.reseplaneraren.ble.R;

class RemoveSubscriptionClickListener implements View.OnClickListener {

	final PushListAdapter owner;
	
	RemoveSubscriptionClickListener(PushListAdapter owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		// The icon's tag, set to the row's entry in getView, must be a SubscriptionInfo or the
		// cast throws.
		SubscriptionInfo subscription = (SubscriptionInfo) v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(R.string.remove_subscription);
		builder.setMessage(R.string.remove_subscription_message);
		builder.setPositiveButton(R.string.yes, new RemoveSubscriptionConfirmListener(this, subscription));
		builder.setNegativeButton(R.string.no, new RemoveSubscriptionCancelListener(this));
		builder.create().show();
	}
}
