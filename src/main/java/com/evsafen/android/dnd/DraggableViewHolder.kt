/*
 * Wraps a RecyclerView row whose visible content sits in an inner LinearLayout: alpha,
 * translation, width, height and margin all act on that layout, while the size helpers change the
 * outer itemView's params. Call bind before updateMargin, because updateMargin passes the stored
 * isFlat flag into the depth padding calculation. The margin change is animated by an
 * ObjectAnimator that finds setLeftMargin through the "leftMargin" property name, so renaming or
 * stripping that setter breaks the animation, and @Keep guards against stripping.
 */
package com.evsafen.android.dnd

import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R
import com.evsafen.android.extensions.updateMargins
import com.evsafen.android.tasks.holders.TaskViewHolder
import com.evsafen.android.utils.TaskUtils
import com.evsafen.android.widgets.IDraggableHolder

open class DraggableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var isFlat: Boolean = false
        private set

    val layout: LinearLayout = itemView.findViewById(R.id.layout_container)

    open fun bind(item: DraggableListElement, isShown: Boolean, isFlat: Boolean) {
        this.isFlat = isFlat
    }

    /**
     * Only TaskViewHolder subclasses report a depth margin; any other holder gives 0.
     */
    val depthMargin: Int get() = (this as? TaskViewHolder)?.currentLeftMargin ?: 0

    private val currentLeftMargin: Int
        get() =
            (layout.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0

    open fun updateMargin(depth: Int, position: Int) {
        val currentLeftMargin = currentLeftMargin
        val newLeftMargin = TaskUtils.getPaddingByDepthLevel(depth, position, isFlat)

        // When the current and target margins match, for example both 48, no animation starts.
        if (currentLeftMargin != newLeftMargin) {
            val objectAnimator =
                ObjectAnimator.ofInt(this@DraggableViewHolder, "leftMargin", currentLeftMargin, newLeftMargin)
            // Cube-root easing: fast start, slow finish
            objectAnimator.interpolator = TimeInterpolator { input -> Math.pow(input.toDouble(), 1.0 / 3).toFloat() }
            objectAnimator.duration = 150
            objectAnimator.start()
        }
    }

    @Keep
    open fun setLeftMargin(leftMargin: Int) {
        val lp = layout.layoutParams as ViewGroup.MarginLayoutParams
        lp.updateMargins(left = leftMargin)
        layout.layoutParams = lp
    }

    open fun setAlpha(opacity: IDraggableHolder.Opacity) {
        layout.alpha = opacity.alpha
    }

    open val width: Int get() = layout.width

    open val height: Int get() = layout.height

    /**
     * Layout position without its drag translation, so y 200 with translationY 30 yields 170.
     */
    open val y: Float get() = layout.y - layout.translationY

    open fun setTranslationY(translationY: Float) {
        layout.translationY = translationY
    }

    /**
     * Also fixes the outer row height; updateSize later restores MATCH_PARENT width and
     * WRAP_CONTENT height.
     */
    open fun updateMargin(depth: Int, position: Int, height: Int) {
        updateMargin(depth, position)
        val params = itemView.layoutParams as ViewGroup.LayoutParams
        params.height = height
        itemView.layoutParams = params
    }

    open fun updateSize() {
        val params = itemView.layoutParams as ViewGroup.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        itemView.layoutParams = params
    }

    companion object
}
