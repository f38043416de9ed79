/*
 * Settings row showing a title fixed from the SettingsItem XML attribute and a value text that
 * callers can change; both properties read and write the inflated text views directly.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.withTypedArray

class SettingsItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var title: String?
        get() = findViewById<TextView>(R.id.titleText).text as String?
        private set(value) {
            findViewById<TextView>(R.id.titleText).text = value
        }

    var value: String?
        get() = findViewById<TextView>(R.id.valueText).text as String?
        set(value) {
            findViewById<TextView>(R.id.valueText).text = value
        }

    init {
        // Inflation must come before the attribute read, because the title setter looks up
        // titleText in the inflated layout.
        inflateLayout(R.layout.item_settings)
        withTypedArray(attrs, R.styleable.SettingsItem) {
            title = getString(R.styleable.SettingsItem_settingTitle)
        }
    }

}
