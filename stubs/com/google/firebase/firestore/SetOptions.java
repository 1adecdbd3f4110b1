// Stand-in for Cloud Firestore's SetOptions: merge() makes DocumentReference.set merge the given
// fields into the document instead of replacing it.
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
