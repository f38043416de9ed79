package com.evsafen.android.sections

interface ISectionListener {

    /**
     * Notify observer about the tasks change.
     */
    fun onChangeList()


    /**
     * Notify observer about the view change.
     */
    fun onUpdatePresenter()

    /**
     * Get a section.
     */
    fun <V : ISection> getSection(sectionClass: Class<V>): V?
}
