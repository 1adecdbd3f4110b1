// Stand-in for Cloud Firestore's Transaction: reads documents and stages updates, which
// FirebaseFirestore.runTransaction applies together once the function has returned.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<DocumentReference> references = new ArrayList<>();
    final List<Map<String, Object>> updates = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return documentRef.read();
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        references.add(documentRef);
        updates.add((Map<String, Object>) FirebaseFirestore.copy(data));
        return this;
    }
}
