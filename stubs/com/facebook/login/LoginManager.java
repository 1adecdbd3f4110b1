// Stand-in for the Facebook SDK's LoginManager. A login starts the (absent) Facebook login screen
// for a result: an Intent with action ACTION_LOGIN, the asked permissions in EXTRA_PERMISSIONS,
// and request code CallbackManager.LOGIN_REQUEST_CODE. The person's answer comes back through
// CallbackManager.onActivityResult: RESULT_OK with EXTRA_USER_ID (an account of GraphServer) and
// optionally EXTRA_DECLINED logs in; RESULT_CANCELED cancels; an EXTRA_ERROR extra fails.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.action.LOGIN";
    // Started intent: ArrayList<String> of the asked permissions.
    public static final String EXTRA_PERMISSIONS = "permissions";
    // Result: String id of the account that logged in.
    public static final String EXTRA_USER_ID = "user_id";
    // Result: String[] of the asked permissions the person declined.
    public static final String EXTRA_DECLINED = "declined";

    static LoginManager instance;

    // One login callback per CallbackManager.
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final ArrayList<String> requested = new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(requested));
        CallbackManager.startActivityForResult(activity, intent, CallbackManager.LOGIN_REQUEST_CODE,
                new CallbackManager.ResultHandler() {
                    @Override
                    public void onActivityResult(CallbackManager callbackManager, int resultCode, Intent data) {
                        finishLogIn(callbackManager, requested, resultCode, data);
                    }
                });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogIn(CallbackManager callbackManager, final List<String> requested, int resultCode, Intent data) {
        CallbackManager.finish(resultCode, data, new CallbackManager.Work<LoginResult>() {
            @Override
            public LoginResult accept(Intent data) {
                String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
                String[] declined = data == null ? null : data.getStringArrayExtra(EXTRA_DECLINED);
                LoginResult result = GraphServer.logIn(userId, requested,
                        declined == null ? Collections.<String>emptyList() : Arrays.asList(declined));
                AccessToken.setCurrentAccessToken(result.getAccessToken());
                return result;
            }
        }, callbacks.get(callbackManager));
    }
}
