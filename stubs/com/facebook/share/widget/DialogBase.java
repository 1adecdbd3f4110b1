// Stand-in for the Facebook SDK's dialog base: show starts the (absent) Facebook dialog for a
// result with the dialog's action and request code, and the person's answer, given back through
// CallbackManager.onActivityResult, goes to the callback registered on this dialog instance:
// RESULT_OK does the dialog's work (onSuccess), RESULT_CANCELED cancels (onCancel), and a result
// with a CallbackManager.EXTRA_ERROR extra fails (onError).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

abstract class DialogBase<CONTENT, RESULT> {
    private final Activity activity;
    private final String action;
    private final int requestCode;
    private CallbackManager callbackManager;
    private FacebookCallback<RESULT> callback;

    DialogBase(Activity activity, String action, int requestCode) {
        this.activity = activity;
        this.action = action;
        this.requestCode = requestCode;
    }

    // Puts what is asked into the started intent.
    abstract void describe(Intent intent, CONTENT content);

    // Does the work of an accepted dialog.
    abstract RESULT complete(CONTENT content, Intent data);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void show(final CONTENT content) {
        Intent intent = new Intent(action);
        describe(intent, content);
        CallbackManager.startActivityForResult(activity, intent, requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(CallbackManager manager, int resultCode, Intent data) {
                finish(manager, content, resultCode, data);
            }
        });
    }

    private void finish(CallbackManager manager, final CONTENT content, int resultCode, Intent data) {
        CallbackManager.finish(resultCode, data, new CallbackManager.Work<RESULT>() {
            @Override
            public RESULT accept(Intent data) {
                return complete(content, data);
            }
        }, manager == callbackManager ? callback : null);
    }
}
