package com.evsafen.android.tasks;

import com.evsafen.android.IFragmentView;

public interface IRecentlyModifiedView extends IFragmentView {

	void showAddEdit(String task, boolean showKeyboard, boolean starred);

}
