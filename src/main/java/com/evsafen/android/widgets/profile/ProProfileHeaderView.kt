/*
 * Header for a pro account: tapping anywhere on it shows a support message dialog, and its more
 * button opens a menu whose downgrade item runs a caller callback. The dialog is wired once at
 * construction, while the downgrade action exists only after setOnDowngrade is called.
 */
package com.evsafen.android.widgets.profile

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.evsafen.android.R
import com.evsafen.android.extensions.inflateLayout

class ProProfileHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflateLayout(R.layout.view_pro_profile_header)

        setOnClickListener {
            // A new dialog is built on every tap and closes only through its OK button.
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.info_text_support)
            builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    fun setOnDowngrade( block: () -> Unit) {
        findViewById<AppCompatImageView>(R.id.moreButton).setOnClickListener {
            // A fresh popup is built on each click, anchored to the more button.
            PopupMenu(context, findViewById<AppCompatImageView>(R.id.moreButton)).apply {
                inflate(R.menu.menu_profile_pro)
                // Returning true only for the downgrade item marks it handled; every other item
                // returns false and does nothing.
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.actionDowngrade -> {
                            block()
                            true
                        }
                        else -> false
                    }
                }
                show()
            }
        }
    }
}
