package se.cytatia.bim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.TicketsChangedListener;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.SuperListFragment;
import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.service.TicketSynchHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * Lets the user watch the view the archive containing active and inactive
 * tickets.
 * 
 */
public class TicketArchiveActivity extends LocalizableSherlockFragmentActivity implements OnBimArchiveActivityFragmentListener,
		TicketsChangedListener {

	// This handler have to be a member (not local) so that Inner and Anonymous Classes
	// can't accidentally leak the outer class.
	private final MyHandler mHandler = new MyHandler(this);

	private static final String TAG = "TicketArchiveActivity";

	/**
	 * Does a request off refresh of ticketsPatternArray
	 */
	protected static final int REFRESH_TICKET_TEMPLATES = 0x111;
	/**
	 * Posted on resume, on every ticket DB change and 10 s after a page change. Each sender
	 * removes any pending copy first, so at most one refresh is queued.
	 */
	protected static final int REFRESH_TICKET_LISTS = 0x112;

	private ActionBar actionBar;
	/* Intent attributes */
	public static final String EXTRA_PAGE_TO_SHOW = "page_to_show";
	/**
	 * Matches the order the list fragments are added in onCreate: 0 active, 1 inactive, 2
	 * consumed.
	 */
	public static final int PAGE_INDEX_INACTIVE_TICKETS = 1;

	private ScreenSlidePagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * The order of this list sets the tab order. getItem indexes it directly, so it must hold one
	 * fragment per title (three).
	 */
	private ArrayList<SuperListFragment> tiketListFragments = new ArrayList<SuperListFragment>();
	public static Context appContext;
	private View progressBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(BimConstants.DEBUG_TIME_KEEPING) {
			Log.d(TAG,"Time of last successful clock sync - server local time: " + DateTimeUtil.getServerLocalDateTimeFromUtc(PrefUtil.getTimeOfLastSuccessfulSync(getApplicationContext())));	
		}
				
		setContentView(R.layout.ticket_archive_activity_main);
		//Get the progress bar and keep referens to it
		progressBar = findViewById(R.id.ticket_archive_progressBarLayout);

		Intent intentExtra = getIntent();
		String bulletinIntent = intentExtra.getAction();

		// Only the two archive actions build the tabs and the pager. Any other or missing action
		// leaves viewPager, pagerAdapter and actionBar null, and only the pending-ticket and sync
		// calls below run.
		if ((bulletinIntent != null) && (bulletinIntent.length() > 0)) {
			if (bulletinIntent.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent))
					|| bulletinIntent.equals("se.cytatia.intent.action.ticketarchive")) {
				viewPager = (ViewPager) findViewById(R.id.pager);

				// With three pages, a limit of 3 keeps every list fragment attached while swiping,
				// so all lists stay loaded.
				viewPager.setOffscreenPageLimit(3);

				/* One list per tab: active, inactive and consumed tickets */
				tiketListFragments.add(TicketListActiveFragment.newInstance(Ticket.getStatus(0)));
				tiketListFragments.add(TicketListInactiveFragment.newInstance(Ticket.getStatus(1)));
				tiketListFragments.add(TicketListConsumedFragment.newInstance(Ticket.getStatus(2)));

				// The fragment list must be filled before the adapter is set. The action bar must
				// exist before setUpViewPager adds tabs to it.
				setUpActionBar();
				setUpViewPager();

				/* Check for intent extras */
				int index = intentExtra.getIntExtra(EXTRA_PAGE_TO_SHOW, 0);
				// An out-of-range page index is ignored and the default 0 stays. Selecting a tab
				// moves the pager through the tab listener.
				if (index >= 0 && index < pagerAdapter.getCount()) {
					actionBar.setSelectedNavigationItem(index);
				}

				// Only the activate action also opens the ticket at position 0, flagged as just
				// activated.
				if (bulletinIntent.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent))) {
					int valueIfTrue = 0;
					boolean justActivedTicket = true;
					startTicketActivity(valueIfTrue, justActivedTicket);
				}
			}
		}
		/* Check if there is an existing pending ticket that should be stored on denticket */
		PendingTicketsHandler.getInstance(this).checkIfThereIsPenndingTicketsToGet();
		/* Try to synch tickets between database and denticket */
		TicketSynchHandler.getInstance(this).ticketSynch();
	}

	/**
	 * Initiet action bar
	 */
	private void setUpActionBar() {
		actionBar = getBimActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Optionaly: custom logo for the action bar instead of the usal
			// icon
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.ticket_archive_title_str));
		}
	}

	/**
	 * Creates the view pager and tie it to the active fragments
	 */
	private void setUpViewPager() {
		FragmentManager fm = getSupportFragmentManager();
		pagerAdapter = new ScreenSlidePagerAdapter(fm);
		viewPager.setAdapter(pagerAdapter);
		// Pager and tabs drive each other. A swipe selects the tab, and a tab moves the pager only
		// when the positions differ, which stops the two listeners calling each other endlessly.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);

				/* restarts time to check for tickets that has been sent */
				mHandler.removeMessages(REFRESH_TICKET_LISTS);
				// The lists refresh 10 s after the last page change. Removing first restarts the
				// delay, so fast swiping gives a single refresh.
				mHandler.sendEmptyMessageDelayed(REFRESH_TICKET_LISTS, 10000);
			}
		});

		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(new ActionBar.TabListener() {
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
					if (viewPager.getCurrentItem() != tab.getPosition()) {
						viewPager.setCurrentItem(tab.getPosition());
					}
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
					/* Intentionally left empty. */
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
					/* Intentionally left empty. */
				}
			}));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is shown, so it clears before inflating to keep items from
		// appearing twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.archive_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Start activity to handle manage creditcards
	 */
	private void startCardListActivity() {
		Intent intent = new Intent(this, CardListActivity.class);
		startActivity(intent);
	}

	/**
	 * Starting ticket activity for active tickets.
	 * 
	 * @param position
	 */
	private void startTicketActivity(int position, boolean justActivated) {
		Intent intent = new Intent(this, TicketActivity.class);
		intent.setAction(getString(R.string.start_ticket_activity_active_ticket_action_intent));

		Bundle bundle = new Bundle();
		// TicketActivity must read these extras under the same keys.
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), position);
		bundle.putBoolean("JustActivatedTicket", justActivated);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Starting ticket activity for consumed tickets.
	 * 
	 * @param position
	 */
	private void startTicketActivityConsumedTicket(int position) {
		Intent intent = new Intent(this, TicketActivity.class);
		// The consumed-ticket action carries only the position, with no just-activated flag.
		intent.setAction("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket");

		Bundle bundle = new Bundle();
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), position);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.archive_menu, menu);
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_manage_creditcards_id:
			startCardListActivity();
			return(true);
		case R.id.action_settings_id:

			Intent i = new Intent(this, PrefsActivity.class);
			startActivity(i);
			return true;
		default:
			return(super.onOptionsItemSelected(item));
		}
	}

	@Override
	public void onMessage(int messageCode) {
		/* Left blank intentionally */
	}

	/**
	 * Model Control callback for cases of refreshPatternArray
	 * 
	 */
	private class RefreshTicketPatternCallback implements OnHttpModelControlListener {

		/**
		 * Keeps the ticket and its list position so activation can be retried once fresh templates
		 * arrive.
		 */
		private int mPos;
		private Ticket mTicket;

		public RefreshTicketPatternCallback(Ticket ticket, int pos) {
			mTicket = ticket;
			mPos = pos;
		}

		/**
		 * Replaces the stored templates on a worker thread. data is expected to be a
		 * RefreshPatternResponse.
		 */
		class StoreTemplatesTask implements Runnable {
			Object data;

			public StoreTemplatesTask(Object obj) {
				this.data = obj;
			}

			@Override
			public void run() {
				final DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(TicketArchiveActivity.this);
				// The delete and insert share one transaction, so the template table is replaced
				// as a whole or left as it was if setTransactionSuccessful is not reached.
				dbAdapter.beginTransaction();
				try {
					ArrayList<TicketPattern> templateList = ((RefreshPatternResponse) data).templateList;
					TemplateHandler templateHandler = TemplateHandler.getInstance(TicketArchiveActivity.this);

					// An empty template list keeps the existing cache and rows.
					if (templateList != null && templateList.size() > 0) {
						/* Clear cache and db if new templates available */
						templateHandler.flushTemplatesCache();
						dbAdapter.deleteAllRowsTicketTemplateTable();
					}
					/* If no templates present, here we don't do anything with this  */
					if ((templateList != null) && (templateList.size() > 0)) {
						/* Add new templates to tempate cache and db */
						templateHandler.addToTemplatesCache(templateList);
						dbAdapter.bulkInsertTicketTemplate(templateList);
					}

					dbAdapter.setTransactionSuccessful();
				} catch (Throwable throwable) {
					Log.e(TAG, "Storing refreshed ticket templates failed", throwable);
				} finally {
					// Placed in finally so the activation retry, or its failure dialog, runs even
					// when the refresh throws. The retry is posted to the UI thread.
					onTemplatesRefreshed();
					dbAdapter.endTransaction();
				}
			}
		}

		@Override
		public void onData(Object data, Object rawData) {
			StoreTemplatesTask task = new StoreTemplatesTask(data);
			// A new thread is started for each response, which keeps the database work off the
			// callback thread.
			new Thread(task).start();
		}

		@Override
		public void onError(SHError error) {
			// UI changes are posted to the main thread because this callback may arrive on another
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableProgressBar(false);
					activateTicketNoValidTemplateDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str, R.string.ticket_list_active_no_valid_template_dialog_boody_str);

				}

			});
			/** Report Ticket activation failed */
			maybeReportTicketActivationFailed(false, mTicket);

		}

		@Override
		public void onCancel() {
		}

		/**
		 * When the server has given us new templates we try to activate the
		 * ticket we tried to activate again. If that doesn't work, we show a
		 * dialog telling the user that there is no valid template.
		 */
		protected void onTemplatesRefreshed() {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					enableProgressBar(false);
					// The retry uses the templates just stored. On success the ticket view opens
					// with the just-activated flag.
					if (TicketHandler.getInstance(TicketArchiveActivity.this).activateTicket(mTicket)) {
						onStartTicket(mPos, true);
					} else {
						/** Report Ticket activation failed */
						maybeReportTicketActivationFailed(true, mTicket);
						activateTicketNoValidTemplateDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str, R.string.ticket_list_active_no_valid_template_dialog_boody_str);
					}

				}
			});
		}
	}

	/**
	 * Fetch refresh ticket pattern from the server. When the request is done
	 * the ticket activation is retried, or a dialog is shown if it fails.
	 * 
	 */
	private void getRefreshTicketsPatternExe(int pos, Ticket ticket) {
		try {
			/* Progress bar activate */
			enableProgressBar(true);
			if (ticket == null) {
				return;
			}

			String appid = PrefUtil.getApplicationAppidPref(this);
			String hardwareGuid = PrefUtil.getApplicationGuidPref(this);

			// A fresh keystore stream is opened on every call and handed to the communicator.
			ServerCommunicator.getInstance().refreshTicketPatternAsync(appid, hardwareGuid, ticket.getTicketId(),
					ticket.getTicketGUID(),
					new RefreshTicketPatternCallback(ticket, pos),
					getResources().openRawResource(R.raw.keystore));

		} catch (Exception e) {
			// Exceptions are only reported to analytics and are not rethrown.
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	/**
	 * Milliseconds per hour: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final int HOURS_DENOMINATOR = 60 * 60 * 1000;

	/**
	 * 400 days = 9,600 hours. Ages beyond this, or negative ones, are treated as unknown (-1).
	 */
	private static final long UNBELIEVABLE_TICKET_AGE_HOURS = 400 * 24;

	/**
	 * Report Ticket activation failed to analytics 
	 * 
	 *  Ticket age is the time from ticket creation on denticket until now.
	 *  
	 *  
	 * @param onlineAttempt were we online or offline in this attempt ?
	 * @param theTicket
	 */
	private void maybeReportTicketActivationFailed(boolean  onlineAttempt, Ticket theTicket) {

		// Ticket age in unit of time
		long ticketAgeHours = -1;

		// A timestamp of zero or less means the creation time is unknown, so the age stays -1.
		final long ticketCreatedTimestamp = theTicket.getTicketcreateDateTime();
		
		/* Calculate the amount of time from ticket creation on denticket until now. */
		if(ticketCreatedTimestamp > 0) {
			long ticketAge = BimConstants.getInstance().getTimeKeeper(TicketArchiveActivity.this).getCurrentServerLocalTime() - theTicket.getTicketcreateDateTime();
			// Integer division truncates. For example, 90 minutes (5,400,000 ms) gives 1 hour.
			ticketAgeHours = ticketAge/HOURS_DENOMINATOR;

			/* Sanity check */
			if(ticketAgeHours < 0 || ticketAgeHours > UNBELIEVABLE_TICKET_AGE_HOURS) {
				/* Ticket age can not be trusted */
				ticketAgeHours = -1;
			}
		}

		String theBigCategory;
		// 30 * 24 = 720 hours. An unknown age (-1) also falls into the "<= 30 days" bucket.
		if(ticketAgeHours <= (30 * 24)) {
			theBigCategory = "Failed <= 30 days";			
		}
		else {
			theBigCategory = "Failed > 30 days";
		}
		if(onlineAttempt) {
			// When the age is unknown the event value is null, so -1 is never sent as a value.
			AnalyticsTracker.getInstance().reportEvent("Activation", theBigCategory, "Online", ticketAgeHours >= 0 ? ticketAgeHours : null);
		}
		else {
			AnalyticsTracker.getInstance().reportEvent("Activation", theBigCategory, "Offline", ticketAgeHours >= 0 ? ticketAgeHours : null);
		}

	}

	@Override
	public void onFinish(int status) {
	}

	/**
	 * Start activity handle single ticket
	 * 
	 * @param pos
	 *            The index of selected ticket in the list.
	 */
	@Override
	public void onStartTicket(int pos, boolean justActivated) {
		startTicketActivity(pos, justActivated);
	}

	/**
	 * Creates a Dialog
	 * 
	 * @param title
	 *            The title of the dialog as defined in values-xx/strings.xml.
	 * @param text
	 *            The text body of the dialog as defined in values-xx/strings.xml.
	 */
	private void activateTicketNoValidTemplateDialog(int title, int text) {
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(getString(title), (getString(text)), R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onDismiss() {
				/* Can be empty... */
			}

			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onPositiveButton() {
				dialog.dismiss();
			}
		});
		dialog.show(getSupportFragmentManager(), "fire Tickets");
	}

	@Override
	public void onStartTicketNoValidPattern(int pos, Ticket ticket) {
		// Routed through the handler, which was created on the UI thread, so the refresh starts on
		// that thread.
		Message message = new Message();
		message.what = REFRESH_TICKET_TEMPLATES;
		message.arg1 = pos;
		message.obj = ticket;
		mHandler.sendMessage(message);
	}

	@Override
	public void onStartConsumedTicket(int pos) {
		startTicketActivityConsumedTicket(pos);

	}

	/**
	 * Handler to give status messages to main activity and redraw the view of
	 * view pager
	 */
	private static class MyHandler extends Handler {
		/**
		 * The weak reference keeps queued messages, including the 10 s delayed one, from holding a
		 * finished activity. Messages that arrive after it is collected are dropped.
		 */
		private final WeakReference<TicketArchiveActivity> weakRef;

		public MyHandler(TicketArchiveActivity myActivity) {
			weakRef = new WeakReference<TicketArchiveActivity>(myActivity);
		}

		@Override
		public void handleMessage(Message message) {

			TicketArchiveActivity activity = weakRef.get();
			if (activity == null) {
				return;
			}
			switch (message.what) {
			case REFRESH_TICKET_LISTS:
				activity.triggOnTicketStateChanged();
				break;
			case REFRESH_TICKET_TEMPLATES:
				activity.getRefreshTicketsPatternExe(message.arg1, (Ticket) message.obj);
				break;
			}

			super.handleMessage(message);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		/* This is a Google Analytics call to start tracking the session. */
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		/* This is a Google Analytics call to stop tracking the session. */
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The clock sync check runs on every resume.
		BimConstants.getInstance().getTimeKeeper(this).doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));
		// The listener is registered only between resume and pause, matched by the unregister in
		// onPause. The refresh right after covers changes missed while paused.
		DatabaseAdapter.registerTicketsChangedListener(this);
		mHandler.removeMessages(REFRESH_TICKET_LISTS);
		mHandler.sendEmptyMessage(REFRESH_TICKET_LISTS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DatabaseAdapter.unregisterTicketsChangedListener(this);
	}

	/**
	 * Paging class When each page is going to be shown
	 * 
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Built with getString at construction, so the adapter must be created after onCreate. The
		 * count of 3 must match tiketListFragments.
		 */
		private String[] titles = { getString(R.string.archive_screen_1_tab_title),
				getString(R.string.archive_screen_2_tab_title),
				getString(R.string.archive_screen_3_tab_title) };

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance held in the list. FragmentPagerAdapter asks for it only when no
			// fragment is stored for that position yet.
			return(tiketListFragments.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	private void triggOnTicketStateChanged() {
		TicketHandler.getInstance(TicketArchiveActivity.this).triggOnTicketStateChanged();
	}

	@Override
	public void onTicketsChanged() {
		// Collapses bursts of change notifications into one queued refresh.
		mHandler.removeMessages(REFRESH_TICKET_LISTS);
		mHandler.sendEmptyMessage(REFRESH_TICKET_LISTS);
	}

	/**
	 * Function to enable/disable a progress indicator
	 * Change visibility of progressbar layout
	 * 
	 * @param enable
	 */
	@Override
	public void enableProgressBar(boolean enable) {
		if (progressBar != null) {
			if (enable) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the layout space, unlike GONE.
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	@Override
	public ArrayList<CreditCardInfo> getPanHash() {
		// This screen has no card data, so it returns null.
		return null;
	}

	@Override
	public String getActiveCardhash() {
		return null;
	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo cardInfo) {
	}
}
