/*
 * Dialog button handler that cancels the dialog whose button was pressed, whichever button it is.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final TimetablesFragment fragment;

    CancelDialogListener(TimetablesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
