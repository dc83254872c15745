/*
 * Each test starts from a registered app with one prepared payment for two R1-1-20 tickets, whose
 * transaction id is stored as pending. poll() then triggers one pending-ticket check. Whether
 * tickets arrive depends on TicketServer.setPaid being called before the poll. Later steps go
 * through the handlers' singletons to activate, report, revoke and expire patterns, and the
 * results are read back through db.
 */
package se.cytatia.bim.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowSystemClock;

import host.TicketServer;
import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.model.control.ServerCommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Buying tickets: the pending transaction is polled by PendingTicketsHandler; tickets and colour
 * patterns reach the database only once the server has the payment, and are then activated,
 * reported and synced.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {

    private final BimTestSupport bim = new BimTestSupport();
    /**
     * The database the handlers write to, read directly for the assertions.
     */
    private final DatabaseAdapter db = DatabaseAdapter.getInstance(bim.context);

    @After
    public void tearDown() {
        bim.stop();
    }

    /**
     * Registers, offers R1-1-20 and prepares two of its first ticket type for 40.00; the
     * transaction id is saved through FetchedTicketsHandler so the pending check finds it.
     */
    private String prepare() {
        bim.register("0701234567");
        bim.server.addOffer("R1-1-20", "Karlskrona C", "Ronneby C", "Karlskrona", "Ronneby");
        Result prepare = new Result();
        ServerCommunicator.getInstance().preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-20", "40.00",
                new String[] { "2", "0", "0" }, false, 1, "CC", prepare, bim.keystore(), null, null, null);
        String transactionId = ((PreparePayment) prepare.await().data.get()).getTransactionId();
        FetchedTicketsHandler.getInstance(bim.context).addTransactionIdToDB(transactionId);
        return transactionId;
    }

    private void poll() {
        // Counting first lets the wait below see a request sent by this check rather than one from
        // earlier.
        int before = bim.server.requests.size();
        PendingTicketsHandler.getInstance(bim.context).checkIfThereIsPenndingTicketsToGet();
        BimTestSupport.await(() -> bim.server.requests.size() > before);
        // The newest request must then be a qc59 or an f33 before poll returns.
        BimTestSupport.await(() -> bim.server.requests.get(bim.server.requests.size() - 1).startsWith("qc59")
                || bim.server.requests.get(bim.server.requests.size() - 1).startsWith("f33"));
    }

    @Test
    public void unpaidPurchaseStaysPendingWithoutTickets() {
        String transactionId = prepare();
        poll();
        // Unpaid: no tickets are stored, and the transaction id stays pending for a later check.
        assertEquals(0, db.getTickets().size());
        assertEquals(List.of(transactionId), FetchedTicketsHandler.getInstance(bim.context).getTransactionIdListFromDB());
    }

    @Test
    public void paidPurchaseBringsTicketsAndPatternsThenActivationIsReported() {
        String transactionId = prepare();
        TicketServer.setPaid(transactionId);
        poll();
        // The pending list empties once the paid transaction has been fetched.
        BimTestSupport.await(() -> FetchedTicketsHandler.getInstance(bim.context).getTransactionIdListFromDB().isEmpty());

        List<Ticket> tickets = db.getTickets();
        // Two tickets, one for each of the two bought.
        assertEquals(2, tickets.size());
        assertEquals("Ronneby C", tickets.get(0).getTo());
        assertEquals(List.of("Karlskrona", "Ronneby"), tickets.get(0).getZoneList());
        assertEquals(3, db.getTicketPatterns().size());
        // The tickets were fetched with an f33 request carrying the transaction id as p2.
        assertTrue(bim.server.requests.stream().anyMatch(r -> r.startsWith("f33") && r.contains("p2=" + transactionId)));

        // The server lets the ticket be activated; activation is stored and reported with s14.
        Ticket ticket = tickets.get(0);
        Result ok = new Result();
        ServerCommunicator.getInstance().getOkToActivateTicket(bim.appId(), bim.guid(), ticket.getTicketId(),
                ticket.getTicketGUID(), ok, bim.keystore());
        assertTrue(((OkToActivateTicketResponse) ok.await().data.get()).getIsOkToActivate());
        // Local activation succeeds here because the stored patterns cover the ticket, unlike the
        // next test.
        assertTrue(TicketHandler.getInstance(bim.context).activateTicket(ticket));
        assertEquals(1, TicketHandler.getInstance(bim.context).getActiveTicketList().size());
        BimTestSupport.await(() -> !bim.server.reports(ticket.getTicketId()).isEmpty());
        // The ticket's first report at the server starts with "0@".
        assertTrue(bim.server.reports(ticket.getTicketId()).get(0).startsWith("0@"));
        // The report leaves the local table once it has been sent.
        BimTestSupport.await(() -> db.getStatusRepports().isEmpty());

        // A ticket the server withdraws is refused and removed by the ticket sync.
        Ticket other = tickets.get(1);
        bim.server.revoke(other.getTicketId());
        Result refused = new Result();
        ServerCommunicator.getInstance().getOkToActivateTicket(bim.appId(), bim.guid(), other.getTicketId(),
                other.getTicketGUID(), refused, bim.keystore());
        assertFalse(((OkToActivateTicketResponse) refused.await().data.get()).getIsOkToActivate());
        TicketSynchHandler.getInstance(bim.context).ticketSynch();
        // The sync drops the revoked ticket and keeps the activated one.
        BimTestSupport.await(() -> db.getTickets().size() == 1);
        assertEquals(ticket.getTicketId(), db.getTickets().get(0).getTicketId());
    }

    @Test
    public void activationIsRefusedWithoutAPatternCoveringTheTicket() {
        String transactionId = prepare();
        TicketServer.setPaid(transactionId);
        poll();
        BimTestSupport.await(() -> db.getTickets().size() == 2);
        // The cache is flushed before the table is emptied, so activation cannot fall back on
        // patterns still held in memory.
        TemplateHandler.getInstance(bim.context).flushTemplatesCache();
        db.deleteAllRowsTicketTemplateTable();

        Ticket ticket = db.getTickets().get(0);
        // With no pattern left, activation returns false and the stored ticket stays inactive.
        assertFalse(TicketHandler.getInstance(bim.context).activateTicket(ticket));
        assertEquals(Ticket.TicketStatus.INACTIVE, db.getTickets().get(0).getStatus());
    }

    @Test
    public void whenTheLastPatternEndsSubscribersAreToldThereIsNone() {
        TicketServer.setPaid(prepare());
        poll();
        BimTestSupport.await(() -> db.getTicketPatterns().size() == 3);
        List<TicketPattern> told = new ArrayList<TicketPattern>();
        // The listener receives each change of the current pattern; the first call, awaited below,
        // must carry a pattern, not null.
        TemplateHandler.getInstance(bim.context).registerForTemplateStatusChange(told::add);
        BimTestSupport.await(() -> !told.isEmpty() && told.get(0) != null);

        // The patterns cover three days; on the phone's clock they all run out.
        int before = told.size();
        // Moves Robolectric's system clock four days ahead.
        ShadowSystemClock.advanceBy(Duration.ofDays(4));
        BimTestSupport.await(() -> told.size() > before);
        // Exactly one further call follows, and it carries null: no pattern is current.
        assertEquals(Collections.singletonList(null), told.subList(before, told.size()));
    }
}
