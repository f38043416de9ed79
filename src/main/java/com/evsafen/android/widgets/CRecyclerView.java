/*
 * A recycler view that remembers the last canvas passed to onDraw and the context given to its
 * constructor, so other code can read both later.
 */
package com.evsafen.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class CRecyclerView extends RecyclerView {
    public Canvas mCanvas;
    public Context mContext;

    public CRecyclerView(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public CRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public CRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // Holds the most recent draw's canvas; getCanvas returns null until the first draw.
        mCanvas = c;
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    /**
     * Returns the context given to the constructor.
     */
    public Context getRealContext() {
        return mContext;
    }
}
