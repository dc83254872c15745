package se.cytatia.bim.db;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.CreditCardRegistrationInfo;
import se.cytatia.bim.domain.model.CreditCardRegistrationConfirmInfo;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Preferences are stored encrypted; a card registered at the server is kept as its PAN hash. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final BimTestSupport bim = new BimTestSupport();

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so that what bim set up does not outlive the test.
        bim.stop();
    }

    /**
     * A plain GET through the JVM's own URL stack, not the app's HTTP code; the whole body is
     * decoded as UTF-8, and try-with-resources closes the stream.
     */
    private static String read(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void preferenceValuesAreNotStoredInPlainText() {
        PrefUtil.setRegistredPhoneNumber(bim.context, "0701234567");
        PrefUtil.setMinimumAllowedServerUtcTime(bim.context, 1700000000000L);
        // Reads the raw stored string under the same key PrefUtil uses, bypassing PrefUtil, to see
        // what actually lands in the preferences.
        String stored = PreferenceManager.getDefaultSharedPreferences(bim.context)
                .getString(bim.context.getString(R.string.pref_key_application_register_phone_number_key), null);
        assertFalse(stored.contains("0701234567"));
        assertEquals("0701234567", PrefUtil.getRegistredPhoneNumber(bim.context));
        assertEquals(1700000000000L, PrefUtil.getMinimumAllowedServerUtcTime(bim.context));
        // An email that was never set reads back as an empty string rather than null.
        assertEquals("", PrefUtil.getEmailPref(bim.context));
    }

    @Test
    public void cardRegisteredAtTheServerIsStoredAndSelected() throws Exception {
        bim.register("0701234567");
        Result start = new Result();
        ServerCommunicator.getInstance().registerCardWithoutPurchase(bim.appId(), bim.guid(), bim.keystore(), start);
        CreditCardRegistrationInfo info = (CreditCardRegistrationInfo) start.await().data.get();

        // Not confirmed before the card page has been sent.
        Result early = new Result();
        ServerCommunicator.getInstance().confirmCardRegistration(info.getTransactionId(), bim.keystore(), early);
        assertTrue(early.await().error.get() != null);

        // The user sends the card page's form, as the web view would.
        assertTrue(read(info.getPspUrl()).contains("CardRegistered.aspx"));
        // Fetching this URL with t set to the transaction id and responseCode=OK stands in for the
        // form post; only after it does the confirm below return data instead of an error.
        read(bim.server.url() + "CardRegistered.aspx?t=" + info.getTransactionId() + "&responseCode=OK");
        Result confirm = new Result();
        ServerCommunicator.getInstance().confirmCardRegistration(info.getTransactionId(), bim.keystore(), confirm);
        // Converts the confirm reply into the stored card model; storing the card and selecting it
        // are done here by the test itself through CreditCardHandler.
        CreditCardInfo card = ((CreditCardRegistrationConfirmInfo) confirm.await().data.get()).convertToCreditCardInfo();
        card.setActive(true);
        CreditCardHandler.getInstance(bim.context).addPanHash(card);
        CreditCardHandler.getInstance(bim.context).setActiveCreditCardInfo(card);

        List<CreditCardInfo> cards = CreditCardHandler.getInstance(bim.context).getPanHash();
        assertEquals(1, cards.size());
        assertEquals("**** **** **** 4242", cards.get(0).getCreditCardMaskedNumber());
        // The active card is matched by PAN hash, the value under which the card was added.
        assertEquals(card.getPanHash(), CreditCardHandler.getInstance(bim.context).getActiveCreditCardInfo().getPanHash());
    }
}
