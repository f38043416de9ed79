/*
 * Binds the shared task views through the parent binding, then finds the arrow by id as a
 * CheckBox.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.CheckBox;

import butterknife.internal.Utils;

import com.evsafen.android.R;

public class ParentTaskViewHolder_ViewBinding extends TaskViewHolder_ViewBinding
{
   public ParentTaskViewHolder_ViewBinding(ParentTaskViewHolder target, View source) {
      super(target, source);

      target.toggleArrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'toggleArrow'", CheckBox.class);
   }
}
