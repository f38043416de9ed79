/*
 * Shows a flat list of recently modified tasks under an empty-state section. Tapping a task opens
 * add/edit with no date, and results that meet the condition in onResult reload the list. The
 * title is fixed and the action is hidden.
 */
package com.evsafen.android.tasks;

import android.app.Activity;
import android.content.Intent;

import com.evsafen.android.AbstractRecyclerAdapter;
import com.evsafen.android.R;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.presenter.FragmentPresenter;
import com.evsafen.android.sections.RecentlyModifiedTasks;

public class RecentlyModifiedPresenter extends FragmentPresenter<IRecentlyModifiedView> {

	public RecentlyModifiedPresenter(IRecentlyModifiedView view) {
		super(view);
	}

	/* on create */
	@Override
	public void onCreate() {
		super.onCreate();
		getView().setTitle(ResourcesExtensionsKt.getResString(R.string.info_title_recently_modified));
		// The action is hidden, so this screen offers no add button.
		getView().setActionVisible(false);
	}

	/* activity result */
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// && binds tighter than ||. The list reloads for request 1 with data, or for any request
		// that returns RESULT_OK.
		if (requestCode == 1
				&& data != null
				|| resultCode == Activity.RESULT_OK) {
			reload();
		}
	}

	/* getters */
	@Override
	public String getTag() {
		return RecentlyModifiedPresenter.class.getSimpleName();
	}

	@Override
	public void createSections() {
		super.createSections();
		// The empty-state section is added before the task list section.
		setSection(createEmptyStateSection());
		setSection(new RecentlyModifiedTasks());
	}

    @Override
    public AbstractRecyclerAdapter initAdapter() {
        TaskAdapter.OnTaskClick onClick = (id, isVirtual, date, hasHiddenChildren) ->
                getView().showAddEdit(id, isVirtual, hasHiddenChildren);
        TaskAdapter.OnReload onReload = new RecentlyModifiedPresenterOnReload(this);

        // A new adapter with the flag true is made on every call. DayTasksPresenter, by contrast,
        // reuses the adapters it builds in onAttach.
        TaskAdapter adapter = new TaskAdapter(getMRealm(), true);
        adapter.setListeners(onClick, getMOnMessageClick(), onReload);
        adapter.setFlat(true);

        return adapter;
    }

	@Override
	public String initEmptyStateMessage() {
		return ResourcesExtensionsKt.getResString(R.string.warning_text_empty_state_tasks);
	}
}
