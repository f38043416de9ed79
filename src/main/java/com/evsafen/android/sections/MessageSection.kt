/*
 * Holds a messages builder created from the presenter, and on each calculation fills the section
 * with whatever list that builder returns.
 */
package com.evsafen.android.sections

import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.utils.MessagesBuilder

class MessageSection(presenter: FragmentPresenter<*>) : BaseSection() {
    val messagesBuilder: MessagesBuilder = MessagesBuilder.createWith(presenter)

    override fun calculateItems(): HighLevelElementsList {
        val list = HighLevelElementsList()
        list.addAll(messagesBuilder.buildList())
        return list
    }
}
