// Stand-in for the Facebook SDK's ShareDialog (see DialogBase). Started intent: action
// ACTION_SHARE, request code CallbackManager.SHARE_REQUEST_CODE, with EXTRA_LINK for a link or
// EXTRA_PHOTOS for photos. RESULT_OK gives a Sharer.Result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog extends DialogBase<ShareContent, Sharer.Result> {
    public static final String ACTION_SHARE = "com.facebook.action.SHARE";
    // Started intent: String url of the shared link.
    public static final String EXTRA_LINK = "link";
    // Started intent: ArrayList<Bitmap> of the shared photos.
    public static final String EXTRA_PHOTOS = "photos";

    public ShareDialog(Activity activity) {
        super(activity, ACTION_SHARE, CallbackManager.SHARE_REQUEST_CODE);
    }

    // The Facebook app's share dialog is available on this device.
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    @Override
    void describe(Intent intent, ShareContent content) {
        if (content instanceof ShareLinkContent) {
            intent.putExtra(EXTRA_LINK, String.valueOf(((ShareLinkContent) content).getContentUrl()));
        } else if (content instanceof SharePhotoContent) {
            ArrayList<Bitmap> photos = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                photos.add(photo.getBitmap());
            }
            intent.putParcelableArrayListExtra(EXTRA_PHOTOS, photos);
        }
    }

    @Override
    Sharer.Result complete(ShareContent content, Intent data) {
        return new Sharer.Result();
    }
}
