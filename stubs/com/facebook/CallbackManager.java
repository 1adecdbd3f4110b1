// Stand-in for the Facebook SDK's CallbackManager: it routes the activity results of the logins
// and dialogs the SDK started (startActivityForResult with one of the request codes below) back
// to the LoginManager or the dialog that started them.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final int SHARE_REQUEST_CODE = 64207;
    public static final int APP_INVITE_REQUEST_CODE = 64208;
    public static final int GAME_REQUEST_REQUEST_CODE = 64209;

    // Result extra of every started request: the person's attempt failed with this message.
    public static final String EXTRA_ERROR = "error";

    // The request last started for each request code, waiting for its result.
    static final Map<Integer, ResultHandler> startedRequests = new HashMap<>();

    public interface ResultHandler {
        void onActivityResult(CallbackManager callbackManager, int resultCode, Intent data);
    }

    // The work that an accepted login or dialog does; it may fail with a FacebookException.
    public interface Work<RESULT> {
        RESULT accept(Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, ResultHandler handler) {
        startedRequests.put(requestCode, handler);
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = startedRequests.remove(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(this, resultCode, data);
        return true;
    }

    // Turns the person's answer into the outcome: an EXTRA_ERROR extra fails, RESULT_OK does the
    // work, any other answer cancels. The work is done even when there is no callback to tell.
    public static <RESULT> void finish(int resultCode, Intent data, Work<RESULT> work, FacebookCallback<RESULT> callback) {
        RESULT result = null;
        FacebookException failure = null;
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            failure = new FacebookException(error);
        } else if (resultCode == Activity.RESULT_OK) {
            try {
                result = work.accept(data);
            } catch (FacebookException e) {
                failure = e;
            }
        }
        if (callback == null) {
            return;
        }
        if (failure != null) {
            callback.onError(failure);
        } else if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onCancel();
        }
    }
}
