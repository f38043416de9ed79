/*
 * Task screen backed by OverviewPresenter that opens TaskAEActivity, either for an existing task
 * (keyboard hidden) or to create one (keyboard shown). Each path fills an ActivityNavigator with
 * named parameters and calls show(1).
 */
package com.evsafen.android.tasks.fragments;

import com.evsafen.android.R;
import com.evsafen.android.addedit.TaskAEActivity;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.tasks.OverviewPresenter;
import com.evsafen.android.utils.ActivityNavigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TasksInBoxFragment extends OverviewFragment {

    @NotNull
    @Override
    public OverviewPresenter getPresenter() {
        return new OverviewPresenter(this);
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // Null when the fragment is not attached to an activity.
        if (getActivity() == null)
            return null;
        return new PermissionManager(getActivity());
    }

    @Override
    public void showAddEdit(@NotNull String id, boolean isVirtual, @Nullable MlDate date, boolean hasHiddenChildren) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, TaskAEActivity.class);
        navigator.setParameter("isVirtual", isVirtual);
        navigator.setParameter("id", id);
        navigator.setParameter("ShowKeyboard", false);
        navigator.setParameter("hasHiddenChildren", hasHiddenChildren);
        // The timestamp is passed only for a non-null date.
        if (date != null) {
            navigator.setParameter("SelectedDate", date.getTimeStamp());
        }
        navigator.show(1);
    }

    @Override
    public void showAddEdit(@NotNull String boxId, @Nullable String parentId, int adapterPosition) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, TaskAEActivity.class);
        navigator.setParameter("boxId", boxId);
        navigator.setParameter("parentId", parentId);
        navigator.setParameter("position", adapterPosition);
        navigator.setParameter("ShowKeyboard", true);
        navigator.setParameter("Starred", getMPresenter().isStarred());
        navigator.show(1);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_list;
    }
}
