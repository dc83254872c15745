/*
 * Activity that sets app_widget_configure_activity as its content view after BaseActivity's own
 * onCreate.
 */
package se.mitara.android.reseplaneraren.widget;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

public class TravelAppWidgetConfigureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_widget_configure_activity);
	}
}
