/*
 * Collects an e-mail address through an embedded SetEmailFragment and, when the user taps the menu
 * action, sends the receipt for the transaction id from the launching intent to the server.
 * onPrepareOptionsMenu supplies the menu item that onOptionsItemSelected compares against. A blank
 * address opens a leave-or-stay dialog; a valid one disables the item, shows the progress view and
 * calls ServerCommunicator. On success the result carries the address, mReceiptSent is set and the
 * user is asked whether to store it. On error the item is re-enabled and an error dialog finishes
 * with RESULT_SERVER_ERROR.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.InputStream;

import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Lets the user enter an e-mail address to which the receipt of a transaction
 * is sent. An empty address asks whether to leave, an invalid one is rejected
 * by the e-mail fragment.
 */

public class SendReceiptActivity extends LocalizableSherlockFragmentActivity
		implements SetEmailFragment.SetEmailFragmentCallback {
	private static final String TAG = "SendReceiptActivity";
	private static final boolean DEBUG = false;
	/**
	 * Intent extra key read in getTransactionId; if the caller omits it, mTransactionId stays null
	 * and is passed as null to sendTicketReceipt.
	 */
	public static final String EXTRA_TRANSACTION_ID = "transaction_id";
	/**
	 * Result extra holding the address the server accepted, set in onData.
	 */
	public static final String EXTRA_EMAIL = "email";
	/**
	 * Result code set when the user confirms the server error dialog, distinct from RESULT_OK (-1)
	 * and RESULT_CANCELED (0).
	 */
	public static final int RESULT_SERVER_ERROR = -5;
	private String mTransactionId;
	/**
	 * Assigned in onPrepareOptionsMenu; onOptionsItemSelected recognises its own action by
	 * reference equality with this, so it must be refreshed whenever the menu is rebuilt.
	 */
	private MenuItem mMenuItem = null;
	private SetEmailFragment mSetEmailFragment;
	private View mProgressBar;
	/**
	 * Set once the server accepted the address; after that, back keeps the RESULT_OK result
	 * instead of overwriting it with RESULT_CANCELED.
	 */
	private boolean mReceiptSent = false;

	@Override
	public void onBackPressed() {
		if (!mReceiptSent) {
			setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	/**
	 * Leaves mTransactionId null when there is no intent or no such extra.
	 */
	private void getTransactionId() {
		final Intent intent = getIntent();
		if (null == intent) {
			return;
		}
		mTransactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID);
	}

	/**
	 * The null check covers a layout without the progress view; INVISIBLE rather than GONE keeps
	 * its space in the layout.
	 */
	private void setProgressBarState(final boolean enabled) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Shown when the user continues with a blank address: "yes" leaves with RESULT_CANCELED, while
	 * "no" only closes the dialog so an address can still be typed.
	 */
	private void showEmptyEmailDialog() {
		final int titleId = R.string.send_receipt_empty_email_title;
		final int messageId = R.string.send_receipt_empty_email_body;
		final BimDialogFragment dialog = BimDialogFragment
				.newInstance(titleId, messageId, android.R.string.yes, android.R.string.no);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {
				// Don't care.
			}

		});
		dialog.show(getSupportFragmentManager(), "save email");
	}

	/**
	 * Called only after a successful send, when RESULT_OK is already set; both answers finish the
	 * activity, so the choice does not change the returned result.
	 */
	private void showSaveEmailQuestion() {
		/*
		 * Prompt the user to save the e-mail
		 */
		final int titleId = R.string.send_receipt_save_email_title;
		final int messageId = R.string.send_receipt_save_email_body;
		final BimDialogFragment dialog = BimDialogFragment
				.newInstance(titleId, messageId, android.R.string.yes, android.R.string.no);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				// Save the e-mail.
				PrefUtil.setEmailPref(SendReceiptActivity.this, mSetEmailFragment.getEnteredEmail());
				AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved", "E-mail");
				finish();
			}

			@Override
			public void onNegativeButton() {
				finish();
			}

			@Override
			public void onDismiss() {
				// Don't care.
			}

		});
		dialog.show(getSupportFragmentManager(), "save email");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_email_activity);
		getTransactionId();
		final ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setTitle(R.string.send_receipt_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		// On a fresh start the fragment is created with arguments that hide its remove button and
		// show the receipt description; after recreation the fragment manager has already restored
		// it, so it is only looked up to restore the reference.
		if (savedInstanceState == null) {
			mSetEmailFragment = new SetEmailFragment();
			final Bundle bundle = new Bundle();
			bundle.putBoolean("argument_hide_remove_email_button", true);
			bundle.putInt("argument_description_string_resource", R.string.send_receipt_email_description);
			mSetEmailFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mSetEmailFragment).commit();
		} else {
			mSetEmailFragment = (SetEmailFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
		}
		mProgressBar = findViewById(R.id.send_receipt_progress_bar_layout);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item == mMenuItem) {
			// trim makes whitespace-only input count as empty, so "  " opens the empty-address
			// dialog instead of reaching validation.
			if (TextUtils.isEmpty(mSetEmailFragment.getEnteredEmail().trim())) {
				/*
				 * The user is trying to continue without giving an e-mail
				 * address.
				 */
				showEmptyEmailDialog();
			} else if (mSetEmailFragment.validate()) {
				/*
				 * Proceed with sending the e-mail.
				 */
				mSetEmailFragment.hideSoftInput();
				final String appId = PrefUtil.getApplicationAppidPref(this);
				final String appGuid = PrefUtil.getApplicationGuidPref(this);
				final String email = mSetEmailFragment.getEnteredEmail();
				// The raw keystore stream is handed to the server layer as the server root
				// certificate source for this request.
				final InputStream serverRootCA = getResources().openRawResource(R.raw.keystore);
				setProgressBarState(true);
				// Disabling the item blocks a second send while this request is outstanding;
				// onError re-enables it, while onData leaves it disabled.
				mMenuItem.setEnabled(false);
				final OnHttpModelControlListener listener = new OnHttpModelControlListener() {

					@Override
					public void onData(final Object data, final Object timing) {
						/*
						 * The server received the e-mail address.
						 */
						setProgressBarState(false);
						final Intent intent = new Intent();
						intent.putExtra(EXTRA_EMAIL, mSetEmailFragment.getEnteredEmail());
						setResult(RESULT_OK, intent);
						mReceiptSent = true;
						/*
						 * Prompt the user to save the e-mail
						 */
						showSaveEmailQuestion();
					}

					@Override
					public void onError(final SHError error) {
						/*
						 * Something went wrong. Probably a server error.
						 */
						setProgressBarState(false);
						mMenuItem.setEnabled(true);
						final int positiveId = R.string.dialog_default_ok;
						final int negativeId = 0;
						final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(),
								error.getDetailLabel(), positiveId, negativeId);
						dialog.setCallback(new BimDialogFragmentListener() {
							@Override
							public void onPositiveButton() {
								// Confirming the error leaves with RESULT_SERVER_ERROR, so the
								// caller can tell a server failure from a cancel.
								setResult(RESULT_SERVER_ERROR);
								finish();
							}

							@Override
							public void onNegativeButton() {
								// Don't care.
							}

							@Override
							public void onDismiss() {
								// Don't care.
							}

						});
						dialog.show(getSupportFragmentManager(), "server error");
					}

					@Override
					public void onCancel() {
						// Don't care.
					}

				};
				ServerCommunicator.getInstance().sendTicketReceipt(appId, appGuid, mTransactionId, email, listener,
						serverRootCA);
			}
			// Returns true for this item whether or not a send started, so the action never falls
			// through to the superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Clearing first prevents duplicate items, because this runs on every menu preparation.
		menu.clear();
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.register_menu, menu);

		mMenuItem = menu.findItem(R.id.ic_register_next);
		mMenuItem.setTitle(R.string.send_receipt_accept_text);
		// The item is enabled only when its title resolved to non-empty text.
		mMenuItem.setEnabled(!mMenuItem.getTitle().equals(""));
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Required by the fragment callback; the remove button is hidden through the fragment
	 * arguments, so nothing is removed here.
	 */
	@Override
	public void removeEmail() {
		// Never remove anything.
	}
}
