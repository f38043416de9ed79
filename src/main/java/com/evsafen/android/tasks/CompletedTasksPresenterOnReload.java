/*
 * Keeps the CompletedTasksPresenter passed to its constructor in a final field, and serves as a
 * TaskAdapter.OnReload listener.
 */
package com.evsafen.android.tasks;

/**
 * Constructor may be called from presenter.
 */
public final class CompletedTasksPresenterOnReload implements TaskAdapter.OnReload {

	private final CompletedTasksPresenter presenter;

	public CompletedTasksPresenterOnReload(CompletedTasksPresenter presenter) {
		this.presenter = presenter;
	}

}
