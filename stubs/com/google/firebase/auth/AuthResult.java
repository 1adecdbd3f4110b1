// Stand-in for Firebase Auth's AuthResult: what a successful sign-in or link completes with. The
// project only checks whether the Task succeeded; the signed-in user is FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
