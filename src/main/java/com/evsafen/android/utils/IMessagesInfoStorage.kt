package com.evsafen.android.utils

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.models.list.MessageElement

/**
 * What the message banners remember: how the user signed in and when each message was closed.
 */
interface IMessagesInfoStorage {
    val signInType: SignInType
    fun setSignInType(type: SignInType)
    fun setClosingTime(type: MessageElement.Type, time: MlDateTime)
    fun getClosingTime(type: MessageElement.Type): MlDateTime
    fun clearMessagesDates()
}
