package com.evsafen.android.models.entities;

import com.evsafen.android.models.logics.Condition;
import com.evsafen.android.models.logics.ConditionParser;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.RealmObject;

import java.util.ArrayList;

/**
 * Realm model for one condition of a context. dataJson holds the type-specific part in
 * ConditionParser's form (a compound stores only the ids of its nested conditions, which are rows
 * of their own); type, inverted and textDescription hold the rest.
 */
public class ConditionEntity extends RealmObject implements IEntity<ConditionEntity> {

    private String id;
    private int type;
    private String dataJson;
    private int dataVersion;
    private boolean inverted;
    private boolean lastCheckActivity;
    private long lastCheckTimestamp;
    private String textDescription;

    /**
     * transient keeps the listener out of the stored columns.
     */
    private transient IOnChangeListener mOnChangeListener;

    public ConditionEntity() {
    }

    @Override
    public String id() {
        return id;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    /** The stored type-specific JSON (for a compound: its operation and nested ids). */
    public String getDataJson() {
        return dataJson;
    }

    /**
     * The condition rebuilt from the stored JSON, carrying this row's id; null when the JSON
     * cannot be parsed.
     */
    public Condition getData() {
        // The JSON does not carry inverted, the description or the id, so they come from this
        // row's columns.
        return ConditionParser.INSTANCE.fromJson(dataJson, inverted, textDescription, id);
    }

    public void setData(Condition value) {
        // dataVersion is left as it is. The listener is told once, after all four columns hold the
        // new condition.
        dataJson = ConditionParser.INSTANCE.toJson(value);
        type = value.getType().getCode();
        inverted = value.getInverted();
        textDescription = value.getDescription();
        onChange();
    }

    public boolean getLastCheckActivity() {
        return lastCheckActivity;
    }

    public void setLastCheckActivity(boolean value) {
        lastCheckActivity = value;
    }

    public long getLastCheckTimestamp() {
        return lastCheckTimestamp;
    }

    public void setLastCheckTimestamp(long value) {
        lastCheckTimestamp = value;
    }

    @Override
    public ConditionEntity createNonRealmCopy() {
        // Every stored column is copied, the last-check values too. The listener is not copied, so
        // the clone reports no changes until one is set.
        ConditionEntity clone = new ConditionEntity();
        clone.id = id;
        clone.type = type;
        clone.dataJson = dataJson;
        clone.dataVersion = dataVersion;
        clone.inverted = inverted;
        clone.lastCheckActivity = lastCheckActivity;
        clone.lastCheckTimestamp = lastCheckTimestamp;
        clone.textDescription = textDescription;
        return clone;
    }

    /**
     * New condition with a fresh id holding an empty AND compound of that id.
     */
    public static ConditionEntity createInitial() {
        ConditionEntity condition = new ConditionEntity();
        condition.setId(Utils.nextId());
        // setId runs first so that the compound gets this row's id. No listener is set yet, so
        // onChange does nothing here.
        condition.setData(new Condition.Compound(Condition.Compound.Operation.AND,
                new ArrayList<>(), false, "", condition.getId()));
        return condition;
    }

    @Override
    public void setOnChangeListener(IOnChangeListener listener) {
        mOnChangeListener = listener;
    }

    private void onChange() {
        if (mOnChangeListener != null)
            mOnChangeListener.onChange();
    }

    /**
     * Equal when the stored condition is the same; the last-check values are left out.
     */
    @Override
    public boolean equals(Object object) {
        // hashCode uses the same six fields, so objects that are equal also hash alike.
        if (!(object instanceof ConditionEntity))
            return false;
        ConditionEntity obj = (ConditionEntity) object;
        return Utils.compareObjects(id, obj.id)
                && type == obj.type
                && Utils.compareObjects(dataJson, obj.dataJson)
                && dataVersion == obj.dataVersion
                && inverted == obj.inverted
                && Utils.compareObjects(textDescription, obj.textDescription);
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();
        hash.append(id);
        hash.append(type);
        hash.append(dataJson);
        hash.append(dataVersion);
        hash.append(inverted);
        hash.append(textDescription);
        return hash.getHashCode();
    }

    @Override
    public String toString() {
        return String.format("%s/%s", id, dataJson);
    }
}
