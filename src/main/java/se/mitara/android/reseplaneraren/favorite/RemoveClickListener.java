/*
 * Handles a tap on a favorite's remove control by asking for confirmation in an AlertDialog. The
 * favorite is read from the clicked view's tag, so that view must carry its AwesomeFavorite; the
 * yes button hands it to RemoveConfirmListener and the no button to CancelClickListener, which
 * does nothing.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;

import se.mitara.android.reseplaneraren.ble.R;

/**
 * This class is responsible for creating the confirm dialog
 */
class RemoveClickListener implements View.OnClickListener {
	final FavoriteArrayAdapter adapter;

	RemoveClickListener(FavoriteArrayAdapter awesomeFavoriteArrayAdapter) {
		this.adapter = awesomeFavoriteArrayAdapter;
	}

	@Override
	public void onClick(View v) {
		// A tag of another type throws ClassCastException here.
		AwesomeFavorite item = (AwesomeFavorite) v.getTag();

		AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
		alert.setTitle(R.string.remove_favorite_journey);
		alert.setMessage(R.string.remove_favorite_journey_message);

		alert.setPositiveButton(R.string.yes,
				new RemoveConfirmListener(this, item));
		alert.setNegativeButton(R.string.no, new CancelClickListener(this));
		Dialog dialog = alert.create();
		dialog.show();
	}
}
