// Stand-in for Cloud Firestore (not served by the registry): a small working in-memory database.
// Documents live per collection, ordered by id as Firestore returns them; integers are kept as
// Long. At first use it loads <stubs.data>/firestore.json (collection -> document id -> fields)
// when the stubs.data system property is given. Every call returns a real, completed Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.load(System.getProperty("stubs.data"));
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        try {
            synchronized (this) {
                // Writes the function makes go straight to the store, so any made before it throws
                // stay, unlike Firestore, which commits a transaction's writes only when the
                // function succeeds and may retry it.
                return Tasks.forResult(updateFunction.apply(new Transaction()));
            }
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** The live documents of one collection, created empty on first use. */
    synchronized Map<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, c -> new TreeMap<>());
    }

    /** Integers become Long and lists ArrayList, as Firestore hands them back. */
    static Object normalize(Object value) {
        // Float and Double pass through unchanged, so a Float stays a Float here, whereas
        // Firestore hands every floating value back as Double.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(normalize(item));
            return list;
        }
        if (value instanceof Map) {
            return normalizeFields((Map<?, ?>) value);
        }
        return value;
    }

    static Map<String, Object> normalizeFields(Map<?, ?> fields) {
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<?, ?> entry : fields.entrySet()) {
            data.put(entry.getKey().toString(), normalize(entry.getValue()));
        }
        return data;
    }

    private void load(String dataDir) {
        if (dataDir == null) return;
        File file = new File(dataDir, "firestore.json");
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                String collection = names.next();
                JSONObject docs = root.getJSONObject(collection);
                for (Iterator<String> ids = docs.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    documents(collection).put(id, normalizeFields((Map<?, ?>) fromJson(docs.get(id))));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + file, e);
        }
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
