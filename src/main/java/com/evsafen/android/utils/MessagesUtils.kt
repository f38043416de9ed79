/*
 * Persists message state in the private "messages" SharedPreferences: the kind of the last sign-in
 * and, per message type, the time it was closed. The sign-in type is stored as its id, and closing
 * times are stored as longs keyed by the type's string form. Writes use apply, so they are queued
 * rather than written synchronously.
 */
package com.evsafen.android.utils

import android.content.SharedPreferences

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.getPrivateSharedPreferences
import com.evsafen.android.models.list.MessageElement

object MessagesUtils : IMessagesInfoStorage {
    val storage: SharedPreferences
        get() = getPrivateSharedPreferences("messages")

    override val signInType: SignInType
        get() {
            // Stored under the class's simple name. The default 0 maps to NULL, and an id with no
            // matching constant also falls back to NULL.
            val ordinal = storage.getInt(SignInType::class.java.simpleName, 0)
            for (type in SignInType.values()) {
                if (type.id == ordinal) {
                    return type
                }
            }
            return SignInType.NULL
        }

    override fun setSignInType(type: SignInType) {
        val editor = storage.edit()
        editor.putInt(
            SignInType::class.java.simpleName,
            type.id
        )
        editor.apply()
    }

    override fun setClosingTime(type: MessageElement.Type, time: MlDateTime) {
        val editor = storage.edit()
        editor.putLong(type.toString(), time.timeStamp)
        editor.apply()
    }

    override fun getClosingTime(type: MessageElement.Type): MlDateTime {
        // A type that was never closed reads back as time 0.
        return MlDateTime(storage.getLong(type.toString(), 0))
    }

    /**
     * Resets only these five types. Closing times of other types are kept.
     */
    override fun clearMessagesDates() {
        val editor = storage.edit()
        val iterator: Iterator<MessageElement.Type> = listOf(
            MessageElement.Type.NOT_SIGNED_IN,
            MessageElement.Type.COMPLETED_APPROACH,
            MessageElement.Type.UPGRADE_TO_PRO,
            MessageElement.Type.CONTEXT_APPROACH,
            MessageElement.Type.RECURRING_APPROACH
        ).iterator()

        while (iterator.hasNext()) {
            editor.putLong(iterator.next().toString(), 0)
        }
        editor.apply()
    }
}
