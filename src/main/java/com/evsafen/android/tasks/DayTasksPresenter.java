/*
 * Presents the tasks of one selected day in one of four modes, all kept in a parcelable
 * DayTasksFragmentState. Every mode change goes through reloadMode or modeInit into a modeXInit
 * method. Each of these calls prepareMode, which stores the mode, sets the app bar and week bar
 * and rebuilds the adapter through initAdapter, then reconfigures one section and refreshes the
 * list. onAttach must run before any mode is set up, because it builds the two adapters that
 * initAdapter reuses. Event bus handlers move the mode along when the real date passes the shown
 * day.
 */
package com.evsafen.android.tasks;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.evsafen.android.AbstractRecyclerAdapter;
import com.evsafen.android.R;
import com.evsafen.android.TuskarrApplication;
import com.evsafen.android.addedit.TaskAEActivity;
import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.dnd.DraggyFabData;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.TuskarrTime;
import com.evsafen.android.presenter.FragmentPresenter;
import com.evsafen.android.sections.BottomPaddingSection;
import com.evsafen.android.sections.CompletedTasksSection;
import com.evsafen.android.sections.CompletedTodayTasksSection;
import com.evsafen.android.sections.PastDayTasksSection;
import com.evsafen.android.sections.StructuralTasksSection;
import com.evsafen.android.sections.TasksSection;
import com.evsafen.android.services.DateChecker;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DateUtils;
import com.evsafen.android.utils.Post;
import com.evsafen.android.utils.Utils;
import com.evsafen.android.weekbar.WeekBarAdapter;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DayTasksPresenter extends FragmentPresenter<IDayTasksView> {

	/* Mode: 0 - today now, 1 - today later, 2 - past day, 3 - future day */
	public DayTasksFragmentState mState;

	/**
	 * Built with the flag true in onAttach, and chosen by initAdapter only in the past-day mode,
	 * where it is also made flat.
	 */
	public TaskAdapter mForbiddenAdapter;
	/**
	 * Built with the flag false in onAttach and used in every mode except the past day.
	 */
	public TaskAdapter mTaskAdapter;

	/**
	 * Set through setOnCancelPicker and passed to the date picker dialog. It stays null if nothing
	 * was set.
	 */
	public DialogInterface.OnCancelListener mOnCancelListener;

	/**
	 * Starts from a default state, which restoreState may replace with a saved one.
	 */
	public DayTasksPresenter(IDayTasksView view) {
		super(view);
		mState = new DayTasksFragmentState();
	}

	@Override
	public void onAttach() {
		super.onAttach();
		// Date changes and coming to the foreground reach handleUpdateDate and handleForeground.
		Utils.registerEventBus(this);
		// Both adapters live from attach to detach and are reused on every mode switch;
		// reloadRealm moves them to a new realm.
		mForbiddenAdapter = new TaskAdapter(getMRealm(), true);
		mTaskAdapter = new TaskAdapter(getMRealm(), false);
	}

	/* on create */
	@Override
	public void onCreate() {
		super.onCreate();
		mState.setCompletedHidden(true);
		initAppBar();
		reloadMode();
		Bundle bundle;
		// A "picker" flag in the fragment bundle opens the date picker right after the first mode
		// is loaded.
		if ((bundle = getView().getBundle()) != null && bundle.getBoolean("picker")) {
			onTitleClick();
		}
	}

	/* activity result */
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// 105 resets to today. 102 clears the dots of the current date only, 101 clears all dots.
		// 100 (a task added) refreshes the items and clears all dots, since the new task may fall
		// on any day. Any other nonzero code does a full reload, and 0 does nothing.
		if (resultCode == 105) {
			mState.setDate(MlDate.Companion.today());
			updateWeekBarWithDots(mState);
			// For example, 105 while a past day is shown sets the date to today, redraws the week
			// bar, and prepareMode(0) switches to today-now.
			modeTodayInit();
		} else if (resultCode == 102){
			Post.clearWeekBarDots(mState.getDate());
			reload();
		} else if (resultCode == 101) {
			Post.clearWeekBarDots(null);
			reload();
		} else if (resultCode != 0) {
			if (resultCode == 100) {
				Post.clearWeekBarDots(null);
				// Unlike the other codes this refreshes the items in place, so the current mode
				// and sections stay as they are.
				this.mAdapter.updateAll();
			} else {
				reload();
			}
		}
	}

	/* getters */
	@Override
	public String getTag() {
		return DayTasksPresenter.class.getSimpleName();
	}

	@Override
	public void createSections() {

		boolean isStarred = mState.isStarred();

		super.createSections();

		// Sections are added in this order: structural tasks, past-day tasks, completed-today
		// tasks, empty state, then bottom padding. initAdapter removes the ones the current mode
		// does not show.
		final StructuralTasksSection structuralTasks = StructuralTasksSection.Factory.createTodayNow(
				TasksSection.Path.Factory.all(), isStarred, true, false);

		CompletedTasksSection completedTasksSection;
		structuralTasks.setCompletedTasks(completedTasksSection = new CompletedTodayTasksSection());

		completedTasksSection.setStructuralTasks(structuralTasks);
		// Each click copies the section's hidden flag into the state, so the open or closed choice
		// survives saving.
		completedTasksSection.setOnClick(() -> {
            Timber.v("mState.mCompletedHidden: %s", mState.isCompletedHidden());
            mState.setCompletedHidden(completedTasksSection.isHidden());
            return Unit.INSTANCE;
        });

		// The state takes its value from the section's own starting flag here, rather than the
		// section taking it from the state.
		mState.setCompletedHidden(completedTasksSection.isHidden());
		setSection(structuralTasks);
		// The past-day section starts at yesterday; modePastDayInit later moves it to the selected
		// date.
		setSection(new PastDayTasksSection(MlDate.Companion.today().shiftDay(-1)));
		setSection(completedTasksSection);
		setSection(createEmptyStateSection());
		setSection(new BottomPaddingSection());
	}

	/**
	 * Init of adapter for listing
	 */
	@Override
	public AbstractRecyclerAdapter initAdapter() {
		// Items without a date of their own open add/edit with the selected day's timestamp, so a
		// timestamp is always passed.
		TaskAdapter.OnTaskClick onClick = (id, isVirtual, date, hasHiddenChildren) -> {
            MlDate selectedDate;
            if (date == null) {
                selectedDate = mState.getDate();
            } else {
                selectedDate = date;
            }
            getView().showAddEdit(id, isVirtual, selectedDate.getTimeStamp(), hasHiddenChildren);
        };
		TaskAdapter.OnReload onReload = new DayTasksPresenterOnReload(this);

		boolean isPast = (mState.getMode() == 2);

		// The adapter is picked by the mode already stored, which is why prepareMode sets the mode
		// before calling this.
		TaskAdapter adapter = isPast ? mForbiddenAdapter : mTaskAdapter;

		adapter.setListeners(onClick, getMOnMessageClick(), onReload);
		adapter.setFlat(isPast);
		adapter.setPresenter(this);
		// The same adapter object is reused across mode switches, so the sections of the previous
		// mode are cleared before refilling.
		adapter.removeAllSections();
		fillAdapterWithSections(adapter);

		CompletedTasksSection completedTasks = getSection(PastDayTasksSection.class);

		// A past day shows only the past-day list, forced open and unhidden, beside the
		// empty-state and padding sections. All other modes drop that list.
		if (isPast) {
			adapter.removeSection(getSectionChecked(StructuralTasksSection.class));
			adapter.removeSection(getSectionChecked(CompletedTodayTasksSection.class));

			if (completedTasks != null) {
				completedTasks.setHidden(false);
				completedTasks.setClosed(false);
			}
		} else {
			if (completedTasks != null) {
				adapter.removeSection(completedTasks);
			}
		}

		getView().setAdapter(adapter);

		// Defaults the date to today when none has been chosen yet.
		mState.setDate(mState.getDate() == null ? MlDate.Companion.today() : mState.getDate());

		updateDragAndDropAdapter(adapter);

		return adapter;
	}

	@Override
	public String initEmptyStateMessage() {
		String result;

		boolean isStarred = mState.isStarred();

		switch (mState.getMode()) {
			case 0:
				result = ResourcesExtensionsKt.getResString(
						isStarred ? R.string.warning_text_empty_state_today_starred : R.string.warning_text_empty_state_today);
				break;
			case 1:
				result = ResourcesExtensionsKt.getResString(
						isStarred ? R.string.warning_text_empty_state_today_later_starred : R.string.warning_text_empty_state_today_later);
				break;
			case 2:
				result = ResourcesExtensionsKt.getResString(R.string.warning_text_tasks_empty_state);
				break;
			case 3:
				// A future day shows the subtask wording when the structural section's path is of
				// type TASK. Modes outside 0 to 3 get a single space.
				result = ResourcesExtensionsKt.getResString((getSectionChecked(StructuralTasksSection.class).getPath().getType() == TasksSection.Path.Type.TASK) ?
						(isStarred ? R.string.warning_text_empty_state_future_subtasks_starred : R.string.warning_text_empty_state_future_subtasks) :
						(isStarred ? R.string.warning_text_empty_state_future_starred :  R.string.warning_text_empty_state_future));
				break;
			default:		result = " ";
		}

		return result;
	}

	@Override
	public void reload() {
		// Clears every week bar dot and then reapplies the current mode, which also rebuilds the
		// adapter.
		super.reload();
		Post.clearWeekBarDots(null);
		reloadMode();
	}

	@Override
	public void onTitleClick() {
		showDatePicker();
	}

	@Override
	public void onActionClick() {
		onActionClick(null);
	}

	@Override
	public void onActionClick(DraggyFabData data) {
		// Data fields that are null are left out, so the add screen gets only the selected date,
		// the keyboard and starred flags, and whatever drag data exists.
		ActivityNavigator navigator = ActivityNavigator
				.Companion
				.forFragment(getView().getFragment(), TaskAEActivity.class);
		navigator.setParameter("SelectedDate", mState.getDate().getTimeStamp());
		navigator.setParameter("ShowKeyboard", true);
		if (data != null) {
			if (data.getBoxId() != null) {
				navigator.setParameter("boxId", data.getBoxId());
			}
			if (data.getParentTaskId() != null) {
				navigator.setParameter("parentId", data.getParentTaskId());
			}
			if (data.getPosition() != null) {
				int position = data.getPosition();
				navigator.setParameter("position", position);
			}
		}
		navigator.setParameter("Starred", mState.isStarred());
		// In today-later mode the new task gets a hide-until time, taken from the current time
		// after setOffset, on today's date. In future-day mode it is hidden until the selected
		// day.
		if (mState.getMode() == 1) {
			TuskarrTime time = TuskarrTime.now();
			time.setOffset(2, 0);
			int minutesCount = time.getMinutesCount();
			long today = DateUtils.today().getTime();
			navigator.setParameter("hideUntilTime", minutesCount);
			navigator.setParameter("hideUntilDate", today);
		} else if (mState.getMode() == 3) {
			navigator.setParameter("hideUntilDate", mState.getDate().getTimeStamp());
		}
		navigator.show(1);
	}

	@Override
	public void onDetach() {
		// Balances the registration made in onAttach, so no date or foreground events reach this
		// presenter after detach.
		Utils.unregisterEventBus(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleUpdateDate(DateChecker.UpdateDate event) {

		MlDate newMlDate = event.currentDate;
		// Compares the real current date with the shown date.
		int compareResult = newMlDate.compareTo(mState.getDate());
		boolean sameDate = compareResult == 0;
		boolean lessDate = compareResult == -1;
		boolean moreDate = compareResult == 1;

		boolean dataInvalidated = false;

		// The mode is read once before any change, so at most one branch below fires per event.
		// For example, mode 3 turning into 0 does not also trigger the mode 0 branch. Mode 1 is
		// never changed here.
		int currentMode = mState.getMode();

		/* Today mode follows the current date */
		if (currentMode == 0 && !sameDate) {
			mState.setDate(newMlDate);
			mState.setScrollOutOfDate(newMlDate);
			dataInvalidated = true;
		}

		if (currentMode == 3 && sameDate) {
			mState.setMode(0);
			dataInvalidated = true;
		}

		// A future day that the real date has now passed becomes a past day. A future day that has
		// now arrived, handled above, becomes today-now.
		if (currentMode == 3 && moreDate) {
			mState.setMode(2);
			dataInvalidated = true;
		}

		if (currentMode == 2 && sameDate) {
			mState.setMode(0);
			dataInvalidated = true;
		}

		// If the real date moves back before a shown past day, that day is treated as a future day
		// again.
		if (currentMode == 2 && lessDate) {
			mState.setMode(3);
			dataInvalidated = true;
		}

		// Redraws the week bar and reapplies the mode once, however many conditions matched.
		if (dataInvalidated) {
			updateWeekBarWithDots(mState);
			reloadMode();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleForeground(TuskarrApplication.State event) {
		// Every state other than FOREGROUND is ignored.
		if (event != TuskarrApplication.State.FOREGROUND) {
			return;
		}
		// Passes today and the shown date on, so that a day change made while the app was away can
		// be checked.
		Post.updateDate(MlDate.Companion.today(), mState.getDate());
	}

	/* Handlers for views */
	public void onOrderClick() {
		// Sorting exists only for the past-day list, which matches initAppBar showing the order
		// control only in mode 2.
		if (mState.getMode() != 2) return;
		PastDayTasksSection section = getSection(PastDayTasksSection.class);
		if (section != null) {
			section.invertSortingOrder();
			section.reload(true);
		}
	}

	public void onLaterClick() {
		// Toggles between today-now and today-later. From any other mode it lands in today-now,
		// but it does not change the date.
		if (mState.getMode() == 0) {
			modeTodayLaterInit();
		} else {
			modeTodayInit();
		}
	}

	public void onStarClick() {
		// Flips the starred filter, refreshes the week bar and reapplies the mode, so the sections
		// are rebuilt with the new filter.
		mState.setStarred(!mState.isStarred());
		Post.updateWeekBar();
		reloadMode();
	}

	public void showDatePicker() {
		// The picker-shown flag stops a second dialog from opening. It is cleared when a date is
		// set and when the dialog is dismissed.
		if (mState.isPickerShown()) return;
		mState.setPickerShown(true);
		DatePickerDialog.OnDateSetListener onDateSet = (datePicker, year, month, day)
                -> {
            // The picker's month is zero-based, so it goes through fromIndex0. For example, month
            // 0 becomes the first month.
            MlDate date = new MlDate(day, MlDate.Month.Companion.fromIndex0(month), year);
            mState.setDate(date);
            mState.setScrollOutOfDate(mState.getDate());
            mState.setMode(0);
            this.getView().selectDate(mOnDateSelect, mState);
            mState.setPickerShown(false);
        };

        getView().showDialog(onDateSet, mOnCancelListener, dialogInterface -> mState.setPickerShown(false), mState.getDate());
	}

	/** Getters/setters */
	public int getMode() {
		return mState.getMode();
	}

	public boolean isStarred() {
		return mState.isStarred();
	}

	/* Modes */
	public void modeTodayInit() {
		prepareMode(0);
		// getSectionChecked throws unless createSections has already added the structural section.
		StructuralTasksSection sec = this.getSectionChecked(StructuralTasksSection.class);
		sec.toTodayNow(TasksSection.Path.Factory.all(), mState.isStarred(), false);
		reloadEmptySectionMessage();
		this.getMAdapter().updateList();
	}

	public void modeTodayLaterInit() {
		prepareMode(1);
		StructuralTasksSection sec = this.getSectionChecked(StructuralTasksSection.class);
		sec.toTodayLater(TasksSection.Path.Factory.all(), mState.isStarred(), false);
		reloadEmptySectionMessage();
		this.getMAdapter().updateList();
	}

	public void modePastDayInit() {
		prepareMode(2);
		// Moves the past-day section, which was created for yesterday, to the selected date.
		PastDayTasksSection sec = this.getSectionChecked(PastDayTasksSection.class);
		sec.configureDate(mState.getDate());
		reloadEmptySectionMessage();
		this.getMAdapter().updateList();
	}

	public void modeFutureDayInit() {
		prepareMode(3);
		StructuralTasksSection sec = this.getSectionChecked(StructuralTasksSection.class);
		sec.toFutureDay(TasksSection.Path.Factory.all(), mState.getDate(), mState.isStarred(), false);
		reloadEmptySectionMessage();
		this.getMAdapter().updateList();
	}

	@Override
	public void reloadRealm() {
		super.reloadRealm();
		// Both adapters were built on the old realm in onAttach, the one not shown as well.
		mTaskAdapter.setRealm(getMRealm());
		mForbiddenAdapter.setRealm(getMRealm());
	}

	public void jumpToday() {
		// Works like a picker selection, but the date is always today and the mode is set to
		// today-now.
		mState.setDate(MlDate.Companion.today());
		mState.setScrollOutOfDate(mState.getDate());
		mState.setMode(0);
		this.getView().selectDate(mOnDateSelect, mState);
	}

	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) return;

		// This is null when the bundle has no "state" entry. In that case a fresh default state is
		// used and the app bar and week bar are left alone.
		mState = savedInstanceState.getParcelable("state");

		if (mState == null) {
			mState = new DayTasksFragmentState();
		} else {
			initAppBar();
			updateWeekBarWithDots(mState);
		}
	}

	/**
	 * Returns the live state object, not a copy.
	 */
	public Parcelable getState() {
		return mState;
	}

	public void setOnCancelPicker(DialogInterface.OnCancelListener onCancelPicker) {
		this.mOnCancelListener = onCancelPicker;
	}

	public final void reloadMode() {
		// These are separate checks, not an else-if chain. Each modeXInit stores its own mode,
		// though, so exactly one runs for modes 0 to 3. Any other value runs none of them and only
		// initAppBar.
		if (mState.getMode() == 0) {
			modeTodayInit();
		}
		if (mState.getMode() == 1) {
			modeTodayLaterInit();
		}
		if (mState.getMode() == 2) {
			modePastDayInit();
		}
		if (mState.getMode() == 3) {
			modeFutureDayInit();
		}
		initAppBar();
	}

	/**
	 * Init today, future or past mode.
	 */
	public final void modeInit() {
		// Picks the mode from the date alone, so a week bar selection never gives today-later. For
		// example, choosing tomorrow gives 1 and future-day mode. Any result other than -1 or 1
		// falls to today-now.
		int compareDates = this.mState.getDate().compareTo(MlDate.Companion.today());
		switch (compareDates) {
			case -1:
				this.modePastDayInit();
				break;
			case 0:
			default:
				this.modeTodayInit();
				break;
			case 1:
				this.modeFutureDayInit();
		}

		this.initAppBar();
	}

	//	Configuration
	public final void initAppBar() {
		// Today modes show the context, later and star controls. A future day shows only star, and
		// a past day shows order and star. Any other mode leaves visibility unchanged.
		if (mState.getMode() == 0 || mState.getMode() == 1) {
			getView().setOrderVisibility(View.GONE);
			getView().setContextVisibility(View.VISIBLE);
			getView().setLaterVisibility(View.VISIBLE);
			getView().setStarVisibility(View.VISIBLE);
		} else if (mState.getMode() == 3) {
			getView().setOrderVisibility(View.GONE);
			getView().setContextVisibility(View.GONE);
			getView().setLaterVisibility(View.GONE);
			getView().setStarVisibility(View.VISIBLE);
		} else if (mState.getMode() == 2) {
			getView().setOrderVisibility(View.VISIBLE);
			getView().setContextVisibility(View.GONE);
			getView().setLaterVisibility(View.GONE);
			getView().setStarVisibility(View.VISIBLE);
		}
	}

	public final void prepareMode(int newMode) {
		// An unknown mode throws from getModeName here, before the state is touched.
		Timber.v("Init of " + getModeName(newMode) + " mode");
		// The mode must be stored first, because configureAppBar's callees, tuneWeekBar and
		// initAdapter all read it from mState.
		mState.setMode(newMode);
		configureAppBar(newMode);
		tuneWeekBar(mState);
		setMAdapter(initAdapter());
	}

    public final void configureAppBar(int mode) {
        switch (mode) {
            case 0:
                configureAppBarForTodayNow();
                break;
            case 1:
                configureAppBarForTodayLater();
                break;
            case 2:
                configureAppBarForPastDay();
                break;
            case 3:
                configureAppBarForFutureDay();
                break;
            default:
                // Modes outside 0 to 3 are rejected here, while initAppBar ignores them.
                throw new IllegalStateException("Illegal " + getTag() + " mode.");
        }
    }

    public final void configureAppBarForTodayNow() {
        configureAppBar(true, ResourcesExtensionsKt.getResString(R.string.info_title_today), R.color.appBarBG);
    }

    public final void configureAppBarForTodayLater() {
        configureAppBar(true, ResourcesExtensionsKt.getResString(R.string.info_title_today_later), R.color.appBarBGLaterToday);
    }

    public final void configureAppBarForPastDay() {
        // Of the four modes, only the past day passes false for action visibility. Both day modes
        // title the bar with the formatted date.
        configureAppBar(false, DateTimeConvertersKt.formatString(mState.getDate()), R.color.appBarBG);
    }

    public final void configureAppBarForFutureDay() {
        configureAppBar(true, DateTimeConvertersKt.formatString(mState.getDate()), R.color.appBarBG);
    }

    public final void configureAppBar(boolean actionVisible, String title, int backgroundColor) {
        // backgroundColor is passed as a colour resource id, not a resolved colour.
        getView().setActionVisible(actionVisible);
        getView().setTitle(title);
        getView().setAppBarBackground(backgroundColor);
    }

	public final void updateWeekBarWithDots(DayTasksFragmentState state) {
		tuneWeekBar(state);
		// Every week bar dot is cleared, not just those of the state's date.
		Post.clearWeekBarDots(null);
	}

	public final void tuneWeekBar(DayTasksFragmentState state) {
		this.getView().initWeekBar(mOnDateSelect, state);
		// Only today-later gets the separate week bar colour. This one is resolved from its
		// resource before it is passed to the view.
		int colorId = state.getMode() == 1 ? R.color.weekBarBGLaterToday : R.color.weekBarBG;
		int color = ResourcesExtensionsKt.getResColor(colorId);
		this.getView().setWeekBarBackground(color);
	}

	public final void updateDragAndDropAdapter(TaskAdapter adapter) {
		// Skipped when there is no adapter or the view has no RecyclerView yet, so drag-and-drop
		// is left unbound until a later call.
		if (adapter != null) {
			if (getView().getRecyclerView() != null) {
				adapter.setParameters(getView().getRecyclerView());
			}
		}
	}

	/** Helpers */
    public final String getModeName(int mode) {
        // Accepts the same four modes as configureAppBar and throws for any other.
        switch (mode) {
            case 0:       return  "TodayNow";
            case 1:       return  "TodayLater";
            case 3:       return  "FutureDay";
            case 2:       return  "PastDay";
            default:      throw new IllegalStateException("Illegal " + getTag() + " mode.");
        }
    }

    /* On week bar select */
    public WeekBarAdapter.OnDateSelect mOnDateSelect = date -> {
        mState.setDate(date);
        mState.setScrollOutOfDate(date);
        getView().restoreAppBarLaterTodayButton();
        modeInit();
    };
}
