/*
 * Shows tasks grouped by context, with a drop-down popup under the app bar title for choosing
 * which context to load. createAppBarMenu inflates that popup and keeps its container in
 * mAppBarMenuLayout. addMenuItem then appends one clickable row per ContextElement to that
 * container. A row click passes the hash code of the context id to the presenter's
 * reloadTasksByContext and closes the popup. The app bar also gets a star button that forwards
 * presses to the presenter. After the view exists, a DragCallback wired through ItemTouchHelper
 * enables dragging in the list. showAddEdit opens TaskAEActivity with request code 1, either to
 * edit an existing task or to create one.
 */
package com.evsafen.android.tasks.fragments

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import com.evsafen.android.AbstractFragment
import com.evsafen.android.IDragAdapter
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.addedit.TaskAEActivity
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.getResDimenPixelSize
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.permissions.IPermissionManager
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.tasks.ByContextPresenter
import com.evsafen.android.tasks.IByContextView
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.DragCallback
import com.evsafen.android.widgets.actionbar.MlActionBarButton

class ByContextFragment : AbstractFragment<ByContextPresenter>(), IByContextView {

	override fun getLayout(): Int = R.layout.activity_list
	/**
	 * A new PermissionManager is built on every read, and the value is null while the fragment has
	 * no activity.
	 */
	override val permissionManager: IPermissionManager? get() = activity?.let { PermissionManager(it) }

	/**
	 * Set by createAppBarMenu to the popup's container; addMenuItem appends rows here and silently
	 * adds nothing while it is null.
	 */
	@JvmField
	var mAppBarMenuLayout: LinearLayout? = null
	@JvmField
	var mAppBarMenu: PopupWindow? = null

	override fun getPresenter(): ByContextPresenter = ByContextPresenter(this)

	override fun onCreate(view: View) {
		// The title click and showAppBarMenu both read this field through ?., so they do nothing
		// if it was never built.
		mAppBarMenu = createAppBarMenu()
		with(mAppBar) {
			setOnTitleClick { mAppBarMenu?.showAsDropDown(it) }
			// The button starts with enabled = false and pairs a filled and a void star icon with
			// the matching info texts.
			initButtons(MlActionBarButton.Data(
					enabled = false,
					canSwitch = true,
					enabledIcon = R.drawable.ic_star_filled,
					disabledIcon = R.drawable.ic_star_void,
					enabledInfoText = R.string.info_title_show_all_tasks,
					disabledInfoText = R.string.info_title_show_starred_tasks
			) {
				mPresenter.onStarClick()
			})
			setTriangle(true)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val adapter = recyclerView.adapter

		// The safe cast gives null when the adapter does not implement IDragAdapter, and
		// DragCallback receives that null.
		val callback = DragCallback(adapter as? IDragAdapter, recyclerView)
		val helper = ItemTouchHelper(callback)
		helper.attachToRecyclerView(recyclerView)
		// The same callback instance attached to the ItemTouchHelper is handed to setCallback.
		setCallback(callback)
	}

	fun createAppBarMenu(): PopupWindow {
		// Inflated with no parent; with no activity the layout is null, the popup gets no content
		// and mAppBarMenuLayout keeps its previous value.
		val menuLayout = activity?.let { it.layoutInflater?.inflate(R.layout.popup_by_context_app_bar_menu, null) }
				?.also { mAppBarMenuLayout = it.findViewById(R.id.layout) }

		return PopupWindow(menuLayout).apply {
			contentView = menuLayout
			width = ViewGroup.LayoutParams.WRAP_CONTENT
			height = ViewGroup.LayoutParams.WRAP_CONTENT
			// Focusable plus outside-touchable means a tap outside the popup dismisses it.
			isFocusable = true
			isOutsideTouchable = true

			// popup elevation is only available from API 21
			if (Build.VERSION.SDK_INT >= 21) {
				elevation = getResDimen(R.dimen.popup_elevation)
			}
		}
	}

	override fun showAppBarMenu() {
		mAppBarMenu?.showAsDropDown(mAppBar.getTitleView())
	}

	override fun setMenuItem(id: String?) {
		(activity as? MainActivity)?.setMenuItem(id)
	}

	override fun addMenuItem(contextElement: ContextElement) {
		val menuItem = TextView(context)
		menuItem.text = contextElement.name
		// The one-argument setTextAppearance exists only from API 23; older devices need the
		// overload that takes a Context.
		if (Build.VERSION.SDK_INT >= 23) {
			menuItem.setTextAppearance(R.style.Overview_PathDropdown)
		} else {
			menuItem.setTextAppearance(
					menuItem.context,
					R.style.Overview_PathDropdown
			)
		}
		val layoutPadding = getResDimenPixelSize(R.dimen.layout_padding)
		val topBottomPadding = getResDimenPixelSize(R.dimen.overview_top_bottom_padding)
		menuItem.setPadding(
				layoutPadding,
				topBottomPadding,
				layoutPadding,
				topBottomPadding)

		menuItem.setOnClickListener {
			// Only the hash code of the context id reaches the presenter, not the id string
			// itself.
			mPresenter.reloadTasksByContext(contextElement.id().hashCode())
			mAppBarMenu?.dismiss()
		}
		// Rows are appended in call order, so calling this twice for one element shows two
		// identical rows.
		mAppBarMenuLayout?.addView(menuItem)
	}

	/**
	 * Edits an existing task: the keyboard stays hidden and the result comes back under request
	 * code 1.
	 */
	override fun showAddEdit(id: String, isVirtual: Boolean, contextId: String, hasHiddenChildren: Boolean) {
		ActivityNavigator.forFragment(this, TaskAEActivity::class.java).apply {
			setParameter("isVirtual", isVirtual)
			setParameter("id", id)
			setParameter("contextId", contextId)
			setParameter("ShowKeyboard", false)
			setParameter("hasHiddenChildren", hasHiddenChildren)
			show(1)
		}
	}

	/**
	 * Creates a task at position under boxId, with parentId possibly null; the keyboard is shown
	 * and the presenter's current isStarred value is passed as Starred.
	 */
	override fun showAddEdit(boxId: String, parentId: String?, contextId: String, position: Int) {
		ActivityNavigator.forFragment(this, TaskAEActivity::class.java).apply {
			setParameter("boxId", boxId)
			setParameter("parentId", parentId)
			setParameter("contextId", contextId)
			setParameter("position", position)
			setParameter("ShowKeyboard", true)
			setParameter("Starred", mPresenter.isStarred)
			show(1)
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
