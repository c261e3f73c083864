// Stand-in for Cloud Firestore's Query: filters, ordering and a limit over one collection of the
// in-memory store, with Firestore's rules: a filter or orderBy on a field leaves out documents
// that lack it, and range filters only match values of the same kind.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collection;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private Comparator<Map<String, Object>> order;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore db, String collection) {
        this.db = db;
        this.collection = collection;
    }

    private Query with(Predicate<Map<String, Object>> filter) {
        Query query = new Query(db, collection);
        query.filters.addAll(filters);
        query.order = order;
        query.limit = limit;
        if (filter != null) query.filters.add(filter);
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Object wanted = FirebaseFirestore.normalize(value);
        // Unlike Firestore, which treats 1 and 1.0 as equal, equality here uses Objects.equals, so
        // a stored Long never matches a Double value.
        return with(data -> data.containsKey(field) && Objects.equals(data.get(field), wanted));
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return with(data -> {
            Integer c = compare(data.get(field), value);
            return c != null && c >= 0;
        });
    }

    public Query whereArrayContainsAny(String field, List<?> values) {
        Object wanted = FirebaseFirestore.normalize(values);
        // Firestore rejects an empty values list; this stub accepts it and then matches no
        // document.
        return with(data -> data.get(field) instanceof List
                && !Collections.disjoint((List<?>) data.get(field), (List<?>) wanted));
    }

    public Query orderBy(String field, Direction direction) {
        Query query = with(data -> data.containsKey(field));
        Comparator<Map<String, Object>> byField = (a, b) -> {
            Integer c = compare(a.get(field), b.get(field));
            return c == null ? 0 : c;
        };
        if (direction == Direction.DESCENDING) byField = byField.reversed();
        query.order = order == null ? byField : order.thenComparing(byField);
        return query;
    }

    public Query limit(long limit) {
        Query query = with(null);
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> doc : db.documents(collection).entrySet()) {
                if (filters.stream().allMatch(f -> f.test(doc.getValue()))) found.add(doc);
            }
            // Ties keep ascending document-id order from the TreeMap because List.sort is stable;
            // Firestore breaks ties by id in the direction of the last orderBy, so descending
            // queries can differ.
            if (order != null) found.sort((a, b) -> order.compare(a.getValue(), b.getValue()));
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> doc : found) {
                if (documents.size() >= limit) break;
                documents.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
            return Tasks.forResult(new QuerySnapshot(documents));
        }
    }

    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    /** Numbers compare by value and strings by text; other pairs are not comparable (null). */
    @SuppressWarnings("unchecked")
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return null;
    }
}
