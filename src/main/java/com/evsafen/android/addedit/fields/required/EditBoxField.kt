/*
 * Edits a box entity's name and shows a marker group while that box is the default. setData is
 * meant to run before onCreateView, because building the view reads the entity's name and default
 * flag and hooks a text listener that writes the trimmed name back into the entity. onViewCreated
 * then applies the focus choice made in setData. refresh reapplies the default marker and a bold
 * typeface.
 */
package com.evsafen.android.addedit.fields.required

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.Group
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.IField
import com.evsafen.android.extensions.onTextChanged
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.widgets.AdvancedEditText

@Suppress("NAME_SHADOWING")
class EditBoxField : IField {

    private var mContext: Context? = null
    private var mBoxEntity: BoxEntity? = null
    private var mEditName: AdvancedEditText? = null
    private var mDefaultBox: Group? = null

    /**
     * Set in setData, and decides in onViewCreated whether the name editor takes focus.
     */
    private var mSetFocus: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        mContext = root.context
        val v = inflater.inflate(R.layout.layout_edit_box, root, false)
        mDefaultBox = v.findViewById(R.id.defaultBoxGroup)

        mEditName = v.findViewById(R.id.editName)


        mDefaultBox?.visibility = if (mBoxEntity?.isDefault == true) View.VISIBLE else View.GONE

        // Strips characters with codes up to the space character from both ends, so typing "  Home
        // " stores "Home" in the entity.
        mEditName?.onTextChanged { text ->
            mBoxEntity?.name = text.trim { it <= ' ' }
        }

        mEditName?.setText(mBoxEntity?.name)

        return v
    }

    override fun onViewCreated(view: View) {
        if (mSetFocus)
            focus()
        // Passes the inverse of the focus flag, so this call gets true exactly when focus was not
        // requested.
        mEditName?.setKeyboardShown(!mSetFocus)
    }

    override fun refresh() {
        val isDefault = mBoxEntity?.isDefault == true
        mDefaultBox?.visibility = if (isDefault) View.VISIBLE else View.GONE
        mEditName?.setTypeface(null, if (isDefault) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Returns this field through apply, so the call can be chained right after construction.
     */
    fun setData(boxEntity: BoxEntity, setFocus: Boolean)
        = apply {
            mBoxEntity = boxEntity
            mSetFocus = setFocus
        }

    /**
     * Asks the input method to show the soft keyboard only when the focus request succeeds.
     */
    fun focus() {
        mEditName?.let {
            if (it.requestFocus()) {
                (mContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
