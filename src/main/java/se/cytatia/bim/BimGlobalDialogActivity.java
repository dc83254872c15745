package se.cytatia.bim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * A message that outlives the screen that sent it (reinstall the app, a withdrawn ticket): one
 * OK dialog with the extras "title" and "message", then the activity finishes.
 */
public class BimGlobalDialogActivity extends Activity {

	public static final String ACTION_SHOW_DIALOG = "se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (!ACTION_SHOW_DIALOG.equals(intent.getAction())) {
			finish();
			return;
		}
		new AlertDialog.Builder(this).setTitle(intent.getStringExtra("title"))
				.setMessage(intent.getStringExtra("message"))
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

}
