package se.cytatia.bim.db;

/**
 * Runs work on a new background thread.
 */
public class ThreadedRunnableDispatcher {

    public void dispatch(Runnable runnable) {
        new Thread(runnable).start();
    }
}
