/*
 * Row holder for a box in the list, with a swipe layout behind the title. Default boxes get a
 * narrower, recoloured third bottom view with its icon hidden. The original background, width and
 * icon visibility are saved once, so that a recycled holder bound to a normal box gets its
 * original look back. Text weight and colour also depend on whether the box is the default. Taps
 * on the row container go to the click callback with the box id.
 */
package com.evsafen.android.boxes;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.dnd.DraggableViewHolder;
import com.evsafen.android.extensions.ExtensionsKt;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.list.BoxElement;
import com.evsafen.android.tasks.holders.ISwipableHolder;
import com.evsafen.android.widgets.TuskarrSwipeLayout;

import java.util.List;

public class BoxViewHolder extends DraggableViewHolder implements ISwipableHolder {

    @BindView(R.id.title)
    public TextView name;
    @BindView(R.id.container)
    public LinearLayout container;
    @BindView(R.id.swipe)
    public TuskarrSwipeLayout swipe;

    public LinearLayout mLayout;
    public View mView;
    public ImageView mIcon;

    /**
     * True while the third bottom view carries the default-box styling. The three saved fields
     * below hold its look from before that styling.
     */
    private boolean mDefaultStyled;
    private Drawable mSavedBackground;
    private int mSavedWidth;
    private int mSavedIconVisibility;

    public BoxViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    public void bind(BoxElement box, BoxesAdapter.OnBoxClick onBoxClick) {
        if (box.isDefault()) {
            List<View> bottomViews = swipe.getBottomViews();
            // The layout must have at least three bottom views. The one at index 2 is restyled,
            // and fewer views throw a RuntimeException.
            if (bottomViews.size() > 2) {
                mView = bottomViews.get(2);
                mLayout = mView.findViewById(R.id.deleteContainer);
                mIcon = mView.findViewById(R.id.deleteIcon);
                // The originals are saved only on the first switch into default styling. If they
                // were saved again on a later default bind, the default look would overwrite them.
                if (!mDefaultStyled) {
                    mSavedBackground = mLayout.getBackground();
                    mSavedWidth = mLayout.getLayoutParams().width;
                    mSavedIconVisibility = mIcon.getVisibility();
                    mDefaultStyled = true;
                }
                // Hides the delete icon, sets the bannedBackground colour and fixes the width at
                // 60dp.
                mIcon.setVisibility(View.GONE);
                mLayout.setBackgroundColor(ResourcesExtensionsKt.getResColor(R.color.bannedBackground));
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
                params.width = ExtensionsKt.getDp2px(60);
                mLayout.setLayoutParams(params);
            } else {
                throw new RuntimeException("Can't find RIGHT_VIEW_ID (2). Can't do anything.");
            }
        } else if (mDefaultStyled) {
            mIcon.setVisibility(mSavedIconVisibility);
            mLayout.setBackground(mSavedBackground);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
            params.width = mSavedWidth;
            mLayout.setLayoutParams(params);
            mDefaultStyled = false;
        }

        name.setText(box.getName());
        // The name is bold and black for the default box, and normal weight with taskItemBase
        // colour otherwise.
        name.setTypeface(null, box.isDefault() ? Typeface.BOLD : Typeface.NORMAL);
        int color = ResourcesExtensionsKt.getResColor(box.isDefault() ? R.color.black : R.color.taskItemBase);
        name.setTextColor(color);

        // The id is read once, so the listener reports this bind's id even if the box object
        // changes later.
        String id = box.id();
        if (onBoxClick != null) {
            container.setOnClickListener(v -> onBoxClick.run(id));
        }
    }

    @Override
    public void onUpdate(int leftOffset, int topOffset) {

    }

    @Override
    public TuskarrSwipeLayout getSwipeLayout() {
        return swipe;
    }
}
