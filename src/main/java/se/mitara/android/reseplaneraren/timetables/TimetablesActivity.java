package se.mitara.android.reseplaneraren.timetables;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

/**
 * Only sets timetables_activity as its content on top of BaseActivity.
 */
public class TimetablesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetables_activity);
	}

}
