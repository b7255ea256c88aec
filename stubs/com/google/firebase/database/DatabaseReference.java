// Replacement for the Firebase Realtime Database, a server that can't be had here: a reference
// to a path in the tree that FirebaseDatabase keeps in this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    /** Writes each value at its path below this one, replacing what stood there. */
    public void updateChildren(Map<String, Object> update) {
        synchronized (database) {
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                // Keys are not checked here; Firebase rejects paths containing '.', '#', '$', '['
                // or ']'.
                String[] keys = segments(join(path, entry.getKey()));
                Map<String, Object> node = database.root;
                for (int i = 0; i < keys.length - 1; i++) {
                    Object next = node.get(keys[i]);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        node.put(keys[i], next);
                    }
                    node = (Map<String, Object>) next;
                }
                node.put(keys[keys.length - 1], copy(entry.getValue()));
            }
        }
    }

    /** The value stored at this path: a Map for a node with children, null where nothing is. */
    public Object getValue() {
        // Firebase's DatabaseReference has no such getter and reads values through listeners
        // instead.
        synchronized (database) {
            Object node = database.root;
            for (String key : segments(path)) {
                if (!(node instanceof Map)) return null;
                node = ((Map<String, Object>) node).get(key);
            }
            return node;
        }
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copied = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copied.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return copied;
        }
        if (value instanceof List) {
            List<Object> copied = new ArrayList<>();
            for (Object item : (List<?>) value) copied.add(copy(item));
            return copied;
        }
        return value;
    }

    private static String join(String parent, String child) {
        return parent + "/" + child;
    }

    private static String[] segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys.toArray(new String[0]);
    }
}
