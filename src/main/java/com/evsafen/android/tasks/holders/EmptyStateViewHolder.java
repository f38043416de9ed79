/*
 * Row holder for an empty-state message. The constructor binds the layout and text views, and bind
 * copies the element's text into the TextView.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.models.list.EmptyStateElement;

public class EmptyStateViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.layout)
    public LinearLayout layout;
    @BindView(R.id.text)
    public TextView text;

    public EmptyStateViewHolder(View itemView) {
        super(itemView);
        // Must run before bind, which uses the text field filled in here.
        ButterKnife.bind(this, itemView);
    }

    public void bind(EmptyStateElement mElement) {
        // Only the text changes; the layout view is never touched.
        text.setText(mElement.getText());
    }
}
