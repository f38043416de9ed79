/*
 * Settings row that inflates a layout with a title and a check box, takes the title and the
 * initial checked state from the SettingsItem XML attributes, and toggles the box when the whole
 * row is tapped.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.evsafen.android.R
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.withTypedArray

class SettingItemWithCheckBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        inflateLayout(R.layout.item_settings_checkbox)
        withTypedArray(attrs, R.styleable.SettingsItem) {
            findViewById<TextView>(R.id.titleText).text = getString(R.styleable.SettingsItem_settingTitle)
            // This runs before any listener can be attached, so the initial XML state never
            // reaches a listener.
            setChecked(getBoolean(R.styleable.SettingsItem_settingChecked, false))
        }
        findViewById<FrameLayout>(R.id.root).setOnClickListener {
            findViewById<AppCompatCheckBox>(R.id.box).apply {
                isChecked = !isChecked
            }
        }
    }

    fun setChecked(value: Boolean) {
        findViewById<AppCompatCheckBox>(R.id.box).apply {
            isChecked = value
        }
    }

    /**
     * The box holds one listener, so a new call replaces the previous one; it fires for row taps
     * and for setChecked calls that change the state.
     */
    fun setOnCheckedChangeListener(listener: (Boolean) -> Unit) {
        findViewById<AppCompatCheckBox>(R.id.box).setOnCheckedChangeListener { _, checked ->
            listener(checked)
        }
    }
}
