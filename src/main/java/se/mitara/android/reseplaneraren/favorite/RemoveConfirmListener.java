/*
 * Runs when deletion is confirmed: removes the favorite from FavoriteStore, then from the
 * adapter's own list, then refreshes the rows.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.DialogInterface;

/*
 * This class is responsible for removing the favorite in the adapter
 */
class RemoveConfirmListener implements DialogInterface.OnClickListener {
	final RemoveClickListener adapterHolder;
	final AwesomeFavorite favorite;

	RemoveConfirmListener(RemoveClickListener adapterHolder,
			AwesomeFavorite favorite) {
		this.adapterHolder = adapterHolder;
		this.favorite = favorite;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Store first, then the in-memory list, then notifyDataSetChanged so the row disappears
		// without reloading from storage.
		FavoriteStore.removeFavorite(adapterHolder.adapter.getContext(),
				this.favorite);
		adapterHolder.adapter.favorites.remove(this.favorite);
		adapterHolder.adapter.notifyDataSetChanged();

	}
}
