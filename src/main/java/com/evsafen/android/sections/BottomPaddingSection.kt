/*
 * Supplies one BottomPaddingElement, bound to this section, as its only top-level item.
 */
package com.evsafen.android.sections

import com.evsafen.android.models.list.BottomPaddingElement

class BottomPaddingSection : BaseSection() {

    override fun calculateItems(): HighLevelElementsList {
        val element = BottomPaddingElement()
        element.setSection(this)
        return listOf(element).toHighLevelList()
    }
}
