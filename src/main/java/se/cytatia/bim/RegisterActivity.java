/*
 * Runs the app's registration flow as a small state machine before handing off to the ticket
 * purchase or ticket archive screen. onCreate stores the launch action and extras in preferences,
 * loads the database libraries, registers analytics reporters and records the library version.
 * onResume then runs or waits for any database migration once and picks the first State through
 * handleInitialState. Each State shows a fragment or forwards on entry, and fragments report back
 * through onFinish(code), which MyHandler delivers to whichever State is current. setState tracks
 * the furthest screen reached so that onDestroy can report it to analytics.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.fragment.RegisterFragment;
import se.cytatia.bim.fragment.RegisterInitFragment;
import se.cytatia.bim.fragment.RegisterNewPhoneFragment;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.UserAgreementFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.GoogleAnalyticsEventReporter;
import se.cytatia.bim.util.LogcatEventReporter;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.util.datastructure.VersionStringUtils;

/**
 * Hosts the registration fragments in one content container and is their listener. Exactly one
 * State is current at a time, held in state, and menu, back key and fragment results are all
 * routed through it.
 */
public class RegisterActivity extends LocalizableSherlockFragmentActivity implements OnRegisterActivityFragmentListener {

	private static final String TAG = "Bim";
	private static final boolean DEBUG = false;



	public static final String REGISTER_NEW_PHONENUMBER_ACTION = "se.cytatia.bim.register_new_phonenumber";
	public static final String SHOW_USER_AGREEMENT_ACTION = "se.cytatia.bim.show_user_agreement";
	/**
	 * When this extra is true, startMainActivity finishes without launching the next screen.
	 */
	public static final String EXTRA_DISABLE_REDIRECT = "disable_redirect";

	/**
	 * Message code used by onFinish when posting and by MyHandler when dispatching; the result
	 * code travels in arg1.
	 */
	protected static final int ON_MSG = 0x101;

	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Most recent fragment put in the content container; onBackPressed forwards the back key to
	 * it.
	 */
	private SuperFragment curentFragment;

	private ActionBar actionBar;
	/**
	 * Set only when a registered app was started with SHOW_USER_AGREEMENT_ACTION; the agreement is
	 * then shown without storing its version or enabling the next button.
	 */
	private boolean mOnlyViewingUserAgreement;

	/**
	 * Static, so the analytics reporters are added once per process rather than once for each
	 * activity instance.
	 */
	private static boolean sAddedListeners;

	/**
	 * True when an action was already stored from an earlier launch; checkForLibraryUpdate uses it
	 * to tell a fresh install from an update.
	 */
	private boolean mHasStartedAppBefore;
	private boolean mRedirectOnFinish = true;

	private View progressBar = null;

	/**
	 * Compared by enum ordinal in setState, so it only moves forward in RegisterActivityState
	 * declaration order.
	 */
	private RegisterActivityState mFurthestVisitedState = RegisterActivityState.INIT_STATE;

	/**
	 * Assigned in onPrepareOptionsMenu; states change its title and enabled flag directly.
	 */
	private MenuItem menuItem = null;
	private State migrationState = new MigrationState(RegisterActivityState.MIGRATION_STATE);
	private State initState = new InitState(RegisterActivityState.INIT_STATE);
	private State userAgreementState = new UserAgreementState(RegisterActivityState.USER_AGREEMENT_STATE);
	private State alreadyRgistredState = new AlreadyRgistredState(RegisterActivityState.ALREADY_REGISTRED_STATE);
	private State registerNewState = new RegisterNewState(RegisterActivityState.REGISTER_NEW_PHONE_STATE);
	private State registerationState = new RegisterationState(RegisterActivityState.ENTER_PHONE_NUMBER_STATE);
	/**
	 * Null until onCreate sets migrationState; onResume and onPrepareOptionsMenu do nothing
	 * special while it is null.
	 */
	private State state = null;
	/**
	 * Ensures the migration check and initial-state choice run once; a migration task finishing
	 * while paused clears it so the next onResume repeats the check.
	 */
	private boolean mHasHandledMigration;
	private boolean mIsResumed;
	private View mMigrationProgressText;

	/**
	 * Compared with the registration status at destroy time to tell whether registration happened
	 * during this visit.
	 */
	private boolean mAppRegisteredAtActivityStart;
	private final static String TICKETPURCHASE_START_ACTION = "se.cytatia.bim.ticketpurchase.START";
	private final static String TICKETARCHIVE_START_ACTION = "se.cytatia.bim.ticketarchive.START";

	public interface onState {
		public void onFinish(int code);
	}

	/**
	 * Base for each registration step: init runs when setState enters it, onFinish handles result
	 * codes from fragments, and getNextButtonTittle supplies the menu title, where an empty title
	 * disables the next button.
	 */
	public abstract class State implements onState {

		RegisterActivityState stateId;

		public State(RegisterActivityState id) {
			stateId = id;
		}

		public abstract void init();

		@Override
		public void onFinish(int code) {
		}

		public abstract String getNextButtonTittle();

		public RegisterActivityState getId() {
			return stateId;
		}

	}

	/**
	 * Current while the database may be migrating: it does nothing, its empty title keeps next
	 * disabled, and onBackPressed ignores back while it is current.
	 */
	public class MigrationState extends State {

		public MigrationState(RegisterActivityState id) {
			super(id);
		}

		@Override
		public void init() {

		}

		@Override
		public void onFinish(int code) {

		}

		@Override
		public String getNextButtonTittle() {
			return "";
		}

	}

	/**
	 * Welcome step: shows the init fragment, and a CONFIRM_OK result moves on to the user
	 * agreement.
	 */
	public class InitState extends State {

		public InitState(RegisterActivityState id) {
			super(id);
		}

		@Override
		public void init() {
			startRegisterInitFragment();
		}

		@Override
		public void onFinish(int code) {
			if (FinishMsgId.REGISTER_ON_BACK == code || state == null) {
				finish();
			} else if (FinishMsgId.CONFIRM_OK == code) {

				enableProgressBar(true);
				setState(userAgreementState);
			}

		}

		@Override
		public String getNextButtonTittle() {
			// Disables the cached menu item directly in addition to returning an empty title.
			menuItem.setEnabled(false);
			return "";
		}

	}

	/**
	 * Fetches the current agreement version from the server and either shows it or skips straight
	 * to phone registration.
	 */
	public class UserAgreementState extends State {

		public UserAgreementState(RegisterActivityState id) {
			super(id);
		}

		@Override
		public void init() {
			enableProgressBar(true);
			String appId = PrefUtil.getApplicationAppidPref(RegisterActivity.this);
			String guid = PrefUtil.getApplicationGuidPref(RegisterActivity.this);

			// Asynchronous request; the keystore raw resource is passed along with the call, and
			// the result arrives in onError or onData.
			ServerCommunicator.getInstance().sendGetCurrentUserAgreementAsync(appId, guid, new OnHttpModelControlListener() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(SHError error) {
					try {
						enableProgressBar(false);
						showErrorDialog(error);
					} catch (Exception e) {
						AnalyticsTracker.getInstance().reportException(e);
					}
				}

				@Override
				public void onData(Object data1, final Object data2) {
					try {
						// data1 carries the server's agreement version as an Integer.
						int version = (Integer) data1;
						enableProgressBar(false);

						if (mOnlyViewingUserAgreement) {
							actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
							String url = ServerCommunicator.getInstance().buildUserAgreementUrl((Integer) data1);
							startUserAgreementWebView(url);
						} else {
							// Skips the agreement only if it was accepted and the server version
							// is not newer than the stored one. For example, stored 3 with server
							// 3 skips, while server 4 shows it again.
							if (PrefUtil.isUserUserAgreementAcepted(RegisterActivity.this) && version <= PrefUtil.getCurentUserAgreementVersion(RegisterActivity.this)) {
								setState(registerationState);

							} else {
								actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
								// Storing the new version and clearing acceptance means the user
								// must accept this version before the skip in the branch above
								// applies.
								PrefUtil.saveUserAgreementVersion(RegisterActivity.this, (Integer) data1);
								PrefUtil.saveUserAceptedUserAgreementVersion(RegisterActivity.this, false);
								String url = ServerCommunicator.getInstance().buildUserAgreementUrl((Integer) data1);
								startUserAgreementWebView(url);
							}
						}
					} catch (Exception e) {
						AnalyticsTracker.getInstance().reportException(e);
					}
				}
			}, getResources().openRawResource(R.raw.keystore));
		}

		@Override
		public void onFinish(int code) {
			// REGISTER_USER_AGREEMENT_CONFIRM_OK records acceptance and moves on to registration.
			// REGISTER_USER_AGREEMENT_DISPLAYED re-enables the next button unless only viewing.
			// REGISTER_ON_BACK and ON_ERROR close the activity.
			if (code == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK) {
				// user accept user aggrement
				PrefUtil.saveUserAceptedUserAgreementVersion(RegisterActivity.this, true);
				setState(registerationState);
			} else if (code == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED) {
				// nothing to do

			} else if (code == FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED && !mOnlyViewingUserAgreement) {
				// The next label is set only once the page is displayed, and it is non-empty, so
				// the item becomes enabled.
				menuItem.setTitle(getString(R.string.register_screen_user_agreement_actionbar_next_button_str));
				menuItem.setEnabled(menuItem.getTitle().equals("") ? false : true);
			}
			else if (code == FinishMsgId.REGISTER_ON_BACK) {
				finish();
			}
			else if (code == FinishMsgId.ON_ERROR) {
				finish();
			}
		}

		@Override
		public String getNextButtonTittle() {
			return "";
		}

	}

	/**
	 * Reached when the app is already registered; it forwards immediately to the target screen.
	 */
	public class AlreadyRgistredState extends State {

		public AlreadyRgistredState(RegisterActivityState id) {
			super(id);
		}

		@Override
		public void init() {
			startMainActivity();

		}

		@Override
		public void onFinish(int code) {
			if (FinishMsgId.REGISTER_ON_BACK == code) {
				finish();
			}
		}

		@Override
		public String getNextButtonTittle() {
			menuItem.setEnabled(false);
			return "";
		}

	}

	/**
	 * Flow for changing the phone number; it resets the layout and shows RegisterNewPhoneFragment.
	 */
	public class RegisterNewState extends State {

		public RegisterNewState(RegisterActivityState id) {
			super(id);
		}

		@Override
		public void init() {
			setContentView(R.layout.register_activity);
			actionBar.setTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));
			// The progress view must be looked up again because setContentView replaced the
			// earlier view tree.
			progressBar = findViewById(R.id.register_activity_progressBarLayout);
			registerNewPhoneFragment();
		}

		@Override
		public void onFinish(int code) {
			if (FinishMsgId.REGISTER_ON_BACK == code) {
				// RESULT_CANCELED tells the caller that the number change was abandoned.
				setResult(RESULT_CANCELED);
				finish();
			}

		}

		@Override
		public String getNextButtonTittle() {
			return getString(R.string.register_screen_actionbar_next_button_str);
		}

	}

	/**
	 * Phone number registration step; checkRegistration chooses the fragment or the redirect.
	 */
	public class RegisterationState extends State {

		public RegisterationState(RegisterActivityState id) {
			super(id);
		}

		@Override
		public void init() {
			checkRegistration();
		}

		@Override
		public void onFinish(int code) {
			if (FinishMsgId.REGISTER_ON_BACK == code) {
				finish();
			}

		}

		@Override
		public String getNextButtonTittle() {
			return getString(R.string.register_screen_actionbar_next_button_str);
		}

	}

	/**
	 * Reads from the preferences whether the application has been initiated.
	 * 
	 * @return true if initiated
	 */
	private boolean getInitiatedValue() {
		return PrefUtil.getIsInitiated(this);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
	 * message that arrives after collection is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<RegisterActivity> weakRef;

		public MyHandler(RegisterActivity registerActivity) {
			weakRef = new WeakReference<RegisterActivity>(registerActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegisterActivity registerActivityWeakRef = weakRef.get();

			if (registerActivityWeakRef != null) {
				if (msg.what == ON_MSG) {
					// Dispatches to the state current at delivery time, which may differ from the
					// one current when onFinish posted the message.
					registerActivityWeakRef.state.onFinish(msg.arg1);
				}
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onRegistration() {
		startMainActivity();
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	/**
	 * INVISIBLE keeps the layout space reserved; nothing happens before the view has been found.
	 */
	@Override
	public void enableProgressBar(boolean isEnable) {
		if (progressBar != null) {
			if (isEnable) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while migrating. Otherwise the current fragment gets ON_KEY_BACK to decide
		// what back means, and the activity only finishes when no fragment has been shown.
		if (state != migrationState) {
			enableProgressBar(false);
			if (curentFragment != null) {
				curentFragment.onMessage(BimMsgId.ON_KEY_BACK);
			} else {
				finish();
			}
		}
	}

	/**
	 * The launch action and extras are saved before super.onCreate, so later steps read them back
	 * from preferences rather than from the intent.
	 */
	@Override
	protected void onCreate(Bundle icicle) {

		Intent intent = getIntent();
		String action = intent.getAction();
		Bundle b = intent.getExtras();

		// Read before this start's action is stored below, so a fresh install counts as one.
		mHasStartedAppBefore = !TextUtils.isEmpty(PrefUtil.getCurrentActionToPref(this));
		// Without an action, the action stored by an earlier launch stays in preferences and still
		// drives routing.
		if (action != null) {
			saveCurrentActionToPref(action);
			if (b != null) {
				saveCurrentBundleToPref(b);
			}

		}
		super.onCreate(icicle);

		// When the native libraries fail to load, the user is pointed to reinstall and setup stops
		// before any state is assigned.
		if (DatabaseAdapter.loadLibs(this) == false) {
			showReinstallAppDialog();
			finish();

			return;

		}

		BimConstants.getInstance().getTimeKeeper(this).handleAppStart();

		mRedirectOnFinish = !getIntent().getBooleanExtra(EXTRA_DISABLE_REDIRECT, false);

		setContentView(R.layout.register_activity);
		actionBar = getSupportActionBar();

		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setTitle("");
			actionBar.setIcon(null);

		}

		// Starting in the migration state keeps back ignored and next disabled until onResume
		// decides the real first step.
		state = migrationState;

		mAppRegisteredAtActivityStart = isAppRegistred();

		progressBar = findViewById(R.id.register_activity_progressBarLayout);
		mMigrationProgressText = findViewById(R.id.register_activity_migration_progress_text);

		// Both reporters go to the shared AnalyticsTracker; the static flag stops duplicates when
		// the activity is recreated.
		if (!sAddedListeners) {
			sAddedListeners = true;
			AnalyticsTracker.getInstance().addListener(new GoogleAnalyticsEventReporter(this));
			AnalyticsTracker.getInstance().addListener(new LogcatEventReporter());
		}

		// Records which entry point started the flow; other actions report nothing.
		if (TICKETARCHIVE_START_ACTION.equals(action)) {
			AnalyticsTracker.getInstance().reportEvent("Behaviour", "Entered BIM", "Archive");		
		} else if (TICKETPURCHASE_START_ACTION.equals(action)) {
			AnalyticsTracker.getInstance().reportEvent("Behaviour", "Entered BIM", "Purchase");
		}

		checkForLibraryUpdate();
	}

	/**
	 * Records the library version and reports updates. A stored "4.8.0" compares as -1, so it is
	 * overwritten and reported. A newer stored version compares as 1 and is overwritten silently.
	 * An empty value on a fresh install is stored without reporting, and an empty value after
	 * earlier use is reported as an update. Any other comparison result leaves the stored value
	 * unchanged.
	 */
	private void checkForLibraryUpdate() {
		String storedLibVersion = PrefUtil.getStoredLibraryVersionPref(this);

		if ("4.9.0".equals(storedLibVersion)) {
			// Same version as app is stored, no need to continue.
			return;
		}

		if (!mHasStartedAppBefore && TextUtils.isEmpty(storedLibVersion)) {
			// Application is fresh and storedLibVersion has not been initialized.
			PrefUtil.setStoredLibraryVersionPref(this, "4.9.0");
			return;
		}

		if (mHasStartedAppBefore && TextUtils.isEmpty(storedLibVersion)) {
			// Application is not fresh, but storedLibVersion has not been initialized.
			// Treated as an update.
			PrefUtil.setStoredLibraryVersionPref(this, "4.9.0");
			AnalyticsTracker.getInstance().reportEvent("Updates", "Library updated", "4.9.0");
			return;
		}

		int compare = VersionStringUtils.compareVersions(storedLibVersion, "4.9.0");

		if (compare == -1) {
			// stored version is older than current version. Update!
			PrefUtil.setStoredLibraryVersionPref(this, "4.9.0");
			AnalyticsTracker.getInstance().reportEvent("Updates", "Library updated", "4.9.0");
		} else if (compare == 1) {
        	// stored version is newer than current version, store current version without reporting
        	PrefUtil.setStoredLibraryVersionPref(this, "4.9.0");
        }

	}

	@Override
	protected void onDestroy() {
		// Reports before super.onDestroy, while preferences and registration status can still be
		// read for this visit.
		checkRegisterBehavior();

		super.onDestroy();
		finish();
	}

	/**
	 * Reports whether the user registered or cancelled the registration, and the furthest screen reached
	 */
	private void checkRegisterBehavior() {
		String screenStr = "Welcome";
		if (mFurthestVisitedState != null) {
			switch (mFurthestVisitedState) {
			case INIT_STATE:
				screenStr = "Welcome";
				break;
			case USER_AGREEMENT_STATE:
				screenStr = "Agreement";
				break;
			case ENTER_PHONE_NUMBER_STATE:
				screenStr = "Phone number";
				break;
			case ENTER_ACTIVATION_CODE:
				screenStr = "Activation code";
				break;
			default:
				screenStr = null;
				break;
			}
		}

		if (!mAppRegisteredAtActivityStart && !isAppRegistred()) {
			String action = PrefUtil.getCurrentActionToPref(this);

			if (TICKETARCHIVE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Archive", screenStr);
			} else if (TICKETPURCHASE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Purchase", screenStr);
			}
		} else if (!mAppRegisteredAtActivityStart && isAppRegistred()){
			String action = PrefUtil.getCurrentActionToPref(this);

			if (TICKETARCHIVE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Archive");
			} else if (TICKETPURCHASE_START_ACTION.equals(action)) {
				AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Purchase");
			}
		}
	}

	/**
	 * Delegates the message to BimGlobalDialogActivity, because this activity finishes right after
	 * starting it.
	 */
	private void showReinstallAppDialog() {

		Intent intent = new Intent(this, BimGlobalDialogActivity.class);
		intent.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
		intent.putExtra("title", getString(R.string.error_dialog_reinstall_title));
		intent.putExtra("message", getString(R.string.error_dialog_reinstall_body));
		startActivity(intent);
	}

	/**
	 * Without an intent action nothing is shown. The catch branch repeats the same choice with a
	 * different title string after reporting the exception.
	 */
	private void checkRegistration() {
		String action = getIntent().getAction();
		if (action == null) {
			return;
		}

		if (action.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
			setContentView(R.layout.register_activity);
			actionBar.setTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));
			progressBar = findViewById(R.id.register_activity_progressBarLayout);
			registerNewPhoneFragment();
		} else {

			try {
				if (isAppRegistred()) {
					startMainActivity();
				} else {
					setContentView(R.layout.register_activity);
					actionBar.setTitle(getString(R.string.register_screen_actionbar_alt_register_title_str));
					progressBar = findViewById(R.id.register_activity_progressBarLayout);
					startRegisterFragment();
				}
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
				if (isAppRegistred()) {
					startMainActivity();
				} else {
					setContentView(R.layout.register_activity);
					actionBar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));
					progressBar = findViewById(R.id.register_activity_progressBarLayout);
					startRegisterFragment();
				}
			}
		}
	}

	/**
	 * Clears the stored new phone number after committing, so the fragment starts from an empty
	 * value.
	 */
	private void registerNewPhoneFragment() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		RegisterNewPhoneFragment fragment = RegisterNewPhoneFragment.newInstance(PrefUtil.getApplicationLangPref(this));
		curentFragment = fragment;

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, fragment, "RegisterNewPhoneFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		PrefUtil.setNewRegistredPhoneNumber(this, "");

	}

	/**
	 * The menu is rebuilt on each prepare, so the title always comes from the current state, and
	 * an empty title means a disabled next button.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (state == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.register_menu, menu);
		menuItem = menu.findItem(R.id.ic_register_next);
		menuItem.setTitle(state.getNextButtonTittle());
		menuItem.setEnabled(menuItem.getTitle().equals("") ? false : true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Replaces the content container and adds to the back stack, the same as the other fragment
	 * starters; curentFragment is set first so back goes to it.
	 */
	private void startUserAgreementWebView(String url) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		UserAgreementFragment fragment = UserAgreementFragment.newInstance(url);
		curentFragment = fragment;

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, fragment, "TicketPurchaseWebViewFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	/**
	 * Routes on the stored action: purchase or unknown goes to TicketPurchaseActivity, while
	 * archive and the new-number action go to TicketArchiveActivity with the archive action.
	 */
	private void startMainActivity() {

		String action = PrefUtil.getCurrentActionToPref(this);
		Intent intent = null;

		if (action.equals(TICKETPURCHASE_START_ACTION)) {
			intent = new Intent(this, TicketPurchaseActivity.class);
		} else if (action.equals(TICKETARCHIVE_START_ACTION)) {
			intent = new Intent(this, TicketArchiveActivity.class);
			intent.setAction("se.cytatia.intent.action.ticketarchive");
		} else if (action.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
			// RESULT_OK tells the activity that requested the number change that it completed.
			setResult(RESULT_OK);
			intent = new Intent(this, TicketArchiveActivity.class);
			intent.setAction("se.cytatia.intent.action.ticketarchive");
		} else {
			// Not supported action go to Purchase screen.
			intent = new Intent(this, TicketPurchaseActivity.class);
		}
		// Finishing happens either way, so with redirect disabled control returns to the caller.
		if (mRedirectOnFinish) {
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Shows the phone registration fragment, localized with the stored language preference.
	 */
	private void startRegisterFragment() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		RegisterFragment fragment = RegisterFragment.newInstance(PrefUtil.getApplicationLangPref(this));
		curentFragment = fragment;

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, fragment, "RegisterFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Shows the welcome fragment used by InitState.
	 */
	private void startRegisterInitFragment() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		RegisterInitFragment fragment = RegisterInitFragment.newInstance(PrefUtil.getApplicationLangPref(this));
		curentFragment = fragment;
		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, fragment, "RegisterInitFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Declaration order matters because setState compares ordinals: REGISTER_NEW_PHONE_STATE (2)
	 * ranks below ENTER_PHONE_NUMBER_STATE (3).
	 */
	protected enum RegisterActivityState {
		INIT_STATE, USER_AGREEMENT_STATE, REGISTER_NEW_PHONE_STATE, ENTER_PHONE_NUMBER_STATE, ENTER_ACTIVATION_CODE, ALREADY_REGISTRED_STATE, FINISH_STATE, MIGRATION_STATE
	}

	/**
	 * Fragments call this; posting through the handler defers the state's handling to a later turn
	 * of the main loop, and codes are dropped while the current state's id is FINISH_STATE.
	 */
	@Override
	public void onFinish(int code) {
		if (state.getId() != RegisterActivityState.FINISH_STATE) {
			Message msg = new Message();
			msg.arg1 = code;
			msg.what = ON_MSG;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * The state is made current before init runs, so callbacks raised during init reach it. Moving
	 * from USER_AGREEMENT_STATE (1) to ENTER_PHONE_NUMBER_STATE (3) raises the furthest mark,
	 * while going back to INIT_STATE (0) leaves it unchanged.
	 */
	public void setState(State parState) {

		state = parState;
		if (mFurthestVisitedState == null || state.getId().ordinal() > mFurthestVisitedState.ordinal()) {
			mFurthestVisitedState = state.getId();
		}
		state.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;

		if (state == null) {
			return;
		}
		// Three cases: another migration is running, so wait for it; a migration is needed, so run
		// it; otherwise choose the first step at once.
		if (!mHasHandledMigration) {
			mHasHandledMigration = true;
			if (DatabaseHelper.isCurrentlyMigratingDatabase()) {
				actionBar.setTitle(getString(R.string.register_activity_migrating_database_title));
				handleWaitingOnMigrate();
			} else if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {
				actionBar.setTitle(getString(R.string.register_activity_migrating_database_title));
				migrateDatabase();
			} else {
				handleInitialState();
			}
		}
	}

	/**
	 * Blocks a background thread until the running migration ends, then continues on the main
	 * thread.
	 */
	private void handleWaitingOnMigrate() {
		showMigrationProgress();
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				DatabaseHelper.waitForMigrationToFinish();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				hideMigrationProgress();
				// If paused meanwhile, the flag is reset so the next onResume repeats the check
				// instead of changing state while not visible.
				if (!mIsResumed) {
					mHasHandledMigration = false;
					return;
				}
				handleInitialState();
			}
		};
		task.execute();
	}

	/**
	 * Runs the migration off the main thread, with the same resume check as
	 * handleWaitingOnMigrate.
	 */
	private void migrateDatabase() {
		showMigrationProgress();
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				DatabaseHelper.migrateDatabase(getApplicationContext());
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				hideMigrationProgress();
				if (!mIsResumed) {
					mHasHandledMigration = false;
					return;
				}
				handleInitialState();
			}
		};
		task.execute();
	}

	private void showMigrationProgress() {
		mMigrationProgressText.setVisibility(View.VISIBLE);
		enableProgressBar(true);
	}

	private void hideMigrationProgress() {
		mMigrationProgressText.setVisibility(View.GONE);
		enableProgressBar(false);
	}

	/**
	 * Decision order: not initiated goes to welcome; not registered goes to phone registration; a
	 * registered app goes by the stored action to the new number or to view-only agreement, and
	 * otherwise straight on.
	 */
	private void handleInitialState() {
		String actionFromIntent = PrefUtil.getCurrentActionToPref(this);

		if (!getInitiatedValue()) {
			// An encrypted value is stored under the last-synch-duration key before the welcome
			// flow starts.
			EncPrefUtil.encryptAndSavePref(this, R.string.pref_key_last_synch_duration_key, String.valueOf(99999));
			actionBar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));
			setState(initState);

		} else {
			if (!isAppRegistred()) {
				setState(registerationState);
			} else if (!TextUtils.isEmpty(actionFromIntent) && actionFromIntent.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
				setState(registerNewState);
			} else if (!TextUtils.isEmpty(actionFromIntent) && actionFromIntent.equals(SHOW_USER_AGREEMENT_ACTION)) {
				mOnlyViewingUserAgreement = true;
				setState(userAgreementState);
			} else {
				setState(alreadyRgistredState);
			}

		}

	}

	/**
	 * The positive button closes the activity as well as the dialog; the negative button only
	 * dismisses it.
	 */
	private void showErrorDialog(SHError error) {
		final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);

		BimDialogFragmentListener callback = new BimDialogFragmentListener() {

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onPositiveButton() {
				dialog.dismiss();

				finish();
			}

			@Override
			public void onDismiss() {

			}
		};
		dialog.setCallback(callback);
		dialog.show(getSupportFragmentManager(), "");

	}

	private void saveCurrentActionToPref(String action) {
		PrefUtil.setCurrentActionToPref(this, action);
	}

	/**
	 * Copies the "lang" and "JourneyTicketKey" extras into preferences; fragments later read the
	 * language from there.
	 */
	private void saveCurrentBundleToPref(Bundle b) {
		PrefUtil.setApplicationLangPref(this, b.getString("lang"));
		PrefUtil.setJtkToPref(this, b.getString("JourneyTicketKey"));
	}

	/**
	 * Registered means confirmed in preferences, a non-empty app id and a GUID longer than five
	 * characters, so a six-character GUID passes.
	 */
	private boolean isAppRegistred() {
		return PrefUtil.getIsApplicationRegistredAndConfirmedPref(this) && PrefUtil.getApplicationAppidPref(this).length() > 0
				&& PrefUtil.getApplicationGuidPref(this).length() > 5 ? true : false;

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with activityStop in onStop for screen tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so the migration tasks see the activity as paused.
		mIsResumed = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onRegisterPhoneNumberScreenShown(int activity_id) {

		if (activity_id == 1) {

			mFurthestVisitedState = RegisterActivityState.ENTER_ACTIVATION_CODE;

		}

	}

}
