/*
 * Shows the stops_activity layout when created and adds no behavior beyond BaseActivity.
 */
package se.mitara.android.reseplaneraren.stops;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

public class StopsActivity extends BaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stops_activity);
    }
}
