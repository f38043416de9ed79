/*
 * Builds the list-row pieces for tasks and schedules. For a repeating schedule, getVirtualTasks
 * walks day by day through a date range. For each date it asks the repeat template whether the
 * date matches and DataStorage whether it is excluded, and turns each remaining date into a
 * VirtualTaskElement through getVirtualTask; getTasksFromPastDates adds earlier matches first when
 * the range starts today. Tree indentation comes from a task's level, scaled against the deepest
 * level under its top ancestor. The remaining methods build styled SpannableStrings (title with
 * note icon, parent path, date, contexts) and place each one beside an icon in a small horizontal
 * row.
 */
package com.evsafen.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsafen.android.R;
import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.DateUtilsKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.db.RealmManager;
import com.evsafen.android.extensions.ExtensionsKt;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.entities.BoxEntity;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.models.entities.TaskEntity;
import com.evsafen.android.models.list.AbstractListElement;
import com.evsafen.android.models.list.ScheduleElement;
import com.evsafen.android.models.list.TaskElement;
import com.evsafen.android.models.list.VirtualTaskElement;
import com.evsafen.android.models.logics.DueTemplate;
import com.evsafen.android.models.logics.repeat.RepeatTemplate;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class TaskUtils {
    /**
     * Also used as the owner key for RealmManager.getInstance and RealmManager.close, so each open
     * here is paired with a close under the same key.
     */
    public static final String TAG = "TaskUtils";

    public static class QuotaExceeded {
    }

    /**
     * Indent per tree level: 16 dp, converted to pixels once when the class loads.
     */
    public static final int PADDING_VALUE = ExtensionsKt.getDp2px(16);
    private static final int halfPadding = PADDING_VALUE / 2;
    /**
     * Resolved lazily through Koin on the first getValue call; here it only chooses 24-hour or
     * 12-hour time in getDateSpannable.
     */
    public static final Lazy<IMainSettings> mSettings = KoinJavaComponent.inject(IMainSettings.class);

    /**
     * Returns a repeating schedule's virtual occurrences from startDate through the hide-until
     * date that the due template gives for startDate, preceded by any past occurrences that
     * getTasksFromPastDates finds.
     */
    public static List<VirtualTaskElement> getVirtualTasks(ScheduleEntity scheduleEntity, MlDate startDate) {

        List<VirtualTaskElement> virtualTasks;

        MlDate maxclusionDate;

        DueTemplate dueTemplate = new DueTemplate(scheduleEntity);
        RepeatTemplate repeatTemplate = new RepeatTemplate(scheduleEntity.getRepeatRegular(), scheduleEntity.getStarting());

        maxclusionDate = scheduleEntity.getMaxclusion();
        // A maxclusion date later than startDate yields no occurrences at all, not even past ones.
        if (maxclusionDate != null && maxclusionDate.compareTo(startDate) > 0)
            return new ArrayList<>();

        List<VirtualTaskElement> virtualTasksPast = getTasksFromPastDates(scheduleEntity, startDate);
        virtualTasks = new ArrayList<>(virtualTasksPast);

        MlDate date = startDate;
        long daySpan = DateUtilsKt.daysDifference(date, dueTemplate.getHideUntil(date));
        // The bound is inclusive, so a span of 2 checks startDate and the next two days, three
        // dates in all.
        for (int i = 0; i <= daySpan; i++) {
            //If this date has an exclusion, don't add this date to the resulting list
            boolean excluded = DataStorage.hasExclusion(date, scheduleEntity);
            if (repeatTemplate.checkDate(date) && !excluded) {
                VirtualTaskElement vte = getVirtualTask(scheduleEntity, date);
                virtualTasks.add(vte);
            }
            date = date.shiftDay(1);
        }

        return virtualTasks;
    }


    /**
     * Collects occurrences on days before today that still fall inside the repeat window; it
     * contributes only when the listing starts today.
     */
    public static List<VirtualTaskElement> getTasksFromPastDates(ScheduleEntity scheduleEntity, MlDate startDate) {

        MlDate pastDate;

        MlDate scheduleStartDate = scheduleEntity.getStarting();
        MlDate maxclusionDate = scheduleEntity.getMaxclusion();
        MlDate today = MlDate.Companion.today();

        // Returns empty unless startDate is today, the schedule has both a starting date and a
        // maxclusion date, and the schedule does not start today.
        if (!startDate.isToday() || scheduleStartDate == null || maxclusionDate == null || scheduleStartDate.isToday())
            return new ArrayList<>();

        RepeatTemplate repeatTemplate = new RepeatTemplate(scheduleEntity.getRepeatRegular(), scheduleStartDate);

        // The scan begins at the later of the maxclusion date and today minus the template's safe
        // offset. For example, a safe offset of 3 with a maxclusion date five days ago starts the
        // scan three days ago.
        MlDate maxRepeatEverDate = today.shiftDay(-repeatTemplate.getSafeOffset());
        pastDate = DateUtilsKt.maxDate(maxclusionDate, maxRepeatEverDate);

        List<VirtualTaskElement> virtualTasks = new ArrayList<>();
        MlDate date = pastDate;

        long daySpan = DateUtilsKt.daysDifference(startDate, date);

        // The bound is exclusive, so the scan stops before startDate (today). getVirtualTasks
        // covers today itself, so today is not added twice.
        for (int i = 0; i < daySpan; i++) {

            boolean excluded = DataStorage.hasExclusion(date, scheduleEntity);

            if (repeatTemplate.checkDate(date) && !excluded) {
                virtualTasks.add(getVirtualTask(scheduleEntity, date));
            }

            date = date.shiftDay(1);
        }
        return virtualTasks;
    }


    /**
     * Creates one occurrence for date dt; the repeat time falls back to midnight when the repeat
     * template has none.
     */
    public static VirtualTaskElement getVirtualTask(ScheduleEntity se, MlDate dt) {
        VirtualTaskElement vte = new VirtualTaskElement(se);
        DueTemplate dueTemplate = new DueTemplate(se);
        RepeatTemplate repeatTemplate = new RepeatTemplate(se.getRepeatRegular(), se.getStarting());

        MlTime time = repeatTemplate.getTime() == null ? new MlTime(0, 0) : repeatTemplate.getTime();

        // With a due template, dt becomes the due date and the hide-until date is derived from it.
        // Without one, the occurrence becomes visible on dt itself and gets no due date.
        if (!dueTemplate.isEmpty()) {
            vte.setInitialHideUntilDateTime(dueTemplate.getHideUntil(dt), time);
            vte.setInitialDueDateTime(dt, dueTemplate.getTime());
        } else {
            vte.setInitialHideUntilDateTime(dt, time);
        }
        return vte;
    }

    /**
     * Depth of the part of the tree on which the TaskElement lies
     */
    public static int getDepthPadding(TaskElement te) {
        // Invalid elements, and lists whose params disallow depth, get no indent. Otherwise the
        // indent depends on the element's level relative to the deepest level in its whole tree,
        // which is found from the top ancestor.
        if (te.isValid() && te.getParams().getAllowDepth().invoke()) {

            int lvl = te.isValid() ? te.getDepthLevel() : 0;
            int maxLvl = getMaxHierarchyLevel(getTopLevelParentTaskElement(te));

            boolean completed = te.isCompleted();
            return getPaddingByDepthLevel(lvl, maxLvl, completed);
        } else
            return 0;
    }

    /**
     * Find out the maximum depth level of the tree
     */
    public static int getMaxHierarchyLevel(TaskElement te) {
        if (te == null || !te.isValid())
            return 0;

        // A recursive depth-first search: it starts from this node's own level and takes the
        // maximum over every valid TaskElement descendant, ignoring children that are not tasks.
        int level = te.getDepthLevel();

        for (AbstractListElement ae : te.getChildren()) {
            if (ae instanceof TaskElement) {
                int l = ((TaskElement) ae).isValid() ? getMaxHierarchyLevel((TaskElement) ae) : 0;
                level = Math.max(level, l);
            }
        }
        return level;
    }

    /**
     * Returns the top parent task moving from the transferred task
     */
    public static TaskElement getTopLevelParentTaskElement(TaskElement te) {
        TaskElement pte = te.getParentTask();
        // Follows parent links upward; a task without a parent returns itself.
        return pte == null ? te : getTopLevelParentTaskElement(pte);
    }

    public static SpannableString getTitleSpannable(TaskElement elem) {

        SpannableStringBuilder in = new SpannableStringBuilder(elem.getTitle());

        if (elem.isNotePresent()) {
            // Three spaces are appended and the last one is drawn as the note icon, leaving a
            // two-space gap after the title.
            in.append("   ");

            Drawable d = ResourcesExtensionsKt.getResDrawable(R.drawable.ic_notes);
            if (d != null) {
                float multi = Utils.getSystemFontScale();
                // The icon is scaled by the system font scale so it keeps pace with the title's
                // text size.
                d.setBounds(0, 0, (int)(ResourcesExtensionsKt.getResDimenPixelSize(R.dimen.icon_big) * multi), (int)(ResourcesExtensionsKt.getResDimenPixelSize(R.dimen.icon_note_height) * multi));
            }

            ImageSpan span = new ImageSpan(d , DynamicDrawableSpan.ALIGN_BOTTOM);

            in.setSpan(span, in.length() - 1, in.length() , Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return new SpannableString(in);
    }

    public static SpannableString getTitleSpannable(ScheduleElement elem) {

        SpannableStringBuilder in = new SpannableStringBuilder(elem.getTitle());

        // Same layout as the TaskElement overload, but triggered by a non-null note rather than
        // isNotePresent.
        if (elem.getNote() != null) {
            in.append("   ");
            Drawable d = ResourcesExtensionsKt.getResDrawable(R.drawable.ic_notes);
            if (d != null) {
                float multi = Utils.getSystemFontScale();
                d.setBounds(0, 0, (int)(ResourcesExtensionsKt.getResDimenPixelSize(R.dimen.icon_big) * multi), (int)(ResourcesExtensionsKt.getResDimenPixelSize(R.dimen.icon_note_height) * multi));
            }
            ImageSpan span = new ImageSpan(d , DynamicDrawableSpan.ALIGN_BOTTOM);
            in.setSpan(span, in.length() - 1, in.length() , Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return new SpannableString(in);
    }

    /**
     * Completed tasks are never indented. Up to four levels, each level adds PADDING_VALUE; deeper
     * trees squeeze the indent so the deepest level stays at four paddings. For example, lvl 3
     * with maxLvl 6 gives 3*4*P/6 = 2P. Multiplying before dividing keeps the integer result exact
     * in such cases.
     */
    public static int getPaddingByDepthLevel(int lvl, int maxLvl, boolean completed) {
        if (completed)
            return 0;

        if (maxLvl <= 4)
            return lvl * PADDING_VALUE;
        else
            return lvl * 4 * PADDING_VALUE / maxLvl;
    }

    public static SpannableString getPathSpannable(TaskElement element) {
        SpannableStringBuilder in = new SpannableStringBuilder();
        // A null element gives an empty string. Otherwise the path is followed by five spaces that
        // separate it from the next item in the row.
        if (element != null) {
            in = getTaskPath(element);
            in.append("     ");
        }

        return new SpannableString(in);
    }

    public static SpannableString getDateSpannable(MlDate dueDate, MlTime time, int baseColor) {
        SpannableStringBuilder in = new SpannableStringBuilder();

        if (dueDate != null) {
            SpannableString ss = new SpannableString(DateTimeConvertersKt.formatFullString(dueDate));
            Utils.setForegroundColorSpan(ss, baseColor);
            in.append(ss);

            // A time of exactly midnight (zero minutes from day start) counts as no time and is
            // omitted.
            if (time != null && time.getMinutesFromDayStart() != 0) {
                ss = new SpannableString( ", " + DateTimeConvertersKt.formatString(time, mSettings.getValue().isTimeFormat24()) );
                Utils.setForegroundColorSpan(ss, baseColor);
                in.append(ss);
            }

            in.append("     ");
        }

        return new SpannableString(in);
    }

    /**
     * Joins context names, each followed by a space. Active names get the full info color and
     * inactive ones the reduced-opacity color; an empty list yields an empty string.
     */
    public static SpannableString getContextsSpannable(List<ContextEntity> ce) {
        SpannableStringBuilder in = new SpannableStringBuilder("");

        for (int i = 0; i < ce.size(); i++) {
            String contextString = ce.get(i).getName();
            SpannableString ss = new SpannableString(contextString + " ");

            if (ce.get(i).isActive())
                ss.setSpan(new UnderlineSpan(), 0, contextString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(ce.get(i).isActive() ? R.color.infoTextBase : R.color.infoTextBaseOpacity)), 0, contextString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This underline covers every name, active or not, but not the trailing space.
            ss.setSpan(new UnderlineSpan(), 0, ss.length() - 1,  Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            in.append(ss);

            // Five trailing spaces are added only after the last name.
            if (i == ce.size() - 1)
                in.append("     ");
        }

        return new SpannableString(in);
    }

    public static LinearLayout getSubLayout(Context ctx, int imageDrawableId, SpannableString text, boolean activeView) {
        LinearLayout ll = new LinearLayout(ctx);
        ll.setPadding(0, ctx.getResources().getDimensionPixelSize(R.dimen.text_padding_between), 0, 0);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // Any underline span in the text counts here; the icon is dimmed only when activeView is
        // set and no underline is found.
        UnderlineSpan[] uss = text.getSpans(0, text.length(), UnderlineSpan.class);
        boolean spanned = uss.length != 0;

        boolean transparent = activeView && !spanned;

        ImageView sub = getSubImageView(ctx, imageDrawableId, transparent);
        // The text is dimmed for activeView rows unless the icon is the context icon.
        TextView textView = getSubTextView(ctx, text, activeView && imageDrawableId != R.drawable.ic_context);

        ll.addView(sub);
        ll.addView(textView);
        return ll;
    }


    public static TextView getSubTextView(Context ctx, SpannableString text, boolean activeView) {

        int icMar = ctx.getResources().getDimensionPixelSize(R.dimen.icon_margin);
        TextView textView = new TextView(ctx);

        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setAlpha(1.0f);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.subtext_top_margin), 0, icMar, 0);
        textView.setLayoutParams(lp);
        // Alpha is 0.38 when activeView is true and 1.0 otherwise; this call decides the final
        // value.
        textView.setAlpha(activeView ? 0.38f : 1.0f);

        textView.setLineSpacing(ExtensionsKt.getDp2px(1.5), 1f);
        return textView;
    }

    public static ImageView getSubImageView(Context ctx, int drawableId, boolean activeView) {
        int icMar = ctx.getResources().getDimensionPixelSize(R.dimen.icon_margin);
        AppCompatImageView imageView = new AppCompatImageView(ctx);
        imageView.setImageResource(drawableId);

        float multi = Utils.getSystemFontScale();
        // Icon size follows the font scale, with an extra 10% whenever the scale differs from 1.
        // For example, a 16 px base at scale 1.3 gives (int)(16*1.3*1.1) = 22 px, square.
        int width = (int)(ctx.getResources().getDimensionPixelSize(R.dimen.icon_tiny) * multi * (multi == 1 ? 1.0 : 1.1));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lp.setMargins(0, ExtensionsKt.getDp2px(3), icMar, 0);// calculated in pixels
        imageView.setLayoutParams(lp);
        imageView.setAlpha(activeView ? 0.38f : 1.0f);
        return imageView;
    }

    /*
        Returns the colored TaskPath attached to the specified task
     */
    public static SpannableStringBuilder getTaskPath(TaskElement element) {
        // Looks up both a task and a schedule by the element's id in one Realm session, closed
        // before the path is built; a matching task takes precedence over the schedule.
        if (element == null)
            throw new IllegalArgumentException("Can not find path of null task");

        TaskEntity task;
        ScheduleEntity schedule;
        Realm mRealm = RealmManager.getInstance(TAG);
        task = DataStorage.getTaskById(mRealm, element.id());
        schedule = DataStorage.getScheduleById(mRealm, element.id());
        RealmManager.close(TAG);

        if (task != null)
            return getTaskPath(task);
        else
            return getSchedulePath(schedule);

    }

    /**
     * Builds a task's ancestry path without the task's own title. The root ancestor contributes
     * its box name, and each further ancestor's title is appended, in italics, after a dimmed "  >
     * " separator. For C under B under A in box Inbox, the result is "Inbox  >  A  >  B".
     */
    public static SpannableStringBuilder getTaskPath(TaskEntity tm) {
        SpannableStringBuilder sb;
        String path;
        TaskEntity parent = tm.getParentTask();
        if (parent != null) {
            path = parent.getTitle();
            sb = getTaskPath(parent).append("  >  ");
            // The separator is five characters long, so length minus 5 colors exactly the
            // separator.
            sb.setSpan(new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.taskItemBaseOpacity38)), sb.length() - 5, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start = sb.length();

            sb.append(path);
            int end = sb.length();

            sb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.infoTextBase)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            BoxEntity effectiveBox = tm.getEffectiveBox();
            // A root task with no effective box is attached to the default box as a side effect,
            // and that box's name is used. With no default box, the Realm is closed before the
            // exception is thrown.
            if (effectiveBox == null) {
                //add task to default box if task is deprived of any list
                Realm mRealm = RealmManager.getInstance(TAG);
                BoxEntity defaultTaskList = DataStorage.getDefaultBox(mRealm);
                if (defaultTaskList == null) {
                    RealmManager.close(TAG);
                    throw new NullPointerException("The task is not added to any list and the default list does not exist.");
                }
                //adds the task to the default box directly
                path = defaultTaskList.getName();
                defaultTaskList.addTask(mRealm, tm);
                RealmManager.close(TAG);
            } else {
                path = effectiveBox.getName();
            }

            sb = new SpannableStringBuilder(path);
            sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.infoTextBase)), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return sb;
    }

    /**
     * Schedules show only their box name, styled like the root of a task path.
     */
    public static SpannableStringBuilder getSchedulePath(ScheduleEntity schedule) {
        BoxEntity boxEntity = schedule.getBox();

        String path = boxEntity.getName();
        SpannableStringBuilder sb = new SpannableStringBuilder(path);
        sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, path.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.infoTextBase)), 0, path.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return sb;
    }

}
