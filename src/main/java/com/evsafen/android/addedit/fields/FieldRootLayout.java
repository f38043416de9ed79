/*
 * Vertical layout that holds field views in the order of their logical positions. These positions
 * may have gaps, so they are not the same as child indexes. Each field builds its view through
 * onCreateView and is told through onViewCreated once the view is attached. An OptionElementBox
 * records each view, its field and its logical position. Those boxes let the layout work out where
 * a new view goes and find views to remove later.
 */
package com.evsafen.android.addedit.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.annimon.stream.Stream;
import com.evsafen.android.extensions.CollectionsExtensionsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldRootLayout extends LinearLayout {

    public List<OptionElementBox> mItems;
    public LayoutInflater mInflater;

    public FieldRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new ArrayList<>();
    }

    public void addElement(FieldBox fieldBox) {
        addElement(fieldBox.getField(), fieldBox.getPosition());
    }

    /**
     * Each logical position can hold only one field, so a repeated position throws
     * IllegalArgumentException before anything is inflated. The inflater is created lazily on the
     * first add.
     */
    public void addElement(IField optionElement, int position) {
        if (mInflater == null)
            mInflater = LayoutInflater.from(getContext());

        for (OptionElementBox optionElementBox : mItems) {
            if (optionElementBox.mPosition == position)
                throw new IllegalArgumentException("Option element added in this mPosition already");
        }

        View view = optionElement.onCreateView(mInflater, this);
        OptionElementBox optionElementBox = new OptionElementBox(view, optionElement, position);

        // The new box is not in the list yet. Sorting here makes the scan below see existing
        // fields in ascending logical order.
        Collections.sort(mItems, (o1, o2) -> Integer.compare(o1.mPosition, o2.mPosition));

        // The insertion index becomes the view index of an existing field that has a higher
        // logical position. For example, fields at positions 0 and 5 sit at indexes 0 and 1.
        // Adding position 3 hits the field at 5, whose index 1 is not above 3, so position becomes
        // 1 and the new view goes before it.
        for (OptionElementBox elementBox : mItems) {
            int indexInViewTree = indexOfChild(elementBox.mView);

            if (elementBox.mPosition > position && indexInViewTree <= position)
                position = indexInViewTree;
        }

        // Clamps to the child count so that addView does not go out of range. With two children,
        // adding position 10 finds no higher field, gives min(10, 2) = 2, and appends the view.
        position = Math.min(position, getChildCount());

        mItems.add(optionElementBox);

        addView(view, position);

        optionElement.onViewCreated(view);
    }

    public List<OptionElementBox> getFields() {
        return mItems;
    }

    public void removeOptionalFields() {
        // Iterates over a copy because the loop body removes from mItems. Removes only fields
        // whose element is an OptionalFieldContainer, both from the list and from the view tree.
        Stream.of(CollectionsExtensionsKt.copy(mItems))
                .filter(optionElementBox -> optionElementBox.mOptionElement instanceof OptionalFieldContainer)
                .forEach(optionElementBox -> {
            mItems.remove(optionElementBox);
            removeView(optionElementBox.mView);
        });
    }

    public void removeOptionElement(IOptionElement field) {
        // Matches by equals and removes only the first match. An unknown field is ignored.
        OptionElementBox optionElementBox = Stream.of(mItems).filter(o -> o.mOptionElement.equals(field)).findFirst().orElse(null);

        if (optionElementBox != null) {
            removeView(optionElementBox.mView);
            mItems.remove(optionElementBox);
        }
    }

    public static class OptionElementBox {

        public View mView;
        public IField mOptionElement;
        public int mPosition;

        public OptionElementBox(View view, IField optionElement, int position) {
            mView = view;
            mOptionElement = optionElement;
            mPosition = position;
        }
    }

    public static class FieldBox {
        public IField mField;
        public int mPosition;

        public FieldBox(IField field, int position) {
            mField = field;
            mPosition = position;
        }

        public IField getField() {
            return mField;
        }

        public int getPosition() {
            return mPosition;
        }
    }
}
