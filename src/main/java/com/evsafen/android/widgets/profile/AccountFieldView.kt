/*
 * Shows one labelled account field, with title, value and a secret flag set from XML attributes
 * and exposed as properties. The properties store nothing themselves: each getter and setter reads
 * or writes the inflated title or value child directly, so the layout must be inflated before any
 * property is used.
 */
package com.evsafen.android.widgets.profile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.evsafen.android.R
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.withTypedArray

class AccountFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflateLayout(R.layout.view_profile_field)

        // Missing attributes give an empty title and value and secret off; these assignments run
        // the property setters, which is why inflation comes first.
        withTypedArray(attrs, R.styleable.AccountFieldView) {
            titleText = getString(R.styleable.AccountFieldView_fieldTitle) ?: ""
            value = getString(R.styleable.AccountFieldView_fieldValue) ?: ""
            secret = getBoolean(R.styleable.AccountFieldView_fieldSecret, false)
        }
    }

    var titleText: String
        get() = findViewById<AppCompatTextView>(R.id.title).text.toString()
        set(newValue) {
            val titleTextView = findViewById<TextView>(R.id.title)
            titleTextView.text = newValue
        }

    var value: String
        get() = findViewById<AppCompatTextView>(R.id.textValue).text.toString()
        set(newValue) {
            findViewById<TextView>(R.id.textValue).text = newValue
        }

    /**
     * Any non-visible state reads as secret, but the setter only ever switches between GONE and
     * VISIBLE.
     */
    var secret: Boolean
        get() = findViewById<TextView>(R.id.textValue).visibility != VISIBLE
        set(newValue) {
            findViewById<TextView>(R.id.textValue).apply {
                visibility = if (newValue) View.GONE else View.VISIBLE
            }
        }
}
