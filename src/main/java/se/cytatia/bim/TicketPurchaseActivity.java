/*
 * Runs the ticket purchase screen as a small state machine, in which the activity keeps one
 * current State and setState swaps it and runs its init. Fragments report finish codes through
 * onFinish, which posts them to MyHandler as ON_MSG so they reach the current state's onFinish on
 * the main thread. That state then replaces fragments, launches the payment or confirm activity,
 * or moves to another state. PurchaseInitState starts the ticket type download, whose result shows
 * either the user agreement or the purchase fragment. Results of launched activities arrive in
 * onActivityResult, and a Swish return URI is checked both at creation and in onNewIntent.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.CardAuthFragment;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.TicketPurchaseFragment;
import se.cytatia.bim.fragment.UserAgreementPurchaseFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.swish.SwishHelper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseActivity extends LocalizableSherlockFragmentActivity implements OnBimTicketPurchaseActivityFragmentListener
{
	/**
	 * Intent extra key. When it is true at creation, the needs-refresh preference is reset to
	 * false.
	 */
	public static final String REFRESHED_ACTIVITY = "refreshedActivity";
	/**
	 * Request codes for startActivityForResult. EXIT_REQ_CODE is compared with the result code,
	 * not the request code, in onActivityResult.
	 */
	public static final int CONFIRM_REQ_CODE = 70;
	public static final int EXIT_REQ_CODE = 90;
	public static final int PSP_REQ_CODE = 60;
	public static final int OK_REQ_CODE = 80;
	/**
	 * Handler message codes. ON_MSG carries a finish code in arg1, and ENABLE_PROGRESS_BAR carries
	 * a Boolean in obj.
	 */
	protected static final int ENABLE_PROGRESS_BAR = 258;
	protected static final int ON_MSG = 257;
	private ActionBar actionBar;
	private MenuItem menuItem;
	/**
	 * Agreement version passed to onPurchaseNewCurrentAgreement, read later when that dialog's
	 * positive button builds the agreement URL.
	 */
	private int mNewUserAgreementVersion;
	private View progressBar;
	private final MyHandler mHandler = new MyHandler(this);
	private TicketTypesContainer ticketTypesContainer;
	/**
	 * True when the database holds an active credit card. It is set after ticket types load and
	 * restored from saved state.
	 */
	private boolean containStoredCreditCard;
	/**
	 * Set only by startTicketPurchaseFragment; the states read its data and e-mail and send it
	 * authentication messages.
	 */
	private TicketPurchaseFragment ticketPurchaseFragment;
	/**
	 * Receives onMessage forwarding. Both the purchase fragment and the agreement fragment become
	 * current here, while the card auth fragment does not.
	 */
	private SuperFragment currentFragment;
	/**
	 * Set when the first Swish confirm screen opens; once true it stays true for this activity
	 * instance.
	 */
	private boolean swishConfirmStarted;
	/**
	 * Request code for the reregistration screen. Its result is checked before any other case in
	 * onActivityResult.
	 */
	private static final int REREGISTER_ACTIVITY_REQ_CODE = 50;

	/**
	 * Callback that receives a finish code from a fragment or from the activity's own dispatch.
	 */
	public interface onState
	{
		public void onFinish(int msgCode);
	}

	/**
	 * Serialized into the confirm screen's bundle to tell it how the ticket was paid.
	 */
	public enum PaymentType
	{
		RegisteredCard, UnregisteredCard, Swish, Invoice
	}

	/**
	 * State ids. While the current id is ON_FINISH, onFinish drops codes and the ticket type
	 * callback stops before showing any fragment.
	 */
	protected enum TicketPurchaseState
	{
		TICKET_PURCHASE_INIT_STATE, TICKET_PURCHASE_STATE, TICKET_PURCHASE_CREDITCARD_OUTH_STATE, TICKET_PSP_STATE, USER_AGREEMENT_STATE, PURCHASE_AGREEMENT_STATE, TICKET_PURCHASE_CONFIRM_STATE, REGISTER_CARD_OUTH_STATE, REGISTER_CARD_STATE, ON_FINISH
	}

	/**
	 * Base state. By default finish codes are ignored and onBack returns false, so onBackPressed
	 * falls back to the default back-stack pop; init runs on every setState.
	 */
	public abstract class State implements onState
	{
		TicketPurchaseState stateId;

		public State(TicketPurchaseState stateId)
		{
			this.stateId = stateId;
		}

		public TicketPurchaseState getId()
		{
			return stateId;
		}

		public void onFinish(int msgCode)
		{

		}

		public boolean onBack()
		{
			return false;
		}

		public abstract void init();
	}

	/**
	 * The state objects are created once and reused; state starts as purchaseInitState, but its
	 * init runs only when onCreate passes it to setState.
	 */
	private final State purchaseInitState = new PurchaseInitState(TicketPurchaseState.TICKET_PURCHASE_INIT_STATE);
	private final State purchaseState = new PurchaseState(TicketPurchaseState.TICKET_PURCHASE_STATE);
	/**
	 * Typed as the subclass so PurchaseState can call setIsInvoice before switching to it.
	 */
	private final PurchaseCreditCardAuthState purchaseCreditCardOuthState = new PurchaseCreditCardAuthState(TicketPurchaseState.TICKET_PURCHASE_CREDITCARD_OUTH_STATE);
	private final State userAgreementState = new UserAgreementState(TicketPurchaseState.USER_AGREEMENT_STATE);
	private State state = purchaseInitState;

	/**
	 * Current while the agreement web view is shown; the action bar item acts as its accept
	 * button.
	 */
	public class UserAgreementState extends State
	{
		public UserAgreementState(TicketPurchaseState stateId)
		{
			super(stateId);
		}

		@Override
		public void onFinish(int msgCode)
		{
			switch (msgCode)
			{
				case FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED:
					break;
				// On accept, the agreement fragment is popped synchronously before the purchase
				// fragment is pushed, and the version from the loaded ticket types is stored as
				// accepted.
				case FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK:
					try
					{
						getSupportFragmentManager().popBackStackImmediate();
						// menuItem is the item found in onPrepareOptionsMenu, so it must have been
						// prepared before these codes arrive.
						menuItem.setVisible(false);
						menuItem.setEnabled(false);
						PrefUtil.saveUserAgreementVersion(TicketPurchaseActivity.this, ticketTypesContainer.getUserAgreementVersion());
						PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, true);

						String jtk = PrefUtil.getJtkToPref(TicketPurchaseActivity.this);
						startTicketPurchaseFragment(ticketTypesContainer, containStoredCreditCard, jtk);
						setState(purchaseState);
					}
					catch (Exception ex)
					{
						AnalyticsTracker.getInstance().reportException(ex);
					}
					break;
				// Shows the accept item titled as a next button once the agreement page is
				// displayed.
				case FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED:
					menuItem.setVisible(true);
					menuItem.setEnabled(true);
					menuItem.setTitle(getString(R.string.register_screen_user_agreement_actionbar_next_button_str));
					break;
				case FinishMsgId.REGISTER_ON_BACK:
					menuItem.setVisible(false);
					menuItem.setEnabled(false);
					break;
				// An agreement error closes the whole activity.
				case FinishMsgId.ON_ERROR:
					finish();
					break;
				default:
					break;
			}
		}

		/**
		 * Back on the agreement closes the activity instead of popping the fragment.
		 */
		@Override
		public boolean onBack()
		{
			finish();
			return true;
		}

		@Override
		public void init()
		{

		}
	}

	/**
	 * First state. Its init switches to purchaseState before starting the download, so codes
	 * during loading go to PurchaseState until onData may switch to the agreement.
	 */
	public class PurchaseInitState extends State
	{
		public PurchaseInitState(TicketPurchaseState stateId)
		{
			super(stateId);
		}

		@Override
		public void init()
		{
			setState(purchaseState);
			getTicketTypesExe();
		}
	}

	public class PurchaseState extends State
	{
		public PurchaseState(TicketPurchaseState stateId)
		{
			super(stateId);
		}

		@Override
		public void init()
		{
			// Title is reset here because the agreement path changes it.
			actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
		}

		@Override
		public void onFinish(int msgCode)
		{
			switch (msgCode)
			{
				// The invoice flag is set before setState, since the auth state reads it only
				// later, when the PIN succeeds.
				case FinishMsgId.TICKET_PURCHASE_WITH_REGISTRED_CARD:
					purchaseCreditCardOuthState.setIsInvoice(false);
					setState(purchaseCreditCardOuthState);
					break;
				case FinishMsgId.TICKET_PURCHASE_WITH_STORED_INVOICE:
					purchaseCreditCardOuthState.setIsInvoice(true);
					setState(purchaseCreditCardOuthState);
					break;
				case FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK:
					// The prepared payment's URL and invoice flag open the payment activity, whose
					// result returns under PSP_REQ_CODE.
					PreparePayment pp = (PreparePayment) ticketPurchaseFragment.getData();
					startTicketPurchasePSPActivity(pp.getUrl(), pp.isInvoice());
					break;

				case FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK:
					// Both the Swish result and the callback intent send TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK; only the first opens the confirm screen.
					if (swishConfirmStarted) break;
					swishConfirmStarted = true;
					startTicketPurchaseConfirmActivity(PaymentType.Swish, ticketPurchaseFragment.getEmailAtPreparePayment(), null);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Current while the card PIN fragment is shown; isInvoice picks which authorization message
	 * the purchase fragment receives.
	 */
	public class PurchaseCreditCardAuthState extends State
	{
		private boolean isInvoice;

		public PurchaseCreditCardAuthState(TicketPurchaseState stateId)
		{
			super(stateId);
		}

		@Override
		public void init()
		{
			// Pushes the card auth fragment without changing currentFragment, so onMessage still
			// reaches the fragment below it.
			startCardAuthFragmentFragment();
		}

		@Override
		public boolean onBack()
		{
			// Pops the PIN fragment. With no ticket types loaded, it returns to the init state,
			// which starts a new download.
			getSupportFragmentManager().popBackStack();
			if (ticketTypesContainer == null)
			{
				setState(purchaseInitState);
			}
			else
			{
				setState(purchaseState);
			}
			return true;
		}

		@Override
		public void onFinish(int msgCode)
		{
			if (msgCode == FinishMsgId.OUTH_CARD_SECURITY_PIN_OK)
			{
				getSupportFragmentManager().popBackStack();
				// The purchase fragment receives OUTH_OK_STORED_INVOICE for an invoice flow and
				// OUTH_OK_STORED_CARD otherwise.
				ticketPurchaseFragment.onMessage(isInvoice ? BimMsgId.OUTH_OK_STORED_INVOICE : BimMsgId.OUTH_OK_STORED_CARD);
			}
			else if (msgCode == FinishMsgId.OUTH_CARD_SECURITY_PIN_CANCEL)
			{
				getSupportFragmentManager().popBackStack();
			}
			else if (msgCode == FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_OK)
			{
				PreparePayment pp = (PreparePayment) ticketPurchaseFragment.getData();
				startTicketPurchasePSPActivity(pp.getUrl(), pp.isInvoice());
			}
			else if (msgCode == FinishMsgId.OUTH_CARD_SECURITY_NO_RETRIES)
			{
				// Out of PIN retries: the state is chosen first, then the PIN fragment is popped
				// at once.
				if (ticketTypesContainer == null)
				{
					setState(purchaseInitState);
				}
				else
				{
					setState(purchaseState);
				}
				getSupportFragmentManager().popBackStackImmediate();
			}

			else if (msgCode == FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_PREREGISTERED_CARD_OK)
			{
				// A preregistered card payment skips the payment activity and opens the confirm
				// screen directly.
				startTicketPurchaseConfirmActivity(PaymentType.RegisteredCard, ticketPurchaseFragment.getEmailAtPreparePayment(), null);
			}
			else if (msgCode == FinishMsgId.TICKET_PURCHASE_RESET_SAVED_CREDITCARD_AUTHENTICATION)
			{
				// Returns to purchaseState without popping the auth fragment.
				setState(purchaseState);
			}

			else if (msgCode == FinishMsgId.ON_ERROR)
			{
				// Same choice as back, but nothing is popped.
				if (ticketTypesContainer == null)
				{
					setState(purchaseInitState);
				}
				else
				{
					setState(purchaseState);
				}
			}

		}

		void setIsInvoice(boolean isInvoice)
		{
			this.isInvoice = isInvoice;
		}

	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.getBooleanExtra(REFRESHED_ACTIVITY, false))
		{
			PrefUtil.saveNeedsToRefreshActivityBooleanPref(this, false);
		}

		// A Swish return calls finish(), which does not return from onCreate, so the layout and
		// state setup below still run.
		checkSwishResult(intent);

		setContentView(R.layout.ticket_purchase_activity_main);
		actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		progressBar = findViewById(R.id.ticket_purchase_progressBarLayout);

		// Only a launch without an action starts the load. The restore below runs after the
		// asynchronous download has begun, and onData later replaces the restored container.
		if (intent.getAction() == null)
		{
			setState(purchaseInitState);
		}
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("containStoredCreditCard"))
			{
				containStoredCreditCard = savedInstanceState.getBoolean("containStoredCreditCard", false);
			}
			if (savedInstanceState.containsKey("container"))
			{
				// The container is restored as a Serializable under the key written in
				// onSaveInstanceState.
				ticketTypesContainer = (TicketTypesContainer) savedInstanceState.getSerializable("container");
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	/**
	 * Restarts through RegisterActivity: finishes first, then starts it with no transition
	 * animation.
	 */
	public void restartSelf()
	{
		Intent intent = new Intent(this, RegisterActivity.class);
		// RegisterActivity routes by the action it last stored, so the purchase action is given.
		intent.setAction("se.cytatia.bim.ticketpurchase.START");
		finish();
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	private void finishApp()
	{

		// Shows the progress bar while the activity closes.
		enableProgressBar(true);
		finish();
	}

	@Override
	public void onFinish(int msgCode)
	{
		// Posting instead of calling directly defers dispatch until the caller returns. The
		// handler then hands the code to whichever state is current at that moment.
		if (state.getId() != TicketPurchaseState.ON_FINISH)
		{
			Message mgs = new Message();
			mgs.arg1 = msgCode;
			mgs.what = ON_MSG;
			mHandler.sendMessage(mgs);

		}
	}

	@Override
	public void onMessage(int msg)
	{
		// Forwards to currentFragment, which is not the card auth fragment while that one is
		// shown.
		currentFragment.onMessage(msg);
	}

	/**
	 * Reads app id, device GUID and token from preferences, shows progress, and fetches ticket
	 * types asynchronously using the raw keystore resource stream.
	 */
	private void getTicketTypesExe()
	{
		String userId = PrefUtil.getApplicationAppidPref(this);
		String deviceId = PrefUtil.getApplicationGuidPref(this);
		final String jtk = PrefUtil.getJtkToPref(this);
		enableProgressBar(true);

		ServerCommunicator.getInstance().getTicketTypesAsync(userId, deviceId, jtk, new OnHttpModelControlListener()
		{
			@Override
			public void onData(Object data, Object extra)
			{
				try
				{
					enableProgressBar(false);
					PendingTicketsHandler.getInstance(TicketPurchaseActivity.this).checkIfThereIsPenndingTicketsToGet();

					CreditCardInfo cci = DatabaseAdapter.getInstance(getApplicationContext()).getActiveCreditCardInfo();
					// Card presence is computed before the ON_FINISH check, so it is updated even
					// when the result is then ignored.
					containStoredCreditCard = cci != null && cci.isActive();

					if (state.getId() == TicketPurchaseState.ON_FINISH) return;

					ticketTypesContainer = (TicketTypesContainer) data;
					// With acceptance stored and version 3 saved, a server version 3 opens the
					// purchase fragment, while version 4 opens the agreement.
					if (PrefUtil.isUserUserAgreementAcepted(TicketPurchaseActivity.this) && ticketTypesContainer.getUserAgreementVersion() <= PrefUtil.getCurentUserAgreementVersion(TicketPurchaseActivity.this))
					{
						startTicketPurchaseFragment(ticketTypesContainer, containStoredCreditCard, jtk);
						setState(purchaseState);

					}
					else
					{
						actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
						// The accepted flag is cleared, so every later load shows the agreement
						// again until REGISTER_USER_AGREEMENT_CONFIRM_OK stores the new version.
						PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, false);
						String url = ServerCommunicator.getInstance().buildUserAgreementUrl(ticketTypesContainer.getUserAgreementVersion());

						startUserAgreementPurchaseWebView(url);
						setState(userAgreementState);
					}
				}
				catch (Exception ex)
				{
					AnalyticsTracker.getInstance().reportException(ex);
				}
			}

			@Override
			public void onError(final SHError shError)
			{
				try
				{
					enableProgressBar(false);
					// Dismissing this dialog finishes the activity, so a load error ends the
					// screen.
					showErrorDialog(shError);
				}
				catch (Exception ex)
				{
					AnalyticsTracker.getInstance().reportException(ex);
				}
			}

			@Override
			public void onCancel()
			{
			}
		}, getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Both buttons only dismiss; onDismiss then finishes the activity, so any way of closing ends
	 * the screen.
	 */
	private void showErrorDialog(SHError shError)
	{
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(shError.getLabel(), shError.getDetailLabel(), R.string.dialog_default_ok, 0);

		dialog.setCallback(new BimDialogFragmentListener()
		{

			@Override
			public void onPositiveButton()
			{
				dialog.dismiss();
			}

			@Override
			public void onNegativeButton()
			{
				dialog.dismiss();
			}

			@Override
			public void onDismiss()
			{
				finish();
			}
		});

		dialog.show(getSupportFragmentManager(), "");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Order matters: reregistration is matched by request code first, then an EXIT_REQ_CODE
		// result ends the activity for any other request. A payment activity returning
		// EXIT_REQ_CODE therefore finishes instead of confirming.
		if (requestCode == REREGISTER_ACTIVITY_REQ_CODE)
		{
			// Reregistration is passed on only when it succeeded and the purchase fragment is
			// current.
			if ((currentFragment instanceof TicketPurchaseFragment) && (resultCode == RESULT_OK))
			{
				((TicketPurchaseFragment) currentFragment).onUserReregistered();
			}
		}
		else if (resultCode == TicketPurchaseActivity.EXIT_REQ_CODE)
		{
			finish();
		}
		else if (requestCode == PSP_REQ_CODE)
		{
			// The payment activity's invoice flag picks the payment type; null data or a false
			// flag means an unregistered card, and the invoice form array is sent only if present.
			if ((data != null) && (data.getBooleanExtra(getString(R.string.bundle_psp_invoice_key), false)))
			{
				startTicketPurchaseConfirmActivity(PaymentType.Invoice, ticketPurchaseFragment.getEmailAtPreparePayment(), data.hasExtra("invoice_form") ? data.getStringArrayExtra("invoice_form") : null);
			}
			else
			{
				startTicketPurchaseConfirmActivity(PaymentType.UnregisteredCard, ticketPurchaseFragment.getEmailAtPreparePayment(), null);
			}

		}
		else if (requestCode == CONFIRM_REQ_CODE)
		{
			// Any result from the confirm screen other than EXIT_REQ_CODE leads to the ticket archive.
			startTicketArchiveActivity();
			finish();
		}
	}

	private void startTicketArchiveActivity()
	{

		// Opens the archive at page index 1 and then finishes this activity.
		Intent extractsActivityIntent = new Intent(this, TicketArchiveActivity.class);
		extractsActivityIntent.setAction("se.cytatia.intent.action.ticketarchive");
		extractsActivityIntent.putExtra("page_to_show", 1);
		startActivity(extractsActivityIntent);
		finish();
	}

	/**
	 * Each call replaces the content area and adds a back-stack entry, so back pops the PIN
	 * fragment.
	 */
	private void startCardAuthFragmentFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CardAuthFragment f = CardAuthFragment.newInstance();
		ft.replace(R.id.ticket_purchase_bim_fragment_content, f, "CreditcardManagerFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Sets currentFragment so onMessage reaches the agreement page.
	 */
	private void startUserAgreementPurchaseWebView(String url)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		currentFragment = UserAgreementPurchaseFragment.newInstance(url);
		ft.replace(R.id.ticket_purchase_bim_fragment_content, (UserAgreementPurchaseFragment) currentFragment, "UserAgreementFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Sets both fragment fields. Every call adds a back-stack entry, which onBackPressed counts.
	 */
	private void startTicketPurchaseFragment(TicketTypesContainer ticketTypesContainer, boolean containStoredCreditCard, String jtk)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ticketPurchaseFragment = TicketPurchaseFragment.newInstance(ticketTypesContainer, containStoredCreditCard, jtk);
		currentFragment = ticketPurchaseFragment;
		ft.replace(R.id.ticket_purchase_bim_fragment_content, ticketPurchaseFragment, "TicketPurchaseFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void startTicketPurchasePSPActivity(String url, boolean isInvoice)
	{
		Intent i;
		Bundle bundle;
		i = new Intent(this, TicketPurchasePSPActivity.class);
		bundle = new Bundle();
		// Bundle keys are string resources; the same invoice key is read back in onActivityResult.
		bundle.putString(getString(R.string.bundle_psp_url_key), url);
		bundle.putBoolean(getString(R.string.bundle_psp_invoice_key), isInvoice);
		i.putExtras(bundle);
		startActivityForResult(i, PSP_REQ_CODE);
	}

	/**
	 * Static with a weak reference so queued messages do not keep the activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler
	{
		private final WeakReference<TicketPurchaseActivity> weakRef;

		public MyHandler(TicketPurchaseActivity persistance)
		{
			weakRef = new WeakReference<TicketPurchaseActivity>(persistance);
		}

		@Override
		public void handleMessage(Message msg)
		{
			TicketPurchaseActivity tpa = weakRef.get();
			if (tpa != null)
			{
				switch (msg.what)
				{
					case ON_MSG:
						tpa.state.onFinish(msg.arg1);
						break;
					case ENABLE_PROGRESS_BAR:
						// obj is the Boolean boxed by enableProgressBarWithDelay.
						tpa.enableProgressBar((Boolean) msg.obj);
						break;
				}
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A Swish return to the running activity becomes TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK,
		// which only PurchaseState handles, by opening the confirm screen as a Swish payment.
		if (intent.getData() != null && intent.getData().toString().startsWith(SwishHelper.getScheme(this)))
		{
			onFinish(FinishMsgId.TICKET_PURCHASE_PREPARE_PAYMENT_WITH_SWISH_OK);
		}
	}

	private void checkSwishResult(Intent intent)
	{
		// Launched with a Swish-scheme URI, the activity ends with RESULT_OK.
		if (intent.getData() != null && intent.getData().toString().startsWith(SwishHelper.getScheme(this)))
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Requests a time sync, if needed, on every resume, using the keystore stream.
		BimConstants.getInstance().getTimeKeeper(this).doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on each prepare, and menuItem is reassigned to the new item; it
		// stays null until the first prepare.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.purchase_menu, menu);
		menuItem = menu.findItem(R.id.ic_user_agreement_accept);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the state id, container and card flag; onCreate reads back only the last two.
		outState.putSerializable("TicketPurchaseActivity-current-state", state.getId());
		outState.putSerializable("container", ticketTypesContainer);
		outState.putBoolean("containStoredCreditCard", containStoredCreditCard);
	}

	public void setState(State state)
	{
		// Assigned before init, so an init that calls setState again, as PurchaseInitState does,
		// leaves the inner state current. For example, setState(purchaseInitState) ends with
		// purchaseState current and loading started.
		this.state = state;
		this.state.init();
	}

	@Override
	public void onBackPressed()
	{
		// Cancels any pending delayed progress change first.
		mHandler.removeMessages(ENABLE_PROGRESS_BAR);
		// One back-stack entry means only the first fragment is left, so the activity closes;
		// otherwise the state may handle back before the default pop.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1)
		{
			enableProgressBar(false);
			finishApp();
		}
		else if (!state.onBack())
		{
			enableProgressBar(false);
			super.onBackPressed();
		}
	}

	@Override
	public void enableProgressBar(boolean isDisable)
	{
		if (progressBar != null)
		{
			if (isDisable)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void enableProgressBarWithDelay(boolean isDisable)
	{
		Message msg = new Message();
		msg.what = ENABLE_PROGRESS_BAR;
		msg.obj = isDisable;
		// A newer call replaces a pending one, so only the last request within 300 ms takes
		// effect.
		mHandler.removeMessages(ENABLE_PROGRESS_BAR);
		mHandler.sendMessageDelayed(msg, 300L);

	}

	@Override
	public ActionBar getBimActionBar()
	{
		return getSupportActionBar();
	}

	@Override
	public String getActiveCardhash()
	{
		// Reads the hash of the active card stored in the database.
		return DatabaseAdapter.getInstance(getApplicationContext()).getActiveCreditCardInfo().getPanHash();

	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo cci)
	{
		DatabaseAdapter.getInstance(getApplicationContext()).setActiveCreditCardInfo(cci);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance((Context) this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance((Context) this).activityStop(this);
	}

	@Override
	public ArrayList<CreditCardInfo> getPanHash()
	{
		// Returns the stored card list from the database.
		return DatabaseAdapter.getInstance(getApplicationContext()).getPanHash();
	}

	@Override
	public void onPurchaseError(int errorCode, String title, String msg)
	{
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(title, msg, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{
			@Override
			public void onPositiveButton()
			{
				dialog.dismiss();
			}

			@Override
			public void onNegativeButton()
			{

			}

			@Override
			public void onDismiss()
			{

			}
		});
		// Returns to purchaseState before showing the dialog, which resets the title; only the
		// positive button dismisses it.
		setState(purchaseState);
		dialog.show(getSupportFragmentManager(), "error");

	}

	@Override
	public void onPurchaseNewCurrentAgreement(String title, String msg, int newUserAgreementVersion)
	{
		// Re-enables buying and stores the version, which the positive button uses to clear
		// acceptance and open that agreement version.
		ticketPurchaseFragment.setBuyBtnEnabled(true);
		mNewUserAgreementVersion = newUserAgreementVersion;
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(title, msg, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{
			@Override
			public void onPositiveButton()
			{
				dialog.dismiss();
				PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, false);
				String url = ServerCommunicator.getInstance().buildUserAgreementUrl(mNewUserAgreementVersion);
				startUserAgreementPurchaseWebView(url);
				setState(userAgreementState);

			}

			@Override
			public void onNegativeButton()
			{

			}

			@Override
			public void onDismiss()
			{

			}
		});

		dialog.show(getSupportFragmentManager(), "new-current-agreement");

	}

	@Override
	public void onPurchasePricesHaveChanged(String title, String msg)
	{
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(title, msg, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{
			@Override
			public void onPositiveButton()
			{
				dialog.dismiss();
				// The refresh preference is set before the restart through RegisterActivity.
				PrefUtil.saveNeedsToRefreshActivityBooleanPref(TicketPurchaseActivity.this, true);
				restartSelf();
			}

			@Override
			public void onNegativeButton()
			{

			}

			@Override
			public void onDismiss()
			{

			}
		});

		dialog.show(getSupportFragmentManager(), "prices-changed");

	}

	/**
	 * Displays a dialog whose positive button starts the register screen for
	 * registering a new phone number.
	 * */
	@Override
	public void onPurchaseWithUnregisteredUser(String title, String msg)
	{
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(title, msg, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{
			@Override
			public void onPositiveButton()
			{
				Intent intent = new Intent(TicketPurchaseActivity.this, RegisterActivity.class);
				intent.setAction("se.cytatia.bim.register_new_phonenumber");
				intent.putExtra("disable_redirect", true);
				// The result returns under REREGISTER_ACTIVITY_REQ_CODE, and disable_redirect is
				// passed as true.
				startActivityForResult(intent, REREGISTER_ACTIVITY_REQ_CODE);
			}

			@Override
			public void onNegativeButton()
			{
			}

			@Override
			public void onDismiss()
			{
			}
		});
		// The state is reset before the dialog is shown, as in onPurchaseError.
		setState(purchaseState);
		dialog.show(getSupportFragmentManager(), "unregistered");

	}

	@Override
	public void onCurrentCreditCardInfo(CreditCardInfo creditCardInfo)
	{

	}

	private void startTicketPurchaseConfirmActivity(PaymentType paymentType, String email, String[] invoice)
	{
		Intent startConfirmIntent = new Intent(this, TicketPurchaseConfirmActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(getString(R.string.pref_key_ticket_purchase_confirm_activity_payment_type), paymentType);
		// E-mail is added only while the purchase fragment is current; the invoice array is put
		// even when null.
		if (currentFragment instanceof TicketPurchaseFragment)
		{
			bundle.putString("email_prepare_payment", ((TicketPurchaseFragment) currentFragment).getEmailAtPreparePayment());
		}
		bundle.putStringArray("invoice_form", invoice);
		startConfirmIntent.putExtras(bundle);

		startActivityForResult(startConfirmIntent, CONFIRM_REQ_CODE);
	}
}
