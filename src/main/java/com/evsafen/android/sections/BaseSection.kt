/*
 * Shared base for list sections. It lazily builds a tree of top-level elements with calculateItems
 * and keeps a flattened copy of that tree beside it. It tells a registered ISectionListener when
 * the list changes. Assigning mCache always rebuilds mCacheFlat, so reload drops both caches by
 * nulling mCache, and updateList rebuilds them before calling onChangeList. Swipes only close the
 * layout. linkElements moves a child under a new parent.
 */
package com.evsafen.android.sections

import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.IListElement
import com.evsafen.android.utils.IMainSettings
import com.evsafen.network.ISignInStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseSection : ISection, KoinComponent {

    val signInStorage: ISignInStorage by inject()
    val settings : IMainSettings by inject()

    // Keeps the flattened cache in sync with the high level cache
    var mCache: HighLevelElementsList? = null
        set(value) {
            field = value
            // A null mCache leaves mCacheFlat null; otherwise mCacheFlat is a mutable copy of
            // toFullList, so a parent with two children gives three entries.
            mCacheFlat = field?.toFullList()?.toMutableList()
        }

    var mCacheFlat : MutableList<AbstractListElement>? = null
        private set

    var mChangeListener: ISectionListener? = null
        private set

    abstract fun calculateItems(): BaseSection.HighLevelElementsList

    open val highLevelItems: BaseSection.HighLevelElementsList get() {
        // calculateItems runs only while mCache is null, and storing its result through the setter
        // also fills mCacheFlat.
        if (mCache == null) {
            mCache = calculateItems()
        }
        return mCache!!
    }

    override val items: List<AbstractListElement> get() {
        return mCacheFlat ?: highLevelItems.toFullList()
    }

    override fun isEmpty(): Boolean {
        // FabPlaceHolderElement entries don't count, so a list holding only placeholders reports
        // empty.
        return items.filterNot { it is FabPlaceHolderElement }.isEmpty()
    }

    open fun findItemById(id: String): AbstractListElement? {
        // Searches only the flat cache and skips invalid elements; returns null until the cache
        // has been built.
        return mCacheFlat?.find { it.isValid() && it.id() == id }
    }

    override fun clear() {
        // Empties both lists but leaves them non-null, so highLevelItems won't call calculateItems
        // again until reload nulls mCache.
        mCache?.clear()
        mCacheFlat?.clear()
    }

    override fun reload(notifyChange: Boolean) {
        // The setter also nulls mCacheFlat, forcing a fresh calculateItems on next access.
        mCache = null
        if (notifyChange) {
            updateList()
        }
    }

    override fun reload(element: AbstractListElement, notifyChange: Boolean) {
        reload(notifyChange)
    }

    fun updateList() {
        mChangeListener?.run {
            // Caches are rebuilt and onChangeList called only when a listener is set; without one
            // nothing is recomputed.
            if (mCacheFlat == null) {
                mCache = highLevelItems
            }
            onChangeList()
        }
    }

    override fun onRightSwipe(element: IListElement, layout: SwipeLayout) {
        layout.close()
    }

    override fun onLeftSwipe(element: IListElement, layout: SwipeLayout) {
        layout.close()
    }

    override fun setListener(listener: ISectionListener) {
        mChangeListener = listener
    }

    override fun onSelectedChanged(element: AbstractListElement, position: Int) {}

    class HighLevelElementsList(val elementFilter: (AbstractListElement) -> Boolean = { true }) : ArrayList<AbstractListElement>() {

        fun toFullList(): List<AbstractListElement> {
            // Each element comes before its descendants; elementFilter runs after flattening, so
            // children of a filtered-out parent can still appear.
            return this.map { toListWithChildren(it) }.flatten().filter(elementFilter).toList()
        }

        fun toListWithChildren(element: AbstractListElement): List<AbstractListElement> {
            return listOf(listOf(element), element.getChildren()
                    .map { toListWithChildren(it) }.flatten()).flatten()
        }
    }

    open fun <T : ISection> getSection(clazz: Class<T>): T? {
        return mChangeListener?.getSection(clazz)
    }

    internal fun linkElements(parent: AbstractListElement, child: AbstractListElement) {
        // Already linked both ways: skip, so the child isn't removed and added again.
        if (parent.getAllChildren().contains(child) && child.getParent() == parent) return
        child.setSection(this)
        // Detaching from the old parent first keeps the child from being listed under two parents.
        child.getParent()?.removeChild(child)
        parent.addChild(child)
        child.setParentElement(parent)
    }

    fun List<AbstractListElement>.toHighLevelList(
         elementFilter: (AbstractListElement) -> Boolean = { true }): HighLevelElementsList {
        return HighLevelElementsList(elementFilter).apply {
            addAll(this@toHighLevelList)
        }
    }
}
