/*
 * ViewHolder that only wraps the item view it is given and has no fields or binding logic.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomPaddingViewHolder extends RecyclerView.ViewHolder {

    public BottomPaddingViewHolder(View itemView) {
        super(itemView);
    }
}
