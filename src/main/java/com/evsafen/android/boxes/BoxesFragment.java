/*
 * List screen for boxes. It shows the activity_list layout and attaches drag handling to its
 * recycler view. The screen builds a BoxesPresenter and, while it is attached to an activity, a
 * permission manager. Three showAddEdit variants open BoxAEActivity with request code 1: one edits
 * an existing box, and two create one.
 */
package com.evsafen.android.boxes;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.evsafen.android.AbstractFragment;
import com.evsafen.android.IDragAdapter;
import com.evsafen.android.R;
import com.evsafen.android.addedit.BoxAEActivity;
import com.evsafen.android.dnd.DraggyFabData;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DragCallback;

public class BoxesFragment extends AbstractFragment<BoxesPresenter> implements IBoxesView {

    @Override
    public int getLayout() {
        return R.layout.activity_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The recycler's adapter must implement IDragAdapter, or this cast throws. The same
        // callback is attached to the recycler through ItemTouchHelper and stored with
        // setCallback.
        DragCallback dragCallback = new DragCallback((IDragAdapter) getRecyclerView().getAdapter(), getRecyclerView());
        new ItemTouchHelper(dragCallback).attachToRecyclerView(getRecyclerView());
        setCallback(dragCallback);
    }

    @Override
    public BoxesPresenter getPresenter() {
        // Builds a new presenter on every call, bound to this fragment.
        return new BoxesPresenter(this);
    }

    @Override
    public IPermissionManager getPermissionManager() {
        // Returns null when the fragment is detached, because PermissionManager needs an activity.
        if(getActivity() == null) return null;
        return new PermissionManager(getActivity());
    }

    @Override
    public void showAddEdit(String id) {
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, BoxAEActivity.class);
        navigator.setParameter("ShowKeyboard", false);
        navigator.setParameter("id", id);
        navigator.show(1);
    }

    @Override
    public void showAddEdit(DraggyFabData data){
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, BoxAEActivity.class);
        navigator.setParameter("ShowKeyboard", true);
        // The position is forwarded only when data is present and carries one. Otherwise the
        // result is the same as the no-argument variant.
        if(data != null && data.getPosition() != null){
            navigator.setParameter("position", data.getPosition());
        }
        navigator.show(1);
    }

    @Override
    public void showAddEdit(){
        ActivityNavigator navigator = ActivityNavigator.Companion.forFragment(this, BoxAEActivity.class);
        navigator.setParameter("ShowKeyboard", true);
        navigator.show(1);
    }
}
