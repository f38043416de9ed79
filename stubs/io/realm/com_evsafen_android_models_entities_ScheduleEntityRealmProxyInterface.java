// Stand-in for the interface Realm Java's annotation processor generates for ScheduleEntity (its
// field accessors, which ScheduleEntity implements). Here no proxies exist: the accessors read and
// write ScheduleEntity's own fields.
package io.realm;

import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ExclusionEntity;

import java.util.Date;

public interface com_evsafen_android_models_entities_ScheduleEntityRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$repeatRegular();

    void realmSet$repeatRegular(String value);

    Integer realmGet$dueDateOffset();

    void realmSet$dueDateOffset(Integer value);

    Integer realmGet$dueTime();

    void realmSet$dueTime(Integer value);

    Date realmGet$lastCompletion();

    void realmSet$lastCompletion(Date value);

    Date realmGet$starting();

    void realmSet$starting(Date value);

    Date realmGet$maxclusion();

    void realmSet$maxclusion(Date value);

    int realmGet$priority();

    void realmSet$priority(int value);

    boolean realmGet$priorityPresent();

    void realmSet$priorityPresent(boolean value);

    int realmGet$contextReminder();

    void realmSet$contextReminder(int value);

    int realmGet$huReminder();

    void realmSet$huReminder(int value);

    String realmGet$note();

    void realmSet$note(String value);

    boolean realmGet$notePresent();

    void realmSet$notePresent(boolean value);

    boolean realmGet$contextsPresent();

    void realmSet$contextsPresent(boolean value);

    boolean realmGet$dueDatePresent();

    void realmSet$dueDatePresent(boolean value);

    RealmList<ContextEntity> realmGet$contexts();

    void realmSet$contexts(RealmList<ContextEntity> value);

    RealmList<ExclusionEntity> realmGet$exclusions();

    void realmSet$exclusions(RealmList<ExclusionEntity> value);
}
