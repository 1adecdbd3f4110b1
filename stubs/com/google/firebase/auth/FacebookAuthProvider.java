// Stand-in for Firebase Auth's FacebookAuthProvider: turns a Facebook access token into a
// credential. The token is checked against the Facebook stand-in's current token, which gives the
// Facebook user id; any other token makes a credential that sign-in and linking reject.
package com.google.firebase.auth;

import com.facebook.AccessToken;

public class FacebookAuthProvider {
    static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getToken() != null && current.getToken().equals(accessToken)) {
            return new AuthCredential(current.getUserId());
        }
        return new AuthCredential(null);
    }
}
