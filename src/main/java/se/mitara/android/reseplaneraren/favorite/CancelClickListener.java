package se.mitara.android.reseplaneraren.favorite;

import android.content.DialogInterface;

/* This class handles the negative button of the dialog asking for
 * confirmation of deletion.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
	final RemoveClickListener adapterHolder;

	CancelClickListener(RemoveClickListener adapterHolder) {
		this.adapterHolder = adapterHolder;
	}

	/**
	 * AlertDialog buttons dismiss the dialog themselves after this returns.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing to do when cancelled
	}
}
