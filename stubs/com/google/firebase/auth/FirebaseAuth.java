// Stand-in for Firebase Auth's FirebaseAuth: an in-memory sign-in service. It keeps every account
// it has made (anonymous ones and ones linked to a Facebook id) and the signed-in user. Calls fail
// when the device is offline.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Network;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // Every account of the service
    private static List<FirebaseUser> users = new ArrayList<>();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (!Network.isOnline()) {
            source.setException(new IOException("A network error has occurred."));
        } else {
            currentUser = newUser();
            source.setResult(new AuthResult());
        }
        return source.getTask();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Exception failure = checkCredential(credential);
        if (failure != null) {
            source.setException(failure);
        } else {
            FirebaseUser user = findFacebookUser(credential.facebookUserId);
            if (user == null) {
                user = newUser();
                user.providerData.add(new UserInfo(FacebookAuthProvider.PROVIDER_ID, credential.facebookUserId));
            }
            currentUser = user;
            source.setResult(new AuthResult());
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }

    private static FirebaseUser newUser() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        users.add(user);
        return user;
    }

    // The reason a call with this credential fails, or null when it can go ahead
    static Exception checkCredential(AuthCredential credential) {
        if (!Network.isOnline()) {
            return new IOException("A network error has occurred.");
        }
        if (credential.facebookUserId == null) {
            return new IllegalArgumentException("The supplied auth credential is malformed or has expired.");
        }
        return null;
    }

    static FirebaseUser findFacebookUser(String facebookUserId) {
        for (FirebaseUser user : users) {
            for (UserInfo info : user.providerData) {
                if (info.getUid().equals(facebookUserId)) {
                    return user;
                }
            }
        }
        return null;
    }
}
