/*
 * Stores tickets in the database and serves the active, consumed and inactive ticket lists read
 * from it. Subscribers added with registerForTicketState get OnTicketStateChanged callbacks, which
 * are posted through a Handler rather than called directly.
 * ticketActivationTimerValidationRunnable reposts itself to fire when the earliest active ticket
 * ends; it marks ended tickets consumed and queues a status report through StatusRepportHandler.
 * activateTicket first checks the template end time from TemplateHandler. It then activates the
 * ticket, notifies subscribers, restarts the timer and reports the activation. After a clock
 * change, reportIfActiveTicketsWillBeConsumedWithNewTime logs server alarms for tickets that the
 * new time places outside their window.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * this class do all the aspects of fulltickets also this class provide currently Active tickets
 * seprated by time
 * 
 * 
 */
public class TicketHandler {
    private static final boolean DEBUG = false;
    private static final String TAG = "TicketHandler";

    /**
     * Alarm text for a ticket that the new clock places before its activation start.
     */
    private final static String SERVER_ALARM_TIME_EARLIER_THAN_TICKET_ACTIVATION_TIME_MESSAGE = "Time at clock sync is earlier than the active ticket's activation time";
    /**
     * Alarm text for a ticket that the new clock places after its activation end.
     */
    private final static String SERVER_ALARM_TIME_LATER_THAN_TICKET_ACTIVATION_END_TIME_MESSAGE = "Time at clock sync is later than the active ticket's time of expiration";

    /**
     * Created lazily by getInstance with the first context passed.
     */
    private static TicketHandler mInstance = null;

    /**
     * Created on the first postRunnable call. A Handler built with no Looper argument binds to the
     * calling thread's looper, so that first call must come from a thread that has one.
     */
    private MyHandler mHandler = null;

    /**
     * Holds the list passed to addTicketListToDb until its background thread finishes, then it is
     * reset to null.
     */
    private List<Ticket> ticketList = null;

    /**
     * Stays null until a method assigns it. addTicketToDb and the list getters fetch it from
     * DatabaseAdapter.getInstance.
     */
    private DatabaseAdapter dbAdapter = null;

    /**
     * Subscribers notified by updateTicketStateRunnable on the handler's thread.
     */
    private final ArrayList<OnTicketStateChange> activeTlistSubsc;

    private final Context context;

    private final ServerCommunicator mServerCommunicator;

    private TicketHandler(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        activeTlistSubsc = new ArrayList<OnTicketStateChange>();

        mServerCommunicator = ServerCommunicator.getInstance();
    }

    public static TicketHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TicketHandler(context);
        }
        return mInstance;
    }

    private boolean isTicketInDb(Ticket ticket) {
        return (dbAdapter.getTicketByGuid(ticket.getTicketGUID()) != null);
    }

    /**
     * Returns before any row is written, because the inserts run on a new thread. A null list
     * starts no thread. Exceptions from the inserts go to AnalyticsTracker instead of ending the
     * thread.
     */
    public synchronized void addTicketListToDb(final List<Ticket> tList) {
        // Must be set here, because addTicketsToDb uses dbAdapter without checking it.
        dbAdapter = DatabaseAdapter.getInstance(context);
        ticketList = tList;

        if (ticketList != null) {

            Thread thread = new Thread() {

                @Override
                public void run() {
                    try {
                        // Reads tList, not the ticketList field, and clears the field afterwards.
                        addTicketsToDb(tList);
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
                    }

                    ticketList = null;
                }

            };

            thread.start();

        }
    }

    /**
     * Returns true only when addTicket was called. With force false, a ticket whose GUID already
     * has a row is skipped. With force true, it is inserted anyway.
     */
    public boolean addTicketToDb(Ticket ticket, boolean force) {
        boolean added = false;
        if (dbAdapter == null) {
            dbAdapter = DatabaseAdapter.getInstance(context);
        }

        // Add to DB if forced or if ticket is not in DB
        if (!force && isTicketInDb(ticket)) {
            // ticket not added
        } else {
            dbAdapter.addTicket(ticket);
            added = true;
        }
        return added;
    }

    void addTicketsToDb(List<Ticket> tList) {
        // Stored tickets are read once, before the loop, and matched with List.contains, which
        // uses Ticket.equals.
        List<Ticket> myList = dbAdapter.getTickets();
        int size = tList.size();

        for (int ii = 0; ii < size; ii++) {
            Ticket ticket = tList.get(ii);
            if (!myList.contains(ticket)) {
                // Forced, so the GUID lookup is skipped; the contains check above is the only
                // duplicate test.
                addTicketToDb(ticket, true);
            }
        }
    }

    /**
     * Returns a new ArrayList that copies the active tickets, ordered by activation time.
     */
    public ArrayList<Ticket> getActiveTicketList() {
        List<Ticket> currentActiveTicketsForLabel;

        currentActiveTicketsForLabel = new ArrayList<Ticket>();

        ArrayList<Ticket> activeTickets = createActiveTicketList();

        currentActiveTicketsForLabel.clear();
        currentActiveTicketsForLabel.addAll(activeTickets);

        return (ArrayList<Ticket>) currentActiveTicketsForLabel;
    }

    private ArrayList<Ticket> createActiveTicketList() {

        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus.ACTIVE);

    }

    /**
     * Same as getActiveTicketList, but the query puts the most recently activated ticket first.
     */
    public ArrayList<Ticket> getActiveTicketListMostRecentActivationFirst() {
        List<Ticket> currentActiveTicketsForLabel;

        currentActiveTicketsForLabel = new ArrayList<Ticket>();

        ArrayList<Ticket> activeTickets = createActiveTicketListMostRecentActivationFirst();

        currentActiveTicketsForLabel.clear();
        currentActiveTicketsForLabel.addAll(activeTickets);

        return (ArrayList<Ticket>) currentActiveTicketsForLabel;
    }

    private ArrayList<Ticket> createActiveTicketListMostRecentActivationFirst() {

        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getActiveTicketsMostRecentlyActivatedFirst();

    }

    /**
     * Passes the current server UTC time from the time keeper to the ticket's own calculation.
     */
    public ValidTime getCalculatedActivationTime(Ticket ticket) {
        final long nowServerUtc = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();
        return ticket.getCalculatedActivationTime(nowServerUtc);
    }

    /**
     * Returns a new ArrayList that copies the consumed tickets, ordered by activation time.
     */
    public ArrayList<Ticket> getConsumedTicketList() {
        List<Ticket> currentConsumedTicketsForLabel;
        currentConsumedTicketsForLabel = new ArrayList<Ticket>();
        ArrayList<Ticket> consumedTickets = createConsumedTicketList();
        currentConsumedTicketsForLabel.clear();
        currentConsumedTicketsForLabel.addAll(consumedTickets);
        return (ArrayList<Ticket>) currentConsumedTicketsForLabel;
    }

    private ArrayList<Ticket> createConsumedTicketList() {
        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus.CONSUMED);

    }

    /**
     * Returns a new ArrayList that copies the inactive tickets. This query asks for no ordering.
     */
    public ArrayList<Ticket> getInactiveTicketList() {
        List<Ticket> currentInactiveTicketsForLabel;
        currentInactiveTicketsForLabel = new ArrayList<Ticket>();
        ArrayList<Ticket> inactiveTickets = createInactiveTicketList();
        currentInactiveTicketsForLabel.clear();
        currentInactiveTicketsForLabel.addAll(inactiveTickets);
        return (ArrayList<Ticket>) currentInactiveTicketsForLabel;
    }

    private ArrayList<Ticket> createInactiveTicketList() {

        dbAdapter = DatabaseAdapter.getInstance(context);
        return dbAdapter.getTicketsByStatus(Ticket.TicketStatus.INACTIVE);

    }

    /**
     * Register for ticket state.
     * 
     * @param onTicketStateChange
     *            the on ticket state change
     */
    public void registerForTicketState(OnTicketStateChange onTicketStateChange) {
        try {
            activeTlistSubsc.add(onTicketStateChange);
            // Runs the validation timer at once, so a new subscriber sees tickets that ended while
            // it was away marked consumed.
            postRunnable(ticketActivationTimerValidationRunnable, 0);
        } catch (final ClassCastException e) {
            throw new ClassCastException(onTicketStateChange.toString()
                    + " must implement OnTicketStateChange");
        }
    }

    /**
     * Deletes by database row id, then posts a notification to subscribers.
     */
    public void removeConsumedTicketFromDb(long id) {
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.deleteTicket(id);
        notifyTicketStateListeners();
    }

    /**
     * Remove for ticket state.
     * 
     * @param onTicketStateChange
     *            the on ticket state change
     */
    public void removeForTicketState(OnTicketStateChange onTicketStateChange) {
        int index = activeTlistSubsc.indexOf(onTicketStateChange);
        if (index >= 0) {
            activeTlistSubsc.remove(index);
        }
    }

    /**
     * Deletes by the ticket's id string, then posts a notification to subscribers.
     */
    public void removeTicketFromDbByTicketId(String ticketId) {
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.deleteTicketByTicketId(ticketId);
        notifyTicketStateListeners();
    }

    /**
     * Checks if there exist any active tickets that will wither not be active anymore <br>
     * or will be late and needs to be reported.
     * 
     * @param prevUtc
     * @param newUtc
     */
    public void reportIfActiveTicketsWillBeConsumedWithNewTime(long prevUtc, long newUtc) {
        boolean reportIt = false;
        List<Ticket> ticketList = TicketHandler.getInstance(context).getActiveTicketList();

        List<Ticket> earlyTicketsToBeReported = new ArrayList<Ticket>();
        List<Ticket> toLateTicketsToBeReported = new ArrayList<Ticket>();
        for (Ticket ticket : ticketList) {
            // Example: activation 1000, end 5000, newUtc 6000 puts the ticket in the late list.
            // The bounds are inclusive, so newUtc equal to 5000 flags nothing.
            if (newUtc < ticket.getActivationTimeStampUtc()) {
                // will be early
                earlyTicketsToBeReported.add(ticket);
            } else if (newUtc > ticket.getActivationEndTimeStampUtc()) {
                // will be too late
                toLateTicketsToBeReported.add(ticket);
            }
        }

        // Keeps only tickets that were active at prevUtc. With prevUtc 3000 the ticket above is
        // reported; with prevUtc 500 it is dropped, since it was not active before the change
        // either.
        removeTicketsThatWhereAlreadyExpiredOrReported(prevUtc, earlyTicketsToBeReported);
        removeTicketsThatWhereAlreadyExpiredOrReported(prevUtc, toLateTicketsToBeReported);

        reportIt = (earlyTicketsToBeReported.size() > 0 || toLateTicketsToBeReported.size() > 0);

        if (reportIt) {

            String app_id = PrefUtil.getApplicationAppidPref(context);
            String user_guid = PrefUtil.getApplicationGuidPref(context);

            // One keystore stream is opened here and passed to every logAlarmWarning call below.
            InputStream is = context.getResources().openRawResource(R.raw.keystore);

            // Answers to the alarm requests are discarded.
            final OnHttpModelControlListener listener = new NullListener();

            // Early
            for (Ticket ticket : earlyTicketsToBeReported) {
                mServerCommunicator.logAlarmWarning(app_id, user_guid,
                        ticket.getTicketId(),
                        SERVER_ALARM_TIME_EARLIER_THAN_TICKET_ACTIVATION_TIME_MESSAGE,
                        is,
                        listener);
            }

            // Late
            for (Ticket ticket : toLateTicketsToBeReported) {
                mServerCommunicator.logAlarmWarning(app_id, user_guid,
                        ticket.getTicketId(),
                        SERVER_ALARM_TIME_LATER_THAN_TICKET_ACTIVATION_END_TIME_MESSAGE, is,
                        listener);
            }
        }
    }

    /**
     * Remove all ticket in list that are not active at the given time
     * 
     * @param checkTimeUTC
     * @param ticketList
     */
    private void removeTicketsThatWhereAlreadyExpiredOrReported(long checkTimeUTC,
            List<Ticket> ticketList) {

        // Both bounds are inclusive: a ticket is kept when checkTimeUTC lies from its activation
        // start through its activation end.
        Iterator<Ticket> iter = ticketList.iterator();

        while (iter.hasNext()) {
            Ticket ticket = iter.next();
            boolean notActive = (checkTimeUTC < ticket.getActivationTimeStampUtc())
                    || (checkTimeUTC > ticket.getActivationEndTimeStampUtc());
            if (notActive) {
                iter.remove();
            }
        }
    }

    /**
     * Sets the ticket status to activated
     * 
     */
    public boolean activateTicket(Ticket ticket) {
        boolean activated;

        long templateEndUTC = TemplateHandler.getInstance(context).getTemplateValidEndUTCTime();

        long timeNowUTCMs = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();
        // Returns false and changes nothing when the ticket reports that the pattern needs a
        // refresh at the current server time.
        if (ticket.needsPatternRefresh(timeNowUTCMs, templateEndUTC)) {
            // Something wrong has happened, we have no current template, cannot activate a ticket
            activated = false;
        } else {
            ticket.activateTicket(DatabaseAdapter.getInstance(context), context);
            activated = true;
            notifyTicketStateListeners();
            // Restarts the timer so the delay also covers this ticket's end time.
            postRunnable(ticketActivationTimerValidationRunnable, 0);

            // Status code 0 marks activation. The activation time is converted from UTC into the
            // server's time zone before it is reported.
            StatusReportType ticketStatus = new StatusReportType(ticket.getTicketId(),
                    ticket.getTicketGUID(),
                    0,// 0 activation status code
                    DateTimeUtil.convertToTimeZoneMillis(ticket.getActivationTimeStampUtc(),
                            BimConstants.getInstance().getServerTimeZone()));

            // Stores the status and sends every stored report at once.
            StatusRepportHandler.getInstance(context).registerTicketStatus(ticketStatus);
        }
        return activated;
    }

    /**
     * Uppdates status for a single ticket
     * 
     * @param id
     * @param status
     * 
     */
    public void uppdateTicketStatus(long id, Ticket.TicketStatus status) {
        // Updates the row only; subscribers are not notified.
        dbAdapter = DatabaseAdapter.getInstance(context);
        dbAdapter.uppdateTicketStatus(id, status);
    }

    private void notifyTicketStateListeners() {

        // Without subscribers nothing is posted, so a listener that registers later gets no update
        // for this change.
        if (activeTlistSubsc.size() > 0) {

            postRunnable(updateTicketStateRunnable, 0);
        }
    }

    /**
     * Post a runnable after a delay in msec or if delay=0 just post
     * 
     * @param runnable
     * @param delayMsec
     */
    private void postRunnable(Runnable runnable, long delayMsec) {
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }
        // A delay of zero or below posts for immediate running.
        if (delayMsec > 0) {
            mHandler.postDelayed(runnable, delayMsec);
        } else {
            mHandler.post(runnable);
        }
    }

    private final Runnable updateTicketStateRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads the subscriber list at run time, so listeners added after the post are called
            // too.
            for (int ii = 0; ii < activeTlistSubsc.size(); ii++) {
                activeTlistSubsc.get(ii).OnTicketStateChanged();
            }
        }
    };

    /**
     * Triggers the active tickets state changed event, so subscribers get an update of the activble
     * ticket list
     */
    public void triggOnTicketStateChanged() {
        notifyTicketStateListeners();
    }

    final Runnable ticketActivationTimerValidationRunnable = new Runnable() {

        @Override
        public void run() {

            // Re-reads the list on every run. This also assigns dbAdapter, which is used below.
            ArrayList<Ticket> currentActiveList = getActiveTicketList();
            long delay = -1;

            if (currentActiveList.size() > 0) {
                for (int ii = 0; ii < currentActiveList.size(); ii++) {
                    Ticket ticket = currentActiveList.get(ii);

                    long nowUTC = 0;
                    long used_ts = 0;

                    // if old ticket treat it in local time contrary to new ticket that hold utc
                    // time
                    if (ticket.isOldTimeFormat()) {
                        nowUTC = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerLocalTime();
                        used_ts = ticket.getOldFormatActivationEndTimeStamp();

                    } else {
                        // treat UTC time
                        nowUTC = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();
                        used_ts = ticket.getActivationEndTimeStampUtc();
                    }

                    long timeLeft = used_ts - nowUTC;

                    // Only a negative result counts as ended. A timeLeft of 0 keeps the ticket
                    // active and sets the delay to 0, so the run is posted again at once.
                    if (timeLeft < 0) {// consumed

                        StatusReportType ticketStatus = new StatusReportType(
                                ticket.getTicketId(),
                                ticket.getTicketGUID(),
                                1,// 1 =consumed or expired status code
                                BimConstants.getInstance().getTimeKeeper(context).getCurrentServerLocalTime());
                        StatusRepportHandler.getInstance(context).registerTicketStatus(ticketStatus);
                        dbAdapter.uppdateTicketStatus(ticket.get_Id(), Ticket.TicketStatus.CONSUMED);
                        notifyTicketStateListeners();
                    } else {
                        // The delay ends as the shortest time left of the still-active tickets;
                        // end 60_000 and now 45_000 give a rerun in 15_000 ms.
                        if (delay < 0 || timeLeft < delay) {
                            delay = timeLeft;
                        }
                    }
                }

                // If every ticket ended, delay stays -1 and the run is posted again at once. That
                // run reads the list without the consumed tickets and stops if none are left. An
                // empty list posts nothing, so the timer waits for the next activation or
                // registration.
                postRunnable(this, delay);
            }
        }
    };

    /**
     * Holds the TicketHandler only weakly. Posted runnables run through the base Handler's
     * dispatch.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<TicketHandler> weakRef;

        public MyHandler(TicketHandler ticketHandler) {
            weakRef = new WeakReference<TicketHandler>(ticketHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            TicketHandler mTicketHandler = weakRef.get();
            super.handleMessage(msg);
        }
    }

    /**
     * Listener that ignores every answer, error and cancel from the alarm requests.
     */
    private static class NullListener implements OnHttpModelControlListener {
        public NullListener() {
        }

        @Override
        public void onData(Object obj, Object obj2) {

        }

        @Override
        public void onError(SHError error) {

        }

        @Override
        public void onCancel() {

        }
    }

}
