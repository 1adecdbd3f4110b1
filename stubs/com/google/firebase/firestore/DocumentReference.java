// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the
// in-memory database. Calls fail when the device is offline.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.Network;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        // Offline, this stub always fails, unlike Cloud Firestore, which answers from its local
        // cache when that cache holds the document.
        if (!Network.isOnline()) {
            source.setException(FirebaseFirestore.offlineException());
        } else {
            source.setResult(read());
        }
        return source.getTask();
    }

    // Merges the fields into the document, nested maps field by field, creating it when missing
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Offline, this stub fails the write at once, unlike Cloud Firestore, which applies it to
        // its local cache and leaves the task pending until the server is reached.
        if (!Network.isOnline()) {
            source.setException(FirebaseFirestore.offlineException());
            return source.getTask();
        }
        Map<String, Object> document = FirebaseFirestore.documents.get(path);
        if (document == null) {
            document = new HashMap<>();
            FirebaseFirestore.documents.put(path, document);
        }
        merge(document, (Map<String, Object>) FirebaseFirestore.copy(data));
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> update(Map<String, Object> data) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The same offline difference from Cloud Firestore as in set.
        if (!Network.isOnline()) {
            source.setException(FirebaseFirestore.offlineException());
        } else if (!exists()) {
            source.setException(notFoundException());
        } else {
            write(data);
            source.setResult(null);
        }
        return source.getTask();
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    DocumentSnapshot read() {
        return new DocumentSnapshot(FirebaseFirestore.documents.get(path));
    }

    boolean exists() {
        return FirebaseFirestore.documents.containsKey(path);
    }

    FirebaseFirestoreException notFoundException() {
        return new FirebaseFirestoreException("No document to update: " + path);
    }

    // Sets each field of an existing document; a dotted field path such as "gameInfo.gold" names a
    // field inside nested maps, which are made when missing.
    void write(Map<String, Object> data) {
        Map<String, Object> document = FirebaseFirestore.documents.get(path);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String[] names = entry.getKey().split("\\.");
            Map<String, Object> parent = document;
            for (int i = 0; i < names.length - 1; i++) {
                Object child = parent.get(names[i]);
                if (!(child instanceof Map)) {
                    child = new HashMap<String, Object>();
                    parent.put(names[i], child);
                }
                parent = (Map<String, Object>) child;
            }
            parent.put(names[names.length - 1], FirebaseFirestore.copy(entry.getValue()));
        }
    }

    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
