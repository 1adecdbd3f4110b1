// Stand-in for Cloud Firestore's Query: the documents of a collection whose fields equal given
// values, at most a given number of them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import standin.Network;

public class Query {
    final String path;
    private final Map<String, Object> equalities;
    private final long limit;

    Query(String path, Map<String, Object> equalities, long limit) {
        this.path = path;
        this.equalities = equalities;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> moreEqualities = new LinkedHashMap<>(equalities);
        moreEqualities.put(field, FirebaseFirestore.copy(value));
        return new Query(path, moreEqualities, limit);
    }

    public Query limit(long limit) {
        return new Query(path, equalities, limit);
    }

    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        if (!Network.isOnline()) {
            source.setException(FirebaseFirestore.offlineException());
            return source.getTask();
        }
        List<DocumentSnapshot> found = new ArrayList<>();
        // Documents come in first-write order, so limit keeps the earliest ones, unlike Cloud
        // Firestore, which orders results by document ID.
        for (Map.Entry<String, Map<String, Object>> document : FirebaseFirestore.documents.entrySet()) {
            String documentPath = document.getKey();
            boolean inCollection = documentPath.startsWith(path + "/")
                    && documentPath.indexOf('/', path.length() + 1) < 0;
            if (inCollection && matches(document.getValue()) && found.size() < limit) {
                found.add(new DocumentSnapshot(document.getValue()));
            }
        }
        source.setResult(new QuerySnapshot(found));
        return source.getTask();
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> equality : equalities.entrySet()) {
            // Numbers compare by type here, so 1 never matches 1.0, unlike Cloud Firestore, which
            // compares them by value.
            if (!data.containsKey(equality.getKey())
                    || !Objects.equals(data.get(equality.getKey()), equality.getValue())) {
                return false;
            }
        }
        return true;
    }
}
