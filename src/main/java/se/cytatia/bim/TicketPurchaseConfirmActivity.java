/*
 * Shows a purchase confirmation fragment set up from intent extras (email, invoice form, payment
 * type), then acts on the fragment's callbacks. Save requests either store the data at once or
 * first launch TicketPurchaseCardAuthActivity. Receipt requests go through SendReceiptActivity.
 * Both child activities report back in onActivityResult, told apart by their request codes. The
 * fragment hands over card details through onCurrentCreditCardInfo, and those details must arrive
 * before a save request for the card to be stored or sent to card auth.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import se.cytatia.bim.TicketPurchaseActivity.PaymentType;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.fragment.TicketPurchaseConfirmFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Hosts the purchase confirmation fragment and acts on its requests. The caller gets result 80 to
 * open the ticket archive, or TicketPurchaseActivity.EXIT_REQ_CODE to leave the purchase flow.
 */
public class TicketPurchaseConfirmActivity extends
		LocalizableSherlockFragmentActivity implements
		TicketPurchaseConfirmFragment.OnBimTicketPurchaseConfirmFragmentListener {

	/**
	 * Request code for TicketPurchaseCardAuthActivity, matched in onActivityResult alongside
	 * REQUEST_CODE_SEND_RECEIPT.
	 */
	private static final int REQUEST_CODE_CARD_AUTH_CODE = 555;

	private static final int REQUEST_CODE_SEND_RECEIPT = 10;

	// data in
	public static final String EXTRA_INVOICE_FORM = "invoice_form";
	/**
	 * Read in onCreate and passed to the fragment before its transaction is committed.
	 */
	public static final String EXTRA_EMAIL_AT_PREPARE_PAYMENT = "email_prepare_payment";

	/**
	 * The default survives only when the intent has no extras at all; with extras but no
	 * payment-type key, onCreate sets this to null, and then every PaymentType comparison below
	 * takes its non-invoice branch.
	 */
	TicketPurchaseActivity.PaymentType paymentType = PaymentType.UnregisteredCard;
	private String emailAtPreparePayment;
	private String[] invoice;

	private TicketPurchaseConfirmFragment ticketPurchaseConfirmFragment;

	private View mProgressBar;
	private CreditCardInfo creditCardInfo;
	private DatabaseAdapter dbAdapter;

	/**
	 * Result EXIT_REQ_CODE is also what TicketPurchaseCardAuthActivity returns when this activity
	 * should exit, so both paths end the flow the same way.
	 */
	private void exitAndSendResult() {
		setResult(TicketPurchaseActivity.EXIT_REQ_CODE);
		finish();
	}

	private boolean isInvoice() {
		// Both conditions are needed: an Invoice payment without a form array counts as not
		// invoice, so the invoice save request does nothing.
		return paymentType == PaymentType.Invoice && invoice != null;
	}

	/**
	 * Hides the save prompt and shows the done view; each view is null-checked so a layout without
	 * it is tolerated.
	 */
	private void showCreditCardSavedText() {
		// report event only the first time
		if (dbAdapter.getPanHash().size() == 1)
			AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved",
					"Credit card");

		// The same cast and null-check pattern is used for the invoice views below.
		ViewGroup layout = (ViewGroup) findViewById(R.id.ticket_purchase_confirm_save_card_layout);
		if (layout != null)
			layout.setVisibility(View.GONE);

		View v = findViewById(R.id.ticket_purchase_confirm_save_card_done);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	private void showInvoiceSavedText() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.ticket_purchase_confirm_save_invoice_layout);
		if (layout != null)
			layout.setVisibility(View.GONE);

		View v = findViewById(R.id.ticket_purchase_confirm_save_invoice_done);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	private void startTicketArchiveActivity() {
		setResult(80);
		finish();
	}

	private void startTicketPurchaseCardAuthActivity(boolean consumedTicket) {
		Intent intent = new Intent(this, TicketPurchaseCardAuthActivity.class);
		Bundle extras = new Bundle();
		// The extra key is always present; for a consumed ticket its value is null, so card auth
		// receives no card details.
		if (consumedTicket) {
			extras.putSerializable(
					getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent),
					null);
		} else {
			// creditCardInfo is whatever the fragment last reported and may still be null.
			extras.putSerializable(
					getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent),
					creditCardInfo);
		}
		intent.putExtras(extras);
		startActivityForResult(intent, REQUEST_CODE_CARD_AUTH_CODE);
	}

	private void startTicketPurchaseConfirm(PaymentType paymentType) {
		// Display the fragment as the main content.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// Called unconditionally from onCreate, so a recreated activity replaces any restored
		// fragment with a new instance.
		ticketPurchaseConfirmFragment = TicketPurchaseConfirmFragment
				.newInstance(paymentType);

		ticketPurchaseConfirmFragment
				.setEmailAtPreparePayment(emailAtPreparePayment);
		ticketPurchaseConfirmFragment.setInvoicePreparePayment(invoice);

		ft.replace(
				R.id.ticket_purchase_confirm_activity_bim_fragment_content,
				ticketPurchaseConfirmFragment,
				"TicketPurchaseConfirmFragment");
		// onBackPressed is overridden, so the back key never pops this entry.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void enableProgressBar(boolean enable) {
		// INVISIBLE rather than GONE keeps the progress bar's space in the layout.
		if (mProgressBar != null) {
			if (enable)
				mProgressBar.setVisibility(View.VISIBLE);
			else
				mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CARD_AUTH_CODE:
			// Any result other than EXIT_REQ_CODE from card auth is treated as a completed save, and
			// the matching saved text is shown.
			if (resultCode == TicketPurchaseActivity.EXIT_REQ_CODE) {
				exitAndSendResult();
			} else {
				if (paymentType == PaymentType.Invoice) {
					showInvoiceSavedText();
				} else {
					showCreditCardSavedText();
				}
			}
			break;

		case REQUEST_CODE_SEND_RECEIPT:
			// Stays empty if no result intent came back. Results other than RESULT_OK and
			// RESULT_SERVER_ERROR are ignored.
			String email = "";
			// Example: RESULT_OK with a null data intent makes the fragment show receipt
			// information for "".
			if (resultCode == RESULT_OK) {

				if (data != null) {
					email = data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL);
				}

				if (ticketPurchaseConfirmFragment != null)
					ticketPurchaseConfirmFragment.updateReceiptInformation(email);

			} else if (resultCode == SendReceiptActivity.RESULT_SERVER_ERROR) {

				if (data != null) {
					email = data.getStringExtra(SendReceiptActivity.EXTRA_EMAIL);
				}

				if (ticketPurchaseConfirmFragment != null)
					ticketPurchaseConfirmFragment.showCouldntSendReceiptError(email);
			}
			break;
		}
	}

	/**
	 * Back leaves the activity with result EXIT_REQ_CODE instead of popping the fragment back stack.
	 */
	@Override
	public void onBackPressed() {
		exitAndSendResult();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_purchase_confirm_activity);

		mProgressBar = findViewById(R.id.ticket_purchase_confirm_activity_bim_fragment_progressBarLayout);
		dbAdapter = DatabaseAdapter
				.getInstance(getApplicationContext());

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(getString(R.string.ticket_purchase_title_str));
			ab.setDisplayHomeAsUpEnabled(false);
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			emailAtPreparePayment = bundle
					.getString(TicketPurchaseConfirmActivity.EXTRA_EMAIL_AT_PREPARE_PAYMENT);
			invoice = bundle
					.getStringArray(TicketPurchaseConfirmActivity.EXTRA_INVOICE_FORM);

			// The payment type is keyed by a string resource, unlike the two EXTRA_ constants.
			paymentType = (PaymentType) bundle
					.getSerializable(getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type));
		}

		startTicketPurchaseConfirm(paymentType);
	}

	@Override
	public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo) {
		// Kept for later save requests in requestFinish and for the card auth launch.
		this.creditCardInfo = creditCardInfo;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Result EXIT_REQ_CODE is also set when the activity is destroyed.
		exitAndSendResult();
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

	@Override
	public void requestFinish(int errorCode) {
		switch (errorCode) {
		case FinishMsgId.TICKET_PURCHASE_CONFIRM_OK:
			startTicketArchiveActivity();
			break;

		case FinishMsgId.TICKET_PURCHASE_SAVE_REGISTER_CARD:
			ArrayList<CreditCardInfo> panHashList = dbAdapter.getPanHash();
			// If at least one card is already stored, the new card is added without card auth;
			// with none stored, the first card goes through card auth with the current card
			// details.
			if (panHashList != null && panHashList.size() > 0) {
				// A null creditCardInfo skips storing, but the saved text is still shown.
				if (creditCardInfo != null)
					CreditCardHandler.getInstance(TicketPurchaseConfirmActivity.this).addPanHash(creditCardInfo);
				showCreditCardSavedText();
			} else {
				startTicketPurchaseCardAuthActivity(false);
			}
			break;

		case FinishMsgId.TICKET_PURCHASE_SAVE_INVOICE:
			// Example: an invoice payment with an empty synced PIN launches card auth without card
			// details; with a PIN present, only the saved text is shown; a non-invoice payment
			// does nothing.
			if (isInvoice() && PrefUtil.getAutheticationPinCode(this).isEmpty()) {
				// If it's an Invoice ticket, start card auth activity as long
				// as no PIN is synced.
				startTicketPurchaseCardAuthActivity(true);
			} else if (isInvoice()) {
				showInvoiceSavedText();
			}
			break;

		// TICKET_PURCHASE_CONFIRM_ERROR_CANCEL is accepted and deliberately does nothing.
		case FinishMsgId.TICKET_PURCHASE_CONFIRM_ERROR_CANCEL:
			break;

		case FinishMsgId.OUTH_CARD_SECURITY_PIN_OK:
			// Stores the card details even for an Invoice payment type, then shows the saved text
			// matching paymentType.
			CreditCardHandler.getInstance(TicketPurchaseConfirmActivity.this)
					.addPanHash(creditCardInfo);
			if (paymentType == PaymentType.Invoice) {
				showInvoiceSavedText();
			} else {
				showCreditCardSavedText();
			}
			break;
		}
	}

	@Override
	public void sendReceiptWithoutKnownEmail(String transactionId) {
		Intent intent = new Intent(TicketPurchaseConfirmActivity.this,
				SendReceiptActivity.class);
		// The transaction id travels under a literal key, and the result returns under
		// REQUEST_CODE_SEND_RECEIPT.
		intent.putExtra("transaction_id", transactionId);
		startActivityForResult(intent, REQUEST_CODE_SEND_RECEIPT);
	}
}
