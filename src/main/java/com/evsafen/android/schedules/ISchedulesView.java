/*
 * View contract for the schedules list. It opens the add/edit screen either for an existing
 * schedule by id or for a new one seeded from drag-and-drop data.
 */
package com.evsafen.android.schedules;

import com.evsafen.android.IFragmentView;
import com.evsafen.android.dnd.DraggyFabData;

public interface ISchedulesView extends IFragmentView {
    void showAddEdit(String id);
    void showAddEdit(DraggyFabData data);
}
