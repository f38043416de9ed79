/*
 * Implements an icon button that has separate icons and info texts for its enabled and disabled
 * states. The enableState setter is the single place that applies them: initIcon and initInfoText
 * only store the values, so they must be called before enableState is set for the new values to
 * show. A long press shows the current info text as a toast placed near the button. Data describes
 * one button for MlActionBar.initButtons, and its secondary constructors turn resource ids into
 * drawables and strings.
 */
package com.evsafen.android.widgets.actionbar

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.evsafen.android.R
import com.evsafen.android.extensions.getResDrawable
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.withTypedArray

class MlActionBarButton @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * These stay null until initIcon and initInfoText are called.
     */
    private var enabledIcon: Drawable? = null
    private var disabledIcon: Drawable? = null
    private var enabledInfoText: String? = null
    private var disabledInfoText: String? = null
    var enableState: Boolean = true
        set(value) {
            field = value
            icon = if (value) enabledIcon else disabledIcon
            infoText = if (value) enabledInfoText else disabledInfoText
            // A disabled button is drawn at 0.26 + 0.12 = 0.38 alpha, and an enabled one at full
            // opacity.
            findViewById<ImageView>(R.id.iconImage).alpha = if (value) 1f else 0.26f + 0.12f
        }
    var infoText: String? = null
        private set(value) {
            field = value
            // The old listener is cleared first, so moving to a state whose text is null leaves no
            // long-press toast.
            setOnLongClickListener(null)
            field?.let {
                setOnLongClickListener(onLongClick(it))
            }
        }

    init {
        // The layout must exist before the attribute block, because the icon setter writes to
        // iconImage.
        inflateLayout(R.layout.view_ml_action_bar_menu_item)

        this.withTypedArray(attr, R.styleable.MlActionBarButton) {
            // Setting enableState here replaces the icon with enabledIcon, which is still null at
            // this point.
            icon = getDrawable(R.styleable.MlActionBarButton_buttonIcon)
            enableState = getBoolean(R.styleable.MlActionBarButton_buttonEnabled, true)

        }
    }

    /**
     * There is no backing field: the value lives in the iconImage view.
     */
    var icon: Drawable?
        private set(mDrawable) {
            findViewById<AppCompatImageView>(R.id.iconImage).setImageDrawable(mDrawable)
        }
        get() {
            return findViewById<ImageView>(R.id.iconImage).drawable
        }


    fun initIcon(enabledIcon: Drawable?, disabledIcon: Drawable?) {
        this.enabledIcon = enabledIcon
        // A null disabled icon falls back to the enabled one, so a button given a single icon
        // shows it in both states, differing only by alpha.
        this.disabledIcon = disabledIcon ?: enabledIcon
    }

    fun initInfoText(
        enabledInfoText: String?,
        disabledInfoText: String?
    ) {
        this.enabledInfoText = enabledInfoText
        this.disabledInfoText = disabledInfoText ?: enabledInfoText
    }

    // Shows the info text as a toast placed near the button
    fun onLongClick(infoText: String): View.OnLongClickListener {
        return View.OnLongClickListener { v ->
            val wmgr = context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val toast = Toast.makeText(v.context, infoText, Toast.LENGTH_SHORT)

            val size = Point()
            // This fills size with the display dimensions in pixels.
            wmgr.defaultDisplay.getSize(size)

            val r = Rect()
            // A view that is not visible gets an x offset of 0. For example, with left 900, right
            // 1000 and rootView.right 1080: half width 540, middle 950, offset 410.
            val xOffset =
                if (v.getGlobalVisibleRect(r)) {
                    val screenHalfWidth = v.rootView.right / 2
                    val middle = (r.right - r.left) / 2 + r.left
                    // Both branches reduce to middle - screenHalfWidth, which is negative left of
                    // centre.
                    if (middle < screenHalfWidth) -(screenHalfWidth - middle)
                    else middle - screenHalfWidth
                } else 0

            v.getGlobalVisibleRect(r)
            // This subtracts half the display height and adds the view's top and its height. For
            // example, height 2000, top 100 and view height 150 give -1000 + 100 + 150 = -750.
            val yOffset = -size.y / 2 + r.top + v.height
            toast.setGravity(Gravity.NO_GRAVITY, xOffset, yOffset)
            toast.show()
            // Returning true marks the long press as handled.
            true
        }

    }

    companion object Constants

    /**
     * Holds plain configuration that initButtons copies onto a new MlActionBarButton.
     */
    data class Data(
        val enabled: Boolean,
        val canSwitch: Boolean,
        val enabledIcon: Drawable?,
        val disabledIcon: Drawable?,
        val enabledInfoText: String?,
        val disabledInfoText: String?,
        val clickListener: (MlActionBarButton) -> Unit
    ) {
        /**
         * Each id is resolved through getResDrawable or getResString, and a null id gives a null
         * value.
         */
        constructor(
            enabled: Boolean,
            canSwitch: Boolean,
            enabledIcon: Int?,
            disabledIcon: Int?,
            enabledInfoText: Int?,
            disabledInfoText: Int?,
            clickListener: (MlActionBarButton) -> Unit
        ) : this(
            enabled,
            canSwitch,
            enabledIcon = enabledIcon?.let { getResDrawable(it) },
            disabledIcon = disabledIcon?.let { getResDrawable(it) },
            enabledInfoText = enabledInfoText?.let { getResString(it) },
            disabledInfoText = disabledInfoText?.let { getResString(it) },
            clickListener = clickListener
        )

        /**
         * The same id is resolved for both states, so the enabled and disabled icons and texts
         * match.
         */
        constructor(
            enabled: Boolean,
            canSwitch: Boolean,
            enabledIcon: Int?,
            enabledInfoText: Int?,
            clickListener: (MlActionBarButton) -> Unit
        ) : this(
            enabled,
            canSwitch,
            enabledIcon = enabledIcon?.let { getResDrawable(it) },
            disabledIcon = enabledIcon?.let { getResDrawable(it) },
            enabledInfoText = enabledInfoText?.let { getResString(it) },
            disabledInfoText = enabledInfoText?.let { getResString(it) },
            clickListener = clickListener
        )
    }
}
