package se.cytatia.bim.http;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.model.control.GetAgreementControl;
import se.cytatia.bim.http.model.control.ServerCommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server calls of the ticket part, through ServerCommunicator against the ticket server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private final BimTestSupport bim = new BimTestSupport();
    private final ServerCommunicator sc = ServerCommunicator.getInstance();

    @After
    public void tearDown() {
        bim.stop();
    }

    @Test
    public void registrationNeedsTheCodeFromTheSms() {
        Result phone = new Result();
        // The reply's app id and app guid identify this install in every later call of the test.
        sc.registerPhoneAsync("0701234567", phone, bim.keystore());
        RegisterPhone reg = (RegisterPhone) phone.await().data.get();
        assertEquals("0701234567", reg.getPhoneNumber());

        // Before the code is confirmed every other call is refused.
        Result early = new Result();
        sc.getTicketTypesAsync(reg.getAppId(), reg.getAppGuid(), "R1-1-20", early, bim.keystore());
        assertEquals("Ej registrerad", early.await().error.get().getLabel());

        String code = bim.server.activationCode("0701234567");
        Result wrong = new Result();
        // Picks a code sure to differ from the real one: 1111 if the real code is 0000, otherwise
        // 0000.
        sc.registerActivationCodeAsync(reg.getAppId(), reg.getAppGuid(), code.equals("0000") ? "1111" : "0000", wrong,
                bim.keystore());
        assertEquals("Fel kod", wrong.await().error.get().getLabel());

        Result right = new Result();
        sc.registerActivationCodeAsync(reg.getAppId(), reg.getAppGuid(), code, right, bim.keystore());
        assertEquals("Registrerad", ((RegisterCode) right.await().data.get()).getMessage());
    }

    @Test
    public void agreementVersionPageAndPurchaseWithAnOldAgreement() {
        bim.register("0701234567");
        bim.server.setAgreementVersion(3);
        Result version = new Result();
        sc.sendGetCurrentUserAgreementAsync(bim.appId(), bim.guid(), version, bim.keystore());
        // The version arrives as the reply's data and is compared here as an Integer.
        assertEquals(3, version.await().data.get());

        Result page = new Result();
        // GetAgreementControl is executed directly, not through the communicator, and fetches the
        // page at the URL built for version 3.
        new GetAgreementControl(sc.buildUserAgreementUrl(3), page, bim.keystore()).execute();
        assertTrue(((String) page.await().data.get()).contains("Användarvillkor version 3"));

        Result prepare = new Result();
        // Passes 2 where the other purchases pass 1; against the server's version 3, the reply is
        // a new-agreement status naming version 3 rather than a payment page.
        sc.preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-20", "20.00", new String[] { "1", "0", "0" },
                false, 2, "CC", prepare, bim.keystore(), null, null, null);
        PreparePayment pp = (PreparePayment) prepare.await().data.get();
        assertEquals(PreparePayment.STATUS_NEW_AGREEMENT, pp.getStatus());
        assertEquals(3, pp.getNewUserAgreementVersion());
    }

    @Test
    public void ticketOfferAndPreparedPayment() {
        bim.register("0701234567");
        // Adds an offer for R1-1-30 with from, to and two zones; its first ticket type is priced
        // 30.00, as asserted below.
        bim.server.addOffer("R1-1-30", "Karlskrona C", "Ronneby C", "Karlskrona", "Ronneby");
        Result types = new Result();
        sc.getTicketTypesAsync(bim.appId(), bim.guid(), "R1-1-30", types, bim.keystore());
        TicketTypesContainer offer = (TicketTypesContainer) types.await().data.get();
        assertEquals("Ronneby C", offer.getTicketInfo().getTo());
        assertEquals(30.0, offer.getTicketTypeList().get(0).getPrice(), 0);

        // A sum that does not match the counts is refused; the right one gives a payment page.
        Result wrongSum = new Result();
        // Two of the first type at 30.00 make 60.00, so a sum of 30.00 does not match; this comes
        // back as data with the price-changes status, not as an error.
        sc.preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-30", "30.00", new String[] { "2", "0", "0" },
                false, 1, "CC", wrongSum, bim.keystore(), null, null, null);
        assertEquals(PreparePayment.STATUS_PRICE_CHANGES, ((PreparePayment) wrongSum.await().data.get()).getStatus());
        Result prepare = new Result();
        sc.preparePaymentAsync(bim.appId(), bim.guid(), "a@b.se", "R1-1-30", "48.00", new String[] { "1", "1", "0" },
                false, 1, "CC", prepare, bim.keystore(), null, null, null);
        PreparePayment pp = (PreparePayment) prepare.await().data.get();
        assertEquals(PreparePayment.STATUS_OK, pp.getStatus());
        assertTrue(pp.getUrl().startsWith(bim.server.url() + "Payment.aspx"));
        // With status OK the error side of the Result stays empty.
        assertNull(prepare.error.get());
    }
}
