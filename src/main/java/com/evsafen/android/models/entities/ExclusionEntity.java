package com.evsafen.android.models.entities;

import com.evsafen.android.date.MlDate;
import com.evsafen.android.utils.DateUtils;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A day on which a schedule makes no virtual task (it was done, deleted or turned into a real
 * task). The date is held in storage form like TaskEntity's dates.
 */
public class ExclusionEntity extends RealmObject {

    private String id;
    private Date date;

    public ExclusionEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public MlDate getDate() {
        // Null stays null in both directions. Every other value goes through the storage
        // conversion.
        return (date == null) ? null : DateUtils.convertRealmDateToCurrent(date);
    }

    public void setDate(MlDate value) {
        date = (value == null) ? null : DateUtils.convertCurrentDateToRealm(value);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ExclusionEntity))
            return false;
        ExclusionEntity obj = (ExclusionEntity) object;
        // This compares the stored Date, not the converted MlDate.
        return Utils.compareObjects(id, obj.id) && Utils.compareObjects(date, obj.date);
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();
        hash.append(id);
        hash.append(date);
        return hash.getHashCode();
    }
}
