/*
 * The view that DayTasksPresenter drives: the add/edit screen, week bar setup and selection, app
 * bar controls and colours, and the date picker. The presenter passes View visibility constants to
 * the four set...Visibility methods.
 */
package com.evsafen.android.tasks;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.evsafen.android.IFragmentView;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.weekbar.WeekBarAdapter;

public interface IDayTasksView extends IFragmentView {

	void showAddEdit(String id, boolean isVirtual, long selectedTimestamp, boolean hasHiddenChildren);

	/**
	 * Function initialize week bar, set listener on them.
	 *
	 * @param onDateSelect listener for get event then date was selected
	 * @param state        current fragment state
     */
	void initWeekBar(WeekBarAdapter.OnDateSelect onDateSelect, DayTasksFragmentState state);

	void selectDate(WeekBarAdapter.OnDateSelect onDateSelect, DayTasksFragmentState state);

	void setOrderVisibility(int visible);

	void setContextVisibility(int visible);

	void setLaterVisibility(int visible);

	void setStarVisibility(int visible);

	/**
	 * DayTasksPresenter passes a colour resource id here but a resolved colour to
	 * setWeekBarBackground.
	 */
	void setAppBarBackground(int color);

	void setWeekBarBackground(int color);

	void restoreAppBarLaterTodayButton();

	/**
	 * DayTasksPresenter uses the dismiss listener to clear its picker-shown flag. The date is the
	 * day shown when the dialog opens.
	 */
	void showDialog(DatePickerDialog.OnDateSetListener onDateSetListener,
                    DialogInterface.OnCancelListener onCancelListener,
                    DialogInterface.OnDismissListener onDismissListener,
                    MlDate date);
}
