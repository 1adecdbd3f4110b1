// Stand-in for Cloud Firestore's FirebaseFirestore: a small in-memory database of documents
// addressed by "collection/documentId" paths. Values are stored and handed out as copies, whole
// numbers as Long and decimals as Double, as Firestore gives them back. Calls fail when the
// device is offline.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Network;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    // The database: fields of each document by its path
    static Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    // Runs the function, then applies its staged updates, all or none
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        if (!Network.isOnline()) {
            source.setException(offlineException());
            return source.getTask();
        }
        Transaction transaction = new Transaction();
        TResult result;
        try {
            result = function.apply(transaction);
        } catch (Exception e) {
            source.setException(e);
            return source.getTask();
        }
        for (DocumentReference reference : transaction.references) {
            if (!reference.exists()) {
                source.setException(reference.notFoundException());
                return source.getTask();
            }
        }
        for (int i = 0; i < transaction.references.size(); i++) {
            transaction.references.get(i).write(transaction.updates.get(i));
        }
        source.setResult(result);
        return source.getTask();
    }

    // A deep copy in which Integer, Short and Byte become Long and Float becomes Double
    static Object copy(Object value) {
        Object copied = value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            copied = ((Number) value).longValue();
        } else if (value instanceof Float) {
            copied = ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            copied = map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            copied = list;
        }
        return copied;
    }

    static FirebaseFirestoreException offlineException() {
        return new FirebaseFirestoreException("Failed to reach the backend: the client is offline");
    }
}
