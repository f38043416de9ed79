/*
 * Builds an action bar from an inflated layout that holds a hamburger icon, a title, star and
 * triangle markers, a row of icon buttons and an overflow popup menu. No child view is cached:
 * every accessor and setter looks its view up by id on each call. The only state kept is the
 * buttons and menuItems lists, which are filled by initButtons and initMenu. initButtons turns
 * each MlActionBarButton.Data into a button whose taps may flip its enabled state before calling
 * its listener. initMenu shows the overflow button and routes each popup entry to its handler.
 */
package com.evsafen.android.widgets.actionbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.evsafen.android.R
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResDrawable
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.setVisible
import com.evsafen.android.extensions.withTypedArray
import com.evsafen.android.widgets.AdvancedTextView

class MlActionBar @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    init {
        // Inflation has to come first, because the attribute block below writes through setters
        // that look up child views by id.
        inflateLayout(R.layout.view_ml_action_bar)

        this.withTypedArray(attr, R.styleable.MlActionBar) {

            // A missing title falls back to an empty string.
            hamburgerIcon = getDrawable(R.styleable.MlActionBar_icon)
                ?: getResDrawable(R.drawable.ic_menu_black_24dp)
            setTitle(getString(R.styleable.MlActionBar_title) ?: "")
        }
    }

    /**
     * There is no backing field: the value is read from and written to the icHamburger image view.
     */
    var hamburgerIcon: Drawable?
        set(drawable) {
            findViewById<AppCompatImageView>(R.id.icHamburger).setImageDrawable(drawable)
        }
        get() {
            return findViewById<ImageView>(R.id.icHamburger).drawable
        }

    fun getTitleView(): TextView = findViewById(R.id.textTitle)

    fun setStarred(isStarred: Boolean) {
        findViewById<AppCompatTextView>(R.id.textStar).setVisible(isStarred)
    }

    fun setTriangle(isVisible: Boolean) {
        findViewById<AppCompatImageView>(R.id.icArrow).setVisible(isVisible)
    }

    fun setOnHamburgerClick(listener: (View) -> Unit) {
        findViewById<FrameLayout>(R.id.hzHamburger)
            .setOnClickListener(listener)
    }

    // The setter's form as callers write it; its JVM name differs from the hamburgerIcon setter's.
    @JvmName("setHamburgerIconDrawable")
    fun setHamburgerIcon(drawable: Drawable?) {
        hamburgerIcon = drawable
    }

    /**
     * Runs on a tap on the hamburger; setting it replaces the listener given to setOnHamburgerClick.
     */
    var onHamburgerClick: () -> Unit = {}
        set(value) {
            field = value
            // The no-argument lambda is wrapped to fit the (View) -> Unit listener, so the clicked
            // view is dropped.
            setOnHamburgerClick { value() }
        }

    fun setOnTitleClick(listener: (View) -> Unit) {
        findViewById<ConstraintLayout>(R.id.boxTitle)
            .setOnClickListener(listener)
    }


    /**
     * Only initButtons replaces this list, and it holds the buttons in the order of the given
     * data.
     */
    var buttons: List<MlActionBarButton> = listOf()
        private set

    fun initButtons(vararg buttons: MlActionBarButton.Data) {
        initButtons(buttons.toList())
    }

    fun initButtons(buttons: List<MlActionBarButton.Data>) {
        val newButtons = buttons.map {
            MlActionBarButton(context).apply {
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                initIcon(it.enabledIcon, it.disabledIcon)
                initInfoText(it.enabledInfoText, it.disabledInfoText)
                enableState = it.enabled
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The state flips before the listener runs, so the listener sees the new
                        // state. For example, enabled = true with canSwitch = true shows the
                        // disabled icon after a tap, and the listener receives a button whose
                        // enableState is false.
                        if (it.canSwitch) this@apply.enableState = !this@apply.enableState
                        it.clickListener.invoke(this@apply)
                    }
                })
            }
        }
        this.buttons = newButtons
        // Each addView appends to boxMenu, so data [A, B, C] is added as C, B, A and A ends up
        // last.
        newButtons.reversed().forEach { findViewById<LinearLayout>(R.id.boxMenu).addView(it) }
        findViewById<LinearLayout>(R.id.boxMenu).invalidate()
    }

    fun initMenu(vararg data: Pair<String, (View) -> Unit>) {
        // Pairs with the same title collapse into one entry, because toMap keeps the last value
        // for each key.
        initMenu(data.toMap())
    }

    var menuItems = listOf<MenuItem>()
        private set

    fun initMenu(menu: Map<String, (View) -> Unit>) {
        // An empty map leaves the overflow button as it was and keeps the previous menuItems.
        if (menu.isEmpty()) return
        findViewById<MlActionBarButton>(R.id.menu).setVisible(true)
        findViewById<MlActionBarButton>(R.id.menu).apply {
            initIcon(getResDrawable(R.drawable.ic_more_vert), getResDrawable(R.drawable.ic_more_vert))
            findViewById<MlActionBarButton>(R.id.menu).enableState = true
        }
        // Each call builds a new popup anchored to the overflow button.
        val buttonMenu = PopupMenu(context, findViewById(R.id.menu))
        // each added popup entry mapped to its handler
        val itemHandlers = menu.map { (title, handler) -> buttonMenu.menu.add(title) to handler }.toMap()

        buttonMenu.setOnMenuItemClickListener {
            // A click on an item with no handler returns false, so the click is not reported as
            // handled.
            val handler = itemHandlers[it] ?: return@setOnMenuItemClickListener false
            // The handler receives the overflow button view, not the menu item.
            handler.invoke(findViewById<MlActionBarButton>(R.id.menu))
            true
        }
        menuItems = itemHandlers.mapNotNull { it.key }
        findViewById<MlActionBarButton>(R.id.menu).setOnClickListener {
            buttonMenu.show()
        }
    }

    /**
     * The argument is a color resource id, which is resolved to a color value before it is
     * applied.
     */
    fun setBackground(colorRes: Int) {
        findViewById<ConstraintLayout>(R.id.rootAppBar)
            .setBackgroundColor(getResColor(colorRes))
    }

    fun setTitle(textId: Int) {
        setTitle(getResString(textId))
    }

    fun setTitle(title: String) {
        findViewById<AdvancedTextView>(R.id.textTitle).text = title
    }
}
