/*
 * Base for RecyclerView adapters driven by a FragmentPresenter. Besides clear and updateItem,
 * subclasses take a presenter, a Realm and sections, and refresh their list.
 */
package com.evsafen.android;

import androidx.recyclerview.widget.RecyclerView;

import com.evsafen.android.presenter.FragmentPresenter;
import com.evsafen.android.sections.ISection;

import io.realm.Realm;

public abstract class AbstractRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ITuskarrFragmentAdapter {

    public abstract void updateList();
    public abstract void setPresenter(FragmentPresenter presenter);
    public abstract void updateAll();
    public abstract void setRealm(Realm mRealm);
    public abstract void insertSection(ISection section);

}
