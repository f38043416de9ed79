/*
 * Shows the list screen for contexts: it inflates the shared list layout, adds drag-to-reorder
 * handling to its recycler view, builds its presenter, and opens the context add/edit screen. Both
 * add/edit paths launch the same activity with request code 1. Editing passes an id with the
 * keyboard flag off. Adding from a dragged floating button turns the keyboard on and may pass a
 * drop position.
 */
package com.evsafen.android.contexts;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.evsafen.android.AbstractFragment;
import com.evsafen.android.IDragAdapter;
import com.evsafen.android.R;
import com.evsafen.android.addedit.ContextAEActivity;
import com.evsafen.android.dnd.DraggyFabData;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DragCallback;

public class ContextsFragment extends AbstractFragment<ContextsPresenter> implements IContextsView {

    @Override
    public int getLayout() {
        return R.layout.activity_list;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attach drag-and-drop handling to the RecyclerView.
        DragCallback callback = new DragCallback((IDragAdapter)getRecyclerView().getAdapter(), getRecyclerView());
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(getRecyclerView());
        setCallback(callback);

    }

    // //////////////////////////////////////
    // IContextsView Implementation
    // //////////////////////////////////////

    @Override
    public ContextsPresenter getPresenter() {
        // A new presenter is built on every call.
        return new ContextsPresenter(this);
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // When the fragment is not attached there is no activity to check permissions against, so
        // callers receive null and must handle it.
        if (getActivity() == null)
            return null;
        return new PermissionManager(getActivity());
    }

    @Override
    public void showAddEdit(String id) {
        // Show add/edit activity for the given ID.
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, ContextAEActivity.class);
        navigator.setParameter("id", id);
        navigator.setParameter("ShowKeyboard", false);
        // Both overloads use request code 1, so a result cannot tell editing from adding by its
        // code.
        navigator.show(1);
    }

    @Override
    public void showAddEdit(DraggyFabData data) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, ContextAEActivity.class);
        navigator.setParameter("ShowKeyboard", true);
        // The position is only passed when the drag data carries one. Null data or a null position
        // opens the screen with no position parameter.
        if (data != null && data.getPosition() != null)
            navigator.setParameter("position", data.getPosition());
        navigator.show(1);
    }

}
