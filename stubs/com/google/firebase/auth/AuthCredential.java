// Stand-in for Firebase Auth's AuthCredential: the proof of identity given to a sign-in or a link.
// Here it carries the Facebook user id it was made for, or null when the token was not valid.
package com.google.firebase.auth;

public class AuthCredential {
    final String facebookUserId;

    AuthCredential(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }
}
