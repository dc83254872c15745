package se.mitara.android.reseplaneraren.timetables;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.ble.R;

/**
 * Sets timetables_activity as its content. It is a TimetablesBaseActivity because the fragment's
 * update downloads report to it.
 */
public class TimetablesActivity extends TimetablesBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetables_activity);
	}

	@Override
	protected void onTimetableDownloaded(Boolean succeeded) {
		((TimetablesFragment) getSupportFragmentManager().findFragmentById(R.id.timetables_fragment))
				.refreshAdapter();
	}

}
