package se.mitara.android.reseplaneraren.timetables;

import se.mitara.android.reseplaneraren.LoadingActivity;

/**
 * Base for screens that start a TimetableDownloadTask. The task casts its context to this type to
 * report the outcome.
 */
public abstract class TimetablesBaseActivity extends LoadingActivity {
    /**
     * Called when a timetable download has finished or been cancelled, or
     * when the chosen timetable is already available.
     * 
     * @param succeeded
     *            True if the timetable is available.
     */
    protected abstract void onTimetableDownloaded(Boolean succeeded);
}
