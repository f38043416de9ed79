package com.evsafen.android.models

enum class SortingOrder {
    /**
     * Order used when sorting the task list.
     */
    RECENT_UP, // Last added tasks are on top
    CHRONOLOGICAL // Nearest reminders are on top
}
