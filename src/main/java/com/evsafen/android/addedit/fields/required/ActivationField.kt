/*
 * Shows whether the entity runs in manual or automatic mode as an underlined label, and flips that
 * flag when the whole row is tapped. The tap only toggles the entity and notifies the publisher.
 * The label is redrawn through refresh, which runs once the view is created and again whenever
 * onChange reaches this subscriber.
 */
package com.evsafen.android.addedit.fields.required

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.IField
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.utils.Change

class ActivationField (val entity: ContextEntity, val publisher: Change.Publisher)
    : IField, Change.Subscriber {

    /**
     * Null until onViewCreated stores the inflated view, so setText before then changes no label.
     */
    var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View
        = inflater.inflate(R.layout.view_activation, root, false)

    override fun onViewCreated(view: View) {
        // Stored before refresh so that setText can find the mode label inside this view.
        this.root = view
        refresh()
        view.setOnClickListener {
            entity.manualMode = !entity.manualMode
            publisher.changeHappened()
        }
    }

    override fun onChange() {
        refresh()
    }

    override fun refresh() {
        setText(entity.manualMode)
    }

    fun setText(manual: Boolean) {

        val text = if (manual) {
            R.string.info_action_manual
        } else {
            R.string.info_action_automatic
        }.let {
            SpannableString(getResString(it))
        }
        // The underline spans the whole chosen string, from index 0 to its length.
        text.setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        root?.findViewById<TextView>(R.id.manualMode)?.text = text
    }
}
