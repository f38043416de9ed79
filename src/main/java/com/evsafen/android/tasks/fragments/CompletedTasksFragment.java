/*
 * List screen for completed tasks, backed by a CompletedTasksPresenter, that supports dragging in
 * its RecyclerView. After the base view setup, onViewCreated wraps the list adapter in a
 * DragCallback. It attaches that callback through an ItemTouchHelper and passes the same callback
 * to the base class through setCallback. showAddEdit opens TaskAEActivity for one task.
 */
package com.evsafen.android.tasks.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.evsafen.android.AbstractFragment;
import com.evsafen.android.IDragAdapter;
import com.evsafen.android.R;
import com.evsafen.android.addedit.TaskAEActivity;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.tasks.CompletedTasksPresenter;
import com.evsafen.android.tasks.ICompletedTasksView;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DragCallback;

import org.jetbrains.annotations.NotNull;

public class CompletedTasksFragment extends AbstractFragment<CompletedTasksPresenter> implements ICompletedTasksView {

    @Override
    public void onCreate(View view) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base setup runs before the recycler view and its adapter are read below.
        super.onViewCreated(view, savedInstanceState);

        // The adapter is cast to IDragAdapter, so an adapter that does not implement it throws
        // ClassCastException here.
        DragCallback dragCallback = new DragCallback((IDragAdapter) getRecyclerView().getAdapter(), getRecyclerView());
        final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(dragCallback);
        mItemTouchHelper.attachToRecyclerView(getRecyclerView());
        // The touch helper and the base class share this one callback object and therefore its
        // state.
        setCallback(dragCallback);
    }

    @NotNull
    @Override
    public CompletedTasksPresenter getPresenter() {
        return new CompletedTasksPresenter(this);
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // Null while the fragment is detached from its activity.
        if (getActivity() == null)
            return null;
        return new PermissionManager(getActivity());
    }

    @Override
    public int getLayout() {
        return R.layout.activity_list;
    }

    @Override
    public void showAddEdit(@NotNull String id, boolean isVirtual, boolean hasHiddenChildren) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, TaskAEActivity.class);
        navigator.setParameter("isVirtual", isVirtual);
        navigator.setParameter("id", id);
        navigator.setParameter("ShowKeyboard", true);
        navigator.setParameter("hasHiddenChildren", hasHiddenChildren);
        navigator.show(1);
    }
}
