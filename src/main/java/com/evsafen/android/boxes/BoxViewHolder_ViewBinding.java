/*
 * Assigns the holder's title, container and swipe fields by looking up the required views in the
 * root by id and type.
 */
package com.evsafen.android.boxes;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evsafen.android.widgets.TuskarrSwipeLayout;

public class BoxViewHolder_ViewBinding implements Unbinder {

    /**
     * Each lookup names its field in the failure message if the view is missing or has the wrong
     * type.
     */
    public BoxViewHolder_ViewBinding(BoxViewHolder viewHolder, View root) {
        viewHolder.name = Utils.findRequiredViewAsType(root, R.id.title, "field 'name'",
                TextView.class);
        viewHolder.container = Utils.findRequiredViewAsType(root, com.evsafen.android.R.id.container,
                "field 'container'", LinearLayout.class);
        viewHolder.swipe = Utils.findRequiredViewAsType(root, com.evsafen.android.R.id.swipe, "field 'swipe'",
                TuskarrSwipeLayout.class);
    }

    @Override
    public void unbind() {
    }
}
