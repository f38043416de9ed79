/*
 * An optional note field for the add/edit screen that inflates a note layout, fills its EditText
 * with the note given to setData and passes whitespace-trimmed text to the registered
 * OnChangeListener on each edit. Call setData and setOnChangeListener before the view is created,
 * because onViewCreated reads the stored note and mode at that point. Mode 0 also focuses the
 * field and opens the keyboard. Choosing delete from the overflow menu runs the base delete and
 * then notifies the listener.
 */
package com.evsafen.android.addedit.fields.optional

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R
import com.evsafen.android.addedit.BaseAddEditActivity
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.extensions.onTextChanged

class NoteField : OptionalFieldContainer() {

  private var mEditNote: EditText? = null
  private var mNote: String? = null
  private var mOnChangeListener: OnChangeListener? = null
  /**
   * Only the value 0 has an effect: it makes onViewCreated call requestFocus.
   */
  private var mMode = 0

  override val mainIcon: Int
    get() = R.drawable.ic_note_field

  override val overflowMenu: Int
    get() = R.menu.menu_element_simple

  override fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener {
    return PopupMenu.OnMenuItemClickListener { item ->
      when {
        item.itemId == R.id.menu_element_delete -> delete()
      }
      // Returning true marks every clicked item as handled, not only delete.
      true
    }
  }

  override fun onContentClick() {}

  override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
    return inflater.inflate(R.layout.layout_notes, root, false)
  }

  override fun onShowOverflowMenu(popupMenu: PopupMenu) {}

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)
    mEditNote = view.findViewById(R.id.activity_addedit_note_first_add_note_edit)
    mEditNote?.onTextChanged { text ->
      mOnChangeListener?.let {
        // Drops characters at or below space from both ends. For "  hi ", startIndex stops at 2
        // and endIndex at 3, giving "hi". All-blank text gives an empty string.
        var startIndex = 0
        var endIndex = text.length - 1
        var trim = false
        while (startIndex <= endIndex) {
          val index = if (!trim) startIndex else endIndex
          val match = text[index] <= ' '
          if (!trim) {
            if (!match) {
              trim = true
            } else {
              startIndex++
            }
          } else {
            if (!match) {
              break
            }
            endIndex--
          }
        }
        it.onTextChanged(text.subSequence(startIndex, endIndex + 1).toString())
      }
    }
    mEditNote?.setText(mNote)
    if (mMode == 0) {
      requestFocus()
    }
  }

  override fun delete() {
    super.delete()
    mOnChangeListener?.onDelete()
  }

  fun setData(note: String?, mode: Int): NoteField {
    mMode = mode
    mNote = note
    return this
  }

  fun requestFocus() {
    mEditNote?.requestFocus()
    val context = mContext?.get() ?: return
    // The cast throws ClassCastException if the context is not a BaseAddEditActivity.
    val activity = context as BaseAddEditActivity<*, *>
    // Avoid toggling the keyboard in case it's already shown
    if (!activity.keyboardShown) {
      val imm = context.getSystemService(
        Context.INPUT_METHOD_SERVICE
      ) as InputMethodManager
      imm.toggleSoftInput(0, 0)
    }
  }

  interface OnChangeListener {
    fun onTextChanged(text: CharSequence)
    fun onDelete()
  }

  fun setOnChangeListener(listener: OnChangeListener): NoteField {
    mOnChangeListener = listener
    return this
  }
}
