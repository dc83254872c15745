/*
 * Dialog button handler that starts a download, in overwrite mode, of every timetable in a query
 * result. It uses the fragment's activity as the download task's context.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.DialogInterface;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableQueryResult;

class DownloadDialogListener implements DialogInterface.OnClickListener {
    final TimetablesFragment fragment;
    final TimetableQueryResult result;

    DownloadDialogListener(TimetablesFragment fragment,
            TimetableQueryResult result) {
        this.fragment = fragment;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Download the timetables, overwriting the existing files
        TimetableDownloadTask task = new TimetableDownloadTask(
                fragment.getActivity(), true);
        // The list is copied into an array of matching size because execute takes TimetableInfo
        // varargs. The activity must be a TimetablesBaseActivity, since the task casts its context
        // to one; an empty result still shows the progress dialog.
        task.execute(result.timetables.toArray(new TimetableInfo[result.timetables
                .size()]));
    }
}
