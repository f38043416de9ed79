/*
 * Navigation the box list screen offers: edit a box by id, or add one with or without drop data.
 */
package com.evsafen.android.boxes;

import com.evsafen.android.IFragmentView;
import com.evsafen.android.dnd.DraggyFabData;

public interface IBoxesView extends IFragmentView {
    void showAddEdit(String id);
    void showAddEdit(DraggyFabData draggyFabData);
    void showAddEdit();
}
