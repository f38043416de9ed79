package com.evsafen.android.tasks;

/**
 * Constructor may be called from presenter.
 */
public final class DayTasksPresenterOnReload implements TaskAdapter.OnReload {

	private final DayTasksPresenter presenter;

	public DayTasksPresenterOnReload(DayTasksPresenter presenter) {
		this.presenter = presenter;
	}

}
