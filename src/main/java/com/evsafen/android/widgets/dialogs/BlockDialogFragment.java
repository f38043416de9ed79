package com.evsafen.android.widgets.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.evsafen.android.utils.DialogUtils;

/**
 * Keeps track, through DialogUtils, of whether a dialog of the same type is already showing and
 * blocks another one of that type from appearing until this one's view is destroyed.
 */

public class BlockDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        // A second show call for the same class while one is up returns here without adding a
        // fragment.
        if (DialogUtils.isDialogBlocked(getClass())) {
            return;
        }

        DialogUtils.blockDialog(getClass(), true);
        super.show(manager, tag);
    }

    /**
     * Returns -1 instead of a back stack id when blocked, so callers must not treat the result as
     * a valid entry id.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (DialogUtils.isDialogBlocked(getClass())) {
            return -1;
        }

        DialogUtils.blockDialog(getClass(), true);
        return super.show(transaction, tag);
    }

    @Override
    public void onDestroyView() {
        // The block is cleared before the superclass tears the view down, so a new dialog of this
        // class can be shown once the view is gone.
        if (DialogUtils.isDialogBlocked(getClass())) {
            DialogUtils.blockDialog(getClass(), false);
        }

        super.onDestroyView();
    }
}
