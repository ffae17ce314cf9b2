// Replacement for Firebase Realtime Database's DataSnapshot, which the registry does not serve: an
// immutable node of the local tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    /** null, String, Boolean, Long, Double or a TreeMap of children. */
    final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return value != null;
    }

    /** Boolean, Long, Double, String, Map, or List for children keyed 0..n. */
    public Object getValue() {
        return Mapper.toRaw(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(Mapper.toRaw(value), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        return children();
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** In key order, or by the ordering child's value (ties by key) for an orderByChild query. */
    List<DataSnapshot> children() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                list.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue(), null));
        if (orderBy != null) Collections.sort(list, (a, b) -> {
            int c = compare(FirebaseDatabase.at(a.value, orderBy), FirebaseDatabase.at(b.value, orderBy));
            return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        });
        return list;
    }

    /** null < false < true < numbers < strings < objects. */
    private static int compare(Object a, Object b) {
        int rank = rank(a), c = Integer.compare(rank, rank(b));
        if (c != 0 || rank != 3 && rank != 4) return c;
        return rank == 3 ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : ((String) a).compareTo((String) b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
