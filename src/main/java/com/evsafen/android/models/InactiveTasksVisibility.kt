package com.evsafen.android.models

/**
 * What a task list does with tasks that are inactive (hidden or outside their contexts): leave them
 * out, or show them dimmed.
 */
enum class InactiveTasksVisibility {
    HIDE,
    /**
     * Inactive tasks stay in the list but are drawn dimmed.
     */
    SHOW_GHOSTED
}
