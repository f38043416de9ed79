/*
 * Shows one of two animated vector drawables in an image view and switches between them. XML
 * attributes pick both drawables at construction. initial shows one without animating. Each morph
 * call starts the animation of the drawable that matches the current state, then flips the state,
 * so successive calls alternate between the two animations.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.evsafen.android.R
import com.evsafen.android.extensions.withTypedArray

class AnimatedImageView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Tracks which drawable morph plays next and is changed only by initial and morph.
     */
    var state:        State                        = State.FIRST
    var first:        AnimatedVectorDrawableCompat?  = null
    var second:       AnimatedVectorDrawableCompat?  = null

    init {
        withTypedArray(attrs, R.styleable.AnimatedImageView) {
            // getResourceId falls back to avd_invert when the attribute is not set in XML.
            first = AnimatedVectorDrawableCompat.create(context,
                    getResourceId(R.styleable.AnimatedImageView_first, R.drawable.avd_invert))
            second = AnimatedVectorDrawableCompat.create(context,
                    getResourceId(R.styleable.AnimatedImageView_second, R.drawable.avd_invert))
        }
        // Shows the first drawable without starting it, so the first morph plays the first
        // animation.
        initial(State.FIRST)
    }

    fun initial(state: State) {
        when (state) {
            State.FIRST ->  {
                setImageDrawable(first)
            }
            State.SECOND ->  {
                setImageDrawable(second)
            }
        }
        this.state = state
    }

    fun morph() {
        val v = if(state == State.FIRST) first else second
        setImageDrawable(v)

        // The safe call skips starting when create returned null, but the state below still flips.
        v?.start()

        state = state.oppositeValue()
    }

    enum class State(val code: Int) {
        FIRST(1),
        SECOND(2);

        fun oppositeValue(): State {
            return if (this == FIRST)
                SECOND
            else
                FIRST
        }

        companion object
    }
}
