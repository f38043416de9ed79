package com.evsafen.android.services

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.utils.Post

/**
 * On each tick (once a minute) posts UpdateHideUntil for every task whose hide-until time has
 * passed since the previous tick, so the lists show it again.
 */
class HideUntilChecker : IChecker {

    private var lastCheck: MlDateTime = MlDateTime.now()

    override fun onTick() {
        val now = MlDateTime.now()
        val since = lastCheck
        lastCheck = now
        withRealm {
            where(TaskEntity::class.java).equalTo("hideUntilPresent", true).findAll()
                    .filter { task ->
                        val hideUntil = task.hideUntilDateTime
                        hideUntil != null && hideUntil > since && hideUntil <= now
                    }
                    .map { it.id() }
        }.forEach { Post.hideUntilTaskUpdate(it) }
    }

    class UpdateHideUntil(val taskId: String?)
}
