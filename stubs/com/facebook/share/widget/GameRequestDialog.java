// Stand-in for the Facebook SDK's GameRequestDialog (see DialogBase). Started intent: action
// ACTION_GAME_REQUEST, request code CallbackManager.GAME_REQUEST_REQUEST_CODE, with
// EXTRA_MESSAGE, EXTRA_TITLE, EXTRA_DATA and EXTRA_TO. RESULT_OK sends one app request from the
// logged-in account to the content's recipients, or when it has none to those the person chose
// (result EXTRA_TO), stored on GraphServer; the Result gives its id and the recipients.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.GraphServer;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog extends DialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final String ACTION_GAME_REQUEST = "com.facebook.action.GAME_REQUEST";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DATA = "data";
    // Started intent: ArrayList<String> of the content's recipients. Result: String[] of the
    // recipients the person chose, used when the content has none.
    public static final String EXTRA_TO = "to";

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        private Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(requestRecipients);
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, ACTION_GAME_REQUEST, CallbackManager.GAME_REQUEST_REQUEST_CODE);
    }

    @Override
    void describe(Intent intent, GameRequestContent content) {
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        intent.putExtra(EXTRA_TITLE, content.getTitle());
        intent.putExtra(EXTRA_DATA, content.getData());
        if (content.getRecipients() != null) {
            intent.putStringArrayListExtra(EXTRA_TO, new ArrayList<>(content.getRecipients()));
        }
    }

    @Override
    Result complete(GameRequestContent content, Intent data) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            throw new FacebookException("No logged-in Facebook account to send the request from");
        }
        List<String> recipients = new ArrayList<>();
        String[] chosen = data == null ? null : data.getStringArrayExtra(EXTRA_TO);
        if (content.getRecipients() != null && !content.getRecipients().isEmpty()) {
            recipients.addAll(content.getRecipients());
        } else if (chosen != null) {
            recipients.addAll(Arrays.asList(chosen));
        }
        String requestId = GraphServer.sendRequest(accessToken.getUserId(), recipients, content.getData());
        return new Result(requestId, recipients);
    }
}
