/*
 * Opens a yes/no confirmation before one line is removed, when a row's delete icon is tapped.
 */
package se.mitara.android.reseplaneraren.push;

import android.support.v7.app.AlertDialog;
import android.view.View;

import se.mitara.android.reseplaneraren.push.soap.LineSubscription;
import se.mitara.android.reseplaneraren.ble.R;

class RemoveLineClickListener implements View.OnClickListener {

	final PushDetailListAdapter owner;
	
	RemoveLineClickListener(PushDetailListAdapter owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		
		// The tag set by getView must be a LineSubscription here, or the cast throws.
		LineSubscription lineSubscription = (LineSubscription) v.getTag();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(R.string.remove_subscription_line);
		builder.setMessage(R.string.remove_subscription_line_message);
		// The chosen line goes into the confirm listener, which passes it to
		// PushDetailActivity.removeLine on Yes.
		builder.setPositiveButton(R.string.yes, new RemoveLineConfirmListener(this, lineSubscription));
		builder.setNegativeButton(R.string.no, new RemoveLineCancelListener(this));
		builder.create().show();
	}
}
