/*
 * Fills the loadMore, loadMoreLayout and loadButtons fields of a LoadMoreViewHolder from views
 * found by id in source. Any missing or wrongly typed view makes construction fail.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class LoadMoreViewHolder_ViewBinding implements Unbinder
{
   public LoadMoreViewHolder_ViewBinding(LoadMoreViewHolder target, View source) {
      // Each lookup checks both that the view exists and that it has the expected class.
      target.loadMore = Utils.findRequiredViewAsType(source, R.id.loadMore, "field 'loadMore'", TextView.class);
      target.loadMoreLayout = Utils.findRequiredViewAsType(source, R.id.loadMoreLayout, "field 'loadMoreLayout'", LinearLayout.class);
      target.loadButtons = Utils.findRequiredViewAsType(source, R.id.loadButtons, "field 'loadButtons'", LinearLayout.class);
   }

   @Override
   @CallSuper
   public void unbind() {
   }
}
