/*
 * Guards the platform time picker with a per-class flag in DialogUtils: show() returns early while
 * the flag is set, otherwise sets it before showing, and dismiss() clears it.
 */
package com.evsafen.android.widgets.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;

import com.evsafen.android.utils.DialogUtils;

public class BlockTimePickerDialog extends TimePickerDialog {
    public BlockTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    @Override
    public void show() {
        if (DialogUtils.isDialogBlocked(BlockTimePickerDialog.class)) {
            return;
        }

        DialogUtils.blockDialog(BlockTimePickerDialog.class, true);
        super.show();
    }

    @Override
    public void dismiss() {
        // Cleared before super.dismiss(), so the next show() can open a new picker.
        DialogUtils.blockDialog(BlockTimePickerDialog.class, false);
        super.dismiss();
    }
}
