package se.cytatia.bim.timekeeping;

/**
 * Asks for a clock sync request after a delay.
 */
public interface ClockSyncRequestDelayer {

    void doSyncAfterDelay(int id, long delayMs);

    void cancelFutureRequests();
}
