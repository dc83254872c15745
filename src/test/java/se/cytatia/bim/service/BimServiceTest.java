/*
 * Sets up everything the connectivity path has to handle: a paid transaction waiting to be
 * fetched, an unsent activation report, and an untrusted clock behind the server's. It then
 * delivers a single CONNECTIVITY_ACTION broadcast to BimBoot. The test waits until the ticket is
 * stored, the report has been sent and removed, and the clock is trusted and matches the server's.
 */
package se.cytatia.bim.service;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.TicketServer;
import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A connectivity broadcast reaches BimService through BimBoot and the job dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class BimServiceTest {

    private final BimTestSupport bim = new BimTestSupport();

    @After
    public void tearDown() {
        bim.stop();
    }

    @Test
    public void connectivityFetchesPaidTicketsSendsReportsAndSyncsTheClock() throws Exception {
        TimeKeeper timeKeeper = BimConstants.getInstance().getTimeKeeper(bim.context);
        timeKeeper.handleAppStart();
        bim.register("0701234567");
        Result prepare = new Result();
        ServerCommunicator.getInstance().preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-20", "20.00",
                new String[] { "1", "0", "0" }, false, 1, "CC", prepare, bim.keystore(), null, null, null);
        String transactionId = ((PreparePayment) prepare.await().data.get()).getTransactionId();
        DatabaseAdapter db = DatabaseAdapter.getInstance(bim.context);
        db.addFetchedTicketStatus(transactionId);
        // An unsent activation report for ticket B1; it should go out as an s14 request with p2=B1
        // and then leave the table.
        db.addStatus(new StatusReportType("B1", "G1", StatusReportType.TICKET_ACTIVATED, 1000L));
        TicketServer.setPaid(transactionId);
        PrefUtil.setClockCanBeTrusted(bim.context, false);
        bim.server.setClockOffset(-3600000);

        // Calls the receiver directly, the way the system would deliver the broadcast.
        new BimBoot().onReceive(bim.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        BimTestSupport.await(() -> db.getTickets().size() == 1 && db.getStatusRepports().isEmpty()
                && timeKeeper.canClockBeTrusted());
        assertTrue(bim.server.requests.stream().anyMatch(r -> r.startsWith("s14") && r.contains("p2=B1")));
        // A separate wait, because the fetch must also clear the pending transaction entry.
        BimTestSupport.await(() -> db.getFetchedTickets().isEmpty());
        // The clock follows the server's (from cs42 or, as SHRequest does, any reply's Date header).
        Thread.sleep(500);
        assertEquals(bim.server.now(), timeKeeper.getCurrentServerUtcTime(), 2000);
    }
}
