/*
 * Keeps the RecentlyModifiedPresenter given to its constructor.
 * RecentlyModifiedPresenter.initAdapter creates one for each adapter it builds.
 */
package com.evsafen.android.tasks;

/**
 * Constructor may be called from presenter.
 */
public final class RecentlyModifiedPresenterOnReload implements TaskAdapter.OnReload {

	private final RecentlyModifiedPresenter presenter;

	public RecentlyModifiedPresenterOnReload(RecentlyModifiedPresenter presenter) {
		this.presenter = presenter;
	}

}
