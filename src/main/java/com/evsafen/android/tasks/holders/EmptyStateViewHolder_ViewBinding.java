/*
 * Fills the layout and text fields of an EmptyStateViewHolder by finding each view by id in
 * source. A lookup fails when the view is missing or has a different type.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class EmptyStateViewHolder_ViewBinding implements Unbinder
{
   public EmptyStateViewHolder_ViewBinding(EmptyStateViewHolder target, View source) {
      target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
      target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
   }

   @Override
   @CallSuper
   public void unbind() {
   }
}
