package se.mitara.android.reseplaneraren.stops;

/**
 * A Runnable that reloads the {@link StopsResult} activity
 */
class RefreshRunnable implements Runnable {
    final RefreshTimerTask task;

    RefreshRunnable(RefreshTimerTask t) {
        task = t;
    }

    @Override
    public void run() {
        // Posted through runOnUiThread by RefreshTimerTask.
        task.activity.reload();
    }
}
