/*
 * Binds one task row and drives its swipe feedback. bind starts with resetViewHolder because
 * holders are reused, stops early for deleted elements, and otherwise applies swipe offset, title,
 * star, priority indicator, sub-text chips, completed styling, ghosting and debug colouring in
 * that order; later steps overwrite alpha values set by earlier ones. Drag updates enter through
 * onUpdate, which routes to leftUpdate, rightUpdate or hideSwipeLayouts; these share the
 * visibility flags so each fade starts once per threshold crossing. updateMargin animates the
 * depth spacer's width by calling setLeftMargin by name.
 */
package com.evsafen.android.tasks.holders;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;

import com.annimon.stream.Stream;
import com.daimajia.swipe.SwipeLayout;
import com.evsafen.android.R;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.dnd.DraggableViewHolder;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.TaskEntity;
import com.evsafen.android.models.list.TaskElement;
import com.evsafen.android.models.list.VirtualTaskElement;
import com.evsafen.android.sections.TasksSection;
import com.evsafen.android.utils.IDebugSettings;
import com.evsafen.android.utils.TaskUtils;
import com.evsafen.android.utils.Utils;
import com.evsafen.android.widgets.TuskarrSwipeLayout;

import java.util.AbstractList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;

import org.apmem.tools.layouts.FlowLayout;
import org.koin.java.KoinJavaComponent;

import static com.evsafen.android.extensions.ExtensionsKt.getDp2px;
import static com.evsafen.android.extensions.ResourcesExtensionsKt.getResColor;
import static com.evsafen.android.extensions.ResourcesExtensionsKt.getResString;

/**
 * Row holder for task list rows; TaskViewHolder_ViewBinding fills its public view fields, and the
 * public flags below carry swipe and completion state between bind and the drag callbacks.
 */
public abstract class TaskViewHolder extends DraggableViewHolder implements ISwipableHolder {

    @BindView(R.id.title)
    public TextView title;

    @BindView(R.id.indicator)
    public ImageView indicator;

    @BindView(R.id.separator)
    public ImageView separator;

    @BindView(R.id.swipeLayout)
    public TuskarrSwipeLayout swipeLayout;

    @BindView(R.id.aroundStarLayout)
    public FrameLayout aroundStarLayout;

    @BindView(R.id.aroundCheckBoxLayout)
    public FrameLayout aroundCheckBoxLayout;

    @BindView(R.id.additional_text)
    public TextView additionalText;

    @BindView(R.id.subTextLayout)
    public FlowLayout subTextLayout;

    @BindView(R.id.star)
    public ImageView star;

    @BindView(R.id.upToDown)
    public Group group;

    @BindView(R.id.depth)
    public FrameLayout depth;

    @BindView(R.id.background)
    public FrameLayout background;

    @BindView(R.id.rightSwipeLayout)
    public ConstraintLayout mRightSwipeLayout;

    @BindView(R.id.rightText)
    public TextView mRightText;

    @BindView(R.id.rightIcon)
    public ImageView mRightIcon;

    @BindView(R.id.leftSwipeLayout)
    public ConstraintLayout mLeftSwipeLayout;

    @BindView(R.id.leftText)
    public TextView mLeftText;

    @BindView(R.id.leftIcon)
    public ImageView mLeftIcon;

    @BindView(R.id.layoutContainer)
    public ConstraintLayout mLayoutContainer;

    /**
     * Resolved through Koin on the first getValue call; bind and setSubText read it on every bind
     * to decide debug colouring and whether hide-until chips are shown.
     */
    public Lazy<IDebugSettings> mDebugSettings = KoinJavaComponent.inject(IDebugSettings.class);

    /**
     * True only when the element was bound with a left offset of 0; while false, drags still show
     * the coloured swipe layouts but never fade in their icons or texts.
     */
    public boolean mShowSwipedContent = false;
    /**
     * Completion state from the last valid bind; isCompleted returns it, and bind passes its
     * negation to setStarred and setEnabled.
     */
    public boolean mCompleted = false;

    //region swipe helpers
    public boolean mIsLeftLayoutVisible = false;
    /**
     * Which coloured layout is showing; leftUpdate and rightUpdate set one and clear the other,
     * and hideSwipeLayouts clears both, so a layout is brought in only on the first update of a
     * drag in that direction.
     */
    public boolean mIsRightLayoutVisible = false;

    /**
     * Record which side icons have crossed their threshold, so each fade in or out starts once per
     * crossing instead of on every drag update; hideSwipeLayouts clears them.
     */
    public boolean mIsRightIconVisible = false;
    public boolean mIsLeftIconVisible = false;

    /**
     * Same role for the texts, whose threshold lies further out than the icon's.
     */
    public boolean mIsRightTextVisible = false;
    public boolean mIsLeftTextVisible = false;
    //endregion

    public TaskViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Could return <code>false</code> if element was deleted
     *
     * @return result of binding
     */
    public boolean bind(TaskElement taskElement, boolean flat) {
        super.bind(taskElement, false, flat);

        // Resetting first matters because the holder is reused: strike-through, title alpha, depth
        // width and title margins would otherwise carry over from the previous element, even in
        // the deleted case below, which returns early.
        resetViewHolder(taskElement);

        if (!taskElement.isValid()) {
            // showing that element was deleted
            title.setText(getResString(R.string.info_text_deleted_task));
            // A deleted element shows only the placeholder title at 54% opacity and a hidden star;
            // returning false tells the caller the bind did not complete.
            float DELETED_OPACITY = .54f;
            mLayoutContainer.setAlpha(DELETED_OPACITY);
            // resetting star
            star.setVisibility(View.INVISIBLE);
            return false;
        }

        // Restores full opacity in case this holder last showed a deleted element.
        mLayoutContainer.setAlpha(1f);

        star.setVisibility(View.VISIBLE);

        int offset = taskElement.getLeftOffset();
        // A row restored with an offset, e.g. 120, gets only the coloured swipe layouts and no
        // icons or texts.
        mShowSwipedContent = offset == 0;

        swipeLayout.setOffset(offset);
        // Syncs the swipe sub-views to the restored offset: 0 hides both layouts, a positive value
        // runs leftUpdate, a negative one runs rightUpdate.
        onUpdate(offset, 0); // sub view animation
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        SpannableString ss = TaskUtils.getTitleSpannable(taskElement);
        title.setText(ss, TextView.BufferType.SPANNABLE);

        star.setTag(taskElement.getTitle());

        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        // With a note the title moves from the reset margins (0 start, 19.5dp top) to 0.5dp start
        // and 18dp top, keeping the reset 8dp end and 0 bottom; the inner if has no braces and
        // belongs to the instanceof check.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams)
            if (taskElement.isNotePresent()) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                params.setMargins(getDp2px(.5), getDp2px(18), params.getMarginEnd(), params.bottomMargin);
            }

        mCompleted = taskElement.isCompleted();
        // Computed up front because setEnabled needs it to decide whether the indicator stays
        // visible on a completed task.
        boolean hasPriority = taskElement.getPriority() != TaskEntity.PRIORITY_NOT_SET;

        // Order matters: setEnabled runs after setIndicator and overwrites the indicator alpha,
        // and setGhosted below overwrites title and star alpha set here and by setEnabled.
        setStarred(taskElement.isStarred(), taskElement.isContoured(), !mCompleted);
        setIndicator(taskElement.getPriority());
        setSubText(taskElement);

        setEnabled(taskElement, !mCompleted, hasPriority);

        // Ghosting applies only when the panel allows it; the star is dimmed with the text only
        // when it is filled or contoured.
        if (taskElement.getParams().getAllowGhosting().invoke() &&
                isElementGhosted(taskElement)) {
            setGhosted(taskElement.isStarred() || taskElement.isContoured());
        }

        // GONE rather than INVISIBLE, so an empty additional text takes no room in the row.
        additionalText.setVisibility(additionalText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

        if (mDebugSettings.getValue().isColorize()) {
            // Debug colouring replaces the background colour chosen by setEnabled.
            background.setBackgroundColor((taskElement instanceof VirtualTaskElement) ?
                    getResColor(R.color.virtual_tasks) : Color.WHITE);
        }

        // Depth and title layout params were changed in place above, so a new layout pass is
        // requested for them to take effect.
        itemView.requestLayout();

        return true;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public final void resetViewHolder(TaskElement taskElement) {
        // reset strike-through flag
        title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        // reset alpha
        title.setAlpha(1.0f);

        // Spacer width follows the element's nesting, and its height copies the row layout's
        // height.
        int depthWidth = TaskUtils.getDepthPadding(taskElement);
        depth.setLayoutParams(new ConstraintLayout.LayoutParams(depthWidth,
                getLayout().getLayoutParams().height));

        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            // Default margins are 0 start, 19.5dp top, 8dp end and 0 bottom; bind changes start
            // and top when a note is present.
            params.setMargins(
                    0,
                    getDp2px(19.5),
                    getDp2px(8),
                    0);
        }
    }

    /**
     * Recursion stops at a null parent; e.g. a completed child of an uncompleted, inactive parent
     * is ghosted through that parent.
     */
    public final boolean isElementGhosted(TaskElement taskElement) {
        // ghosted when inactive and not completed, or when any parent task is ghosted
        return taskElement != null && ((!taskElement.isCompleted() && !taskElement.isActive()) || isElementGhosted(taskElement.getParentTask()));
    }

    /**
     * In bind, enabled means not completed. Both branches also restyle the first bottom view of
     * the swipe layout and throw a RuntimeException when it has none.
     */
    public void setEnabled(TaskElement taskElement, boolean isEnabled, boolean hasPriority) {
        if (isEnabled) {
            title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            title.setAlpha(1.0f);
            float ENABLED_OPACITY = 1f;
            subTextLayout.setAlpha(ENABLED_OPACITY);
            group.setAlpha(ENABLED_OPACITY);
            indicator.setAlpha(ENABLED_OPACITY);
            // Only enabled rows get a separator alpha based on tree position; disabled rows get a
            // fixed 0.12.
            setSeparator(taskElement);
            background.setBackgroundColor(getResColor(R.color.enabledBackground));
            List<View> bottomViews = swipeLayout.getBottomViews();
            if (bottomViews.isEmpty())
                throw new RuntimeException("Can't find LEFT_VIEW_ID (2). Can't do anything.");
            View leftView = bottomViews.get(0);
            ConstraintLayout constraintLayout = leftView.findViewById(R.id.leftSwipeLayout);
            leftView.findViewById(R.id.leftIcon).setVisibility(View.VISIBLE);
            constraintLayout.setBackgroundColor(getResColor(R.color.leftSwipeBackground));
            // The left swipe background fills the whole row width when enabled.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) constraintLayout.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            constraintLayout.setLayoutParams(layoutParams);
        } else {
            title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            float NOT_ENABLED_OPACITY = .54f;
            title.setAlpha(NOT_ENABLED_OPACITY);
            subTextLayout.setAlpha(NOT_ENABLED_OPACITY);
            group.setAlpha(NOT_ENABLED_OPACITY);
            // A completed task hides the indicator entirely unless it has a priority.
            indicator.setAlpha(hasPriority ? 1f : 0);
            float NOT_ENABLED_SEPARATOR_OPACITY = .12f;
            separator.setAlpha(NOT_ENABLED_SEPARATOR_OPACITY);
            background.setBackgroundColor(getResColor(R.color.enabledBackground54));
            List<View> bottomViews = swipeLayout.getBottomViews();
            if (bottomViews.isEmpty())
                throw new RuntimeException("Can't find LEFT_VIEW_ID (2). Can't do anything.");
            View leftView = bottomViews.get(0);
            ConstraintLayout constraintLayout = leftView.findViewById(R.id.leftSwipeLayout);
            // Completed rows get a 60dp left layout in the banned colour with no icon.
            leftView.findViewById(R.id.leftIcon).setVisibility(View.GONE);
            constraintLayout.setBackgroundColor(getResColor(R.color.bannedBackground));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) constraintLayout.getLayoutParams();
            int NOT_ENABLED_SWIPE_LAYOUT_WIDTH = 60;
            layoutParams.width = getDp2px(NOT_ENABLED_SWIPE_LAYOUT_WIDTH);
            constraintLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Starts from 0.25 and drops to 0.12 when the row is active: it is unrolled with visible
     * TaskElement children, or it is a nested task that is not the last task element under its
     * upper-level parent. E.g. a root with no visible children keeps 0.25; a middle child gets
     * 0.12.
     */
    public final void setSeparator(TaskElement taskElement) {
        float ACTIVE_SEPARATOR_OPACITY = .25f;
        separator.setAlpha(ACTIVE_SEPARATOR_OPACITY);

        // nothing more to decide without an element
        if (taskElement == null) return;

        boolean isRoot = taskElement.getParentTask() == null;
        // Children that are not TaskElement are ignored, and only visible ones count.
        boolean innerTasks = !taskElement.isRolled() &&
                Stream.of(taskElement.getChildren())
                        .filter(value -> value instanceof TaskElement)
                        .map(value -> (TaskElement) value)
                        .filter(TaskElement::isVisible)
                        .count() > 0;
        // An element without a parent is never treated as last.
        boolean last = taskElement.getParent() != null &&
                taskElement.equals(Utils.getLastTaskElementInHierarchy(Utils.getUpperLevelTaskElementParent(taskElement)));
        boolean active = innerTasks || (!isRoot && !last);

        if (active)
            separator.setAlpha(.12f);
    }

    /**
     * Sets indicator
     */
    public final void setIndicator(int priority) {
        // Only PRIORITY_NOT_SET to PRIORITY_HIGH are handled. Any other value leaves the indicator
        // from the previous bind unchanged.
        switch (priority) {
            // No priority gives a faint 38% indicator; each set priority shows its colour at full
            // opacity, though setEnabled may change the alpha afterwards.
            case TaskEntity.PRIORITY_NOT_SET:
                indicator.setImageResource(R.color.priorityNone);
                float NO_PRIORITY_OPACITY = .38f;
                indicator.setAlpha(NO_PRIORITY_OPACITY);
                break;
            case TaskEntity.PRIORITY_LOW:
                indicator.setImageResource(R.color.priorityLow);
                indicator.setAlpha(1f);
                break;
            case TaskEntity.PRIORITY_NORMAL:
                indicator.setImageResource(R.color.priorityMedium);
                indicator.setAlpha(1f);
                break;
            case TaskEntity.PRIORITY_HIGH:
                indicator.setImageResource(R.color.priorityHigh);
                indicator.setAlpha(1f);
                break;
        }
    }

    /**
     * Sets star representing if task is important or not
     *
     * @param starFilled star flag
     * @param isActive   is task active or not
     */
    public final void setStarred(boolean starFilled, boolean isContoured, boolean isActive) {

        // Filled wins over contoured, so both true shows the filled star; only the filled star
        // dims, to 38%, when the task is inactive.
        if (starFilled) {
            star.setImageResource(R.drawable.ic_star_filled);
            star.setColorFilter(getResColor(R.color.taskItemAccent), PorterDuff.Mode.SRC_IN);
            star.setContentDescription(getResString(R.string.info_text_star_filled));
            float INACTIVE_STAR_OPACITY = .38f;
            star.setAlpha(isActive ? 1f : INACTIVE_STAR_OPACITY);
            return;
        }

        // Contoured stars stay fully opaque whatever isActive is.
        if (isContoured) {
            star.setImageResource(R.drawable.ic_star_contoured);
            star.setColorFilter(getResColor(R.color.taskItemAccent), PorterDuff.Mode.SRC_IN);
            star.setContentDescription(getResString(R.string.info_text_star_contoured));
            float CONTOURED_STAR_OPACITY = 1f;
            star.setAlpha(CONTOURED_STAR_OPACITY);
            return;
        }

        star.setImageResource(R.drawable.ic_star_void);
        // Clearing the tint keeps a filter from a previous bind off the empty star on the reused
        // view.
        star.setColorFilter(null);
        star.setContentDescription(getResString(R.string.info_text_star_empty));
        float EMPTY_STAR_OPACITY = .38f;
        star.setAlpha(EMPTY_STAR_OPACITY);
    }

    /**
     * Dims title, additional text and checkbox area to 38%; sub-text chips are not touched here
     * because setSubText builds them with the ghosted flag applied.
     */
    public final void setGhosted(boolean isStarred) {
        float GHOSTED_OPACITY = .38f;
        title.setAlpha(GHOSTED_OPACITY);
        additionalText.setAlpha(GHOSTED_OPACITY);
        // star is ghosted along with the text only when it's starred or contoured
        if (isStarred) {
            star.setAlpha(GHOSTED_OPACITY);
        }
        aroundCheckBoxLayout.setAlpha(GHOSTED_OPACITY);
    }

    public final void setSubText(TaskElement taskElement) {
        // Chips from a previous bind are removed first because the holder is reused.
        subTextLayout.removeAllViews();

        // Starts from the current title text, so this must run after the title is set, as bind
        // does.
        StringBuilder contentDescription = new StringBuilder(title.getText());
        contentDescription
                .append(" [");

        final Context context = itemView.getContext();

        TasksSection.PanelParams params = taskElement.getParams();

        // The path chip is shown for completed tasks even when the panel does not allow paths.
        if (taskElement.isCompleted() || params.getAllowPath().invoke()) {
            SpannableString pathSpannable = TaskUtils.getPathSpannable(taskElement);

            LinearLayout subLayout = TaskUtils.getSubLayout(context,
                    R.drawable.ic_path, pathSpannable, isElementGhosted(taskElement));
            subTextLayout.addView(subLayout);

            contentDescription
                    .append(String.format(getResString(R.string.info_text_path), pathSpannable.toString()))
                    .append(" ");
        }

        if (taskElement.getDueDate() != null) {
            SpannableString dateSpannable = TaskUtils.getDateSpannable(taskElement.getDueDate(), taskElement.getDueTime(),
                    R.color.infoTextDueTo);

            LinearLayout subLayout = TaskUtils.getSubLayout(context,
                    R.drawable.ic_due_to, dateSpannable, isElementGhosted(taskElement));
            subTextLayout.addView(subLayout);

            contentDescription
                    .append(String.format(getResString(R.string.info_text_due_date), dateSpannable.toString()))
                    .append(" ");
        }

        MlDateTime hUntil = taskElement.getHideUntilDate() != null ?
                new MlDateTime(taskElement.getHideUntilDate(), taskElement.getHideUntilTime()) : null;

        // The hide-until chip needs the debug setting, a hide-until date and panel permission
        // together.
        if (mDebugSettings.getValue().getShowHideUntil() &&
                taskElement.getHideUntilDate() != null
                && hUntil != null
                && params.getAllowHideUntil().invoke()) {

            SpannableString dateSpannable = TaskUtils.getDateSpannable(taskElement.getHideUntilDate(),
                    taskElement.getHideUntilTime(),
                    R.color.infoTextBase);

            LinearLayout subLayout = TaskUtils.getSubLayout(context,
                    R.drawable.ic_hide_until, dateSpannable, isElementGhosted(taskElement));
            subTextLayout.addView(subLayout);

            contentDescription
                    .append(String.format(getResString(R.string.info_text_hide_until_date), dateSpannable.toString()))
                    .append(" ");
        }

        // The chip shows only the task's own contexts.
        AbstractList<ContextEntity> taskContexts = taskElement.getContexts();

        if (!taskContexts.isEmpty()) {
            SpannableString contextsSpannable = TaskUtils.getContextsSpannable(taskContexts);

            LinearLayout subLayout = TaskUtils.getSubLayout(context,
                    R.drawable.ic_context, contextsSpannable, isElementGhosted(taskElement));
            subTextLayout.addView(subLayout);
        }

        StringBuilder contexts = new StringBuilder();

        // The spoken list merges own and ancestor contexts with duplicates collapsed by the set;
        // iteration order is not defined, and each entry reads like name(true) or name(false).
        Set<ContextEntity> set = new HashSet<>(taskContexts);
        set.addAll(getAllParentContexts(taskElement));

        for (ContextEntity c : set) {
            contexts.append(c.getName())
                    .append(String.format("(%b)", c.isActive()))
                    .append(" ");
        }

        // The final text has the form title [path due hide-until contexts ], each part present
        // only when its chip was added, except contexts, which always appear.
        contentDescription.append(String.format(getResString(R.string.info_text_contexts), contexts.toString()))
                .append(" ")
                .append("]");

        // Set on the swipe layout as the row's single accessibility description.
        swipeLayout.setContentDescription(contentDescription.toString());
    }

    /**
     * Walks up getParentTask recursively and unions each ancestor's contexts; a root returns an
     * empty set, and e.g. grandparent {A} with parent {B} gives {A, B}.
     */
    public final Set<ContextEntity> getAllParentContexts(TaskElement element) {
        Set<ContextEntity> contexts = new HashSet<>();
        TaskElement parent = element.getParentTask();

        if (parent == null)
            return contexts;

        contexts.addAll(parent.getContexts());
        contexts.addAll(getAllParentContexts(parent));

        return contexts;
    }

    @Override
    public void updateMargin(int duration, int marginTo) {
        int marginFrom = getCurrentLeftMargin();
        // Target width comes from TaskUtils using the values passed in and the flat mode; the
        // parameter named duration is used only here, not as the animation length.
        int padding = TaskUtils.getPaddingByDepthLevel(duration,
                marginTo,
                isFlat());
        // No animation when the spacer is already at the target width.
        if (marginFrom == padding)
            return;
        // Animates the "leftMargin" property, which ObjectAnimator resolves by name to
        // setLeftMargin.
        ObjectAnimator animator = ObjectAnimator
                .ofInt(this, "leftMargin", marginFrom, padding);
        // Cube-root easing front-loads the motion: at 12.5% of the 150ms, p^(1/3) is 0.5, so half
        // the distance is already covered.
        animator.setInterpolator((float p) -> (float) Math.pow(p, 1.0 / 3));
        animator.setDuration(150);

        animator.start();
    }

    public int getCurrentLeftMargin() {
        // Measured width of the depth spacer, which is 0 before the view is laid out.
        return depth.getWidth();
    }

    @Override
    @Keep
    //It's not unused
    public void setLeftMargin(int leftMargin) {
        // Height 0 in a ConstraintLayout means match constraints, so only the width follows the
        // animated value.
        depth.setLayoutParams(new ConstraintLayout.LayoutParams(leftMargin, 0));
    }

    @Override
    public TuskarrSwipeLayout getSwipeLayout() {
        return swipeLayout;
    }

    @Override
    public void onUpdate(int left, int top) {
        // For rightward drags the indicator's x position is added, e.g. left 100 with the
        // indicator at x 8 gives 108; leftward drags pass left unchanged.
        if (left > 0) {
            leftUpdate((int) ((left + indicator.getX())));
        } else if (left < 0) {
            rightUpdate(left);
        } else {
            hideSwipeLayouts();
        }
    }

    public final void leftUpdate(int left) {
        // First positive update of a drag fades the left layout in over 128ms and hides the right
        // one at once.
        if (!mIsLeftLayoutVisible) {
            mIsLeftLayoutVisible = true;
            animateAlpha(mLeftSwipeLayout, 128, 1f);

            // hide right layout
            mIsRightLayoutVisible = false;
            mRightSwipeLayout.setAlpha(0f);
        }

        // 56dp in pixels; the icon fades in past it and out when dragged back below it. At exactly
        // the threshold neither branch fires and the icon keeps its state.
        float ICON_THRESHOLD = getDp2px(56);

        if (mShowSwipedContent && left > ICON_THRESHOLD && !mIsLeftIconVisible) {
            mIsLeftIconVisible = true;
            animateAlpha(mLeftIcon, 128, 1f);
        }

        // drag icon back
        if (mShowSwipedContent && left < ICON_THRESHOLD && mIsLeftIconVisible) {
            mIsLeftIconVisible = false;
            animateAlpha(mLeftIcon, 128, 0f);
        }

        // Text appears further out, at 56dp plus the text width plus 16dp, e.g. 152px at density 1
        // with an 80px text, and fades only to 54%.
        float TEXT_THRESHOLD = ICON_THRESHOLD + mLeftText.getWidth() + getDp2px(16);

        if (mShowSwipedContent && left > TEXT_THRESHOLD && !mIsLeftTextVisible) {
            mIsLeftTextVisible = true;
            animateAlpha(mLeftText, 128, .54f);
        }

        // drag text back
        if (mShowSwipedContent && left < TEXT_THRESHOLD && mIsLeftTextVisible) {
            mIsLeftTextVisible = false;
            animateAlpha(mLeftText, 128, 0f);
        }
    }

    public final void rightUpdate(int left) {
        // Unlike the left layout, the right layout appears instantly with no fade.
        if (!mIsRightLayoutVisible) {
            mIsRightLayoutVisible = true;
            mRightSwipeLayout.setAlpha(1f);

            // hide left layout
            mIsLeftLayoutVisible = false;
            mLeftSwipeLayout.setAlpha(0f);
        }

        // The depth spacer is made visible during right swipes; hideSwipeLayouts makes it
        // transparent again.
        depth.setAlpha(1f);

        float ICON_THRESHOLD = getDp2px(56);

        // Same thresholds as leftUpdate mirrored to negative offsets, e.g. the icon shows once
        // left drops below -56dp.
        if (mShowSwipedContent && left < -ICON_THRESHOLD && !mIsRightIconVisible) {
            mIsRightIconVisible = true;
            animateAlpha(mRightIcon, 128, 1f);
        }

        // drag icon back
        if (mShowSwipedContent && left > -ICON_THRESHOLD && mIsRightIconVisible) {
            mIsRightIconVisible = false;
            animateAlpha(mRightIcon, 128, 0f);
        }

        float TEXT_THRESHOLD = ICON_THRESHOLD + mRightText.getWidth() + getDp2px(16);

        if (mShowSwipedContent && left < -TEXT_THRESHOLD && !mIsRightTextVisible) {
            mIsRightTextVisible = true;
            animateAlpha(mRightText, 128, .54f);
        }

        // drag text back
        if (mShowSwipedContent && left > -TEXT_THRESHOLD && mIsRightTextVisible) {
            mIsRightTextVisible = false;
            animateAlpha(mRightText, 128, 0f);
        }
    }

    public final void hideSwipeLayouts() {
        // Depth goes transparent only when a right swipe had made it visible.
        if (mIsRightLayoutVisible) {
            depth.setAlpha(0f);
        }
        mIsRightLayoutVisible = false;
        // The right layout hides instantly while the left one fades out over 128ms, matching how
        // each appears.
        mRightSwipeLayout.setAlpha(0f);

        mIsLeftLayoutVisible = false;
        animateAlpha(mLeftSwipeLayout, 128, 0f);

        // reset icons alpha
        mIsRightIconVisible = false;
        mIsLeftIconVisible = false;
        // Icons and texts drop to 0 at once with their flags cleared, so the next drag fades them
        // in from scratch.
        mRightIcon.setAlpha(0f);
        mLeftIcon.setAlpha(0f);

        // reset text alpha
        mIsRightTextVisible = false;
        mIsLeftTextVisible = false;
        mRightText.setAlpha(0f);
        mLeftText.setAlpha(0f);
    }

    public final void animateAlpha(View view, int duration, float alpha) {
        // ViewPropertyAnimator starts on its own, and a later alpha call on the same view replaces
        // a running one, so a reverse crossing interrupts a fade.
        view.animate()
                .setDuration(duration)
                .alpha(alpha);
    }

}
