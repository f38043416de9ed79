/*
 * Defines the common base for items in a nested display list, where each element holds a parent
 * link, an ordered list of child elements and an optional section. Subclasses supply identity, a
 * type code and two comparison hooks, areItemsTheSame for matching the same item and
 * areContentsTheSame for detecting changed content, plus a copy method. The two getAllChildren
 * methods flatten the subtree depth-first into one list, optionally sorting and filtering each
 * level. Adding a child does not set that child's parent, so callers wire parents through
 * setParentElement separately.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.sections.ISection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public abstract class AbstractListElement implements IListElement {

    /**
     * Kept independently of mChildren, so the tree only stays consistent if callers keep both
     * links in step.
     */
    public AbstractListElement mParent;
    public List<AbstractListElement> mChildren;
    public ISection mSection;

    protected AbstractListElement() {
        mChildren = new ArrayList<>();
    }

    public boolean isValid() {
        return true;
    }

    public AbstractListElement getParent() {
        return mParent;
    }

    /**
     * Only writes the field; the parent's child list is left unchanged.
     */
    public void setParentElement(AbstractListElement parent) {
        mParent = parent;
    }

    public int indexOfChild(AbstractListElement child) {
        return mChildren.indexOf(child);
    }

    public void addChild(AbstractListElement child) {
        mChildren.add(child);
    }

    public void addChildAt(AbstractListElement child, int index) {
        mChildren.add(index, child);
    }

    /**
     * indexOf uses equals, so a subclass that compares by id (such as BlockElement) removes the
     * first child with the same id, not necessarily the same instance.
     */
    public void removeChild(AbstractListElement child) {
        int index = mChildren.indexOf(child);
        removeChildAt(index);
    }

    public void removeChildAt(int index) {
        // An absent child yields -1 from indexOf and is ignored, but any other out-of-range index
        // still throws from List.remove.
        if (index != -1) {
            mChildren.remove(index);
        }
    }

    /**
     * Returns the live list, so changes made through it alter this element's children directly.
     */
    public List<AbstractListElement> getChildren() {
        return mChildren;
    }

    /**
     * Pre-order flattening: for children A (with child A1) and B, the result is [A, A1, B]; this
     * element itself is not included.
     */
    public List<AbstractListElement> getAllChildren() {
        List<AbstractListElement> result = new ArrayList<>();
        for (AbstractListElement child : mChildren) {
            result.add(child);
            result.addAll(child.getAllChildren());
        }
        return result;
    }

    /**
     * A null comparator keeps insertion order. The filter is invoked on every valid child, so it
     * must not be null.
     */
    public List<AbstractListElement> getAllChildren(Function1<AbstractListElement, Boolean> actionValidateChild,
                                                    Comparator<AbstractListElement> comparator) {
        List<AbstractListElement> result = new ArrayList<>();
        // Sorting a copy leaves mChildren in its original order.
        List<AbstractListElement> children = new ArrayList<>(mChildren);
        if (comparator != null) {
            Collections.sort(children, comparator);
        }
        for (AbstractListElement child : children) {
            // A child that fails isValid or the filter is dropped with its whole subtree, since
            // recursion only happens for accepted children.
            if (child.isValid() && actionValidateChild.invoke(child)) {
                result.add(child);
                result.addAll(child.getAllChildren(actionValidateChild, comparator));
            }
        }
        return result;
    }

    public int getChildrenCount() {
        return mChildren.size();
    }

    public abstract boolean areItemsTheSame(AbstractListElement item);

    public abstract boolean areContentsTheSame(AbstractListElement item);

    public abstract AbstractListElement copy();

    public ISection getSection() {
        return mSection;
    }

    public void setSection(ISection section) {
        mSection = section;
    }
}
