/*
 * Performs the lookups behind ButterKnife.bind for AdvancedActionBar: the constructor finds each
 * of the 17 views by id under source and stores it in the matching public field of target.
 * findRequiredViewAsType throws if an id is absent or the view has another type, and the quoted
 * field name goes into that error message.
 */
package com.evsafen.android.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class AdvancedActionBar_ViewBinding implements Unbinder {
  /**
   * source is the inflated toolbar view, not the AdvancedActionBar itself, since initialize binds
   * before addView.
   */
  public AdvancedActionBar_ViewBinding(AdvancedActionBar target, View source) {
    // Each line depends on the layout id existing in partial_toolbar_main with the exact class
    // given here.
    target.mAppbarLayout = Utils.findRequiredViewAsType(source, R.id.main_top_toolbar, "field 'mAppbarLayout'", LinearLayout.class);
    target.mHamburgerButton = Utils.findRequiredViewAsType(source, R.id.btn_inside_container, "field 'mHamburgerButton'", ImageView.class);
    target.mHamburgerLayout = Utils.findRequiredViewAsType(source, R.id.hamburger_layout, "field 'mHamburgerLayout'", LinearLayout.class);
    target.mDoneButton = Utils.findRequiredViewAsType(source, R.id.btn_done, "field 'mDoneButton'", ImageView.class);
    target.mDoneLayout = Utils.findRequiredViewAsType(source, R.id.layout_done, "field 'mDoneLayout'", LinearLayout.class);
    target.mLaterButton = Utils.findRequiredViewAsType(source, R.id.btn_later, "field 'mLaterButton'", ImageView.class);
    target.mLaterLayout = Utils.findRequiredViewAsType(source, R.id.layout_later, "field 'mLaterLayout'", LinearLayout.class);
    target.mStarButton = Utils.findRequiredViewAsType(source, R.id.btn_starred, "field 'mStarButton'", ImageView.class);
    target.mStarLayout = Utils.findRequiredViewAsType(source, R.id.layout_starred, "field 'mStarLayout'", LinearLayout.class);
    target.mJumpButton = Utils.findRequiredViewAsType(source, R.id.btn_jump, "field 'mJumpButton'", ImageView.class);
    target.mJumpLayout = Utils.findRequiredViewAsType(source, R.id.layout_jump, "field 'mJumpLayout'", LinearLayout.class);
    target.mMenuButton = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'mMenuButton'", ImageView.class);
    target.mMenuLayout = Utils.findRequiredViewAsType(source, R.id.layout_menu, "field 'mMenuLayout'", LinearLayout.class);
    target.mTitleLayout = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'mTitleLayout'", ConstraintLayout.class);
    // The title must be an AdvancedTextView in the layout, because AdvancedActionBar types mTitle
    // that way.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.header_title, "field 'mTitle'", AdvancedTextView.class);
    target.mChangeStar = Utils.findRequiredViewAsType(source, R.id.changes_saved, "field 'mChangeStar'", TextView.class);
    target.mButtonArrow = Utils.findRequiredViewAsType(source, R.id.button_arrow, "field 'mButtonArrow'", ImageView.class);
  }

  /**
   * unbind leaves the target's fields as they are.
   */
  @CallSuper
  @Override
  public void unbind() {
  }
}
