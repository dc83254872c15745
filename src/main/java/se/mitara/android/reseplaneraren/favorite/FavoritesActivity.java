/*
 * Shows the saved favorites in a drag-sortable list and hands a chosen favorite back to the caller
 * as the "favorite" extra with RESULT_OK. Each onResume rebuilds the adapter from FavoriteStore,
 * and each drop moves the entry in the store and rebuilds again, so the screen follows the stored
 * order. A row click returns the favorite as stored, while onFavoriteSelected from the adapter
 * returns it with its points swapped. The edit menu item starts an action mode, during which row
 * clicks are switched off and the adapter is in edit mode.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.ble.R;

public class FavoritesActivity extends BaseActivity
implements AdapterView.OnItemClickListener, FavoriteArrayAdapter.FavoriteActionListener, DragSortListView.DropListener, DragSortListView.RemoveListener {

	private ActionMode.Callback editCallback = new FavoriteActionModeCallback(
			this);
	private FavoriteArrayAdapter adapter;
	/**
	 * refreshList passes actionMode != null to each new adapter, so a rebuilt list stays in edit
	 * mode while an action mode is set.
	 */
	ActionMode actionMode;
    DragSortListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_list);

        EmptyView emptyView = (EmptyView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_saved_favorites);

        listView = (DragSortListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);

        DragSortController controller = createTouchController(listView);

        SimpleFloatViewManager floatViewManager = new SimpleFloatViewManager(listView);
        floatViewManager.b(Color.parseColor("#4bb0de"));

        listView.setFloatViewManager(floatViewManager);
        // The controller built by createTouchController receives the list's touch events.
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setDropListener(this);
        listView.setRemoveListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

        refreshList();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites_menu, menu);

		super.onCreateOptionsMenu(menu);
		return true;
	}

    /* DRAG AND DROP STUFF */

    @Override
    public void remove(int which) {
        // Removal is handled by the adapter's confirm dialog
    }

    public DragSortController createTouchController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.c(R.id.drag_handle);
        controller.a(false);

        controller.b(true);
        controller.d(0);
        return controller;
    }

    @Override
    public void drop(int from, int to) {
        FavoriteStore.moveFavorite(from, to);
        refreshList();
    }

    /* END DRAG AND DROP STUFF */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // adapter is set by refreshList in onResume, which runs before the list can deliver
        // clicks.
        AwesomeFavorite favoriteItem = adapter.getItem(position);
		
		returnFavorite(favoriteItem, false);
		
		finish();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.menu_edit) {
			startEditMode();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private void startEditMode() {
        // Row clicks are detached so a tap in edit mode does not return a favorite and close the
        // screen.
        listView.setOnItemClickListener(null);
		actionMode = startSupportActionMode(editCallback);
		adapter.setEditMode(true);
	}
	
	final void refreshList() {
		ArrayList<AwesomeFavorite> items = FavoriteStore.loadFavorites();
        FavoritesActivity activity = this;
        // A new adapter is built on each call rather than updating the old one, so it always
        // starts from the freshly loaded list.
        adapter = new FavoriteArrayAdapter(activity, items, this);
        adapter.setEditMode(actionMode != null);

        listView.setAdapter(adapter);

        // Makes the options menu be rebuilt after the list changes.
        activity.supportInvalidateOptionsMenu();
    }

	protected void returnFavorite(AwesomeFavorite favorite, boolean swapFavorite) {
		Intent data = new Intent();
		// Swapping changes the favorite object itself before it is put in the intent, so the
		// result describes the reverse trip.
		if (swapFavorite) {
			favorite.swap();
		}
		data.putExtra("favorite", favorite);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onFavoriteSelected(AwesomeFavorite favorite) {
		returnFavorite(favorite, true);
		finish();
	}
}
