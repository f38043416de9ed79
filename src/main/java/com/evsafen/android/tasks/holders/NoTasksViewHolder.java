/*
 * Holder for the row shown when there are no tasks. It binds a layout and a text view, and its
 * bind sets no data.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;

public class NoTasksViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.layout)
    public LinearLayout layout;
    @BindView(R.id.text)
    public TextView text;

    public NoTasksViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Leaves the row as inflated; no text or listener is set.
     */
    public void bind() {

    }
}
