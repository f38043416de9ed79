/*
 * Connects the buttons of a DateOffsetMenu layout to its click handlers; the fragment gets this
 * object through ButterKnife.bind in onCreateView. The constructor looks up each of the thirteen
 * button ids in the inflated view and attaches a listener that calls the handler carrying the same
 * number in its name. No reference to the target or the views is kept in a field, so unbind() has
 * nothing to release.
 */
package com.evsafen.android.widgets.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class DateOffsetMenu_ViewBinding implements Unbinder {
  /**
   * target is final because each anonymous listener captures it; source is the root view that was
   * passed to bind.
   */
  public DateOffsetMenu_ViewBinding(final DateOffsetMenu target, View source) {
    View view;
    // findRequiredView throws when the id is absent from the layout and names the handler from
    // this string in its message, so a layout missing a button fails at bind time rather than on
    // click.
    view = Utils.findRequiredView(source, R.id.date_offset_0, "method 'onDateOffset0Click'");
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a fast double tap calls onDateOffset0Click, and hence onSet and dismiss, only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset0Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_1, "method 'onDateOffset1Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset1Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_2, "method 'onDateOffset2Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset2Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_3, "method 'onDateOffset3Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset3Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_4, "method 'onDateOffset4Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset4Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_5, "method 'onDateOffset5Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset5Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_6, "method 'onDateOffset6Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset6Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_7, "method 'onDateOffset7Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset7Click();
      }
    });
    // The ids jump from 7 to 14 here; each handler name keeps the matching number.
    view = Utils.findRequiredView(source, R.id.date_offset_14, "method 'onDateOffset14Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset14Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_21, "method 'onDateOffset21Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset21Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_30, "method 'onDateOffset30Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset30Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_60, "method 'onDateOffset60Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset60Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.date_offset_90, "method 'onDateOffset90Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDateOffset90Click();
      }
    });
  }

  /**
   * Empty: the listeners stay set on the views and go away with them.
   */
  @Override
  public void unbind() {
  }
}
