/*
 * A toolbar view that inflates partial_toolbar_main as its child and binds the buttons, their
 * container layouts and the title to public fields through ButterKnife. Callers then attach click
 * listeners, set visibilities, title text, images and colors through the setters. Construction
 * always ends in initialize, which must run after the isMainFragment attribute is read, because it
 * hides the later, star and arrow views when that flag is false. Long-pressing the jump, star,
 * later or done area shows a short toast placed under that area. Every setter acts on the bound
 * views, so it works only after the constructor has finished.
 */
package com.evsafen.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.extensions.ExtensionsKt;
import com.evsafen.android.extensions.ResourcesExtensionsKt;

public class AdvancedActionBar extends FrameLayout {
    /**
     * Without attributes the flag keeps its default false, so the later, star and arrow views
     * start hidden.
     */
    public AdvancedActionBar(Context context) {
        super(context);
        initialize();
    }

    public AdvancedActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read before initialize runs; setAttributes calls initialize itself once
        // mIsMainFragment is known.
        setAttributes(attrs);
    }

    @BindView(R.id.main_top_toolbar)
    public LinearLayout mAppbarLayout;

    @BindView(R.id.btn_inside_container)
    public ImageView mHamburgerButton;
    @BindView(R.id.hamburger_layout)
    public LinearLayout mHamburgerLayout;
    @BindView(R.id.btn_done)
    public ImageView mDoneButton;
    @BindView(R.id.layout_done)
    public LinearLayout mDoneLayout;
    @BindView(R.id.btn_later)
    public ImageView mLaterButton;
    @BindView(R.id.layout_later)
    public LinearLayout mLaterLayout;
    @BindView(R.id.btn_starred)
    public ImageView mStarButton;
    @BindView(R.id.layout_starred)
    public LinearLayout mStarLayout;
    @BindView(R.id.btn_jump)
    public ImageView mJumpButton;
    @BindView(R.id.layout_jump)
    public LinearLayout mJumpLayout;
    @BindView(R.id.btn_menu)
    public ImageView mMenuButton;
    @BindView(R.id.layout_menu)
    public LinearLayout mMenuLayout;

    @BindView(R.id.layout_title)
    public ConstraintLayout mTitleLayout;
    @BindView(R.id.header_title)
    public AdvancedTextView mTitle;
    @BindView(R.id.changes_saved)
    public TextView mChangeStar;
    @BindView(R.id.button_arrow)
    public ImageView mButtonArrow;

    /**
     * Set only from XML before initialize, which applies the hiding once; changing it afterwards
     * does not show or hide anything.
     */
    public boolean mIsMainFragment = false;

    public void setOnHamburgerClickListener(OnClickListener listener) {
        mHamburgerLayout.setOnClickListener(listener);
    }

    private void setAttributes(AttributeSet attributeSet) {
        TypedArray attrs = getContext().obtainStyledAttributes(
                attributeSet, R.styleable.AdvancedActionBar);
        mIsMainFragment = attrs.getBoolean(R.styleable.AdvancedActionBar_isMainFragment, false);
        attrs.recycle();
        initialize();
    }

    public final void initialize() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated without attaching, so ButterKnife binds against this subtree
        // before addView adds it as this frame's child.
        final View view = inflater.inflate(R.layout.partial_toolbar_main, this, false);
        // setElevation exists only from API 21, so older devices get no elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setElevation(ResourcesExtensionsKt.getResDimen(R.dimen.appbar_elevation));

        // Fills every @BindView field through AdvancedActionBar_ViewBinding; all later calls on
        // the fields depend on this succeeding.
        ButterKnife.bind(this, view);
        // Must follow binding, since the listeners go onto the bound layouts.
        setOnLongClickListeners();

        addView(view);

        if (!mIsMainFragment) {
            mLaterLayout.setVisibility(GONE);
            mStarLayout.setVisibility(GONE);
            mButtonArrow.setVisibility(GONE);
        }
    }

    public final void setOnLongClickListeners() {
        // In the layout editor preview no long-click listeners are attached.
        if(isInEditMode()) {
            return;
        }
        // Listeners go on the container layouts, not the image views, so the whole area reacts.
        mJumpLayout.setOnLongClickListener(getOnLongClickListener(R.string.info_text_back_today));
        mStarLayout.setOnLongClickListener(getOnLongClickListener(R.string.info_text_starred_only));
        mLaterLayout.setOnLongClickListener(getOnLongClickListener(R.string.info_text_later_today));
        mDoneLayout.setOnLongClickListener(getOnLongClickListener(R.string.info_text_save_changes));
    }

    // Shows a toast with the given text positioned just below the long-pressed view
    public final OnLongClickListener getOnLongClickListener(int textResId) {
        return v -> {
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            final Display display = wm.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);

            final Toast toast = Toast.makeText(v.getContext(), textResId,
                    Toast.LENGTH_SHORT);

            int xOffset = 0;
            final Rect visibleGlobal = new Rect();
            // If the view has no visible part, the horizontal offset stays 0.
            if (v.getGlobalVisibleRect(visibleGlobal)) {
                final View root = v.getRootView();
                int screenMiddle = root.getRight() / 2;
                int viewMiddle = visibleGlobal.left + (visibleGlobal.right - visibleGlobal.left) / 2;
                // Either branch yields viewMiddle - screenMiddle: with root right 1080,
                // screenMiddle is 540; a view spanning 900 to 1000 has viewMiddle 950, so xOffset
                // is 410, to the right.
                if (viewMiddle < screenMiddle) {
                    xOffset = -(screenMiddle - viewMiddle);
                } else {
                    xOffset = viewMiddle - screenMiddle;
                }
            }

            v.getGlobalVisibleRect(visibleGlobal);
            // -size.y / 2 moves from the display's vertical middle up to its top, then top plus
            // height moves down to the view's bottom edge: a 1920 px display with top 100 and
            // height 150 gives -960 + 100 + 150 = -710.
            toast.setGravity(Gravity.NO_GRAVITY, xOffset, -size.y / 2 + visibleGlobal.top + v.getHeight());
            toast.show();
            // Returning true consumes the long press, so no click follows it.
            return true;
        };
    }

    /**
     * Like the setters below, this attaches to the container layout, not the image view.
     */
    public void setOnMenuClickListener(OnClickListener listener) {
        mMenuLayout.setOnClickListener(listener);
    }

    public void setOnDoneClickListener(OnClickListener listener) {
        mDoneLayout.setOnClickListener(listener);
    }

    public void setOnLaterClickListener(OnClickListener listener) {
        mLaterLayout.setOnClickListener(listener);
    }

    public void setOnStarClickListener(OnClickListener listener) {
        mStarLayout.setOnClickListener(listener);
    }

    public void setOnJumpClickListener(OnClickListener listener) {
        mJumpLayout.setOnClickListener(listener);
    }

    public void setOnTitleClickListener(OnClickListener listener) {
        mTitleLayout.setOnClickListener(listener);
    }

    public void setTitleText(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Takes a string resource id rather than text.
     */
    public void setTitleText(int text) {
        mTitle.setText(text);
    }

    public void setArrowVisibility(int visibility) {
        mButtonArrow.setVisibility(visibility);
    }

    public void setDoneVisibility(int visibility) {
        mDoneLayout.setVisibility(visibility);
    }

    public void setLaterVisibility(int visibility) {
        mLaterLayout.setVisibility(visibility);
    }

    public void setStarVisibility(int visibility) {
        mStarLayout.setVisibility(visibility);
    }

    public void setJumpVisibility(int visibility) {
        mJumpLayout.setVisibility(visibility);
    }

    public void setChangeStarVisibility(int visibility) {
        mChangeStar.setVisibility(visibility);
    }

    /**
     * Overloads View.setBackground with a color resource id and colors only the inner toolbar
     * layout, not this frame.
     */
    public void setBackground(@ColorRes int colorId) {
        mAppbarLayout.setBackgroundColor(ResourcesExtensionsKt.getResColor(colorId));
    }

    /**
     * Returns the image view, not mMenuLayout, which is the view that receives menu clicks.
     */
    public View getMenuView() {
        return mMenuButton;
    }

    public View getTitleView() {
        return mTitleLayout;
    }

    public void setMenuButtonVisibility(int value) {
        mMenuLayout.setVisibility(value);
    }

    public void setHamburgerImage(@DrawableRes int drawable) {
        mHamburgerButton.setImageDrawable(ResourcesExtensionsKt.getResDrawable(drawable));
    }

    /**
     * Gives the done area an 8 dp right margin, converted to px by getDp2px; its layout params
     * must be MarginLayoutParams for the cast, and setLayoutParams is called so the new margin is
     * laid out.
     */
    public void setOkButtonMargin(boolean set) {
        MarginLayoutParams params = (MarginLayoutParams) mDoneLayout.getLayoutParams();
        params.setMargins(0, 0, ExtensionsKt.getDp2px(8), 0);
        mDoneLayout.setLayoutParams(params);
    }

}
