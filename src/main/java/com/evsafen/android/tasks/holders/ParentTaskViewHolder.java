/*
 * Task row holder that adds an expand arrow on top of TaskViewHolder's binding. It remembers the
 * last bound element so it can choose between an instant and an animated arrow rotation. A tap
 * around the checkbox asks a StructuralTasksSection to toggle expansion.
 */
package com.evsafen.android.tasks.holders;

import android.view.View;
import android.widget.CheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.models.list.TaskElement;
import com.evsafen.android.sections.ISection;
import com.evsafen.android.sections.StructuralTasksSection;

public class ParentTaskViewHolder extends TaskViewHolder {

    @BindView(R.id.arrow)
    public CheckBox toggleArrow;

    /**
     * Element from the last successful bind; null until then, and left unchanged when a bind
     * fails.
     */
    public TaskElement mTaskElement;

    public ParentTaskViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    @Override
    public boolean bind(final TaskElement element, boolean flat) {
        boolean isBound = super.bind(element, flat);

        // On a failed base bind the arrow is hidden but keeps its space, and no listener or
        // element is updated.
        if (!isBound) {
            toggleArrow.setVisibility(View.INVISIBLE);
            return false;
        }

        toggleArrow.setVisibility(View.VISIBLE);

        toggleArrow.setChecked(element.isRolled());
        toggleArrow.setButtonDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp);

        // The rotation is instant (0 ms) on the first bind or when the holder shows a different
        // element. It animates over 250 ms only when the same element is rebound, for example
        // after its rolled state flips.
        boolean firstBinding = mTaskElement == null;
        boolean changedElement = mTaskElement != null && !mTaskElement.equals(element);

        int duration = firstBinding || changedElement ? 0 : 250;
        animateCheckBox(element, duration);

        // Only StructuralTasksSection supports toggling; in any other section the tap does
        // nothing.
        aroundCheckBoxLayout.setOnClickListener(v -> {
            ISection movingSection = element.getSection();
            if (movingSection instanceof StructuralTasksSection) {
                ((StructuralTasksSection) movingSection).changeExpandState(element);
            }
        });

        mTaskElement = element;

        return true;
    }

    public final void animateCheckBox(final TaskElement element, int duration) {
        // A rolled element sits at 0 degrees, and an expanded one turns to 90 degrees.
        toggleArrow.animate().rotation(element.isRolled() ? 0f : 90f).setDuration(duration).start();
    }

}
