package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.fragment.CardAuthFragment;
import se.cytatia.bim.service.CreditCardHandler;

/**
 * Hosts CardAuthFragment. When authorization succeeds it stores the card's pan hash and returns
 * CARD_AUTH_CODE to the caller, and Back returns TicketPurchaseActivity.EXIT_REQ_CODE.
 */
public class TicketPurchaseCardAuthActivity extends LocalizableSherlockFragmentActivity implements OnBimTicketPurchaseActivityFragmentListener {
	private static final boolean DEBUG = false;
	private static String TAG = "TicketPurchaseConfirmActivity";
	/**
	 * The result code on successful authorization. The caller tells it apart from the
	 * EXIT_REQ_CODE set on Back.
	 */
	private final int CARD_AUTH_CODE = 555;

	private ActionBar actionBar;

	private View progressBar = null;

	private DatabaseAdapter dbAdapter = null;

	private CreditCardInfo creditCardInfo = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_purchase_card_auth_activity);

		Intent qIntent = getIntent();
		if (qIntent != null) {
			Bundle b = qIntent.getExtras();
			if (b != null) {
				// If this extra is missing, creditCardInfo stays null until the fragment reports a
				// card through onCurrentCreditCardInfo.
				creditCardInfo = (CreditCardInfo) b.getSerializable(getString(R.string.start_ticket_purchase_card_auth_activity_consumed_ticket_action_intent));
			}
		}

		progressBar = findViewById(R.id.ticket_purchase_card_auth_activity_bim_fragment_progressBarLayout);
		dbAdapter = DatabaseAdapter.getInstance(getApplicationContext());

		actionBar = getSupportActionBar();
		if (actionBar != null) {

			actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		startCardAuthFragmentFragment();
	}

	/**
	 * Start new fragment for credit card authorization
	 */
	private void startCardAuthFragmentFragment() {
		FragmentManager fragManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragManager.beginTransaction();

		CardAuthFragment fragment = CardAuthFragment.newInstance();

		int viewIdToReplace = R.id.ticket_purchase_card_auth_activity_bim_fragment_content;
		/* This transition will replace the whole content of the view */
		transaction.replace(viewIdToReplace, fragment, "CreditcardManagerFragment");
		/* This transition will add the current transition to the back stack */
		transaction.addToBackStack(null);
		/* This will commit the transaction */
		transaction.commit();
	}

	@Override
	public void onCurrentCreditCardInfo(CreditCardInfo ccInfo) {
		creditCardInfo = ccInfo;
	}

	@Override
	public void onMessage(int messageCode) {
		/* Left blank intentionally */
	}

	@Override
	public void onFinish(int code) {
		/* OUTH_CARD_SECURITY_PIN_OK: the credit card has been authorized */
		if (code == FinishMsgId.OUTH_CARD_SECURITY_PIN_OK) {
			// Stores whichever card was set last. Any other code leaves the activity open.
			CreditCardHandler.getInstance(this).addPanHash(creditCardInfo);
			startTicketArchiveActivity(false);
		}
	}

	private void startTicketArchiveActivity(Boolean newTickets) {
		// The result is set before finish so the caller receives it.
		setResult(CARD_AUTH_CODE);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back finishes the activity with result EXIT_REQ_CODE rather than popping the fragment back
		// stack.
		setResult(TicketPurchaseActivity.EXIT_REQ_CODE);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void enableProgressBar(boolean enable) {
		if (progressBar != null) {
			if (enable) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void enableProgressBarWithDelay(boolean enable) {
		enableProgressBar(enable);
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	@Override
	public ArrayList<CreditCardInfo> getPanHash() {
		return dbAdapter.getPanHash();
	}

	@Override
	public String getActiveCardhash() {
		return dbAdapter.getActiveCreditCardInfo().getPanHash();
	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo cardInfo) {
		dbAdapter.setActiveCreditCardInfo(cardInfo);
	}

	@Override
	public void onPurchaseError(int errorCode, String title, String msg) {
	}

	/* ################################################################## */
	/* Purchase callbacks */
	/* ################################################################## */
	@Override
	public void onPurchasePricesHaveChanged(String title, String msg) {
	}

	@Override
	public void onPurchaseWithUnregisteredUser(String title, String msg) {
	}

	@Override
	public void onPurchaseNewCurrentAgreement(String title, String msg, int newUserAgreementVersion) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!DEBUG) {
			/* This is a Google Analytics call to start tracking the session. */
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!DEBUG) {
			/* This is a Google Analytics call to stop tracking the session. */
			EasyTracker.getInstance(this).activityStop(this);
		}
	}
}
