/*
 * Prepares each Robolectric test: starts a TicketServer, puts its URL in the app's server
 * property, and sets the static singleton fields of the listed classes to null so that each test
 * builds new instances. await pumps the main looper while polling a condition, and Result records
 * what a request's listener receives. register runs the two-step phone registration and stores its
 * ids in preferences, which appId and guid read back. Call stop when the test ends.
 */
package se.cytatia.bim;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import host.TicketServer;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.HttpRequestModel;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.service.StatusRepportHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.service.TicketSynchHandler;
import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the ticket server stand-in, points the app's setting at it and gives every test fresh
 * singletons (they outlive a test inside one Robolectric sandbox).
 */
public class BimTestSupport {

    /**
     * Field initializers run in order before the constructor body, so the server is already
     * running when its url is read there.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public final TicketServer server = TicketServer.start(0);

    public BimTestSupport() {
        System.setProperty(BimConstants.SERVER_URL_PROPERTY, server.url());
        HttpRequestModel.updateUrl();
        for (Class<?> c : new Class<?>[] { BimConstants.class, ServerCommunicator.class, DatabaseAdapter.class,
                DatabaseHelper.class, TicketHandler.class, TemplateHandler.class, PendingTicketsHandler.class,
                FetchedTicketsHandler.class, StatusRepportHandler.class, TicketSynchHandler.class,
                CreditCardHandler.class }) {
            for (Field f : c.getDeclaredFields()) {
                // Clears only static fields typed exactly as their own class; constants and fields
                // of other types keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    try {
                        // Needed for private fields; on a static field the first argument of set
                        // is ignored, and a static final one throws IllegalAccessException, which
                        // becomes an AssertionError.
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // These flags are not of their class's own type, so the loop skips them and they are reset
        // here.
        DatabaseHelper.sHasHandledMigration.set(false);
        DatabaseHelper.sIsMigrating.set(false);
        // As the app does at start (RegisterActivity): the one TimeKeeper takes the server's Date headers.
        BimConstants.getInstance().getTimeKeeper(context);
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // Deadline of 10 000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The looper is run only on the main thread; from any other thread the loop just
            // sleeps while other threads progress.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A listener that keeps what it is given. */
    public static class Result implements OnHttpModelControlListener {
        /**
         * Atomic because the callbacks may run on a different thread from the waiting test.
         */
        public final AtomicReference<Object> data = new AtomicReference<Object>();
        public final AtomicReference<SHError> error = new AtomicReference<SHError>();
        /**
         * Set by all three callbacks, so await returns after success, error or cancel; after a
         * cancel both data and error stay null.
         */
        public final AtomicBoolean done = new AtomicBoolean();

        @Override
        public void onData(Object d, Object extra) {
            data.set(d);
            done.set(true);
        }

        @Override
        public void onError(SHError e) {
            error.set(e);
            done.set(true);
        }

        @Override
        public void onCancel() {
            done.set(true);
        }

        public Result await() {
            BimTestSupport.await(done::get);
            return this;
        }
    }

    public java.io.InputStream keystore() {
        // Opens a new stream on each call, so each request gets its own.
        return context.getResources().openRawResource(R.raw.keystore);
    }

    /** Registers the phone as RegisterFragment does: rp36, then qp87 with the code from the "SMS". */
    public RegisterPhone register(String phone) {
        Result r = new Result();
        ServerCommunicator.getInstance().registerPhoneAsync(phone, r, keystore());
        // If this first step fails, data stays null and the calls below throw
        // NullPointerException.
        RegisterPhone reg = (RegisterPhone) r.await().data.get();
        PrefUtil.setRegistredPhoneNumber(context, phone);
        PrefUtil.setApplicationGuidPref(context, reg.getAppGuid());
        PrefUtil.setApplicationAppidPref(context, reg.getAppId());
        Result c = new Result();
        ServerCommunicator.getInstance().registerActivationCodeAsync(reg.getAppId(), reg.getAppGuid(),
                server.activationCode(phone), c, keystore());
        // The activation step must end without an error.
        assertTrue(c.await().error.get() == null);
        // The confirmed flag is set only after both steps succeeded.
        PrefUtil.setIsApplicationRegistredAndConfirmedPref(context, true);
        return reg;
    }

    public String appId() {
        // Reads back the id that register stored.
        return PrefUtil.getApplicationAppidPref(context);
    }

    public String guid() {
        return PrefUtil.getApplicationGuidPref(context);
    }
}
