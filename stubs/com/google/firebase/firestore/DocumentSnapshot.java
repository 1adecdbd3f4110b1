// Stand-in for Cloud Firestore's DocumentSnapshot: a document's fields as they were when read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    // data is null when the document does not exist
    DocumentSnapshot(Map<String, Object> data) {
        this.data = (Map<String, Object>) FirebaseFirestore.copy(data);
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseFirestore.copy(data);
    }
}
