/*
 * List screen for recently modified tasks, backed by a RecentlyModifiedPresenter, with the same
 * drag setup as the completed-tasks screen. After the base view is built, a DragCallback over the
 * list adapter is attached through an ItemTouchHelper and handed to the base class with
 * setCallback. showAddEdit opens TaskAEActivity for an existing task.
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
import com.evsafen.android.tasks.IRecentlyModifiedView;
import com.evsafen.android.tasks.RecentlyModifiedPresenter;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DragCallback;

import org.jetbrains.annotations.NotNull;

public class RecentlyModifiedFragment extends AbstractFragment<RecentlyModifiedPresenter> implements IRecentlyModifiedView {

    @Override
    public void onCreate(View view) {

    }

    @NotNull
    @Override
    public RecentlyModifiedPresenter getPresenter() {
        return new RecentlyModifiedPresenter(this);
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // Returns null when no activity is attached, since PermissionManager is built from it.
        if (getActivity() == null)
            return null;
        return new PermissionManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base setup comes first because the recycler view and its adapter are read next.
        super.onViewCreated(view, savedInstanceState);
        // Throws ClassCastException when the adapter does not implement IDragAdapter.
        DragCallback dragCallback = new DragCallback((IDragAdapter) getRecyclerView().getAdapter(), getRecyclerView());
        final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(dragCallback);
        mItemTouchHelper.attachToRecyclerView(getRecyclerView());
        setCallback(dragCallback);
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
        navigator.setParameter("hasHiddenChildren", hasHiddenChildren);
        navigator.show(1);
    }
}
