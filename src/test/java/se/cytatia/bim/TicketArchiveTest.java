/*
 * Covers the ticket archive and the single-ticket screen against the TicketServer from
 * BimTestSupport. Buying is done by calling ServerCommunicator directly and marking the
 * transaction paid, so the archive's own sync turns the pending transaction into inactive tickets.
 * The tests then act as the user on the archive's three list fragments and check the server's
 * reports, the local database and the screens started. Time is moved with ShadowSystemClock, and
 * the server's clock offset moves alongside it where the two must agree.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.cytatia.bim.UiTestSupport.positive;
import static se.cytatia.bim.UiTestSupport.waitForDialog;
import static se.cytatia.bim.UiTestSupport.waitUntil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import host.TicketServer;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * The ticket archive, activating a ticket and showing it, with tickets bought in a
 * transaction that the test sets paid at the ticket server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketArchiveTest {

	private BimTestSupport bim;
	private TicketServer server;
	/** The tickets shown; closed after the test, so that their ticker leaves the next test's tickets alone. */
	private final List<ActivityController<TicketActivity>> ticketScreens = new ArrayList<>();

	@Before
	public void setUp() {
		bim = new BimTestSupport();
		server = bim.server;
		// Every test needs a registered phone, and this number is the one used.
		bim.register("0701234567");
	}

	@After
	public void tearDown() {
		UiTestSupport.settle();
		ticketScreens.forEach(ActivityController::close);
		bim.stop();
	}

	/** Two tickets paid for; the app only knows the pending transaction, as after a purchase. */
	private void buyTwoTickets() {
		// The last two names are the ones the ticket's back page later lists as its zones.
		server.addOffer("R1-1-20", "Karlskrona C", "Ronneby C", "Karlskrona", "Ronneby");
		Result prepare = new Result();
		// The payment is prepared with the app id, guid and keystore from the support. The count
		// array's first entry, 2, matches the two inactive tickets the tests wait for.
		ServerCommunicator.getInstance().preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-20", "40.00",
				new String[] { "2", "0", "0" }, false, 1, "CC", prepare, bim.keystore(), null, null, null);
		// await blocks until the async call answers; only the transaction id is kept.
		String transactionId = ((PreparePayment) prepare.await().data.get()).getTransactionId();
		// Locally only the pending transaction id is stored, as after a purchase; marking it paid
		// at the server lets the archive's sync fetch its tickets.
		FetchedTicketsHandler.getInstance(bim.context).addTransactionIdToDB(transactionId);
		TicketServer.setPaid(transactionId);
	}

	private static TicketArchiveActivity openArchive() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketArchiveActivity.class)
				.setAction("se.cytatia.intent.action.ticketarchive");
		return Robolectric.buildActivity(TicketArchiveActivity.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T list(TicketArchiveActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	private static String emptyHeader(Fragment f) {
		return ((TextView) f.getView().findViewById(R.id.ticket_list_empty_list_header_txt)).getText().toString();
	}

	private TicketActivity showTicket(Intent intent) {
		ActivityController<TicketActivity> screen = Robolectric.buildActivity(TicketActivity.class, intent).setup();
		ticketScreens.add(screen);
		return screen.get();
	}

	/** Activates the first inactive ticket valid this many minutes, as the user does. */
	private Ticket activate(ListView inactive, long minutes) throws Exception {
		// Scans the adapter in display order and takes the first ticket whose minimum validity
		// equals minutes. For example, with two day tickets and two 90-minute ones,
		// activate(inactive, 90) picks the first 90-minute row. Waiting for exactly one report
		// ties the return to the activation report having reached the server.
		for (int i = 0; i < inactive.getAdapter().getCount(); i++) {
			Ticket ticket = (Ticket) inactive.getAdapter().getItem(i);
			if (ticket.getMinimumValidityDuration() == minutes) {
				shadowOf(inactive).performItemClick(i);
				positive(waitForDialog());
				waitUntil(() -> server.reports(ticket.getTicketId()).size() == 1);
				return ticket;
			}
		}
		throw new AssertionError("no inactive ticket valid " + minutes + " minutes");
	}

	private List<Ticket> tickets() {
		return DatabaseAdapter.getInstance(bim.context).getTickets();
	}

	@Test
	public void emptyArchiveSyncsAndShowsEachTabsEmptyText() throws Exception {
		TicketArchiveActivity a = openArchive();
		// The archive syncs as it opens, and the empty texts are checked only after that sync
		// request has been seen.
		waitUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("ts78")));

		assertEquals(a.getString(R.string.ticket_archive_active_ticket_list_header_txt), emptyHeader(list(a, TicketListActiveFragment.class)));
		assertEquals(a.getString(R.string.ticket_archive_inactive_ticket_list_header_txt), emptyHeader(list(a, TicketListInactiveFragment.class)));
		assertEquals(a.getString(R.string.ticket_archive_consumed_ticket_list_header_txt), emptyHeader(list(a, TicketListConsumedFragment.class)));
		// One action-bar tab per list.
		assertEquals(3, a.getSupportActionBar().getTabCount());

		shadowOf(a).clickMenuItem(R.id.action_settings_id);
		assertEquals(PrefsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_manage_creditcards_id);
		assertEquals(CardListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activatingAPaidTicketReportsItAndOpensItAsJustActivated() throws Exception {
		buyTwoTickets();
		TicketArchiveActivity a = openArchive();
		ListView inactive = list(a, TicketListInactiveFragment.class).getListView();
		// Both paid tickets must be listed before tapping, or row 0 might not exist yet.
		waitUntil(() -> inactive.getAdapter() != null && inactive.getAdapter().getCount() == 2);

		shadowOf(inactive).performItemClick(0);
		AlertDialog ask = waitForDialog();
		// The confirmation states when validity starts, before anything is activated.
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("Biljetten gäller från "));
		positive(ask);

		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals(TicketActivity.class.getName(), shown.getComponent().getClassName());
		// The archive starts the ticket screen marked as just activated.
		assertTrue(shown.getBooleanExtra("JustActivatedTicket", false));
		Ticket active = TicketHandler.getInstance(bim.context).getActiveTicketList().get(0);
		waitUntil(() -> !server.reports(active.getTicketId()).isEmpty());

		// The ticket opens on the phone: the front, then the back after a double tap.
		TicketActivity t = showTicket(shown);
		// The ticket screen sets FLAG_SECURE on its window.
		assertNotEquals(0, t.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		waitUntil(() -> t.findViewById(R.id.viewFlipper) != null);
		assertEquals("1 / 1", ((TextView) t.findViewById(R.id.ticket_front_ticket_type_ticket_item_number)).getText().toString());
		assertTrue(((TextView) t.findViewById(R.id.ticket_front_ticket_type_ticket_price)).getText().toString().endsWith(" KR"));
		// The validity start shown is the activation timestamp formatted as server local time.
		assertEquals(DateTimeUtil.getServerLocalDateTimeFromUtc(active.getActivationTimeStampUtc()),
				((TextView) t.findViewById(R.id.ticket_front_ticket_from_valid_time)).getText().toString());
		// The screen sends a further request while it is open, and stays open.
		waitUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("ac43")));
		assertFalse(t.isFinishing());

		ViewAnimator flipper = t.findViewById(R.id.viewFlipper);
		View front = flipper.getChildAt(0);
		// Two taps at the same point, 50 ms each and 100 ms apart, make a double tap that flips
		// from the front (child 0) to the back (child 1).
		long now = android.os.SystemClock.uptimeMillis();
		front.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		front.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		front.dispatchTouchEvent(android.view.MotionEvent.obtain(now + 100, now + 100, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		front.dispatchTouchEvent(android.view.MotionEvent.obtain(now + 100, now + 150, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1, flipper.getDisplayedChild());
		ListView zones = t.findViewById(R.id.ticket_back_zon_list);
		// The back lists the offer's two zones in order, then the ticket id.
		assertEquals(2, zones.getAdapter().getCount());
		assertEquals("Karlskrona", zones.getAdapter().getItem(0));
		assertEquals(active.getTicketId(), ((TextView) t.findViewById(R.id.ticket_back_ticket_id)).getText().toString());
	}

	@Test
	public void aTicketTheServerWithdrawsIsDeletedWithItsMessage() throws Exception {
		buyTwoTickets();
		TicketArchiveActivity a = openArchive();
		ListView inactive = list(a, TicketListInactiveFragment.class).getListView();
		waitUntil(() -> inactive.getAdapter() != null && inactive.getAdapter().getCount() == 2);
		Ticket ticket = (Ticket) inactive.getAdapter().getItem(0);
		// The server withdraws the first ticket before activation. Once the ticket is activated,
		// its screen finishes, starts the global dialog activity and deletes the ticket, so only
		// the other ticket is left.
		server.revoke(ticket.getTicketId());

		shadowOf(inactive).performItemClick(0);
		positive(waitForDialog());
		TicketActivity t = showTicket(shadowOf(a).getNextStartedActivity());

		waitUntil(t::isFinishing);
		Intent message = shadowOf(t).getNextStartedActivity();
		assertEquals(BimGlobalDialogActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(1, tickets().size());
		assertNotEquals(ticket.getTicketId(), tickets().get(0).getTicketId());
	}

	@Test
	public void withoutACoveringPatternActivationFetchesNewPatternsFirst() throws Exception {
		buyTwoTickets();
		TicketArchiveActivity a = openArchive();
		ListView inactive = list(a, TicketListInactiveFragment.class).getListView();
		waitUntil(() -> inactive.getAdapter() != null && inactive.getAdapter().getCount() == 2);
		// Clearing both the cached templates and their table leaves nothing locally, so activation
		// must make one more request before the ticket screen starts.
		TemplateHandler.getInstance(bim.context).flushTemplatesCache();
		DatabaseAdapter.getInstance(bim.context).deleteAllRowsTicketTemplateTable();

		shadowOf(inactive).performItemClick(0);
		positive(waitForDialog());

		// The ticket screen starts only after that request, so the test waits for it before
		// checking the requests.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("ar17")));
		assertEquals(TicketActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, TicketHandler.getInstance(bim.context).getActiveTicketList().size());
	}

	@Test
	public void anExpiredTicketIsReportedUsedAndCanBeDeleted() throws Exception {
		buyTwoTickets();
		TicketArchiveActivity a = openArchive();
		ListView inactive = list(a, TicketListInactiveFragment.class).getListView();
		waitUntil(() -> inactive.getAdapter() != null && inactive.getAdapter().getCount() == 2);
		shadowOf(inactive).performItemClick(0);
		positive(waitForDialog());
		Ticket active = TicketHandler.getInstance(bim.context).getActiveTicketList().get(0);
		waitUntil(() -> server.reports(active.getTicketId()).size() == 1);
		// Consumes the activation's ticket-screen intent, so the next read returns the one from
		// the active list.
		shadowOf(a).getNextStartedActivity();

		// A row in "active" shows that ticket.
		ListView activeList = list(a, TicketListActiveFragment.class).getListView();
		waitUntil(() -> activeList.getAdapter() != null && activeList.getAdapter().getCount() == 1);
		shadowOf(activeList).performItemClick(0);
		TicketActivity t = showTicket(shadowOf(a).getNextStartedActivity());
		waitUntil(() -> t.findViewById(R.id.ticket_back_ticket_id) != null);
		assertEquals(active.getTicketId(), ((TextView) t.findViewById(R.id.ticket_back_ticket_id)).getText().toString());

		// The validity runs out on the phone's clock, which the server time is counted from.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(91));
		waitUntil(() -> server.reports(active.getTicketId()).size() == 2);
		assertTrue(server.reports(active.getTicketId()).get(1).startsWith("1@"));
		ListView used = list(a, TicketListConsumedFragment.class).getListView();
		waitUntil(() -> used.getAdapter() != null && used.getAdapter().getCount() == 1);
		assertEquals(active.getTicketId(), ((Ticket) used.getAdapter().getItem(0)).getTicketId());

		// A confirmed long press deletes the used ticket, while the other inactive ticket stays.
		used.getOnItemLongClickListener().onItemLongClick(used, null, 0, 0);
		positive(waitForDialog());
		waitUntil(() -> tickets().size() == 1);
	}

	@Test
	public void aTicketActivatedAfterALongerOneIsUsedUpAtItsOwnEnd() throws Exception {
		// Validity is set per purchase: two day-long tickets first, then two of 90 minutes, four
		// inactive tickets in all.
		server.setTicketValidityMinutes(24 * 60);
		buyTwoTickets();
		server.setTicketValidityMinutes(90);
		buyTwoTickets();
		TicketArchiveActivity a = openArchive();
		ListView inactive = list(a, TicketListInactiveFragment.class).getListView();
		waitUntil(() -> inactive.getAdapter() != null && inactive.getAdapter().getCount() == 4);

		// A day ticket, and a minute later a 90-minute ticket.
		// The server's clock moves on with the phone's, so a clock sync finds them agreeing.
		Ticket day = activate(inactive, 24 * 60);
		// The server's offset follows the phone clock: 60 * 1000 ms is the one minute just
		// advanced, and 92 * 60 * 1000 ms below is the 1 + 91 minutes advanced in total.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		server.setClockOffset(60 * 1000L);
		Ticket single = activate(inactive, 90);

		// Ninety-one minutes after its activation the 90-minute ticket is used up, while the day
		// ticket activated a minute earlier gets no further report.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(91));
		server.setClockOffset(92 * 60 * 1000L);
		waitUntil(() -> server.reports(single.getTicketId()).size() == 2);
		assertTrue(server.reports(single.getTicketId()).get(1).startsWith("1@"));
		assertEquals(1, server.reports(day.getTicketId()).size());
		ListView used = list(a, TicketListConsumedFragment.class).getListView();
		waitUntil(() -> used.getAdapter() != null && used.getAdapter().getCount() == 1);
		assertEquals(single.getTicketId(), ((Ticket) used.getAdapter().getItem(0)).getTicketId());
	}

	@Test
	public void theValidityOfferedIsCountedFromTheServersClock() throws Exception {
		// The server's clock runs three hours ahead: 3 * 60 * 60 * 1000 = 10 800 000 ms.
		server.setClockOffset(3 * 60 * 60 * 1000L);
		buyTwoTickets();
		TicketArchiveActivity a = openArchive();
		ListView inactive = list(a, TicketListInactiveFragment.class).getListView();
		waitUntil(() -> inactive.getAdapter() != null && inactive.getAdapter().getCount() == 2);
		Thread.sleep(500);

		shadowOf(inactive).performItemClick(0);
		String offered = shadowOf(waitForDialog()).getMessage().toString();
		// The offered start must read as server time, not phone time. The minute before is also
		// accepted in case a minute boundary passes between building the dialog and reading
		// server.now() here.
		String serverNow = DateTimeUtil.getServerLocalDateTimeFromUtc(server.now());
		String serverMinuteAgo = DateTimeUtil.getServerLocalDateTimeFromUtc(server.now() - 60000);
		assertTrue(offered, offered.startsWith("Biljetten gäller från " + serverNow) || offered.startsWith("Biljetten gäller från " + serverMinuteAgo));
	}
}
