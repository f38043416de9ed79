/*
 * Fills each public view field of a TaskViewHolder by finding the view with the matching id under
 * source and casting it to the field's type. Utils.findRequiredViewAsType throws an exception
 * naming the field when the id is missing or the type does not match, so construction succeeds
 * only for a layout that holds all nineteen views.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;
import com.evsafen.android.widgets.TuskarrSwipeLayout;

import org.apmem.tools.layouts.FlowLayout;

public class TaskViewHolder_ViewBinding implements Unbinder {
  /**
   * Must run before bind on the holder, since bind and the swipe callbacks dereference these
   * fields without null checks.
   */
  public TaskViewHolder_ViewBinding(TaskViewHolder target, View source) {
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", ImageView.class);
    target.separator = Utils.findRequiredViewAsType(source, R.id.separator, "field 'separator'", ImageView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'", TuskarrSwipeLayout.class);
    target.aroundStarLayout = Utils.findRequiredViewAsType(source, R.id.aroundStarLayout, "field 'aroundStarLayout'", FrameLayout.class);
    target.aroundCheckBoxLayout = Utils.findRequiredViewAsType(source, R.id.aroundCheckBoxLayout, "field 'aroundCheckBoxLayout'", FrameLayout.class);
    target.additionalText = Utils.findRequiredViewAsType(source, R.id.additional_text, "field 'additionalText'", TextView.class);
    target.subTextLayout = Utils.findRequiredViewAsType(source, R.id.subTextLayout, "field 'subTextLayout'", FlowLayout.class);
    target.star = Utils.findRequiredViewAsType(source, R.id.star, "field 'star'", ImageView.class);
    // The group field is bound to the upToDown id, not to an id named group.
    target.group = Utils.findRequiredViewAsType(source, R.id.upToDown, "field 'group'", Group.class);
    target.depth = Utils.findRequiredViewAsType(source, R.id.depth, "field 'depth'", FrameLayout.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", FrameLayout.class);
    target.mRightSwipeLayout = Utils.findRequiredViewAsType(source, R.id.rightSwipeLayout, "field 'mRightSwipeLayout'", ConstraintLayout.class);
    target.mRightText = Utils.findRequiredViewAsType(source, R.id.rightText, "field 'mRightText'", TextView.class);
    target.mRightIcon = Utils.findRequiredViewAsType(source, R.id.rightIcon, "field 'mRightIcon'", ImageView.class);
    target.mLeftSwipeLayout = Utils.findRequiredViewAsType(source, R.id.leftSwipeLayout, "field 'mLeftSwipeLayout'", ConstraintLayout.class);
    target.mLeftText = Utils.findRequiredViewAsType(source, R.id.leftText, "field 'mLeftText'", TextView.class);
    target.mLeftIcon = Utils.findRequiredViewAsType(source, R.id.leftIcon, "field 'mLeftIcon'", ImageView.class);
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layoutContainer, "field 'mLayoutContainer'", ConstraintLayout.class);
  }

  /**
   * Does nothing, so the holder keeps its view references after unbinding.
   */
  @Override
  public void unbind() {
  }
}
