/*
 * Adds no members to IFragmentView; it only gives this view its own type.
 */
package com.evsafen.android.tasks;

import com.evsafen.android.IFragmentView;

public interface IAllTaskView extends IFragmentView {
}
