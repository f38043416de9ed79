/*
 * Screen for the task overview, driven by an OverviewPresenter, that opens TaskAEActivity either
 * to edit an existing task or to create a new one. Each showAddEdit builds an ActivityNavigator
 * tied to this fragment, sets named parameters on it and calls show(1).
 */
package com.evsafen.android.tasks.fragments;

import com.evsafen.android.R;
import com.evsafen.android.addedit.TaskAEActivity;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.tasks.IAllTaskView;
import com.evsafen.android.tasks.OverviewPresenter;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DateUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AllTasksFragment extends OverviewFragment implements IAllTaskView {

    @NotNull
    @Override
    public OverviewPresenter getPresenter() {
        // Builds a new presenter on each call and passes this fragment to it as its view.
        return new OverviewPresenter(this);
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // Returns null while the fragment has no activity, so callers must handle a null manager.
        if (getActivity() == null)
            return null;
        return new PermissionManager(getActivity());
    }

    @Override
    public void showAddEdit(@NotNull String id, boolean isVirtual, @Nullable MlDate date, boolean hasHiddenChildren) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, TaskAEActivity.class);
        navigator.setParameter("isVirtual", isVirtual);
        navigator.setParameter("id", id);
        // SelectedDate is set only when a date is given, as its timestamp; with a null date the
        // key is left unset.
        if (date != null) {
            navigator.setParameter("SelectedDate", date.getTimeStamp());
        }
        navigator.setParameter("ShowKeyboard", false);
        navigator.setParameter("hasHiddenChildren", hasHiddenChildren);
        navigator.show(1);
    }

    @Override
    public void showAddEdit(@NotNull String boxId, @Nullable String parentId, int adapterPosition) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, TaskAEActivity.class);
        navigator.setParameter("SelectedDate", DateUtils.now().getTime());
        navigator.setParameter("boxId", boxId);
        navigator.setParameter("parentId", parentId);
        navigator.setParameter("position", adapterPosition);
        navigator.setParameter("Starred", getMPresenter().isStarred());
        navigator.setParameter("ShowKeyboard", true);
        navigator.show(1);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_list;
    }
}
