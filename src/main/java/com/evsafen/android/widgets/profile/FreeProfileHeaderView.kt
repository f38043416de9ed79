/*
 * Header for a free account, made of an info message with an inline link and an upgrade button.
 * The two setters only attach caller callbacks to inflated children; each call replaces the
 * previous text or listener.
 */
package com.evsafen.android.widgets.profile

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.utils.Utils

class FreeProfileHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflateLayout(R.layout.view_free_profile_header)
    }

    fun setOnLinkClick( block: () -> Unit) {
        findViewById<TextView>(R.id.textFreeLink).apply {
            // Characters 16..46 of the message are made clickable
            text = Utils.getLink(
                getResString(R.string.info_text_using_free_account),
                16,
                46,
                View.OnClickListener { block() }
            )

            // Without this movement method, taps on the link part of the text would not reach the
            // callback.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    fun setOnUpgradeButtonClick( block: () -> Unit) {
        // The button's click just forwards to the caller's lambda, so the header itself decides
        // nothing about upgrading.
        findViewById<AppCompatButton>(R.id.buttonUpgradeToPro) .setOnClickListener {
            block()
        }
    }
}
