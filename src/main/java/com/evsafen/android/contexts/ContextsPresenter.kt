/*
 * Drives the screen that lists contexts. It builds a ContextsAdapter over the presenter's Realm
 * and adds the screen's sections in display order. It also sends action clicks to the add/edit
 * screen. When that screen returns a result, the matching adapter item is patched and then the
 * list is reloaded.
 */
package com.evsafen.android.contexts

import android.content.Intent

import com.evsafen.android.AbstractRecyclerAdapter
import com.evsafen.android.R
import com.evsafen.android.dnd.DraggyFabData
import com.evsafen.android.extensions.getResString
import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.sections.BottomPaddingSection
import com.evsafen.android.sections.ContextsSection
import com.evsafen.android.utils.Post

class ContextsPresenter(view: IContextsView) : FragmentPresenter<IContextsView>(view) {
    override val tag: String
            = ContextsPresenter::class.java.simpleName

    override fun initEmptyStateMessage(): String = getResString(R.string.warning_text_empty_state_contexts)

    override fun initAdapter(): AbstractRecyclerAdapter {
        // mRealm must already be set when the adapter is built; the !! throws otherwise.
        val adapter = ContextsAdapter(mRealm!!)
        // The second callback opens the add/edit screen for the given id; the third reloads the
        // list.
        adapter.setListeners(mOnMessageClick, {id ->
            view.showAddEdit(id)
        }, {
            reload()
        })
        return adapter
    }

    override fun onCreate() {
        super.onCreate()
        view.apply {
            setActionVisible(true)
            setTitle(getResString(R.string.info_title_manage_contexts))
        }
    }

    override fun createSections() {
        super.createSections()
        // Sections go in this order: empty-state message, contexts, then bottom padding.
        setSection(createEmptyStateSection())
        setSection(ContextsSection())
        setSection(BottomPaddingSection())
    }

    override fun onActionClick() {
        onActionClick(null)
    }

    override fun onActionClick(data: DraggyFabData?) {
        view.showAddEdit(data)
    }

    override fun onResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only request code 1 with a non-null intent is read; an updateType of 100 also calls
        // Post.newContext before the item update.
        if (requestCode == 1) intent?.let {
            val id = it.getStringExtra("id")
            val updateType = it.getIntExtra("updateType", 0)
            if (updateType == 100) {
                Post.newContext(id)
            }
            mAdapter.updateItem(id, updateType)
        }
        // Runs for every result, whatever the request code or intent.
        reload()
    }
}
