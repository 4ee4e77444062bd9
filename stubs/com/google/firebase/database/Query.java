// Stand-in for the Firebase Realtime Database's Query (see FirebaseDatabase): the children of a
// location, ordered by key or by one child's value, between inclusive bounds.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final String start;
    private final String end;

    Query(FirebaseDatabase db, List<String> path, String orderBy, String start, String end) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    /**
     * A second call just replaces the order here, whereas Firebase throws.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, start, end);
    }

    /**
     * Setting a bound twice, or mixing equalTo with startAt or endAt, just overwrites it here,
     * whereas Firebase throws.
     */
    public Query startAt(String value) {
        return new Query(db, path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(db, path, orderBy, start, value);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What this query sees now: its children in order, or the plain value stored here. */
    Object value() {
        Object node = db.get(path);
        if (!(node instanceof Map)) {
            return orderBy == null ? node : null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet()) {
            Object v = sortValue(e.getValue());
            if ((start == null || compare(v, start) >= 0) && (end == null || compare(v, end) <= 0)) {
                children.add(e);
            }
        }
        children.sort(Comparator.comparing((Map.Entry<String, Object> e) -> sortValue(e.getValue()),
                Query::compare).thenComparing(Map.Entry::getKey, FirebaseDatabase.KEY_ORDER));
        Map<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) view.put(e.getKey(), e.getValue());
        return view;
    }

    private Object sortValue(Object child) {
        if (orderBy == null) return null;
        // Only a direct child key is read, whereas Firebase's orderByChild also takes a nested
        // path like a/b.
        return child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
    }

    /** Firebase's order: nothing, booleans, numbers, text, then objects. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
