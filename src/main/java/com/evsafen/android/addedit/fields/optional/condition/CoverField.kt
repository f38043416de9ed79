/*
 * Read-only field that shows how well the condition's type is supported on this platform. It fills
 * one info text from the support level and adds no click listeners.
 */
package com.evsafen.android.addedit.fields.optional.condition

import android.view.View
import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.supportedDeviceText

class CoverField(
    private val condition : Condition
) : ConditionSettingsField(R.layout.view_cover_field) {

    /**
     * This icon overrides the settings icon set by the base class.
     */
    override val mainIcon: Int = R.drawable.ic_cover_field

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Worked out once and used by both branches that are not FULL.
        val supportedDeviceText = condition.type.supportedDeviceText

       // The lookup is null-safe, so if the layout has no such view, no text is set.
       view.findViewById<TextView?>(R.id.supportedDevicesInfoTextView)?.apply {
           // The when covers all three levels. FULL clears the text, while SLAVE and NOT_SUPPORTED
           // pass supportedDeviceText into their own resource template through format.
           text = when (condition.type.platformSupportLevel) {
               Condition.PlatformSupportLevel.FULL -> ""
               Condition.PlatformSupportLevel.SLAVE -> getResString(
                       R.string.info_text_cover_slave_template
               ).format(supportedDeviceText)
               Condition.PlatformSupportLevel.NOT_SUPPORTED -> getResString(
                       R.string.info_text_cover_not_supported_template
               ).format(supportedDeviceText)
           }
       }
    }

    override fun initClickListeners() {
        /* empty */
    }
}
