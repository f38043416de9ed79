/*
 * RecentlyModifiedPresenter calls showAddEdit when a task in its flat list is tapped.
 */
package com.evsafen.android.tasks;

import com.evsafen.android.IFragmentView;

public interface IRecentlyModifiedView extends IFragmentView {

	void showAddEdit(String id, boolean isVirtual, boolean hasHiddenChildren);

}
