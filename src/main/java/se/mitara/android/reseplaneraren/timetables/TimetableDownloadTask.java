/*
 * Downloads timetable files on a background thread while a horizontal progress dialog is shown.
 * Each file is written to a temporary path and then renamed to its final path, deleting the old
 * file first when overwrite is set. On success every timetable is added to storage. In every
 * outcome the context, which must be a TimetablesBaseActivity, is told the result, and dismissing
 * the dialog cancels the task.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.util.ErrorDialogs;
import se.mitara.android.reseplaneraren.util.TimetableStorage;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

public class TimetableDownloadTask extends
        AsyncTask<TimetableInfo, Integer, Boolean> implements
        DialogInterface.OnDismissListener {
    Context context;
    /**
     * When true, an existing final file is deleted before the temporary file is renamed onto its
     * path.
     */
    boolean overwrite;
    /**
     * Saved in doInBackground so that onPostExecute can add the same timetables to storage.
     */
    TimetableInfo[] timetables;
    ProgressDialog pd;

    public TimetableDownloadTask(Context context) {
        this(context, false);
    }

    public TimetableDownloadTask(Context context, boolean overwrite) {
        this.overwrite = overwrite;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(TimetableInfo... params) {
        try {
            timetables = params;

            File tempStorageDir = new File(
                    TimetableInfo.staticGetTempStorageDir(context));

            // Clears the temporary directory so that no earlier partial download is left in it.
            TravelPlannerUtils.deleteRecursively(tempStorageDir);

            byte data[] = new byte[1024];
            for (int j = 0; j < params.length; j++) {
                long total = 0;
                TimetableInfo param = params[j];
                URL url = new URL(param.getUrl());
                URLConnection urlc = url.openConnection();
                urlc.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int filesize = urlc.getContentLength();
                // download the file from the connection already opened
                BufferedInputStream input = new BufferedInputStream(
                        urlc.getInputStream());
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(
                            param.getAbsoluteTempFile(context));
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Progress is the mean percentage over all files. With 2 files and half of
                        // the second read (j = 1, total * 100 / filesize = 50), it is (100 + 50) /
                        // 2 = 75. total is a long, so total * 100 does not overflow an int for
                        // large files.
                        total += count;
                        // publishing the progress over all files, when the length is known
                        if (filesize > 0)
                            publishProgress((int) ((j * 100 + total * 100 / filesize)
                                    / params.length));
                        output.write(data, 0, count);
                    }

                    output.flush();
                } finally {
                    // The nested finally closes the input even if closing the output throws.
                    try {
                        if (output != null)
                            output.close();
                    } finally {
                        input.close();
                    }
                }

                if (overwrite) {
                    File f2 = new File(param.getAbsoluteFile(context));
                    f2.delete();
                }
                // A file reaches its final path only after it has been written completely.
                File f = new File(param.getAbsoluteTempFile(context));
                f.renameTo(new File(param.getAbsoluteFile(context)));
            }
        } catch (Exception e) {
            // Any exception stops the remaining files and reports failure.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onCancelled() {
        ((TimetablesBaseActivity) context).onTimetableDownloaded(false);
        try {
            pd.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every dismissal calls cancel, including the dismiss in onPostExecute. Once the task has
     * finished, cancel no longer has an effect.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.downloading_timetable));
        pd.setIndeterminate(false);
        // The maximum of 100 matches the percentages published by doInBackground.
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // This listener is what links closing the dialog to cancelling the download.
        pd.setOnDismissListener(this);
        pd.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Timetables are added to storage before the activity is notified, so the activity's
        // handler can open them from there.
        if (result) {
            for (int i = 0; i < timetables.length; i++) {
                TimetableStorage.addTimetable(context, timetables[i]);
            }
        }
        ((TimetablesBaseActivity) context).onTimetableDownloaded(result);
        try {
            pd.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (!result) {
            ErrorDialogs.showDefaultError(context);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        try {
            pd.setProgress(values[0]);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
