/*
 * Fills the four view fields of a MessageViewHolder (the block, the message text, the close icon
 * and the close area) by id from source. The holder's constraint sets are applied to that block,
 * so it must be a ConstraintLayout.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class MessageViewHolder_ViewBinding implements Unbinder
{
   public MessageViewHolder_ViewBinding(MessageViewHolder target, View source) {
      // Each lookup fails if the view is missing or not of the requested class, so the layout must
      // contain all four ids with matching types.
      target.mBlock = Utils.findRequiredViewAsType(source, R.id.block, "field 'mBlock'", ConstraintLayout.class);
      target.mTextViewMessage = Utils.findRequiredViewAsType(source, R.id.text_view_message, "field 'mTextViewMessage'", TextView.class);
      target.mImageViewClose = Utils.findRequiredViewAsType(source, R.id.image_view_close, "field 'mImageViewClose'", ImageView.class);
      target.mBlockViewClose = Utils.findRequiredViewAsType(source, R.id.block_view_close, "field 'mBlockViewClose'", LinearLayout.class);
   }

   @Override
   @CallSuper
   public void unbind() {
   }
}
