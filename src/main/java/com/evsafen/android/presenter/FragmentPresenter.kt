package com.evsafen.android.presenter

import android.content.Intent

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.AbstractRecyclerAdapter
import com.evsafen.android.AbstractTuskarrAdapter
import com.evsafen.android.IFragmentView
import com.evsafen.android.R
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.RealmManager
import com.evsafen.android.dnd.DraggyFabData
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.sections.EmptyStateSection
import com.evsafen.android.sections.ISection
import com.evsafen.android.sections.MessageSection
import com.evsafen.android.sections.RealmSection
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.widgets.CRecyclerView

import io.realm.Realm

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Presenter of a list screen (an AbstractFragment). It holds the screen's Realm from attach to
 * destroy, its sections (the messages on top, then what createSections adds) and the adapter that
 * shows them.
 */
abstract class FragmentPresenter<V : IFragmentView>(val view: V) : KoinComponent {

    abstract val tag: String

    /**
     * Null before onAttach and after onDestroy.
     */
    var mRealm: Realm? = null

    /**
     * Built by setAdapterParameters unless the presenter built it before (it then fills it with
     * the sections itself).
     */
    lateinit var mAdapter: AbstractRecyclerAdapter

    private val sections = mutableListOf<ISection>()

    private val messagesInfoStorage: IMessagesInfoStorage by inject()
    private val updateBlock: IUpdateBlock by inject()

    /**
     * A tap on a message opens its destination; its close button (value true) dismisses it.
     */
    val mOnMessageClick: AbstractTuskarrAdapter.OnMessageClick = object : AbstractTuskarrAdapter.OnMessageClick {
        override fun run(type: MessageElement.Type, value: Boolean) {
            if (value) {
                // The closing time is recorded before reload, so the messages section is
                // recalculated with it.
                type.onClose()
                messagesInfoStorage.setClosingTime(type, MlDateTime.now())
                reload()
            } else {
                val fragmentClass = type.destination.fragmentClass
                if (fragmentClass != null) {
                    view.showFragmentOnMainActivity(fragmentClass, R.id.nav_contexts)
                } else {
                    // A destination that yields nothing does nothing on tap.
                    type.destination.get()?.let { view.showActivity(it) }
                }
            }
        }
    }

    abstract fun initAdapter(): AbstractRecyclerAdapter

    abstract fun initEmptyStateMessage(): String

    fun createRealmInstance(): Realm = RealmManager.getInstance(tag)

    // Sections

    /**
     * Subclasses add their sections after calling this, which puts the messages first.
     */
    open fun createSections() {
        // The list is cleared so that calling this again does not add the sections twice.
        sections.clear()
        setSection(MessageSection(this))
    }

    /**
     * A RealmSection reads through the presenter's Realm.
     */
    fun setSection(section: ISection) {
        // A RealmSection added before onAttach gets no Realm until reloadRealm, so onAttach must
        // run before createSections.
        mRealm?.let { (section as? RealmSection)?.setRealm(it) }
        sections.add(section)
    }

    fun createEmptyStateSection(): EmptyStateSection = EmptyStateSection(initEmptyStateMessage())

    fun <T : ISection> getSection(sectionClass: Class<T>): T? =
        sections.firstOrNull { it.javaClass == sectionClass }?.let { sectionClass.cast(it) }

    fun <T : ISection> getSectionChecked(sectionClass: Class<T>): T =
        getSection(sectionClass) ?: throw IllegalStateException("${sectionClass.simpleName} is not in $tag.")

    fun fillAdapterWithSections(adapter: AbstractRecyclerAdapter) {
        sections.forEach { adapter.insertSection(it) }
    }

    fun reloadEmptySectionMessage() {
        // Nothing happens when the screen has no empty-state section.
        getSection(EmptyStateSection::class.java)?.message = initEmptyStateMessage()
    }

    /**
     * Recalculates every section and refreshes the list.
     */
    open fun reload() {
        sections.forEach { it.reload(false) }
        reloadEmptySectionMessage()
        // Before the adapter exists, the sections are still recalculated but no list is refreshed.
        if (::mAdapter.isInitialized) mAdapter.updateList()
    }

    // Lifecycle, called by AbstractFragment

    open fun onAttach() {
        // A second attach keeps the open instance, so the tag is opened only once until onDestroy.
        if (mRealm == null) mRealm = createRealmInstance()
    }

    open fun onCreate() {
        createSections()
    }

    /**
     * Puts the adapter on the list; while the list scrolls, updates are held back.
     */
    fun setAdapterParameters(recyclerView: CRecyclerView) {
        if (!::mAdapter.isInitialized) {
            mAdapter = initAdapter()
            fillAdapterWithSections(mAdapter)
            // the adapter's diff starts from the rows the list shows first, not from an empty list
            mAdapter.updateList()
        }
        // This is set on every call because onDestroy clears it.
        mAdapter.setPresenter(this)
        // Setting the same adapter again would make the list rebind all of its rows.
        if (recyclerView.adapter !== mAdapter) view.setAdapter(mAdapter)
        view.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // True while the list is dragged or settling, false once it is idle.
                updateBlock.scroll.rvScroll = newState != RecyclerView.SCROLL_STATE_IDLE
            }
        })
    }

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStop() {}

    open fun onDetach() {}

    /**
     * On Post.ReloadRealm (the default configuration changed on sign-in or sign-out, all instances
     * were closed): the screen's Realm is opened again and the sections and the adapter read through
     * it.
     */
    open fun reloadRealm() {
        // The old instance is closed before the new one is opened under the same tag.
        RealmManager.close(tag)
        val realm = createRealmInstance().also { mRealm = it }
        // The sections and the adapter must move to the new instance, or they keep reading the
        // closed one.
        sections.forEach { (it as? RealmSection)?.setRealm(realm) }
        if (::mAdapter.isInitialized) mAdapter.setRealm(realm)
        reload()
    }

    open fun onDestroy() {
        // The adapter keeps no reference to the presenter after destroy.
        if (::mAdapter.isInitialized) mAdapter.setPresenter(null)
        // The tag is closed only when this presenter holds a Realm, so a second onDestroy closes
        // nothing.
        mRealm?.let { RealmManager.close(tag) }
        mRealm = null
    }

    open fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onActionClick() {}

    open fun onActionClick(data: DraggyFabData?) {}

    open fun onTitleClick() {}
}
