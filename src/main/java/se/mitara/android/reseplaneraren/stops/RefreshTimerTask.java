package se.mitara.android.reseplaneraren.stops;

import java.util.TimerTask;

/**
 * A timer task that reloads the {@link StopsResult} activity on the UI thread.
 */
class RefreshTimerTask extends TimerTask {
    final StopsResult activity;

    RefreshTimerTask(StopsResult stopsResult) {
        this.activity = stopsResult;
    }

    @Override
    public void run() {
        // Timer callbacks run off the UI thread, so the reload is handed to runOnUiThread.
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}
