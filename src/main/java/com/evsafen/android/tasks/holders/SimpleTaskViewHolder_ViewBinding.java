/*
 * Binds the shared task views through the parent binding, then finds the completion checkbox by id
 * and requires it to be a CheckBox.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.CheckBox;

import butterknife.internal.Utils;

import com.evsafen.android.R;

public class SimpleTaskViewHolder_ViewBinding extends TaskViewHolder_ViewBinding
{
   public SimpleTaskViewHolder_ViewBinding(SimpleTaskViewHolder target, View source) {
      super(target, source);

      target.checkCompletion = Utils.findRequiredViewAsType(source, R.id.check_completion, "field 'checkCompletion'", CheckBox.class);
   }
}
