/*
 * Asks the server for a ticket synchronisation and deletes the tickets the answer marks for
 * removal. The request carries the stored inactive and active ticket lists, plus the app id, user
 * guid, language and registered phone number read from preferences. The class is its own answer
 * listener: onData reads the parsed response and removes each listed ticket through TicketHandler,
 * which also notifies ticket subscribers. Errors and cancellations are ignored.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.util.PrefUtil;

/**
 * Handles ticketSynch tasks: requests a synch from the server and removes the tickets it reports
 * as removed.
 * 
 * 
 */

public class TicketSynchHandler implements OnHttpModelControlListener {
    /**
     * Because this is true, the removal count is written to the debug log on every answer.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "BimTicketSynchHandlerV2";

    /**
     * Created lazily by getInstance; later contexts passed to it are ignored.
     */
    private static TicketSynchHandler mInstance = null;

    private final Context mContext;

    /**
     * Instantiates a new ticket synch handler
     * 
     * @param context
     */
    public TicketSynchHandler(Context context) {
        mContext = context;
    }

    /**
     * Gets the instance.
     * 
     * @param c
     *            the c
     * @return the instance
     */
    public static TicketSynchHandler getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new TicketSynchHandler(c);
        }
        return mInstance;
    }

    private void ticketSynchParamsAndReq() {

        String app_id = PrefUtil.getApplicationAppidPref(mContext);
        String user_guid = PrefUtil.getApplicationGuidPref(mContext);
        String language = PrefUtil.getApplicationLangPref(mContext);
        String msisdn = PrefUtil.getRegistredPhoneNumber(mContext);

        // The keystore resource is opened anew for each request and handed to sendTicketSync.
        InputStream is = mContext.getResources().openRawResource(R.raw.keystore);

        List<Ticket> inactiveTickets = TicketHandler.getInstance(mContext)
                .getInactiveTicketList();
        List<Ticket> activeTickets = TicketHandler.getInstance(mContext).getActiveTicketList();

        // The request is sent with MessagePolicy.IGNORE_IF_ONGOING, and this object is passed as
        // the listener for the answer.
        ServerCommunicator.getInstance().sendTicketSync(MessagePolicy.IGNORE_IF_ONGOING,
                app_id, user_guid, language, msisdn, is, inactiveTickets, activeTickets, this);
    }

    public void onData(Object data, Object data2) {

        // Assumes the answer is a TicketSynchResponse; any other type throws ClassCastException
        // here.
        TicketSynchParser.TicketSynchResponse tsr = (TicketSynchParser.TicketSynchResponse) data;

        if (DEBUG) {
            Log.d(TAG, "Removing " + (tsr.ticketsToRemove != null ? tsr.ticketsToRemove.size() : 0) + " tickets");
        }

        List<TicketSynchParser.TicketToRemove> remove = tsr.ticketsToRemove;
        // A null removal list deletes nothing.
        if (remove != null) {
            for (TicketSynchParser.TicketToRemove ticket : remove) {
                // Each deletion posts its own subscriber notification when listeners are
                // registered.
                TicketHandler.getInstance(mContext).removeTicketFromDbByTicketId(ticket.getTicketId());
            }
        }
    }

    public void onError(SHError error) {

    }

    /**
     * Starts a ticket synch.
     */
    public void ticketSynch() {
        // Public entry point; every call builds and sends a fresh request.
        ticketSynchParamsAndReq();
    }

    @Override
    public void onCancel() {

    }
}
