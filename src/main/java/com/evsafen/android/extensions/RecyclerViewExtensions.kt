/*
 * Adds a scroll listener that calls the block after the base onScrolled. This helper never removes
 * the listener.
 */
package com.evsafen.android.extensions

import androidx.recyclerview.widget.RecyclerView

inline fun RecyclerView.onScrolled(crossinline block: (recyclerView: RecyclerView, dx: Int, dy: Int) -> Unit) =
	addOnScrollListener(object : RecyclerView.OnScrollListener()
	{
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
		{
			super.onScrolled(recyclerView, dx, dy)
			block(recyclerView, dx, dy)
		}
	})
