/*
 * Connects the eight repeat-kind buttons of a RepeatLogicMainMenu layout to its handlers and is
 * created by ButterKnife.bind in onCreateView. Each lookup is followed by a debounced listener
 * that forwards to the matching onClick method, so a quick double tap reaches setPeriodicity once.
 */
package com.evsafen.android.widgets.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evsafen.android.R;

public class RepeatLogicMainMenu_ViewBinding implements Unbinder {
  /**
   * The anonymous listeners capture target, hence final; no field keeps it.
   */
  public RepeatLogicMainMenu_ViewBinding(final RepeatLogicMainMenu target, View source) {
    View view;
    // findRequiredView throws if the layout lacks this id; the string names the handler in that
    // error.
    view = Utils.findRequiredView(source, R.id.repeat_logic_daily, "method 'onClickDaily'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickDaily();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_logic_weekly, "method 'onClickWeekly'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickWeekly();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_logic_monthly, "method 'onClickMonthly'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickMonthly();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_logic_yearly, "method 'onClickYearly'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickYearly();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_logic_spec_days, "method 'onClickSpecDays'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSpecDays();
      }
    });
    // The string and the call use onClickSpecMonth exactly as the fragment declares it.
    view = Utils.findRequiredView(source, R.id.repeat_logic_spec_months, "method 'onClickSpecMonth'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickSpecMonth();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_logic_n_days, "method 'onClickNDays'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickNDays();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_logic_n_months, "method 'onClickNMonths'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickNMonths();
      }
    });
  }

  /**
   * Nothing to release, since neither the target nor the views are stored.
   */
  @Override
  public void unbind() {
  }
}
