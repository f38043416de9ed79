/*
 * Abstract base for screens that list tasks by box, with a drop-down popup under the app bar title
 * for switching boxes. createAppBarMenu inflates that popup and keeps its container in
 * mAppBarMenuLayout. It also wires a fixed "overview" row that reloads all tasks. addMenuItem
 * appends one row per BoxElement, and a row click passes the hash code of the box id to
 * reloadTasksInBox. A star button on the app bar forwards presses to the presenter. After the view
 * exists, a DragCallback attached through ItemTouchHelper enables dragging in the list.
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
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.getResDimenPixelSize
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.tasks.IOverviewView
import com.evsafen.android.tasks.OverviewPresenter
import com.evsafen.android.utils.DragCallback
import com.evsafen.android.widgets.actionbar.MlActionBarButton

abstract class OverviewFragment : AbstractFragment<OverviewPresenter>(), IOverviewView {

	/**
	 * Filled by createAppBarMenu; addMenuItem adds nothing while it is null.
	 */
	@JvmField
	var mAppBarMenuLayout: LinearLayout? = null
	@JvmField
	var mAppBarMenu: PopupWindow? = null

	override fun onCreate(view: View) {
		mAppBarMenu = createAppBarMenu()
		with(mAppBar) {
			setOnTitleClick { mAppBarMenu?.showAsDropDown(it) }
			// The star button starts with enabled = false, and each press goes to the presenter's
			// onStarClick.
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

		// A non-IDragAdapter adapter becomes null here through the safe cast.
		val callback = DragCallback(adapter as? IDragAdapter, recyclerView)
		val helper = ItemTouchHelper(callback)
		helper.attachToRecyclerView(recyclerView)
		setCallback(callback)
	}

	override fun addMenuItem(boxElement: BoxElement) {
		val menuItem = TextView(context)
		menuItem.text = boxElement.name
		// Below API 23 only the Context overload of setTextAppearance exists.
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
			// The box id's hash code, not the id string, is what the presenter receives; the popup
			// closes right after.
			mPresenter.reloadTasksInBox(boxElement.id().hashCode())
			mAppBarMenu?.dismiss()
		}
		mAppBarMenuLayout?.addView(menuItem)
	}

	override fun showAppBarMenu() {
		mAppBarMenu?.showAsDropDown(mAppBar.getTitleView())
	}

	override fun setMenuItem(id: String?) {
		(activity as? MainActivity)?.setMenuItem(id)
	}

	fun createAppBarMenu(): PopupWindow {
		// Without an activity the layout is null, so the popup has no content and neither
		// mAppBarMenuLayout nor the default row is set up.
		val menuLayout = activity?.let { it.layoutInflater?.inflate(R.layout.popup_overview_app_bar_menu, null) }
				?.also { mAppBarMenuLayout = it.findViewById(R.id.layout) }

		return PopupWindow(menuLayout).apply {
			contentView = menuLayout
			width = ViewGroup.LayoutParams.WRAP_CONTENT
			height = ViewGroup.LayoutParams.WRAP_CONTENT
			isFocusable = true
			isOutsideTouchable = true

			// popup elevation is only available from API 21
			if (Build.VERSION.SDK_INT >= 21) {
				elevation = getResDimen(R.dimen.popup_elevation)
			}

			menuLayout?.let {
				// default item:
				it.findViewById<TextView>(R.id.overview)?.setOnClickListener {
					mPresenter.reloadAllTasks()
					// This dismiss belongs to the PopupWindow receiver of apply, so it closes this
					// popup after the full reload is requested.
					dismiss()
				}
			}
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
