/*
 * Shows one social sign-in provider as a tappable profile row, with its label, icon and starting
 * state read from XML attributes. The state picks both the text and which flow a tap starts, and
 * setting it refreshes the text. A tap either confirms a disconnect or, after an optional warning,
 * a connect, then calls onClick. The account feeds two guards: whether that warning appears and
 * whether disconnect is blocked.
 */
package com.evsafen.android.widgets.profile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.extensions.withTypedArray
import com.evsafen.android.widgets.dialogs.alert
import com.evsafen.android.widgets.dialogs.dialog
import com.evsafen.android.widgets.dialogs.showAssociationWarningDialog
import com.evsafen.network.domain.Account

import kotlinx.android.synthetic.main.view_profile_social.view.*

class SocialView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var account: Account? = null

    var state = State.CONNECT
        set(value) {
            field = value
            updateText()
        }

    // Both click handlers ignore the returned Boolean.
    var onClick: suspend (State) -> Boolean = { false }

    // Fills the format placeholders in every label and dialog; empty when the attribute is absent.
    var provider = ""

    fun updateText() {
        connectText.text =
            when (state) {
                State.CONNECT -> String.format(
                    getResString(R.string.info_text_social_disconnect),
                    provider
                )
                State.DISCONNECT -> String.format(
                    getResString(R.string.info_text_social_connect),
                    provider
                )
            }
    }

    init {
        // Must run first, because the state assignment below writes connectText and the icon line
        // writes iconView.
        inflateLayout(R.layout.view_profile_social)

        withTypedArray(attrs, R.styleable.SocialView) {
            provider = getString(R.styleable.SocialView_social) ?: ""
            // Provider is read on the line above so the text refreshed by this setter already has
            // the name. A missing or unknown code falls back to CONNECT.
            state = State.fromCode(getInt(R.styleable.SocialView_state, 0))
            iconView.setImageDrawable(getDrawable(R.styleable.SocialView_icon))
        }

        root.setOnClickCoroutine {
            // In CONNECT state the view offers to disconnect, and vice versa
            when (state) {
                State.CONNECT -> onDisconnectClick()
                State.DISCONNECT -> onConnectClick()
            }
        }
    }

    suspend fun onConnectClick() {
        // If the warning is shown and declined, onClick is never called.
        if (needToShowAssociationWarning &&
            !showAssociationWarningDialog(
                context,
                R.string.info_text_association_warning_social
            )
        ) {
            return
        }
        onClick(State.CONNECT)
    }

    private val needToShowAssociationWarning: Boolean
        get() = account?.appleId?.let {
            account?.isAppleAnonymized ?: false
        } ?: false

    suspend fun onDisconnectClick() {
        if (disconnectForbidden) {
            alert(context, R.string.info_text_forbidden_social_disconnet)
            return
        }
        if (!dialog(
                context,
                String.format(
                    getResString(R.string.info_text_social_disconnect_confirm),
                    provider,
                    provider
                ),
                R.string.info_text_disconnect,
                R.string.info_action_cancel
            )
        ) {
            return
        }
        onClick(State.DISCONNECT)
    }

    private val disconnectForbidden: Boolean
        get() = account?.let {
            // Blocks disconnect only when exactly one provider is linked and there is no email.
            // For example, Apple only with a null email counts 1 and is blocked, while Google plus
            // Apple counts 2 and is allowed. A null account never blocks.
            listOf(
                it.isGoogle,
                it.facebookId != null,
                it.appleId != null
            ).count { profile -> profile } == 1 && it.email == null
        } ?: false

    enum class State(val code: Int) {
        CONNECT(0), DISCONNECT(1);

        companion object {
            /**
             * Any code other than 0 or 1 maps to CONNECT.
             */
            fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: CONNECT

            fun fromBoolean(boolean: Boolean) = if (boolean) CONNECT else DISCONNECT
        }
    }
}
