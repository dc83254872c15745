/*
 * Shows one urgent message passed in the "message" extra. Only okButtonPressed records the
 * "CASENO" extra as LAST_URGENT_CASENO, the value UrgentInfoFragment compares against. Leaving the
 * screen any other way lets the same case appear again.
 */
package se.mitara.android.reseplaneraren.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.ble.R;

public class UrgentInfomessage extends BaseActivity {

	private SharedPreferences prefs;
	private TextView messageText;
	private String message;
	private long caseNo;

	public void okButtonPressed(View v) {
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("LAST_URGENT_CASENO", caseNo);
		e.apply();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.urgent_info_message);

		messageText = ((TextView) findViewById(R.id.urgent_info_message_messagetext));

		setTitle(R.string.urgent_info_message_title_string);

		Intent intent = getIntent();

		message = intent.getStringExtra("message");
		// A missing case number reads as 0, and confirming then stores 0.
		caseNo = intent.getLongExtra("CASENO", 0);

		messageText.setText(message);
	}
}
