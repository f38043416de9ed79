/*
 * Holder for an informational message row. bind sets the text and switches the block between two
 * constraint arrangements with an animated transition. It then picks a muted or highlighted style
 * from the message type and routes taps on the block and on its close area to one listener.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.AbstractTuskarrAdapter;
import com.evsafen.android.R;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.list.MessageElement;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.block)
    public ConstraintLayout mBlock;

    @BindView(R.id.text_view_message)
    public TextView mTextViewMessage;

    @BindView(R.id.image_view_close)
    public ImageView mImageViewClose;

    @BindView(R.id.block_view_close)
    public LinearLayout mBlockViewClose;

    /**
     * Constraint sets cloned once, in the constructor, from the closable and normal message
     * layouts. bind applies one of them to mBlock to rearrange the existing views without
     * inflating new ones.
     */
    public ConstraintSet mConstraintSetClosable;
    public ConstraintSet mConstraintSetNormal;

    public MessageViewHolder(View itemView) {
        super(itemView);
        // Views must be bound before the constraint sets are used, because bind applies them to
        // mBlock.
        ButterKnife.bind(this, itemView);

        mConstraintSetClosable = new ConstraintSet();
        mConstraintSetClosable.clone(itemView.getContext(), R.layout.adapter_item_closable_message);

        mConstraintSetNormal = new ConstraintSet();
        mConstraintSetNormal.clone(itemView.getContext(), R.layout.adapter_item_normal_message);
    }

    public void bind(MessageElement mMessageElement, AbstractTuskarrAdapter.OnMessageClick onMessageClickListener) {
        mTextViewMessage.setText(mMessageElement.getText());

        if (mMessageElement.isClosable()) {
            // Starts a delayed transition so the constraint change below animates on the block's
            // next layout pass instead of jumping.
            TransitionManager.beginDelayedTransition(mBlock);
            mConstraintSetClosable.applyTo(mBlock);
        } else {
            TransitionManager.beginDelayedTransition(mBlock);
            mConstraintSetNormal.applyTo(mBlock);
        }

        // Muted style (75% alpha, taskItemBase colour, gray close icon) applies when the type's
        // destination is NONE, unless the type is one of the three listed. Every other message
        // gets full alpha, infoTextBase colour and a blue close icon. For example, GENERIC_PROBLEM
        // with destination NONE still gets the blue style.
        if (mMessageElement.getMessageType().getDestination() == MessageElement.Destination.NONE
                && mMessageElement.getMessageType() != MessageElement.Type.UNABLE_TO_SHOW_NOTIFICATION
                && mMessageElement.getMessageType() != MessageElement.Type.LOCATION_PERMISSION_MISSING
                && mMessageElement.getMessageType() != MessageElement.Type.GENERIC_PROBLEM) {
            mTextViewMessage.setAlpha(0.75f);
            mTextViewMessage.setTextColor(ResourcesExtensionsKt.getResColor(R.color.taskItemBase));

            mImageViewClose.setImageDrawable(ResourcesExtensionsKt.getResDrawable(R.drawable.close_gray));
        } else {
            mTextViewMessage.setAlpha(1f);
            mTextViewMessage.setTextColor(ResourcesExtensionsKt.getResColor(R.color.infoTextBase));

            mImageViewClose.setImageDrawable(ResourcesExtensionsKt.getResDrawable(R.drawable.close_blue));
        }

        // A tap on the block reports the message type with false, and a tap on the close area
        // reports it with true. A null listener only fails at tap time.
        mBlock.setOnClickListener((v) -> onMessageClickListener.run(mMessageElement.getMessageType(), false));
        mBlockViewClose.setOnClickListener((v) -> onMessageClickListener.run(mMessageElement.getMessageType(), true));
    }
}
