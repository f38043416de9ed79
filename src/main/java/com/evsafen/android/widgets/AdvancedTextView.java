/*
 * A text view that can shorten its text to maxCharacters with a trailing ellipsis and underline
 * all of it, both driven by XML attributes or setUnderline. Each text change passes through
 * prepareText, which may call setText again and so re-enter itself through onTextChanged.
 */
package com.evsafen.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evsafen.android.R;

public class AdvancedTextView extends AppCompatTextView {
    /**
     * -1 means no character limit.
     */
    public int mMaxCharacters = -1;
    public boolean mEllipsize;
    public boolean mUnderline;

    /**
     * This constructor reads no attributes, so no limit, ellipsis or underline applies.
     */
    public AdvancedTextView(Context context) {
        super(context);
    }

    public AdvancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextCrop(context, attrs);
    }

    public AdvancedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextCrop(context, attrs);
    }

    public final void initTextCrop(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AdvancedTextView);
        mMaxCharacters = attributes.getInteger(R.styleable.AdvancedTextView_maxCharacters, -1);
        mEllipsize = attributes.getBoolean(R.styleable.AdvancedTextView_ellipsizeText, false);
        mUnderline = attributes.getBoolean(R.styleable.AdvancedTextView_underline, false);

        // Text set while the superclass constructor ran was handled before these attributes were
        // read, so it is prepared again here.
        prepareText(getText());

        attributes.recycle();
    }

    public final void prepareText(CharSequence text) {
        if (mMaxCharacters != -1 && mEllipsize) {
            if (text.length() > mMaxCharacters) {
                // Keeps maxCharacters - 1 characters plus the ellipsis: with a limit of 10, 15
                // characters become 9 plus the ellipsis, 10 in all, and the re-entry then finds
                // nothing to cut.
                setText(String.format("%s\u2026",
                        text.subSequence(0, mMaxCharacters - 1)));
            }
        }
        // The SpannedString check keeps text that is already spanned from being wrapped again on
        // re-entry.
        if (mUnderline && !(text instanceof SpannedString)) {
            if (getText().length() != 0) {
                Spannable spannableString = new SpannableString(getText());
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(spannableString);
            }
        } else if (!mUnderline && text instanceof SpannedString) {
            // Turning the underline off replaces the text with a plain string, which drops every
            // span, not just the underline.
            setText(getText().toString());
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        prepareText(text);
    }

    public void setUnderline(boolean mUnderline) {
        this.mUnderline = mUnderline;
        prepareText(getText());
    }
}
