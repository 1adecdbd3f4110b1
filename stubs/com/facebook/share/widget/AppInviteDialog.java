// Stand-in for the Facebook SDK's AppInviteDialog (see DialogBase). Started intent: action
// ACTION_APP_INVITE, request code CallbackManager.APP_INVITE_REQUEST_CODE, with
// EXTRA_APPLINK_URL and EXTRA_PREVIEW_IMAGE_URL. RESULT_OK gives an AppInviteDialog.Result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends DialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static final String ACTION_APP_INVITE = "com.facebook.action.APP_INVITE";
    public static final String EXTRA_APPLINK_URL = "applink_url";
    public static final String EXTRA_PREVIEW_IMAGE_URL = "preview_image_url";

    public static final class Result {
        private Result() {
        }
    }

    public AppInviteDialog(Activity activity) {
        super(activity, ACTION_APP_INVITE, CallbackManager.APP_INVITE_REQUEST_CODE);
    }

    // The Facebook app's invite dialog is available on this device.
    public static boolean canShow() {
        return true;
    }

    @Override
    void describe(Intent intent, AppInviteContent content) {
        intent.putExtra(EXTRA_APPLINK_URL, content.getApplinkUrl());
        intent.putExtra(EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
    }

    @Override
    Result complete(AppInviteContent content, Intent data) {
        return new Result();
    }
}
