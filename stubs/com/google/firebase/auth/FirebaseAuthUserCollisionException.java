// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: linking failed because the
// credential already belongs to another user.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
