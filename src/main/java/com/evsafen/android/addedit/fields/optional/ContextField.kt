/*
 * Shows an optional field for picking contexts (ContextEntity rows read from Realm) and for
 * turning a reminder on or off for them. setData and setOnChangeListener configure the field
 * before its view exists. onViewCreated then binds the views and renders the current selection,
 * and in mode 0 it opens the selection dialog straight away. Confirming the dialog builds a
 * RealmList, hands it to the listener and redraws the text as underlined "@name & @name" link
 * text. Whether the reminder line is shown follows whether any context is selected, and every
 * reminder change is reported through onSetReminderType.
 */
package com.evsafen.android.addedit.fields.optional

import android.app.Activity
import android.content.DialogInterface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.Utils

import io.realm.Realm
import io.realm.RealmList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

class ContextField(private val mRealm: Realm) : OptionalFieldContainer(), KoinComponent {

    private var mActivity: Activity? = null
    private var mContexts: MutableList<ContextEntity>? = null
    private var mTextContexts: TextView? = null
    private var mReminderIcon: AppCompatImageView? = null
    private var mReminderHitZone: FrameLayout? = null

    private val settings: IMainSettings by inject()

    /**
     * The initializer reads the injected settings during construction. The setter turns NOT_SET
     * into the default reminder, so assignments store NOT_SET only if the default itself is
     * NOT_SET.
     */
    private var mReminderType: ReminderType = settings.defaultReminder
        set(value) {
            field = if (value == ReminderType.NOT_SET)
                settings.defaultReminder
            else value
        }
    /**
     * Marks that the field already had contexts when it was configured. The dialog treats a field
     * without this flag as newly created and deletes it if it is left empty.
     */
    private var mPresent = false
    private var mOnChangeListener: OnChangeListener? = null

    // 0 - new field, the selection dialog opens as soon as its view is created
    private var mMode = 0

    override fun onShowOverflowMenu(popupMenu: PopupMenu) {
    }

    override val mainIcon: Int
        get() = R.drawable.ic_context_field

    override val overflowMenu: Int?
        get() = R.menu.menu_element_simple

    override fun onContentClick() {
        onTextContextsClick()
    }

    /**
     * Opens the dialog only while nothing is selected. Once contexts exist, the ClickableSpan set
     * in setContexts reopens it instead.
     */
    fun onTextContextsClick() {
        if (!hasSelectedItems()) showDialog()
    }

    fun onTextReminderClick() {
        val activity: Activity = mActivity ?: return

        CoroutineScope(Dispatchers.Main).launch {
            // Toggles the reminder. NOT_SET or NO_REMINDER becomes NOTIFICATION, gated on the
            // notification permission result. NOTIFICATION becomes NO_REMINDER and needs no
            // permission.
            val (reminderType, isPermitted) = when (mReminderType) {
                ReminderType.NOT_SET, ReminderType.NO_REMINDER -> {
                    val permissionManager = PermissionManager(activity)
                    ReminderType.NOTIFICATION to permissionManager.permissionGateway(
                        setOf(CrossPlatformPermission.NOTIFICATIONS),
                        getResString(R.string.info_action_reminders_notification_permission_intro),
                        getResString(R.string.info_action_reminders_notification_permission_not_now))
                }
                ReminderType.NOTIFICATION -> ReminderType.NO_REMINDER to true
            }

            // If permission is refused, the stored type, the listener and the icon all stay as
            // they were.
            if (isPermitted) {
                mReminderType = reminderType
                mOnChangeListener?.onSetReminderType(reminderType)
                updateReminders(reminderType)
            }
        }
    }

    private fun updateReminders(reminderType: ReminderType = mReminderType) {
        if (hasSelectedItems())
            showReminderLine(reminderType)
        else
            hideReminderLine()
    }

    private fun hideReminderLine() {
        mReminderIcon?.visibility = View.GONE
        // While the reminder line is hidden, the hit zone opens context selection instead of
        // toggling the reminder.
        mReminderHitZone?.setOnClickListener { onTextContextsClick() }
        // Only the listener is told NOT_SET. mReminderType keeps its value, so selecting contexts
        // again restores the earlier reminder choice.
        mOnChangeListener?.onSetReminderType(ReminderType.NOT_SET)
    }

    private fun showReminderLine(reminderType: ReminderType) {
        // This goes through the setter, so NOT_SET is replaced by the default before the icon is
        // picked from the stored value.
        mReminderType = reminderType
        mReminderIcon?.visibility = View.VISIBLE
        mReminderHitZone?.setOnClickListener { onTextReminderClick() }
        mOnChangeListener?.onSetReminderType(mReminderType)

        when (mReminderType) {
            ReminderType.NOT_SET, ReminderType.NO_REMINDER ->
                mReminderIcon?.setImageResource(R.drawable.ic_reminder_off)
            else ->
                mReminderIcon?.setImageResource(R.drawable.ic_reminder_on)
        }
    }

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View =
            inflater.inflate(R.layout.layout_context, root, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        mTextContexts = view.findViewById(R.id.textContexts)
        mReminderIcon = view.findViewById(R.id.imageReminder)
        mReminderHitZone = view.findViewById(R.id.frameReminder)

        mTextContexts?.setOnClickListener { onTextContextsClick() }
        mReminderHitZone?.setOnClickListener { onTextReminderClick() }

        // setStartLink draws the placeholder first. setContexts replaces it when contexts exist,
        // and both refresh the reminder line.
        setStartLink()
        setContexts()
        if (mMode == 0) showDialog()
    }

    override fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener =
            PopupMenu.OnMenuItemClickListener { menuItem: MenuItem ->
                if (menuItem.itemId == R.id.menu_element_delete) {
                    delete()
                }
                // Returning false leaves the menu event unconsumed, even after a delete.
                false
            }

    override fun delete() {
        super.delete()
        if (mOnChangeListener != null) mOnChangeListener!!.onDelete()
    }

    fun setData(mActivity: Activity?, list: List<ContextEntity>?,
                reminderType: ReminderType, mPresent: Boolean, mMode: Int): ContextField {
        this.mActivity = mActivity
        mReminderType = reminderType
        this.mMode = mMode
        // Copies the list so later dialog results can replace it; a null list becomes empty.
        mContexts = list?.toMutableList() ?: ArrayList()
        // mPresent is taken only for a non-empty list; otherwise it keeps its previous value,
        // false on a new instance.
        if (mContexts?.isNotEmpty() == true) this.mPresent = mPresent
        return this
    }

    data class ContextBox(internal var contextEntity: ContextEntity, internal var checked: Boolean)

    private fun showDialog() {
        val context = mContext?.get() ?: return
        /**
         * With no contexts stored, only an alert is shown; the field is not deleted, even in mode
         * 0.
         */
        if (!DataStorage.isContextsExists(mRealm)) {
            Utils.alert(context, R.string.warning_message_no_contexts)
            return
        }

        val allContexts = DataStorage.getAllContexts(mRealm)
        val checkedItems = BooleanArray(allContexts.size)
        val dataList = ArrayList<ContextBox>()
        val itemList = ArrayList<String>()

        allContexts.forEachIndexed { i, item ->
            checkedItems[i] = mContexts?.any { it.id() == item.id() } ?: false
            dataList.add(ContextBox(item, checkedItems[i]))
            itemList.add("@${item.name}")
        }

        /**
         * The dialog updates checkedItems in place as the user toggles items, so this copy keeps
         * the state from when the dialog opened.
         */
        val oldCheckedItems = checkedItems.copyOf()

        /**
         * Captured once per dialog, so a later change to mPresent does not affect this dialog's
         * delete decisions.
         */
        val isFieldCreated = !mPresent

        val builder = AlertDialog.Builder(context).apply {
            setTitle(R.string.info_action_header_select_contexts)
            setMultiChoiceItems(itemList.toTypedArray(), checkedItems) { _: DialogInterface, i, b -> dataList[i].checked = b }
            setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                if (checkedItems.none { it } && oldCheckedItems.none { it } && mMode == 0) {
                    if (isFieldCreated) {
                        delete()
                    }
                    return@setPositiveButton
                }

                // Any other confirmation, including clearing a previous selection, builds a list
                // in the order of getAllContexts. An empty list makes setContexts fall back to the
                // start link.
                val list = RealmList<ContextEntity>()
                dataList.filter { it.checked }.forEach { list.add(it.contextEntity) }
                if (mOnChangeListener != null) mOnChangeListener!!.onSet(list)
                mContexts = list
                setContexts()
            }
            // Cancel removes a new field that still has no selection; an existing field is kept
            // unchanged.
            setNegativeButton(android.R.string.cancel) { _: DialogInterface?, _: Int ->
                if (!hasSelectedItems() && isFieldCreated) {
                    delete()
                }
            }
            // Runs on every dismissal, including after either button and on a back press or an
            // outside tap.
            setOnDismissListener {
                if (!hasSelectedItems()
                        && oldCheckedItems.none { it }
                        && isFieldCreated) delete()
            }
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun setOnChangeListener(listener: OnChangeListener): ContextField {
        mOnChangeListener = listener
        return this
    }

    private fun setStartLink() {
        val textContext = SpannableString(getResString(R.string.info_action_add_contexts))
        textContext.setSpan(UnderlineSpan(), 0, textContext.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        mTextContexts?.text = textContext
        mTextContexts?.setTextColor(getResColor(R.color.basicLink))
        updateReminders()
    }

    /**
     * A selection exists only when mContexts is non-null and non-empty.
     */
    private fun hasSelectedItems(): Boolean = (mContexts?.size ?: 0) > 0

    private fun setContexts() {
        if (!hasSelectedItems()) {
            setStartLink()
            return
        }

        val span = SpannableStringBuilder()

        mContexts?.let { list ->
            list.forEach {
                span.append(Utils.getUnderline("@${it.name}"))
                // Example: for contexts named a and b the text becomes "@a & @b". The check uses
                // equality with the last element, so an earlier element equal to the last gets no
                // separator.
                if (it != list.lastOrNull())
                    span.append(Utils.getUnderline(" & "))
            }
        }

        // One span covers the whole text, so a tap anywhere on it reopens the dialog.
        span.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                showDialog()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = getResColor(R.color.basicLink)
            }
        }, 0, span.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        val spanContext = SpannableStringBuilder("")
        spanContext.append(span)
        mTextContexts?.text = spanContext
        mTextContexts?.setTextColor(getResColor(R.color.basicLink))
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        mTextContexts?.movementMethod = LinkMovementMethod.getInstance()
        updateReminders()
    }

    /**
     * Callbacks for the owner: onDelete after removal, onSet with the confirmed selection, and
     * onSetReminderType whenever the reminder line is shown, hidden or toggled.
     */
    interface OnChangeListener {
        fun onDelete()
        fun onSet(contextEntities: List<ContextEntity>)
        fun onSetReminderType(reminderType: ReminderType)
    }

}
