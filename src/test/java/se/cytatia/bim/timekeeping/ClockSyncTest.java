package se.cytatia.bim.timekeeping;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.cytatia.bim.BimTestSupport;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.service.BimBoot;
import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server clock: cs42 sync, the registration gate, and the backwards-clock (tampering) rule. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {

    private final BimTestSupport bim = new BimTestSupport();
    private final TimeKeeper timeKeeper = BimConstants.getInstance().getTimeKeeper(bim.context);

    @After
    public void tearDown() {
        bim.stop();
    }

    private long clockSyncs() {
        return bim.server.requests.stream().filter(r -> r.startsWith("cs42")).count();
    }

    @Test
    public void untrustedClockIsSyncedWithTheServerOnlyWhenRegistered() throws Exception {
        bim.server.setClockOffset(3600000);
        PrefUtil.setClockCanBeTrusted(bim.context, false);
        timeKeeper.doSyncIfNeeded(bim.keystore());
        // There is nothing to wait for here; the pause gives a request sent by mistake time to
        // show up.
        Thread.sleep(300);
        assertEquals(0, clockSyncs());

        bim.register("0701234567");
        // A clock that goes backwards is pinned to the minimum allowed time and no longer trusted.
        long now = timeKeeper.getCurrentServerUtcTime();
        // Deduced from an elapsed-realtime value 2 × 3600000 ms in the past; the result may not
        // fall below the stored minimum or more than 5 × 60000 ms below now.
        long pinned = timeKeeper.deduceServerUTCTime(SystemClock.elapsedRealtime() - 2 * 3600000);
        assertTrue(pinned >= PrefUtil.getMinimumAllowedServerUtcTime(bim.context));
        assertTrue(pinned > now - 5 * 60000);
        assertFalse(timeKeeper.canClockBeTrusted());

        timeKeeper.doSyncIfNeeded(bim.keystore());
        BimTestSupport.await(timeKeeper::canClockBeTrusted);
        // The reply's Date header and its records each update the clock; let both land first.
        Thread.sleep(500);
        // Exactly one cs42, the one from the call above.
        assertEquals(1, clockSyncs());
        assertTrue(bim.server.requests.stream().anyMatch(r -> r.startsWith("cs42 p0=" + bim.appId() + " p1=" + bim.guid())));
        assertEquals(bim.server.now(), timeKeeper.getCurrentServerUtcTime(), 2000);
        assertFalse(PrefUtil.getClockSyncNeeded(bim.context));
    }

    @Test
    public void bootWithoutAShutdownBroadcastDistrustsTheClock() {
        PrefUtil.setClockCanBeTrusted(bim.context, true);
        PrefUtil.setClockSyncNeeded(bim.context, false);
        // Together with the two lines above, this sets up a boot after which the shutdown was not
        // recorded as handled.
        PrefUtil.setShutdownHandled(bim.context, false);

        new BimBoot().onReceive(bim.context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        BimTestSupport.await(() -> PrefUtil.getClockSyncNeeded(bim.context));
        assertFalse(timeKeeper.canClockBeTrusted());
    }
}
