/*
 * Shows a payment web page in a TicketPurchaseWebViewFragment, using the URL from the intent
 * extras, and waits for the fragment to report through onFinish. ON_ERROR and the back key finish
 * with EXIT_REQ_CODE. Any other code finishes with result 80 and an intent carrying the invoice
 * flag, plus the invoice form array when one was passed in. The invoice flag read from the intent
 * also picks the action bar title and is passed to the fragment.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import se.cytatia.bim.adapter.PspActivityListener;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.SuperWebViewFragment;
import se.cytatia.bim.fragment.TicketPurchaseWebViewFragment;

/**
 * This activity shows a payment WebView fragment.
 */
public class TicketPurchasePSPActivity extends
		LocalizableSherlockFragmentActivity implements PspActivityListener {
	private SuperWebViewFragment pspPaymentFragment;
	private View mProgressBar;

	/**
	 * Read from the intent each time it is needed; it defaults to false when the extra is absent.
	 */
	private boolean isInvoice() {
		return getIntent().getBooleanExtra(
				getString(R.string.bundle_psp_invoice_key), false);
	}

	private void startTicketPurchaseConfirmActivity() {
		Intent startTicketPurchaseConfirmActivityIntent = new Intent();
		startTicketPurchaseConfirmActivityIntent
				.putExtra(getString(R.string.bundle_psp_invoice_key),
						isInvoice());
		// The form is forwarded only when the caller supplied it, under the key
		// TicketPurchaseConfirmActivity reads.
		if (getIntent().hasExtra(TicketPurchaseConfirmActivity.EXTRA_INVOICE_FORM)) {
			startTicketPurchaseConfirmActivityIntent
					.putExtra(TicketPurchaseConfirmActivity.EXTRA_INVOICE_FORM,
							getIntent()
									.getStringArrayExtra(
											TicketPurchaseConfirmActivity.EXTRA_INVOICE_FORM));
		}
		// Result 80 with this data intent is the hand-off to the confirmation step.
		setResult(80, startTicketPurchaseConfirmActivityIntent);
		finish();
	}

	@Override
	public void enableProgressBar(boolean enable) {
		if (mProgressBar != null) {
			if (enable)
				mProgressBar.setVisibility(View.VISIBLE);
			else
				mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back cancels with EXIT_REQ_CODE, the same result as error code ON_ERROR.
		setResult(TicketPurchaseActivity.EXIT_REQ_CODE);
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_purchase_psp_activity);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(isInvoice() ? R.string.ticket_purchase_invoice_name_title
					: R.string.ticket_purchase_new_credit_card_name_title);
			ab.setDisplayHomeAsUpEnabled(false);
		}

		mProgressBar = findViewById(R.id.ticket_purchase_psp_activity_bim_fragment_progressBarLayout);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The URL is null if its key is missing, and the fragment is still started with
				// it.
				String url = extras.getString(getString(R.string.bundle_psp_url_key));
				startPSPWebView(url);
			}
		}
	}

	@Override
	public void onFinish(int errorCode) {

		switch (errorCode) {
		case FinishMsgId.ON_ERROR:
			setResult(TicketPurchaseActivity.EXIT_REQ_CODE);
			finish();
			break;

		// Every code except ON_ERROR, success included, goes on to confirmation.
		default:
			startTicketPurchaseConfirmActivity();
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this); // Google Analytics
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this); // Google Analytics
	}

	/**
	 * startPSPWebView also assigns this field, so the last caller's fragment is the one kept.
	 */
	public void setWebViewFragment(SuperWebViewFragment pspPaymentFragment) {
		this.pspPaymentFragment = pspPaymentFragment;
	}

	@Override
	public void showTermsFragment(String url) {
		Intent intent = new Intent(this, InvoiceTermsActivity.class);
		// The terms URL is passed under a literal key and opened without waiting for a result.
		intent.putExtra("TicketPurchaseWebViewFragment-url", url);
		startActivity(intent);
	}

	protected void startPSPWebView(String url) {
		// Skips the fragment transaction once the activity is finishing.
		if (!isFinishing()) {

			// Display the fragment as the main content.
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			pspPaymentFragment = TicketPurchaseWebViewFragment.newInstance(url,
					isInvoice());
			ft.replace(
					R.id.ticket_purchase_psp_activity_bim_fragment_content,
					pspPaymentFragment,
					"TicketPurchaseWebViewFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}
}
