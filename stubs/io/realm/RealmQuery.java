// Stand-in for Realm Java's io.realm.RealmQuery: a filter over one class (or one RealmList) by
// field name, read by reflection. Each condition is added to this query and returns it; a dotted
// name ("contexts.id") follows links and lists and matches when any value reached matches.
package io.realm;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Collects filter predicates and comparators, then runs them over a fresh snapshot of its source
 * each time findFirst or count runs or a RealmResults from findAll is evaluated. findAll copies
 * both lists, so conditions added later don't change results made earlier. Sorts are applied last
 * to first with a stable sort, so the first sort added is the main order. Numbers match by value
 * across Integer and Long. Unlike Realm, which rejects an unknown field anywhere in a dotted path,
 * check validates only the first part of the path, and only when class info is present.
 */
public class RealmQuery<E> {
    private final RealmStore store;
    private final Supplier<List<?>> source;
    private final RealmStore.ClassInfo info;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    private RealmQuery(RealmStore store, Supplier<List<?>> source, RealmStore.ClassInfo info) {
        this.store = store;
        this.source = source;
        this.info = info;
    }

    static <E> RealmQuery<E> ofClass(RealmStore store, Class<E> clazz) {
        return new RealmQuery<>(store, () -> store.rows(clazz), RealmStore.ClassInfo.of(clazz));
    }

    static <E> RealmQuery<E> ofList(RealmStore store, List<E> items) {
        return new RealmQuery<>(store, () -> new ArrayList<>(items), null);
    }

    static RealmQuery<DynamicRealmObject> ofRows(List<DynamicRealmObject> rows) {
        return new RealmQuery<>(null, () -> new ArrayList<>(rows), null);
    }

    public RealmQuery<E> equalTo(String fieldName, @Nullable String value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, @Nullable Boolean value) {
        return filter(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, @Nullable Integer value) {
        return filter(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, @Nullable Long value) {
        return filter(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Nulls come first in ascending order, last in descending order. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        check(fieldName);
        Comparator<Object> byField = (a, b) -> {
            Object x = first(a, fieldName);
            Object y = first(b, fieldName);
            if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
            return compare(x, y);
        };
        sorts.add(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        return this;
    }

    public RealmResults<E> findAll() {
        List<Predicate<Object>> filters = new ArrayList<>(this.filters);
        List<Comparator<Object>> sorts = new ArrayList<>(this.sorts);
        return new RealmResults<>(store, () -> evaluate(filters, sorts));
    }

    @Nullable
    public E findFirst() {
        List<E> all = evaluate(filters, sorts);
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return evaluate(filters, sorts).size();
    }

    @SuppressWarnings("unchecked")
    private List<E> evaluate(List<Predicate<Object>> filters, List<Comparator<Object>> sorts) {
        List<Object> result = new ArrayList<>();
        outer:
        for (Object o : source.get()) {
            if (o == null) continue;
            for (Predicate<Object> filter : filters) {
                if (!filter.test(o)) continue outer;
            }
            result.add(o);
        }
        for (int i = sorts.size() - 1; i >= 0; i--) result.sort(sorts.get(i));
        return (List<E>) result;
    }

    private RealmQuery<E> filter(String fieldName, Predicate<Object> test) {
        check(fieldName);
        filters.add(o -> {
            for (Object v : values(o, fieldName)) {
                if (test.test(v)) return true;
            }
            return false;
        });
        return this;
    }

    /** An unknown field name fails when the condition is added, as in Realm. */
    private void check(String fieldName) {
        if (info != null) info.readable(fieldName.split("\\.")[0]);
    }

    private static Object first(Object o, String path) {
        List<Object> v = values(o, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The values reached from o through a field name or dotted path. */
    static List<Object> values(Object o, String path) {
        List<Object> current = Collections.singletonList(o);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : current) {
                if (c == null) continue;
                Object v = c instanceof DynamicRealmObject
                        ? ((DynamicRealmObject) c).get(part)
                        : RealmStore.ClassInfo.of(c.getClass()).read(c, part);
                if (v instanceof List) next.addAll((List<?>) v);
                else next.add(v);
            }
            current = next;
        }
        return current;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Numbers by value, dates by time, other values by their natural order; null is smallest. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
