/*
 * Holder for the load-more row. bind either hides the button row or shows it, optionally adds top
 * padding, and wires the element's click handler to loadMoreLayout.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.models.list.LoadMoreElement;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.loadMore)
    public TextView loadMore;

    @BindView(R.id.loadMoreLayout)
    public LinearLayout loadMoreLayout;

    @BindView(R.id.loadButtons)
    public LinearLayout loadButtons;

    public LoadMoreViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(final LoadMoreElement element, boolean addTopPadding) {
        // When the buttons are hidden, the row is GONE and no padding or listener is set on this
        // pass.
        if (element.isButtonsHidden()) {
            loadButtons.setVisibility(View.GONE);
        } else {
            // Padding values are raw pixels, not dp, and the bottom padding is 0.
            if (addTopPadding)
                loadButtons.setPadding(15, 15, 15, 0);

            loadButtons.setVisibility(View.VISIBLE);

            // The element supplies the listener, so the load action lives in the element and not
            // in the holder.
            loadMoreLayout.setOnClickListener(element.onLoadMoreClick());
        }
    }
}
