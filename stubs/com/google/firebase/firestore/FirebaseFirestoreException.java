// Stand-in for Cloud Firestore's FirebaseFirestoreException: why a database call failed.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
