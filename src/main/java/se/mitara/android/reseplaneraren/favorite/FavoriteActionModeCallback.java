/*
 * Drives the favorites screen's edit mode. On entry it sets the action bar title and redraws the
 * list. From its menu it opens NewFavoriteActivity or ends the mode. On exit it gives row clicks
 * back to the activity, clears the activity's actionMode reference and reloads the list.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import se.mitara.android.reseplaneraren.ble.R;

class FavoriteActionModeCallback implements ActionMode.Callback {

	final FavoritesActivity activity;
	
	FavoriteActionModeCallback(FavoritesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Returning false for an unknown id leaves that click to other handlers; finishing the
		// mode leads to onDestroyActionMode.
		switch (item.getItemId()) {
		case R.id.menu_search:
			Intent intent = new Intent(activity, NewFavoriteActivity.class);
			activity.startActivity(intent);
			return true;
		case R.id.menu_done:
			mode.finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(R.string.edit_favorites);
		mode.setTitle("    " + mode.getTitle());
		activity.listView.invalidateViews();
		
		activity.getMenuInflater().inflate(R.menu.favorite_context_menu, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		activity.listView.setOnItemClickListener(activity);
		activity.actionMode = null;
		
		activity.refreshList();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was not changed.
		return false;
	}

}
