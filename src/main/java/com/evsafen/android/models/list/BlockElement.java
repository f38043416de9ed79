/*
 * Defines a named, id-bearing list element of type 3, whose child list decides whether it is
 * hidden. Identity is the id, used by both equals and hashCode. List diffing treats any two blocks
 * as the same item and compares only their names as content.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

public class BlockElement extends AbstractListElement {
    public String mName = "";
    /**
     * Filled with a fresh id from Utils.nextId on construction unless replaced through setId, a
     * copy or fromBoxElement.
     */
    public String mId;

    public BlockElement() {
        mId = Utils.nextId();
    }

    /**
     * With a null box the result keeps its generated id and empty name; otherwise it takes the
     * box's name and id.
     */
    public static BlockElement fromBoxElement(BoxElement boxElement) {
        BlockElement blockElement = new BlockElement();
        if (boxElement != null) {
            blockElement.setName(boxElement.getName());
            blockElement.setId(boxElement.id());
        }
        return blockElement;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String id() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * A block with no children reports itself hidden.
     */
    public boolean isHidden() {
        return mChildren.size() == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlockElement && mId.equals(((BlockElement) obj).id());
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        return item instanceof BlockElement;
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        return item instanceof BlockElement && mName.equals(((BlockElement) item).mName);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(mId);
        return builder.getHashCode();
    }

    @Override
    public AbstractListElement copy() {
        BlockElement block = new BlockElement();
        block.mId = mId;
        block.mName = mName;
        return block;
    }

    @Override
    public int getType() {
        return 3;
    }
}
