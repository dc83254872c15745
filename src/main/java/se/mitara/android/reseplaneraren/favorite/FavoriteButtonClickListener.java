/*
 * Forwards a click on a row's return button to the adapter's listener, passing the favorite that
 * getView stored as the button's tag.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.view.View;

class FavoriteButtonClickListener implements View.OnClickListener {

	final FavoriteArrayAdapter adapter;
	
	FavoriteButtonClickListener(FavoriteArrayAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		AwesomeFavorite fav = (AwesomeFavorite) v.getTag();
		adapter.listener.onFavoriteSelected(fav);
	}
}
