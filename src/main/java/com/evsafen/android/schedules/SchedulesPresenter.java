/*
 * Presenter for the recurring schedules list. On create it sets the title and shows the add
 * action. It builds the sections in order: empty state, schedules, bottom padding. It wires the
 * adapter so that a row click opens the editor, and it reloads the list after the editor returns.
 */
package com.evsafen.android.schedules;

import android.content.Intent;

import com.evsafen.android.AbstractRecyclerAdapter;
import com.evsafen.android.R;
import com.evsafen.android.dnd.DraggyFabData;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.presenter.FragmentPresenter;
import com.evsafen.android.sections.BottomPaddingSection;
import com.evsafen.android.sections.SchedulesSection;

public class SchedulesPresenter extends FragmentPresenter<ISchedulesView> {

    public SchedulesPresenter(ISchedulesView view) {
        super(view);
    }

    @Override
    public String getTag() {
        return SchedulesPresenter.class.getSimpleName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getView().setTitle(ResourcesExtensionsKt.getResString(R.string.info_title_recurring_tasks));
        getView().setActionVisible(true);
    }

    @Override
    public String initEmptyStateMessage() {
        return ResourcesExtensionsKt.getResString(R.string.warning_text_empty_state_recurring);
    }

    @Override
    public void createSections() {
        super.createSections();
        setSection(createEmptyStateSection());
        setSection(new SchedulesSection());
        setSection(new BottomPaddingSection());
    }

    @Override
    public AbstractRecyclerAdapter initAdapter() {
        SchedulesAdapter adapter = new SchedulesAdapter(getMRealm());
        // In order: a row click opens the editor by id, then message clicks, then a reload
        // callback.
        adapter.setListeners(
                getView()::showAddEdit,
                getMOnMessageClick(),
                this::reload);
        return adapter;
    }

    @Override
    public void onActionClick() {
        // A plain action click opens the editor for a new schedule with no drop data.
        onActionClick(null);
    }

    @Override
    public void onActionClick(DraggyFabData info) {
        getView().showAddEdit(info);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data){
        // Code 1 is the request code the fragment uses to start the editor. The adapter row is
        // patched from the returned id and "updateType", which defaults to 0 when absent.
        if (requestCode == 1 && data != null){
            String id = data.getStringExtra("id");
            int action = data.getIntExtra("updateType", 0);
            getMAdapter().updateItem(id, action);
        }
        // Runs for every result, including cancelled or unrelated ones.
        reload();
    }
}
