/*
 * Binds each of the seven ScheduleViewHolder view fields to its view in the row layout, by id and
 * expected type. ButterKnife's findRequiredViewAsType fails at once when a view is missing or of
 * another type, so the layout and the field ids must stay in step.
 */
package com.evsafen.android.schedules;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.R;
import com.evsafen.android.widgets.TuskarrSwipeLayout;

import org.apmem.tools.layouts.FlowLayout;

public class ScheduleViewHolder_ViewBinding implements Unbinder {
    public ScheduleViewHolder_ViewBinding(ScheduleViewHolder mTarget, View mSource) {
        mTarget.title = Utils.findRequiredViewAsType(mSource, R.id.title, "field 'title'", TextView.class);
        mTarget.subText =  Utils.findRequiredViewAsType(mSource, R.id.subText,"field 'subText'", TextView.class);
        mTarget.indicator = Utils.findRequiredViewAsType(mSource, R.id.indicator, "field 'indicator'", ImageView.class);
        mTarget.panel = Utils.findRequiredViewAsType(mSource, R.id.panel, "field 'panel'", LinearLayout.class);
        mTarget.swipe = Utils.findRequiredViewAsType(mSource, R.id.swipe, "field 'swipe'", TuskarrSwipeLayout.class);
        mTarget.iconLayout = Utils.findRequiredViewAsType(mSource, R.id.iconLayout, "field 'iconLayout'", LinearLayout.class);
        mTarget.subTextLayout = Utils.findRequiredViewAsType(mSource, R.id.subTextLayout, "field 'subTextLayout'", FlowLayout.class);
    }

    @Override
    public void unbind() {
    }
}
