/*
 * Runs a generic add/edit screen whose behaviour comes from a presenter. The activity builds the
 * app bar, fills a FieldRootLayout with the presenter's field boxes, and sends save, "more fields"
 * and swipe-to-close events back to the presenter. On creation it also attaches a global layout
 * listener that reads keyboard visibility from the layout height and hides the floating button
 * while the keyboard is open. Each resume redraws the fields, and close() reports a result to the
 * caller and finishes.
 */
package com.evsafen.android.addedit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.makedonsky.widget.SwipeToClose
import com.evsafen.android.R
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.extensions.getResDrawable
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.IEntity
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.actionbar.MlActionBar
import com.evsafen.android.widgets.actionbar.MlActionBarButton
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog

import kotlinx.android.synthetic.main.activity_base_add_edit.*

import timber.log.Timber

/**
 * P is the presenter bound to entity type E; subclasses supply only the two titles and may
 * override the open hooks.
 */
abstract class BaseAddEditActivity<P : BaseAddEditPresenter<E>, E : IEntity<E>> : MvpActivity<P>(), IBaseAEView {

    abstract val addTitle: String
    abstract val editTitle: String
    /**
     * Written by mKeyboardListener on every layout pass.
     */
    open var keyboardShown: Boolean = false
    /**
     * Keeps the listener from being registered twice and lets onDestroy remove it only if it was
     * added.
     */
    private var mKeyboardListenerAttached: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_base_add_edit

    /**
     * Null until the first layout pass, then kept as the reference height for the rest of this
     * instance.
     */
    private var mBaseLayoutHeight: Int? = null

    private var mKeyboardListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The first measured height is the reference; a smaller layout means the keyboard is open.
            if (mBaseLayoutHeight == null) {
                mBaseLayoutHeight = baseLayout.height
            }
            // Example: reference 1800 px, current 1100 px, so 1800 > 1100 sets keyboardShown true
            // and the fab is hidden; back at 1800 px it is shown again.
            val baseLayoutHeight = mBaseLayoutHeight ?: 0
            keyboardShown = baseLayoutHeight > baseLayout.height
            setFabVisibility(!keyboardShown)
        }
    }

    open val hasSwipeToClose: Boolean = true

    /**
     * When height is MATCH_PARENT, setScrollingEnabled on scroll_view receives false; any other
     * height, such as a fixed pixel value, receives true.
     */
    override fun changeFieldsContainerHeight(height: Int) {
        val params = fieldsContainer.layoutParams
        params.height = height
        fieldsContainer.layoutParams = params
        fieldsContainer.requestLayout()
        scroll_view.setScrollingEnabled(height != ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every step below touches views, so setup is skipped when isViewCreated is false.
        if (isViewCreated) {
            init(appBar)
            // create() runs before the first redrawFields, so the first fill reads the
            // sortedFields that the presenter holds after create.
            presenter?.create()
            redrawFields()
            fab.setOnClickListener { presenter?.done() }
            moreFields.setOnClickListener { presenter?.more() }
            attachKeyboardListeners()
            // Subclasses opt out by overriding hasSwipeToClose.
            if (hasSwipeToClose) {
                val swipeToClose = SwipeToClose.with(this)
                swipeToClose.withListener(presenter?.swipeToCloseListener)
                swipeToClose.bind()
            }
        }
    }

    /**
     * On an empty container every sorted box is added. Later calls, including the one from the
     * onResume that follows onCreate, remove the optional fields and refresh each presenter field
     * in place. They then add back only the boxes whose field is an OptionalFieldContainer, so
     * fixed fields keep their views.
     */
    override fun redrawFields() {
        if (fieldsContainer.fields.isEmpty()) {
            presenter?.sortedFields?.let {
                fill(fieldsContainer, it)
            }
        }
        else {
            fieldsContainer.removeOptionalFields()
            presenter?.fields?.let { fields ->
                fields.forEach {
                    it.field.refresh()
                }
            }
            presenter?.sortedFields?.let {
                fill(fieldsContainer, it.filter { it.field is OptionalFieldContainer })
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the view tree stops calling the listener of a destroyed activity.
        if (mKeyboardListenerAttached) {
            baseLayout.viewTreeObserver.removeOnGlobalLayoutListener(mKeyboardListener)
            mKeyboardListenerAttached = false
        }
        TuskarrApplication.instance.refWatcher?.watch(this)
        Timber.i("Finishing AddEditActivity")
    }

    override fun onResume() {
        super.onResume()
        redrawFields()
    }

    /**
     * Does nothing if the presenter or its state is null. The close icon goes through
     * onBackPressed, and the single bar button calls presenter.done(), the same action as the fab.
     */
    fun init(appBar: MlActionBar) {
        presenter?.apply {
            state?.also { state ->
                appBar.apply {
                    setHamburgerIcon(getResDrawable(R.drawable.ic_close_white_24dp))
                    onHamburgerClick = {
                        this@BaseAddEditActivity.onBackPressed()
                    }
                    title = when (state) {
                        AddEditState.ADD -> addTitle
                        AddEditState.EDIT -> editTitle
                    }

                    initButtons(MlActionBarButton.Data(
                            enabled = true,
                            canSwitch = false,
                            enabledIcon = R.drawable.ic_save_white_24dp,
                            enabledInfoText = R.string.info_text_save_changes) {
                        this@BaseAddEditActivity.presenter?.done()
                    }

                    )

                }
            }
        }
    }

    /**
     * Boxes are added in list order, so the caller's sort decides the on-screen order.
     */
    fun fill(fieldsContainer: FieldRootLayout, boxes: List<FieldRootLayout.FieldBox>) {
        boxes.forEach {
            fieldsContainer.addElement(it)
        }
    }

    /**
     * Idempotent; a second call returns early.
     */
    fun attachKeyboardListeners() {
        if (mKeyboardListenerAttached) return
        baseLayout.viewTreeObserver.addOnGlobalLayoutListener(mKeyboardListener)
        mKeyboardListenerAttached = true
    }

    override val data: Intent
        get() = intent


    override fun setChangeStarVisibility(visible: Boolean) {
        if (isViewCreated)
            appBar.setStarred(visible)
    }

    open fun setFabVisibility(visible: Boolean) {
        if (isViewCreated) {
            if (visible) {
                // Showing waits 300 ms, while hiding takes effect at once.
                Handler().postDelayed({ fab.show() }, 300)
            } else {
                fab.visibility = View.GONE
            }
        }
    }

    override fun setMoreFieldsVisibility(visible: Boolean) {
        if (isViewCreated)
            moreFields.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun close(resultCode: Int?, data: Intent?) {
        // A result is passed on only when both arguments are non-null; for example,
        // close(RESULT_OK, null) reports RESULT_CANCELED.
        if (resultCode != null && data != null) {
            setResult(resultCode, data)
        }
        else {
            setResult(Activity.RESULT_CANCELED, null)
        }
        finish()
    }

    override fun alert(message: String) {
        Utils.alert(this, message)
    }

    /**
     * Hides the fab first and asks the window to show the soft keyboard through its input mode.
     */
    override fun showKeyboard() {
        setFabVisibility(false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun showMoreMenu(menuId: Int, activeItems: BooleanArray, onItemSelected: (MenuItem) -> Boolean) {
        createPopupMenuOnView(menuId, moreFields, activeItems, onItemSelected)
    }

    /**
     * activeItems is indexed by menu position and must have at least as many entries as the
     * inflated menu has items, or the loop throws. A click returns the callback's boolean.
     */
    fun createPopupMenuOnView(
            resId: Int,
            view: View,
            activeItems: BooleanArray,
            onItemSelected: (MenuItem) -> Boolean) {
        if (isViewCreated) {
            PopupMenu(this@BaseAddEditActivity, view).apply {
                inflate(resId)
                setOnMenuItemClickListener {
                    onItemSelected(it)
                }
                menu.forEachIndexed { index, item ->
                    item.isEnabled = activeItems[index]
                }
                show()
            }
        }
    }

    /**
     * Visits items by position from 0 to size() - 1.
     */
    fun Menu.forEachIndexed(action: (Int, MenuItem) -> Unit) {
        for (i in 0.until(size())) {
            action(i, getItem(i))
        }
    }

    /**
     * Suspends until the dialog, titled with the string for resId, yields a result.
     */
    override suspend fun deletionDialog(resId: Int): CoroutineDeletionDialog.Result = CoroutineDeletionDialog(this).show(resId.getResString())

    override fun addField(field: FieldRootLayout.FieldBox) {
        if (isViewCreated) {
            fieldsContainer.addElement(field)
        }
    }

    /**
     * Each read creates a new PermissionManager.
     */
    override val permissionManager get() = PermissionManager(this)

    /**
     * Consumes every options-menu selection without acting on it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return true
    }

    /**
     * Only save and discard buttons exist; dismissing the dialog in any other way calls neither
     * callback.
     */
    override fun showCancelDialog(onDiscard: () -> Unit, onSave: () -> Unit) {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.info_title_save_changes)
            setPositiveButton(R.string.info_action_save) { dialog, which ->
                onSave()
            }
            setNegativeButton(R.string.info_action_discard) { dialog, which ->
                onDiscard()
            }
        }.create().show()
    }
}
