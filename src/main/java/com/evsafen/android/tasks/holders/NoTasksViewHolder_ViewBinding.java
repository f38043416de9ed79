/*
 * Fills the layout and text fields of a NoTasksViewHolder by id from source, failing when either
 * view is missing or of another type.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class NoTasksViewHolder_ViewBinding implements Unbinder
{
   public NoTasksViewHolder_ViewBinding(NoTasksViewHolder target, View source) {
      target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
      target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
   }

   @Override
   @CallSuper
   public void unbind() {
   }
}
