/*
 * Wraps a Realm-backed BoxEntity as a draggable list element of type 6, reading id, name,
 * schedules and the default flag straight from the entity. copy swaps in a non-Realm copy of the
 * entity, and updateEntity re-fetches the live entity by id from a given Realm.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.db.DataStorage;
import com.evsafen.android.dnd.DraggableListElement;
import com.evsafen.android.models.entities.BoxEntity;
import com.evsafen.android.models.entities.ScheduleEntity;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class BoxElement extends DraggableListElement {

    public BoxEntity mBoxEntity;

    public BoxElement(BoxEntity boxEntity) {
        mBoxEntity = boxEntity;
    }

    public static BoxElement fromBoxEntity(BoxEntity boxEntity) {
        // A null entity gives a null element rather than an empty wrapper.
        return boxEntity == null ? null : new BoxElement(boxEntity);
    }

    /**
     * Null entries in the input become null entries in the result, because fromBoxEntity maps them
     * to null.
     */
    public static List<BoxElement> fromBoxEntityList(List<BoxEntity> contexts) {
        List<BoxElement> result = new ArrayList<>();
        for (BoxEntity box : contexts) {
            result.add(BoxElement.fromBoxEntity(box));
        }
        return result;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String id() {
        return mBoxEntity.id();
    }

    public String getName() {
        return mBoxEntity.getName();
    }

    public RealmList<ScheduleEntity> getSchedules() {
        return mBoxEntity.getSchedules();
    }

    public boolean isDefault() {
        return mBoxEntity.isDefault();
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        // Both elements must report the same validity and this one must be valid, so two invalid
        // elements never count as the same item; only then are ids compared.
        return item instanceof BoxElement
                && isValid() == item.isValid()
                && isValid() && id().equals(item.id());
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        return item instanceof BoxElement
                && mBoxEntity.equals(((BoxElement) item).mBoxEntity);
    }

    @Override
    public AbstractListElement copy() {
        return new BoxElement(mBoxEntity.createNonRealmCopy());
    }

    @Override
    public void updateEntity(Realm realm) {
        // The id is read from the current entity before it is replaced with what DataStorage
        // returns.
        mBoxEntity = DataStorage.getBoxById(realm, mBoxEntity.id());
    }
}
