/*
 * Declares three no-argument callbacks for dismissal, cancellation and confirmation of a dialog.
 */
package com.evsafen.android.widgets.dialogs;

public interface IDeletionDialog {
    void onDismiss();
    void onCancel();

    void onOk();
}
