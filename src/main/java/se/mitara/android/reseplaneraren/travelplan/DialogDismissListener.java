/*
 * Closes the dialog whose button was clicked by calling dismiss on the DialogInterface passed to
 * onClick, not on the stored fragment.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    final PriceListDialogFragment dialog;

    DialogDismissListener(PriceListDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
