package com.evsafen.android.utils

import com.evsafen.network.IServerVariant

/**
 * The hidden debug settings; SettingsUtils.Debug is the implementation and also serves as the
 * IServerVariant.
 */
interface IDebugSettings : IServerVariant {
    var offset: Int
    var dndDelay: Int
    var isColorize: Boolean
    var showHideUntil: Boolean
    override var isDebugServer: Boolean
    var showExclusion: Boolean
    var isWunderlistImport: Boolean
    var showDebugConditions: Boolean
}
