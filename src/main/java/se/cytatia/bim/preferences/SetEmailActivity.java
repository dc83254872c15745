/*
 * Lets the user change or remove the stored e-mail address. SetEmailFragment takes the input, and
 * the action bar holds one accept item. Selecting that item validates the input, then saves a
 * non-blank address to preferences and closes. A blank address instead asks for confirmation, and
 * a yes stores an empty string. removeEmail also serves as the fragment's callback, so the
 * fragment can clear the address directly.
 */
package se.cytatia.bim.preferences;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import se.cytatia.bim.LocalizableSherlockFragmentActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class SetEmailActivity extends LocalizableSherlockFragmentActivity
		implements SetEmailFragment.SetEmailFragmentCallback {

	/**
	 * Created once in onCreate; onOptionsItemSelected reads the entered address from it.
	 */
	private SetEmailFragment mSetEmailFragment;

	/**
	 * Reassigned on every menu preparation and compared by identity to recognise the accept item.
	 */
	private MenuItem mMenuItem = null;

	public SetEmailActivity() {
	}

	private void showRemoveEmailConfirmationDialog() {
		BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.set_email_remove_email_title,
				R.string.set_email_remove_email_body, android.R.string.yes, android.R.string.no);

		dialog.setCallback(new BimDialogFragmentListener() {

			@Override
			public void onPositiveButton() {
				// Yes clears the address and closes this screen; no only closes the dialog and
				// leaves the screen open.
				removeEmail();
				SetEmailActivity.this.finish();
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {

			}
		});

		dialog.show(getSupportFragmentManager(), "remove email");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_email_activity);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setTitle(R.string.preference_change_email_title);
			actionbar.setDisplayHomeAsUpEnabled(false);
		}

		mSetEmailFragment = new SetEmailFragment();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fragment_container, mSetEmailFragment);
		transaction.commit();
	}

	/**
	 * Saves the entered e-mail, or asks to remove it when left empty, when the
	 * accept item in the Action bar is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == mMenuItem) {
			if (mSetEmailFragment.validate()) {
				String email = mSetEmailFragment.getEnteredEmail();

				// Null or whitespace only, for example "  ", counts as a removal request; a
				// non-blank value is stored as entered, without trimming.
				if (email == null || TextUtils.isEmpty(email.trim())) {
					showRemoveEmailConfirmationDialog();
				} else {
					PrefUtil.setEmailPref(this, email);
					AnalyticsTracker.getInstance().reportEvent(
							"Stored data",
							"Saved",
							"E-mail");
					finish();
				}

			}
			// The accept item is consumed even when validation fails, in which case nothing else
			// happens here.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on each preparation so the item and mMenuItem stay in
		// step.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.register_menu, menu);
		mMenuItem = menu.findItem(R.id.ic_register_next);
		mMenuItem.setTitle(R.string.set_email_accept_text);
		// The item is disabled only when the localized accept title is empty.
		mMenuItem.setEnabled(!mMenuItem.getTitle().equals(""));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void removeEmail() {
		PrefUtil.setEmailPref(this, "");
	}
}
