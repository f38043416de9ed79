/*
 * Screen contract for opening the add/edit screen, either for an id or from drag data.
 */
package com.evsafen.android.contexts;

import com.evsafen.android.IFragmentView;
import com.evsafen.android.dnd.DraggyFabData;

public interface IContextsView extends IFragmentView {

    void showAddEdit(String id);

    void showAddEdit(DraggyFabData data);

}
