// Stand-in for Cloud Firestore's CollectionReference: a collection of the in-memory database,
// which is also the query for all its documents.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, new LinkedHashMap<String, Object>(), Long.MAX_VALUE);
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(path + "/" + documentId);
    }
}
