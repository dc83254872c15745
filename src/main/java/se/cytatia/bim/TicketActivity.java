/*
 * Shows one or more tickets full screen in a ViewPager and, for a just-activated ticket, asks the
 * server whether it is still OK to activate. onCreate chooses the list from the intent action:
 * either a single consumed ticket picked by position, or all active tickets with the most recent
 * activation first. After recreation, the list and position come from the saved state instead.
 * startTicketPagerFragment builds the adapter, selects the start page and then triggers the
 * validity check; a negative answer removes the ticket from the database, may open a global
 * dialog, and finishes. onResume runs a time sync, and onStart and onStop report to analytics.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.TicketFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketActivity extends LocalizableSherlockFragmentActivity implements OnFragmentActivityListener {

	public static final String EXTRA_JUST_ACTIVATED_TICKET = "JustActivatedTicket";
	protected static final String TAG = "TicketActivity";
	protected static final boolean DEBUG = false;

	/**
	 * Remembers the previous and current page so that each selection notifies both fragments; -1
	 * means none yet, so the first selection only activates its page.
	 */
	private class TicketPageChangeListener implements ViewPager.OnPageChangeListener {

		private int oldPage = -1;
		private int currentPage = -1;

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
		}

		@Override
		public void onPageSelected(final int position) {

			oldPage = currentPage;
			currentPage = position;

			if (oldPage > -1) {
				try {
					TicketFragment tf;
					// getItem returns the fragment cached in tkFragmentArray when there is one,
					// otherwise it creates and caches a new one; a NullPointerException on either
					// side is swallowed.
					tf = (TicketFragment) pagerAdapter.getItem(oldPage);
					if (null != tf) {
						tf.onMadeInactive();
					}
				} catch (final NullPointerException e) {
					// Ignored.
				}
			}

			if (currentPage > -1) {
				try {
					TicketFragment tf;
					tf = (TicketFragment) pagerAdapter.getItem(currentPage);
					if (tf != null) {
						tf.onMadeActive();
					}
				} catch (final NullPointerException e) {
					// Ignored.
				}
			}
		}

	}

	private ViewPager pager;
	private TicketsStatePagerAdapter pagerAdapter;

	private ArrayList<Ticket> ticketList;
	/**
	 * Filled only for the consumed-ticket action; otherwise it stays null.
	 */
	private ArrayList<Ticket> consumedTicketList = null;
	/**
	 * Start position taken from the intent bundle or the saved state, and saved again in
	 * onSaveInstanceState; currentPos is derived from it.
	 */
	private int curentTicketPos = 0;

	/** the current visible ticket on the view */
	private int currentPos = 0;

	/**
	 * Both branches append every handler ticket in order into a fresh list; if the handler throws,
	 * the exception is reported and the list comes back empty.
	 */
	private ArrayList<Ticket> getTickets() {

		ArrayList<Ticket> tickets = new ArrayList<Ticket>();

		try {

			final TicketHandler th = TicketHandler.getInstance(this);

			final ArrayList<Ticket> thTickets = th.getActiveTicketListMostRecentActivationFirst();

			if (android.os.Build.VERSION.SDK_INT > 7) {
				tickets.addAll(thTickets);
			} else {
				for (final Ticket ticket : thTickets) {
					tickets.add(ticket);
				}
			}

		} catch (final Exception exp) {
			AnalyticsTracker.getInstance().reportException(exp);
		}

		return tickets;
	}

	/**
	 * Handles the answer on whether the supplied ticket is still OK to
	 * activate. If not, shows a global dialog explaining the situation and
	 * removes the ticket.
	 */
	private class TicketValidityResultHandler implements OnHttpModelControlListener {
		String mTicketId;

		public TicketValidityResultHandler(final String ticketId) {
			mTicketId = ticketId;
		}

		@Override
		public void onError(final SHError e) {
		}

		@Override
		public void onData(final Object data, final Object timing) {
			// The cast assumes the server layer delivers an OkToActivateTicketResponse for this
			// request.
			OkToActivateTicketResponse model = (OkToActivateTicketResponse) data;
			if (model.getIsOkToActivate()) {
				/*
				 * The ticket is still OK. Do nothing.
				 */
			} else {
				/*
				 * The ticket is no longer OK to activate. Show an informational
				 * dialog. The wording is from the server.
				 */
				final String title = model.getMessageTitle();
				final String message = model.getMessageBody();
				// The dialog opens only when both title and body are non-empty, but the ticket is
				// removed and the activity finished either way.
				if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
					final Intent intent = new Intent(getApplicationContext(), BimGlobalDialogActivity.class);
					intent.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
					intent.putExtra("title", title);
					intent.putExtra("message", message);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				TicketHandler.getInstance(getApplicationContext()).removeTicketFromDbByTicketId(mTicketId);
				finish();
			}
		}

		@Override
		public void onCancel() {
			// No-op
		}
	}

	private void maybeCheckTicketValidity() {
		Intent i = getIntent();
		if (i == null) {
			return;
		}
		final boolean isNewActivatedTicket = i.getBooleanExtra(EXTRA_JUST_ACTIVATED_TICKET, false);
		// The range check guards currentPos against the list; for example, position 3 with two
		// tickets skips the check.
		if (isNewActivatedTicket && currentPos >= 0 && currentPos < ticketList.size()) {
			Ticket t = ticketList.get(currentPos);
			verifyTicketValidityAsync(t);
		}
	}

	private void startTicketPagerFragment() {
		pager = (ViewPager) this.findViewById(R.id.ticket_activity_pager);
		// Keeps up to three pages on each side of the current one alive.
		pager.setOffscreenPageLimit(3);
		pagerAdapter = new TicketsStatePagerAdapter(getSupportFragmentManager(), ticketList);
		pager.setAdapter(pagerAdapter);
		currentPos = curentTicketPos;
		final int firstTicketPosition = 999666;
		if (currentPos == firstTicketPosition) {
			// The special position 999666 falls back to the first ticket.
			currentPos = 0;
		}
		pager.setCurrentItem(currentPos);
		pager.setOnPageChangeListener(new TicketPageChangeListener());
		maybeCheckTicketValidity();
	}

	/**
	 * The server answer arrives later on TicketValidityResultHandler; both the ticket id and the
	 * ticket GUID are sent.
	 */
	private void verifyTicketValidityAsync(final Ticket ticket) {
		/* Create the parameters for getOkToActivateTicket. */
		String appid = PrefUtil.getApplicationAppidPref(this);
		String appguid = PrefUtil.getApplicationGuidPref(this);
		String ticketGuid = ticket.getTicketGUID();
		OnHttpModelControlListener listener;
		final InputStream serverRootCA = getResources().openRawResource(R.raw.keystore);
		String ticketId = ticket.getTicketId();
		listener = new TicketValidityResultHandler(ticketId);
		/* Go to the server and validate the ticket. (Asynchronous). */
		ServerCommunicator.getInstance().getOkToActivateTicket(appid, appguid, ticketId, ticketGuid, listener,
				serverRootCA);
	}

	@Override
	public void enableProgressBar(boolean enable) {

	}

	@Override
	public void onFinish(int resultCode) {

	}

	@Override
	public void onBackPressed() {
		// Finishes directly without setting a result.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Full screen without a title, and keep the ticket out of screenshots.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.ticket_activity);
		// The action bar is hidden explicitly on API levels below 11.
		if (android.os.Build.VERSION.SDK_INT < 11)
			getSupportActionBar().hide();
		// Any failure during setup is reported and leaves the activity without a pager.
		try {

			if (savedInstanceState == null) {
				final Intent intent = this.getIntent();

				final Bundle bundle = intent.getExtras();

				final String intentAction = intent.getAction();
				if (intentAction != null) {
					// On the consumed path the pager holds a single page: the consumed ticket at
					// the bundle position. An empty consumed list or a missing bundle leaves
					// ticketList null, so no pager is built.
					if (intentAction.equals("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket")) {
						final TicketHandler th = TicketHandler.getInstance(this);
						consumedTicketList = th.getConsumedTicketList();

						if (consumedTicketList.size() > 0 && bundle != null) {
							curentTicketPos = bundle.getInt(this.getString(R.string.bundle_curent_ticket_pos_key));
							final ArrayList<Ticket> shownTickets = new ArrayList<Ticket>();
							shownTickets.add(consumedTicketList.get(curentTicketPos));
							ticketList = shownTickets;
						}
					} else if (intentAction.equals("start_ticket_activity_active_ticket_action_intent")
							&& bundle != null) {
						ticketList = this.getTickets();
						curentTicketPos = bundle.getInt(this.getString(R.string.bundle_curent_ticket_pos_key));
					}

				}
			} else {
				// Restores the values written in onSaveInstanceState; absent keys give a null
				// list, so no pager is built.
				ticketList = (ArrayList<Ticket>) savedInstanceState.getSerializable("TicketActivity-current-ticket-list");
				curentTicketPos = savedInstanceState.getInt("TicketActivity-current-ticket-pos-in-list");
			}

			if (ticketList != null) {
				if (ticketList.size() > 0) {
					startTicketPagerFragment();
				}
			}
		} catch (final Exception exp) {
			AnalyticsTracker.getInstance().reportException(exp);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Handle time synchronization.
		BimConstants.getInstance().getTimeKeeper(this)
				.doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (ticketList != null) {
			// Only non-empty lists are saved, which matches the condition for building the pager.
			if (ticketList.size() > 0) {
				outState.putSerializable("TicketActivity-current-ticket-list", ticketList);
				outState.putInt("TicketActivity-current-ticket-pos-in-list", curentTicketPos);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}

	/**
	 * Copies the ticket list into a fixed array when the adapter is created. tkFragmentArray
	 * caches fragments per position and is filled both by getItem and by instantiateItem when the
	 * manager restores a fragment, so the page listener reaches existing instances.
	 */
	private class TicketsStatePagerAdapter extends FragmentStatePagerAdapter {

		private Ticket[] ticketArray = null;
		private TicketFragment[] tkFragmentArray;

		public TicketsStatePagerAdapter(final FragmentManager fm, final ArrayList<Ticket> tickets) {
			super(fm);
			ticketArray = new Ticket[tickets.size()];
			tickets.toArray(ticketArray);
			tkFragmentArray = new TicketFragment[tickets.size()];

		}

		@Override
		public int getCount() {

			return ticketArray.length;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final Object item = super.instantiateItem(container, position);
			if (item instanceof TicketFragment) {
				tkFragmentArray[position] = (TicketFragment) item;
			}
			return item;
		}

		@Override
		public Fragment getItem(final int pos) {
			TicketFragment tf;
			final Ticket t = ticketArray[pos];

			boolean allowCarruselSwipe = true;

			// Carousel swipe is off for a single ticket and for the page at currentPos; with three
			// tickets and currentPos 1, page 1 is built without it and pages 0 and 2 with it.
			if (ticketArray.length <= 1) {
				allowCarruselSwipe = false;
			} else if (currentPos == pos) {
				allowCarruselSwipe = false;
			}
			if (tkFragmentArray[pos] == null) {
				// The label is 1-based, so position 0 of three tickets gets "1 / 3".
				tf = TicketFragment.newInstance(t, (pos + 1) + " / " + ticketArray.length, allowCarruselSwipe);
				tkFragmentArray[pos] = tf;
			} else {
				tf = tkFragmentArray[pos];
			}
			return tf;
		}

	}

}
