/*
 * Shows the push settings screen by setting its layout; beyond that it only inherits BaseActivity
 * behavior.
 */
package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

public class PushPreferencesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_preferences_activity);
	}
	
}
