/*
 * Shows a dialog listing eight repeat kinds and hands the picked Periodicity to
 * RepeatLogicListener. Each button handler, wired by ButterKnife.bind, goes through
 * setPeriodicity. That method notifies the listener when one is set and then dismisses, so
 * BlockDialogFragment's onDestroyView clears the block that show() set.
 */
package com.evsafen.android.widgets.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evsafen.android.R;
import com.evsafen.android.models.Periodicity;

public class RepeatLogicMainMenu extends BlockDialogFragment {

    public interface RepeatLogicListener {
        void onSet(Periodicity newPeriodicity);
    }

    /**
     * May stay null; setPeriodicity checks it, so a choice still closes the dialog when no
     * listener is set.
     */
    public RepeatLogicListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_repeat_logic_main, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * final so subclasses cannot change the notify-then-dismiss order; dismiss() runs whether or
     * not a listener exists.
     */
    public final void setPeriodicity(Periodicity periodicity) {
        if (mListener != null) {
            mListener.onSet(periodicity);
        }
        dismiss();
    }

    @OnClick(R.id.repeat_logic_daily)
    public void onClickDaily() {
        setPeriodicity(Periodicity.DAILY);
    }

    @OnClick(R.id.repeat_logic_weekly)
    public void onClickWeekly() {
        setPeriodicity(Periodicity.WEEKLY);
    }

    @OnClick(R.id.repeat_logic_monthly)
    public void onClickMonthly() {
        setPeriodicity(Periodicity.MONTHLY);
    }

    @OnClick(R.id.repeat_logic_yearly)
    public void onClickYearly() {
        setPeriodicity(Periodicity.YEARLY);
    }

    @OnClick(R.id.repeat_logic_spec_days)
    public void onClickSpecDays() {
        setPeriodicity(Periodicity.SPEC_DAYS);
    }

    @OnClick(R.id.repeat_logic_spec_months)
    public void onClickSpecMonth() {
        setPeriodicity(Periodicity.SPEC_MONTHS);
    }

    @OnClick(R.id.repeat_logic_n_days)
    public void onClickNDays() {
        // EVERY_N_DAYS and EVERY_N_MONTHS are only passed on; no count is chosen here.
        setPeriodicity(Periodicity.EVERY_N_DAYS);
    }

    @OnClick(R.id.repeat_logic_n_months)
    public void onClickNMonths() {
        setPeriodicity(Periodicity.EVERY_N_MONTHS);
    }

    public void setListener(RepeatLogicListener listener) {
        mListener = listener;
    }
}
