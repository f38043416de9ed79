/*
 * Guards the platform date picker with a per-class flag in DialogUtils: a show() call while the
 * flag is set does nothing, and dismiss() lowers the flag again.
 */
package com.evsafen.android.widgets.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

import com.evsafen.android.utils.DialogUtils;

public class BlockedDatePickerDialog extends DatePickerDialog {
    public BlockedDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void show() {
        if (DialogUtils.isDialogBlocked(BlockedDatePickerDialog.class)) {
            return;
        }

        // Raised before super.show(), so a repeated show() returns early.
        DialogUtils.blockDialog(BlockedDatePickerDialog.class, true);
        super.show();
    }

    @Override
    public void dismiss() {
        DialogUtils.blockDialog(BlockedDatePickerDialog.class, false);
        super.dismiss();
    }
}
