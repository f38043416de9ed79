/*
 * Fragment that shows the recurring schedules list and opens the schedule add/edit screen.
 * onViewCreated hooks drag-and-drop onto the recycler view. Both showAddEdit overloads start the
 * editor with request code 1, which SchedulesPresenter.onResult checks when the editor returns.
 */
package com.evsafen.android.schedules;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.evsafen.android.AbstractFragment;
import com.evsafen.android.IDragAdapter;
import com.evsafen.android.R;
import com.evsafen.android.addedit.ScheduleAEActivity;
import com.evsafen.android.dnd.DraggyFabData;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DragCallback;

public class SchedulesFragment extends AbstractFragment<SchedulesPresenter> implements ISchedulesView {

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must already be set by this point, and it must implement IDragAdapter or the
        // cast fails.
        DragCallback dragCallback = new DragCallback(((IDragAdapter) getRecyclerView().getAdapter()), getRecyclerView());
        ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(getRecyclerView());
        setCallback(dragCallback);
    }

    @Override
    public SchedulesPresenter getPresenter() {
        // A new presenter is created on each call.
        return new SchedulesPresenter(this);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_list;
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // Returns null while the fragment is not attached to an activity.
        return this.getActivity() == null ? null : new PermissionManager(this.getActivity());
    }

    @Override
    public void showAddEdit(String id) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, ScheduleAEActivity.class);
        navigator.setParameter("id", id);
        // Editing an existing schedule opens without the keyboard, while a new one opens with it.
        navigator.setParameter("ShowKeyboard", false);
        navigator.show(1);
    }

    @Override
    public void showAddEdit(DraggyFabData info) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, ScheduleAEActivity.class);
        navigator.setParameter("ShowKeyboard", true);
        // Drop data is optional: a null info, or a null box id or position, just leaves that
        // parameter out.
        if (info != null && info.getBoxId() != null){
            navigator.setParameter("boxId", info.getBoxId());
        }
        if (info != null && info.getPosition() != null){
            navigator.setParameter("position", info.getPosition());
        }
        navigator.show(1);
    }
}
