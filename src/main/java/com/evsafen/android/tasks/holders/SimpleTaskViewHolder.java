/*
 * Task row holder with a completion checkbox on top of TaskViewHolder's binding. A tap around the
 * checkbox is debounced, checked against the task quota read from Realm, and then either refused
 * with an error sound and a quota notice or passed to the TasksSection to toggle completion.
 * setEnabled re-reads the quota to choose the checkbox icon and dim it.
 */
package com.evsafen.android.tasks.holders;

import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.db.RealmManager;
import com.evsafen.android.models.list.TaskElement;
import com.evsafen.android.sections.TasksSection;
import com.evsafen.android.utils.IMainSettings;
import com.evsafen.android.utils.Post;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class SimpleTaskViewHolder extends TaskViewHolder {

    @BindView(R.id.check_completion)
    public CheckBox checkCompletion;
    public static final String TAG = "SimpleTaskViewHolder";
    /**
     * Settings are resolved through Koin on first getValue, which happens inside the click
     * handler.
     */
    public Lazy<IMainSettings> mSettings = KoinJavaComponent.inject(IMainSettings.class);
    /**
     * elapsedRealtime of the last accepted tap; the initial 0 lets the first tap through.
     */
    public long mLastClickTime = 0;

    public SimpleTaskViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    @Override
    public boolean bind(final TaskElement element, boolean flat) {
        boolean isBound = super.bind(element, flat);

        if (!isBound) {
            checkCompletion.setVisibility(View.INVISIBLE);
            return false;
        }

        checkCompletion.setVisibility(View.VISIBLE);

        // The cast throws ClassCastException if the element's section is not a TasksSection.
        final TasksSection section = (TasksSection) element.getSection();
        checkCompletion.setChecked(element.isCompleted());
        checkCompletion.setTag(element.getTitle());
        aroundCheckBoxLayout.setOnClickListener(v -> {
            // Taps within 1000 ms of the last accepted tap are ignored; accepted at 5000, a tap at
            // 5800 is dropped and one at 6000 passes. The time is recorded before the quota check,
            // so a refused tap also restarts the window.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Realm is opened under this tag only to read the quota and is closed before any sound
            // or state change.
            Realm realm = RealmManager.getInstance(TAG);
            boolean canCompleteTasks = DataStorage.canCompleteTasks(realm);
            RealmManager.close(TAG);

            if (!canCompleteTasks) {
                Utils.playErrorSound();
                Post.taskQuotaExceeded();
                return;
            }

            // The bell plays only when an incomplete task is being completed and the setting is
            // on; unchecking is silent.
            if (!element.isCompleted() && mSettings.getValue().getSoundTaskCompletion())
                Utils.playBellSound();
            section.changeCompletionState(element);
        });

        return true;
    }

    @Override
    public void setEnabled(TaskElement element, boolean checked, boolean animated) {
        super.setEnabled(element, checked, animated);

        Realm realm = RealmManager.getInstance(TAG);
        boolean canCompleteTasks = DataStorage.canCompleteTasks(realm);
        RealmManager.close(TAG);

        checkCompletion.setButtonDrawable(checked ? R.drawable.ic_checkbox : R.drawable.ic_check_box_outline_blank_black_24dp);
        checkCompletion.setAlpha(canCompleteTasks ? 1 : 0.38f);
    }
}
