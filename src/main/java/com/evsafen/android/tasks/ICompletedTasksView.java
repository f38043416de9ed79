/*
 * Adds to IFragmentView a call that opens add/edit for a task without a date.
 */
package com.evsafen.android.tasks;

import com.evsafen.android.IFragmentView;

public interface ICompletedTasksView extends IFragmentView {

	void showAddEdit(String id, boolean isVirtual, boolean hasHiddenChildren);

}
