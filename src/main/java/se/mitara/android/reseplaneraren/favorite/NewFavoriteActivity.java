/*
 * Only sets the new_favorite_activity layout; NewFavoriteFragment.saveFavorite finishes its
 * hosting activity once a favorite is stored.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

public class NewFavoriteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_favorite_activity);
	}
}
