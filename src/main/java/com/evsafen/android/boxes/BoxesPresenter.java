/*
 * Presenter for the box list screen. On create, it sets the "manage lists" title and shows the
 * action button. It builds the list from a boxes section followed by bottom padding. The
 * Realm-backed adapter sends row clicks to the view's showAddEdit. Action clicks open the add
 * screen, with or without drag data. Every activity result triggers a reload.
 */
package com.evsafen.android.boxes;

import android.content.Intent;

import com.evsafen.android.AbstractRecyclerAdapter;
import com.evsafen.android.R;
import com.evsafen.android.dnd.DraggyFabData;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.presenter.FragmentPresenter;
import com.evsafen.android.sections.BottomPaddingSection;
import com.evsafen.android.sections.BoxesSection;

public class BoxesPresenter extends FragmentPresenter<IBoxesView> {

    public BoxesPresenter(IBoxesView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getView().setTitle(ResourcesExtensionsKt.getResString(R.string.info_title_manage_lists));
        getView().setActionVisible(true);
    }

    @Override
    public String getTag() {
        return BoxesPresenter.class.getSimpleName();
    }

    @Override
    public void createSections() {
        super.createSections();

        // Order matters: padding is added after the boxes, so it sits below them.
        setSection(new BoxesSection());
        setSection(new BottomPaddingSection());
    }

    @Override
    public AbstractRecyclerAdapter initAdapter() {
        BoxesAdapter boxesAdapter = new BoxesAdapter(getMRealm());
        // The view is captured now through a method reference, so row clicks call showAddEdit on
        // this same view. Message clicks use the inherited handler.
        boxesAdapter.setListeners(getView()::showAddEdit, getMOnMessageClick());
        return boxesAdapter;
    }

    /**
     * Reloads whatever the request or result code is, including a cancelled edit.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Local mode attaches no Realm listeners, so the lists are reloaded when the list screen returns.
        reload();
    }

    @Override
    public void onActionClick() {
        getView().showAddEdit();
    }

    @Override
    public void onActionClick(DraggyFabData draggyFabData) {
        getView().showAddEdit(draggyFabData);
    }

    @Override
    public String initEmptyStateMessage() {
        return null;
    }
}
