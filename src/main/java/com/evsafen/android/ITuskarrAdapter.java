/*
 * Lets an adapter supply its own way of creating and binding row view holders.
 */
package com.evsafen.android;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface ITuskarrAdapter<E> {

    RecyclerView.ViewHolder createTuskarrViewHolder(ViewGroup parent, int viewType);

    void bindTuskarrViewHolder(RecyclerView.ViewHolder holder, int position);
}
