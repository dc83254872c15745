package se.cytatia.bim.http;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import host.TicketServer;
import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.BimTestSupport.Result;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.model.HttpRequestModel;
import se.cytatia.bim.http.model.control.ServerCommunicator;

import static org.junit.Assert.assertEquals;

/**
 * Over HTTPS the app trusts only the pinned CA of raw/keystore and the host BimHostVerifier allows.
 * The test JVM resolves "mobile.transit.example" to 127.0.0.1 (src/test/resources/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class TlsPinningTest {

    private final BimTestSupport bim = new BimTestSupport();
    /**
     * Stays null unless the test got far enough to start it, so tearDown stops it only in that
     * case.
     */
    private TicketServer https;

    @After
    public void tearDown() {
        bim.stop();
        if (https != null) {
            https.stop();
        }
    }

    @Test
    public void pinnedCaAndHostPassTheAppsTlsCheck() throws Exception {
        https = TicketServer.startHttps(0);
        System.setProperty(BimConstants.SERVER_URL_PROPERTY, https.url());
        // Must follow the property change; without it the app keeps sending to the URL it read
        // before.
        HttpRequestModel.updateUrl();

        Result phone = new Result();
        ServerCommunicator.getInstance().registerPhoneAsync("0701234567", phone, bim.keystore());
        assertEquals("0701234567", ((RegisterPhone) phone.await().data.get()).getPhoneNumber());
    }
}
