// Stand-in for Firebase Auth's FirebaseUser: an account of the in-memory sign-in service. A user
// is anonymous until a Facebook account is linked to it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    final List<UserInfo> providerData = new ArrayList<>();

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return providerData.isEmpty();
    }

    public List<UserInfo> getProviderData() {
        return new ArrayList<>(providerData);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Exception failure = FirebaseAuth.checkCredential(credential);
        if (failure != null) {
            source.setException(failure);
        } else if (FirebaseAuth.findFacebookUser(credential.facebookUserId) != null) {
            source.setException(new FirebaseAuthUserCollisionException(
                    "This credential is already associated with a different user account."));
        } else {
            // A user already linked to Facebook gains a second Facebook entry here; Firebase Auth
            // instead fails linking a provider the user already has.
            providerData.add(new UserInfo(FacebookAuthProvider.PROVIDER_ID, credential.facebookUserId));
            source.setResult(new AuthResult());
        }
        return source.getTask();
    }
}
