/*
 * Connects the game to Facebook through one shared helper object: login, Firebase account linking,
 * profile and friend lookups, sharing, invites and game requests. initializeFacebook must run
 * first, because it creates the request-id list, the shared CallbackManager and every dialog, and
 * registers their callbacks on that manager. The hosting activity must pass its onActivityResult
 * calls to onActivityResult here, or no login or dialog callback ever fires. Every outcome goes
 * back to the game as a GAME_EVENT_ID broadcast through NativeCall, often with a JSON string built
 * by Gson. The login flow runs from startLogInFacebook through tryLinkUserWithCurrentFacebook and
 * requestBasicUserInfo to checkForPermission, which then starts the paged friend queries.
 */
package games.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fenleza.diamondbattle.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Singleton slot, created lazily by getShareInstance on first use and kept for the life of the
     * process.
     */
    static FacebookHelper _shareInstance = null;

    /**
     * One manager shared by the login manager and every dialog; onActivityResult routes each
     * result through it to the matching registered callback.
     */
    private CallbackManager callbackManager;
    /**
     * Built in initializeFacebook, and its override only logs token changes; the methods below
     * read AccessToken.getCurrentAccessToken() directly and never this tracker.
     */
    AccessTokenTracker accessTokenTracker;
    /**
     * A snapshot of the token taken once at initialization; later code asks the SDK for the
     * current token each time instead of reading this field.
     */
    AccessToken accessToken;
    private String strUserFacebookId = null;
    /**
     * Dialog for energy requests; its success callback sends the request id and recipients to the
     * game, unlike the one-off dialogs made in sendInvitableRequest and sendLifeBackToFriends.
     */
    GameRequestDialog requestEnergyDialog;
    /**
     * Photo share dialog; its callbacks only log, so the game gets no event for screenshot shares.
     */
    ShareDialog shareScreenShootDialog;
    /**
     * Link share dialog whose callbacks report success, or cancel and error alike as failure, to
     * the game.
     */
    ShareDialog shareAppLinkDialog;
    /**
     * Invite dialog; success sends ON_SUCCESS_FB_APP_INVITE, while cancel and error both send
     * ON_FAIL_FB_APP_INVITE.
     */
    AppInviteDialog appInviteDialog;
    /**
     * Plain game-request dialog shown by sendFbGameRequest; it reuses the same invite success and
     * failure events as appInviteDialog.
     */
    GameRequestDialog requestDialog;
    private String strFanPageId;
    /**
     * Read permissions used only by sendFbGameRequest; the other login flows use
     * permissionNeedsPlusUserFriends, which adds user_friends.
     */
    List<String> permissionNeeds = Arrays.asList("public_profile", "email");

    /**
     * Returns the single shared helper, creating it on the first call; the fields stay unset until
     * initializeFacebook runs on that instance.
     */
    public static FacebookHelper getShareInstance() {
        if (_shareInstance == null) {
            _shareInstance = new FacebookHelper();
        }
        return _shareInstance;
    }


    /**
     * Request ids that the game hands over for later handling; the list stays null until
     * initializeFacebook creates it.
     */
    public List<String> listNotificationRequestIds;

    /**
     * Replaces the stored ids rather than appending. For example, [a,b] followed by a call with
     * [c] leaves [c]; calling it before initializeFacebook fails because the list is still null.
     */
    public void addToListNotificationRequestIds(List<String> listRequestIds) {
        listNotificationRequestIds.clear();
        listNotificationRequestIds.addAll(listRequestIds);
    }

    /**
     * Gives other code the shared manager so it can register more callbacks on the same routing.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Must run once before any other method. The context must be an Activity because of the cast
     * below, and CoreActivity's shared instance must already exist because every dialog is bound
     * to it.
     */
    public void initializeFacebook(Context context) {
        // Each initialization starts a fresh, empty list and drops any ids held before.
        listNotificationRequestIds = new ArrayList<String>();
        FacebookSdk.sdkInitialize(context);
        // Starts app-event logging for the whole application, which is why the application is
        // taken from the activity.
        AppEventsLogger.activateApp(((Activity)context).getApplication());

        // Create the manager before the dialogs below, because each registerCallback call hands it
        // this instance.
        callbackManager = CallbackManager.Factory.create();
        // The tracker only logs; login state is read through AccessToken.getCurrentAccessToken()
        // wherever it is needed.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d(TAG, "onCurrentAccessTokenChanged");
            }
        };

        // Picks up a token kept by the SDK from an earlier session, so the field may be non-null
        // before any login in this run.
        accessToken = AccessToken.getCurrentAccessToken();

        // Dialogs are tied to the shared CoreActivity rather than the passed context, so they show
        // over the game activity.
        shareScreenShootDialog = new ShareDialog(CoreActivity.getShareInstance());
        shareScreenShootDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("", "success");
            }

            @Override
            public void onCancel() {
                Log.d("", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("", "error " + error.getLocalizedMessage());
            }
        });

        // Success sends ON_SUCCESS_SHARE_FB_APP_LINK; cancel and error both send
        // ON_FAIL_SHARE_FB_APP_LINK.
        shareAppLinkDialog = new ShareDialog(CoreActivity.getShareInstance());
        shareAppLinkDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The game gets no payload here, only the fact that the share finished.
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_SHARE_FB_APP_LINK);
            }

            @Override
            public void onCancel() {
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_SHARE_FB_APP_LINK);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("", "error " + error.getLocalizedMessage());
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_SHARE_FB_APP_LINK);
            }
        });

        // The invite dialog and the plain request dialog below send the same pair of events, so
        // the game cannot tell which one finished.
        appInviteDialog = new AppInviteDialog(CoreActivity.getShareInstance());
        appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {

            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_FB_APP_INVITE);
            }

            @Override
            public void onCancel() {
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_FB_APP_INVITE);
            }

            @Override
            public void onError(FacebookException error) {
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_FB_APP_INVITE);
            }

        });

        // Bound to the same invite events as appInviteDialog.
        requestDialog = new GameRequestDialog(CoreActivity.getShareInstance());
        requestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_FB_APP_INVITE);
                    }

                    @Override
                    public void onCancel() {
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_FB_APP_INVITE);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_FB_APP_INVITE);
                    }

                });

        // Only success is reported; cancel and error are silently dropped, so the game sees
        // nothing when no request is sent.
        requestEnergyDialog = new GameRequestDialog(CoreActivity.getShareInstance());
        requestEnergyDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // The SDK result carries the new request id and the recipient ids the user
                        // picked in the dialog.
                        String strRequestId = result.getRequestId();
                        List<String> listRecipients = result.getRequestRecipients();

                        Map<String, Object> requestDataDict = new HashMap<>();
                        requestDataDict.put("requestId", strRequestId);
                        requestDataDict.put("listRecipients", listRecipients);

                        // Gson turns the map into JSON such as
                        // {"requestId":"…","listRecipients":["…"]}, with the key order set by the
                        // HashMap.
                        String strJson = new Gson().toJson(requestDataDict);
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_SEND_GAME_REQUEST, strJson);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }

                });
    }

    /**
     * Must be called from the activity's onActivityResult; it returns whether the result belonged
     * to one of the callbacks registered here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only stores the page id; nothing in this class opens a page with it.
     */
    public void openFanPage(String fanPageId) {
        strFanPageId = fanPageId;

    }

    /**
     * Shares a screenshot file as a photo post, and does nothing when the photo share dialog
     * cannot be shown on this device.
     */
    public void shareScreenShootToFacebook(String strFileName) {
        // The canShow check comes before decoding, so the file is only loaded into memory when a
        // share is possible.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            // Reads the whole image file into a Bitmap from the given path.
            Bitmap image = BitmapFactory.decodeFile(strFileName);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();


            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareScreenShootDialog.show(content);
        }
    }

    /**
     * Builds a link post from the URL string, and shows the dialog only if link sharing is
     * available.
     */
    public void shareAppLink(String strAppUrl) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(strAppUrl))
                .build();
        // Unlike the screenshot share, the content is built before the check, so a bad URL string
        // is parsed even when no dialog appears.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareAppLinkDialog.show(content);
        }
    }

    /**
     * Starts or resumes the link between the Facebook login and the Firebase user: with a token
     * the link starts at once, otherwise it starts after a successful login.
     */
    public void startLogInFacebook() {
        // An existing token skips the login UI entirely.
        if (AccessToken.getCurrentAccessToken() != null) {
            tryLinkUserWithCurrentFacebook();
        }
        else {
            // Removing any earlier login callback first keeps a single LoginResult handler, so one
            // result does not fire several flows.
            LoginManager.getInstance().unregisterCallback(callbackManager);
            // Asks for profile, email and user_friends together, so checkForPermission later often
            // finds user_friends already granted.
            LoginManager.getInstance().logInWithReadPermissions(CoreActivity.getShareInstance(), permissionNeedsPlusUserFriends);
            // Registering after starting the login still works, because the result only comes back
            // later through onActivityResult and the shared manager.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResults) {
                    tryLinkUserWithCurrentFacebook();
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "facebook login canceled");
                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_USER_CANCEL);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, "facebook login failed error");
                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN);

                }
            });
        }
    }

    /**
     * Clears the friend-request flags so that a later login can run fresh friend and
     * invitable-friend queries.
     */
    public void logOutFromFacebook() {
        // Clearing these flags lets requests that never completed stop blocking new ones.
        isRequestingFriends = false;
        isRequestingInvitableFriends = false;
        isGotInvitableFriends = false;
        // LoginManager's logOut is only called when a token exists; the Firebase session is not
        // touched here.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Links the Facebook credential to an anonymous Firebase user, or goes straight on to reading
     * the profile when the user is already a full account.
     */
    private void tryLinkUserWithCurrentFacebook() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in Firebase user, since isAnonymous is called without a null check.
        if (currentUser.isAnonymous()) {
            // Turns the current Facebook token string into a Firebase credential; this needs a
            // current token.
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());

            // The listener is scoped to the shared activity, so it is dropped if that activity
            // stops before the task completes.
            currentUser.linkWithCredential(credential)
                    .addOnCompleteListener(CoreActivity.getShareInstance(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "linkWithCredential:success");
                                requestBasicUserInfo();
                            } else {
                                Log.w(TAG, "linkWithCredential:failure", task.getException());
                                // A collision means this Facebook account already belongs to
                                // another Firebase user, so the game is asked whether to load that
                                // account's data; other failures are only logged.
                                if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                    // The message text comes from the app's string resources, so
                                    // it follows the device language.
                                    String strMessage = CoreActivity.getShareInstance().getResources().getString(R.string.cur_facebook_already_linked);
                                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ASK_TO_LOAD_NEW_FACEBOOK_DATA, strMessage);

                                }
                            }
                        }
                    });
        }
        else {
            requestBasicUserInfo();
        }
    }

    /**
     * Fetches the Facebook profile and either records it for the current Firebase user or, for a
     * different Facebook account, starts the existing-or-new account check; it does nothing
     * without a token.
     */
    public void requestBasicUserInfo() {
        // Without a token no request is made and no event is sent.
        if (AccessToken.getCurrentAccessToken() != null) {

            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            Log.v("LoginActivity", response.toString());
                            if (response.getError() == null) {


                                try {
                                    // id and name are required; a missing one throws and ends in
                                    // FACEBOOK_FAIL_TO_LOG_IN.
                                    String strFacebookId = object.getString("id");
                                    String strFacebookName = object.getString("name");
                                    // Email stays empty when the user did not grant it or has
                                    // none, so the game and Firestore receive "" and not null.
                                    String strEmail = "";
                                    if (object.has("email")) {
                                        strEmail = object.getString("email");
                                    }
                                    // Follows the nested picture.data.url shape that the picture
                                    // field in the request produces.
                                    String strAvatarUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");

                                    // The Facebook provider entry of the Firebase user; if this is
                                    // null, the getUid call below throws and the catch reports a
                                    // failed login.
                                    UserInfo facebookProfile = FirebaseHelper.getShareInstance().getCurrentFacebookProvideData();
                                    // Matching ids mean the signed-in Facebook account is the one
                                    // already linked to this Firebase user.
                                    if (strFacebookId.equalsIgnoreCase(facebookProfile.getUid())) {
                                        FirebaseFirestore defaultFirestore = FirebaseFirestore.getInstance();
                                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                                        // Each Firebase user owns one document in "users", keyed
                                        // by the Firebase uid.
                                        DocumentReference userRef = defaultFirestore
                                                .collection("users")
                                                .document(currentUser.getUid());
                                        // Merge the Facebook profile fields into the user document
                                        Map<String, Object> updateData = new HashMap<>();
                                        updateData.put("facebookId", strFacebookId);
                                        updateData.put("facebookName", strFacebookName);
                                        updateData.put("email", strEmail);
                                        // Merge keeps every other field in the document; the write
                                        // runs in the background, and its success or failure is
                                        // only logged.
                                        userRef.set(updateData, SetOptions.merge())
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        Log.d(TAG, "DocumentSnapshot successfully written!");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.d(TAG, "Error writing document: " + e.getLocalizedMessage());
                                                    }
                                                });


                                        // The game payload uses userName and avatarLink, while
                                        // Firestore stores facebookName and no avatar.
                                        Map<String, Object> dictionary = new HashMap<>();
                                        dictionary.put("facebookId", strFacebookId);
                                        dictionary.put("userName", strFacebookName);
                                        dictionary.put("email", strEmail);
                                        dictionary.put("avatarLink", strAvatarUrl);
                                        String strJson = new Gson().toJson(dictionary);


                                        // Sent without waiting for the Firestore write, so the
                                        // game may get the profile before the document is saved.
                                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.RECEIVED_MY_FB_INFO, strJson);
                                        // Friend loading only starts once the profile matches the
                                        // linked account.
                                        checkForPermission("user_friends");
                                    }
                                    else {
                                        // A different Facebook account is treated as a possible
                                        // switch of game accounts.
                                        checkToLoadForNewFacebookLogin(strFacebookId, strFacebookName);
                                    }
                                } catch (Exception e) {
                                    // Any JSON or lookup error, including a missing provider
                                    // entry, reports a failed login.
                                    Log.d(TAG, e.toString());
                                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN);

                                }
                            }
                            else {
                                // A Graph error also reports a failed login, with no details.
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN);
                            }
                        }
                    });
            // The fields parameter picks exactly what the parsing above reads: id, name, email and
            // a square picture.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "picture.type(square),id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Looks up whether some user document already stores this Facebook id and asks the game either
     * to load that account or to sign up a new one, using the name in the prompt.
     */
    public void checkToLoadForNewFacebookLogin(String strNewFacebookId, final String strFacebookName) {
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Matching is exact on the stored facebookId field that requestBasicUserInfo writes.
        Query query = db.collection("users").whereEqualTo("facebookId", strNewFacebookId);
        query.limit(1);
        query.get()
            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        // Any matching document, however many, counts as an existing account.
                        if (task.getResult().size() > 0) {
                            // The resource string is a format pattern that takes the Facebook name
                            // as its argument.
                            String strMessage = String.format(CoreActivity.getShareInstance().getString(R.string.load_existed_facebook_data), strFacebookName);
                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ASK_TO_LOAD_NEW_FACEBOOK_DATA, strMessage);
                        }
                        else {
                            // No match leads to the sign-up prompt instead, built the same way.
                            String strMessage = String.format(CoreActivity.getShareInstance().getString(R.string.sign_up_new_facebook_account), strFacebookName);
                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ASK_TO_SIG_UP_A_NEW_FACEBOOK, strMessage);

                        }

                    } else {
                        // A failed query is reported with the Firebase failure event
                        // PARSE_INITIALIZE_FAIL, not a Facebook one.
                        Log.d(TAG, "Error getting documents: ", task.getException());
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);

                    }
                }
            });
    }

    /**
     * Refreshes profile data only for a Firebase user that already has a Facebook provider,
     * logging in to Facebook first when no token is present.
     */
    public void tryToLoginFacebookAndGetMeInfo() {
        UserInfo facebookProfile = FirebaseHelper.getShareInstance().getCurrentFacebookProvideData();
        // Users without a linked Facebook provider get no request and no event.
        if (facebookProfile != null) {
            // With a token the profile is fetched at once; otherwise only a successful login
            // fetches it.
            if (AccessToken.getCurrentAccessToken() != null) {
                requestBasicUserInfo();
            } else {
                // Same single-callback rule as in startLogInFacebook.
                LoginManager.getInstance().unregisterCallback(callbackManager);
                LoginManager.getInstance().logInWithReadPermissions(CoreActivity.getShareInstance(), permissionNeedsPlusUserFriends);
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResults) {
                        requestBasicUserInfo();
                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "facebook login canceled");
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_USER_CANCEL);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, "facebook login failed error");
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN);

                    }
                });
            }
        }
    }

    /**
     * Signs in to Firebase with the current Facebook token, which makes the Firebase user that
     * owns this Facebook account the current one.
     */
    public void loadParseDataForExistedPlayer() {
        // Does nothing without a token, so the game then gets neither the success nor the failure
        // event.
        if (AccessToken.getCurrentAccessToken() != null) {
            // Sign in with the credential
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());

            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            // signInWithCredential changes the Firebase current user, unlike linkWithCredential in
            // tryLinkUserWithCurrentFacebook.
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(CoreActivity.getShareInstance(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "signInWithCredential:success");
                                // The game reads this event as its data backend being ready for
                                // the signed-in player.
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS);

                            } else {
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);

                            }
                        }
                    });
        }


    }

    /**
     * Reads the same profile fields as requestBasicUserInfo and hands them to FirebaseHelper to
     * create an account, without the id comparison.
     */
    public void signUpNewAccountForCurrentFacebookUser() {
        if (AccessToken.getCurrentAccessToken() != null) {

            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            Log.v("LoginActivity", response.toString());
                            if (response.getError() == null) {

                                try {
                                    String strFacebookId = object.getString("id");
                                    String strFacebookName = object.getString("name");
                                    String strEmail = "";
                                    if (object.has("email")) {
                                        strEmail = object.getString("email");
                                    }
                                    String strAvatarUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                    // Account creation and its events are left to FirebaseHelper;
                                    // only Graph or parse failures are reported from here.
                                    FirebaseHelper.getShareInstance().signUpNewAccountForCurrentFacebookUser(strFacebookId, strFacebookName, strEmail, strAvatarUrl);

                                } catch (Exception e) {
                                    Log.d(TAG, e.toString());
                                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN);

                                }
                            }
                            else {
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN);

                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "picture.type(square),id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Goes straight on with a permission the cached token already lists; otherwise asks the
     * server, and if it is still not granted, asks the user again.
     */
    public void checkForPermission(String permission) {
        // Needs a current token; the cached permission set may lag behind changes the user made
        // elsewhere.
        if (AccessToken.getCurrentAccessToken().getPermissions().contains(permission)) {
            // already has the permission, continue directly
            continueWithGrantedPermission(permission);
        }
        else {
            // me/permissions returns the permissions with their status, which is fresher than the
            // cached token.
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/permissions",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                boolean bFound = false;

                                try {
                                    // Reads the data array, where each entry has a permission name
                                    // and a status.
                                    JSONArray objects = response.getJSONObject().getJSONArray("data");
                                    // Stops at the first entry whose name matches; only a status
                                    // of "granted" counts, so "declined" leads to a new request.
                                    for (int i = 0; i < objects.length(); i++) {
                                        JSONObject permissionObject = objects.getJSONObject(i);
                                        String strPermissionName = permissionObject.getString("permission");
                                        // Names are compared ignoring case.
                                        if (strPermissionName.equalsIgnoreCase(permission)) {
                                            String strStatus = permissionObject.getString("status");
                                            if (strStatus.equalsIgnoreCase("granted")) {
                                                bFound = true;
                                            }

                                            // Stops at the first matching entry whatever its
                                            // status.
                                            break;
                                        }
                                    }
                                    // Found and granted continues the flow; absent or declined
                                    // asks the user again.
                                    if (bFound) {
                                        continueWithGrantedPermission(permission);
                                    }
                                    else {
                                        // A new request may show the login UI again, this time for
                                        // the single permission.
                                        reRequestNewPermission(permission);

                                    }
                                } catch(Exception ex) {
                                    // A parse error only logs and stops the flow; a Graph error
                                    // response is ignored with nothing logged at all.
                                    Log.d(TAG, "Fail when get next paging" + ex.toString());
                                }
                            }
                        }
                    });
            request.executeAsync();
        }

    }

    /**
     * Shows a login asking only for this permission and goes on only when exactly that one
     * permission is newly granted.
     */
    public void reRequestNewPermission(String permission) {
        List<String> listPermission = new ArrayList<String>();
        listPermission.add(permission);
        LoginManager.getInstance().unregisterCallback(callbackManager);
        // Sends a one-element permission list, so the granted set checked below holds at most this
        // permission.
        LoginManager.getInstance().logInWithReadPermissions(CoreActivity.getShareInstance(), listPermission);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResults) {
                Set<String> recentlyGrantedPermissions = loginResults.getRecentlyGrantedPermissions();
                // Example: asking for user_friends and getting back {user_friends} continues; an
                // empty set, meaning the user declined, does nothing.
                if (recentlyGrantedPermissions != null && recentlyGrantedPermissions.size() == 1 && recentlyGrantedPermissions.contains(permission)) {
                    continueWithGrantedPermission(permission);
                }
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "facebook login canceled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "facebook login failed error");

            }
        });
    }

    /**
     * Only user_friends starts any work; any other permission is accepted and ignored.
     */
    public void continueWithGrantedPermission(String permission) {
        // Installed friends are fetched on every call, while invitable friends are fetched only
        // once per login.
        if (permission.equals("user_friends")) {
            requestInstalledFriends(0, 0, null);
            // isGotInvitableFriends is set by the first good invitable response and reset only by
            // logOutFromFacebook.
            if (!isGotInvitableFriends) {
                requestInvitableFriends(0, 0, null);
            }
        }
    }

    /**
     * Guards against overlapping installed-friend queries; it is cleared when the response
     * arrives, whether it succeeded or not.
     */
    private boolean isRequestingFriends = false;

    /**
     * Fetches one page of Facebook friends with their installed flag. limit 0 asks for the first
     * page with the server's default size; any other limit adds limit, offset and an optional
     * after cursor.
     */
    public void requestInstalledFriends(int limit, int offset, String strAfter) {
        // A call made while a query is still running is dropped, not queued.
        if (isRequestingFriends == false) {
            isRequestingFriends = true;
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(
                                JSONArray objects,
                                GraphResponse response) {
                            // Cleared before checking for errors, so a failed query does not block
                            // the next one.
                            isRequestingFriends = false;
                            if (response.getError() == null) {
                                getListPagingFriendInfo(objects, response);
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Both branches ask for the same fields; only the paging parameters differ.
            if (limit == 0) {
                parameters.putString("fields", "picture.type(square),id,name,installed");
            }
            else {
                parameters.putString("fields", "picture.type(square),id,name,installed");
                // Example: limit 25, offset 50 and after "X" send limit=25, offset=50 and after=X
                // with the fields.
                parameters.putString("limit", String.format("%d", limit));
                parameters.putString("offset", String.format("%d", offset));
                if (strAfter != null) {
                    parameters.putString("after", strAfter);
                }
            }
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Turns one friend page into the game's JSON and attaches the next page's paging values when
     * the response links to one.
     */
    public void getListPagingFriendInfo(JSONArray objects, GraphResponse response){
        Log.d(TAG, objects.toString());

        try {
            List<String> listFBFriendIds = new ArrayList<>();

            Map<String, Object> installedFriendsData = new HashMap<>();
            List<Object> listInstalledFriends = new ArrayList<Object>();

            // Every entry needs id, name, picture and installed; one missing field throws and
            // drops the whole page to the outer catch, so nothing is sent.
            for (int i = 0; i < objects.length(); i++) {
                JSONObject fbFriend = objects.getJSONObject(i);
                String strFacebookId = fbFriend.getString("id");
                String strFacebookName = fbFriend.getString("name");
                // The avatar comes from picture.data.url, as in the profile parsing.
                String strAvatarUrl = fbFriend.getJSONObject("picture").getJSONObject("data").getString("url");
                boolean isInstalled = fbFriend.getBoolean("installed");
                Map<String, Object> friendInfoDict = new HashMap<>();
                friendInfoDict.put("facebookId", strFacebookId);
                friendInfoDict.put("userName", strFacebookName);
                friendInfoDict.put("avatarLink", strAvatarUrl);
                friendInfoDict.put("installed", isInstalled);
                listFBFriendIds.add(strFacebookId);
                listInstalledFriends.add(friendInfoDict);
            }
            // The list is stored under "listFriends", which is always present in the payload even
            // when empty.
            installedFriendsData.put("listFriends", listInstalledFriends);

            try {
                JSONObject responseObject = response.getJSONObject();
                // The last page has no next link; then getString throws, the inner catch swallows
                // it, and the payload only holds listFriends.
                String strNextPage = responseObject.getJSONObject("paging").getString("next");
                // Paging values are only added when this page held at least one friend.
                if (listFBFriendIds != null && listFBFriendIds.size() > 0 && strNextPage != null) {
                    //now try to get nextpaging
                    Map<String, Object> paramDicts = getDataOfQueryString(strNextPage);
                    // limit must appear in the next URL, or the inner catch drops all paging
                    // values; offset defaults to 0 when absent.
                    int limit = Integer.parseInt(paramDicts.get("limit").toString());
                    int offset = 0;
                    // Cursor-based next links may carry no offset, in which case 0 is sent.
                    if (paramDicts.get("offset") != null) {
                        offset = Integer.parseInt(paramDicts.get("offset").toString());
                    }
                    // Example: a next link with limit=25&offset=50 adds limit 25 and offset 50; a
                    // limit of 0 adds nothing.
                    if (limit > 0 && offset >= 0) {
                        installedFriendsData.put("limit", limit);
                        installedFriendsData.put("offset", offset);
                        // after is passed on as the raw string from the URL, or as JSON null when
                        // absent, because Gson skips null map values by default.
                        installedFriendsData.put("after", paramDicts.get("after"));
                    }

                }
            }
            catch (Exception ex) {

            }
            // The game can pass limit, offset and after back to requestInstalledFriends to get the
            // next page.
            String strJson = new Gson().toJson(installedFriendsData);

            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_NEXT_QUERRY_INSTALLED_FB_FRIENDS, strJson);
        } catch (Exception ex) {
            Log.d(TAG, "Fail when get paging" + ex.toString());
        }
    }
    /**
     * Splits a URL's query into a key-to-string map. The first piece still carries the scheme,
     * host and path before its key, so only keys after the first & are clean.
     */
    private Map<String, Object> getDataOfQueryString(String strUrl)
    {
        // The -1 limit keeps empty trailing pieces, so "a=1&" gives "a=1" and "".
        String[] parameters = strUrl.split("\\&", -1);
        Map<String, Object> keyValuePairs = new HashMap<>();
        for (int i = 0; i < parameters.length; i++) {
            // Example: "limit=25" splits into ["limit","25"]; "after=" gives ["after",""] and maps
            // after to an empty string.
            String[] queryParts = parameters[i].split("\\=", -1);
            // Only pieces with exactly one = become a key with a value; the values are not
            // URL-decoded.
            if (queryParts.length == 2) {
                keyValuePairs.put(queryParts[0], queryParts[1]);
            }
            else {
                // A piece with no =, or with more than one, maps its first part to itself. For
                // example, "flag" maps flag to "flag", and "a=b=c" maps a to "a".
                keyValuePairs.put(queryParts[0], queryParts[0]);
            }
        }

        return keyValuePairs;
    }

    /**
     * Used by the two login flows so that the friend queries can run without a second permission
     * prompt.
     */
    List<String> permissionNeedsPlusUserFriends = Arrays.asList("public_profile", "email", "user_friends");
    private boolean isRequestingInvitableFriends = false;
    /**
     * Marks that the invitable list was loaded once during this login; logOutFromFacebook resets
     * it.
     */
    private boolean isGotInvitableFriends = false;
    /**
     * Pages through me/invitable_friends the same way requestInstalledFriends pages through
     * friends, asking for no installed field.
     */
    public void requestInvitableFriends(int limit, int offset, String strAfter) {
        if (isRequestingInvitableFriends == false) {
            isRequestingInvitableFriends = true;
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/invitable_friends",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            isRequestingInvitableFriends = false;
                            if (response.getError() == null) {
                                // Set before parsing, so a page that fails to parse still stops
                                // later automatic invitable queries.
                                isGotInvitableFriends = true;
                                try {
                                    // This path's callback returns the whole object, so the data
                                    // array is taken out here.
                                    JSONArray objects = response.getJSONObject().getJSONArray("data");
                                    getListPagingInvitableFriendInfo(objects, response);
                                }
                                catch(Exception ex) {

                                }
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            if (limit == 0) {
                parameters.putString("fields", "picture.type(square),id,name");
            }
            else {
                parameters.putString("fields", "picture.type(square),id,name");
                parameters.putString("limit", String.format("%d", limit));
                parameters.putString("offset", String.format("%d", offset));
                if (strAfter != null) {
                    parameters.putString("after", strAfter);
                }
            }
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Same page-to-JSON conversion as getListPagingFriendInfo, without the installed flag, sent
     * under the invitable-friends event.
     */
    public void getListPagingInvitableFriendInfo(JSONArray objects, GraphResponse response){
        Log.d(TAG, objects.toString());

        try {
            List<String> listFBFriendIds = new ArrayList<>();

            Map<String, Object> invitableFriendsData = new HashMap<>();
            List<Object> listInvitableFriends = new ArrayList<Object>();

            for (int i = 0; i < objects.length(); i++) {
                JSONObject fbFriend = objects.getJSONObject(i);
                String strFacebookId = fbFriend.getString("id");
                String strFacebookName = fbFriend.getString("name");
                String strAvatarUrl = fbFriend.getJSONObject("picture").getJSONObject("data").getString("url");
                Map<String, Object> friendInfoDict = new HashMap<>();
                friendInfoDict.put("facebookId", strFacebookId);
                friendInfoDict.put("userName", strFacebookName);
                friendInfoDict.put("avatarLink", strAvatarUrl);
                listFBFriendIds.add(strFacebookId);
                listInvitableFriends.add(friendInfoDict);
            }
            // A parse error in any entry drops the whole page, and no event is sent.
            invitableFriendsData.put("listFriends", listInvitableFriends);

            try {
                JSONObject responseObject = response.getJSONObject();
                // A missing next link leaves only listFriends, which tells the game this was the
                // last page.
                String strNextPage = responseObject.getJSONObject("paging").getString("next");
                if (listFBFriendIds != null && listFBFriendIds.size() > 0 && strNextPage != null) {
                    //now try to get nextpaging
                    Map<String, Object> paramDicts = getDataOfQueryString(strNextPage);
                    int limit = Integer.parseInt(paramDicts.get("limit").toString());
                    int offset = 0;
                    if (paramDicts.get("offset") != null) {
                        offset = Integer.parseInt(paramDicts.get("offset").toString());
                    }
                    // Paging values are passed on only for a positive limit and a non-negative
                    // offset.
                    if (limit > 0 && offset >= 0) {
                        invitableFriendsData.put("limit", limit);
                        invitableFriendsData.put("offset", offset);
                        invitableFriendsData.put("after", paramDicts.get("after"));
                    }

                }
            }
            catch (Exception ex) {

            }
            String strJson = new Gson().toJson(invitableFriendsData);

            // The game sends limit, offset and after back through requestInvitableFriends to get
            // more.
            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_NEXT_QUERRY_INVITABLE_FB_FRIENDS, strJson);
        } catch (Exception ex) {
            Log.d(TAG, "Fail when get paging" + ex.toString());
        }
    }

    /**
     * Shows the invite dialog with the link and preview image when the device supports it; the
     * activity parameter is not used, as the stored dialog is bound to CoreActivity.
     */
    public void sendFacebookInviteInstallApps(String appLinkUrl, String previewImageUrl, Activity activity) {
        // When the dialog cannot be shown, nothing happens and no failure event is sent.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            appInviteDialog.show(content);
        }
    }

    /**
     * Logs in with profile and email, then shows the plain game-request dialog once the login
     * succeeds.
     */
    public void sendFbGameRequest() {
        // Asks for read permissions even when a token already exists, so the login UI may appear
        // every time.
        LoginManager.getInstance().logInWithReadPermissions(CoreActivity.getShareInstance(), permissionNeeds);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResults) {
                // The message text is fixed in the code, not taken from string resources.
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage("Chơi game cùng với tôi.")
                        .build();
                requestDialog.show(content);
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "facebook login canceled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "facebook login failed error");

            }
        });

    }

    /**
     * Sends an energy request to the chosen friends, tagging its data with messageType "1" so that
     * parseInboxInfo can recognise it.
     */
    public void sendFriendRequest(List<String> suggestedFriends) {
        Map<String, String> params = new HashMap<>();
        // Type 1 marks a request for energy; sendLifeBackToFriends uses type 2 for energy sent
        // back.
        params.put("messageType", "1");

        JSONObject jsonData = new JSONObject(params);

        // The data field carries the JSON {"messageType":"1"} along with the request, so the
        // receiver reads the type from it.
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(CoreActivity.getShareInstance().getString(R.string.message_need_an_energy))
                .setTitle(CoreActivity.getShareInstance().getString(R.string.app_name))
                .setRecipients(suggestedFriends)
                .setData(jsonData.toString())
                .build();
        // Uses the stored dialog, so its success callback reports the request id and recipients to
        // the game.
        requestEnergyDialog.show(content);
    }

    /**
     * Sends a promotional request to the given friends, with no data field, through a new dialog.
     */
    public void sendInvitableRequest(List<String> suggestedFriends) {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(CoreActivity.getShareInstance().getString(R.string.app_promotion))
                .setTitle(CoreActivity.getShareInstance().getString(R.string.app_name))
                .setRecipients(suggestedFriends)
                .build();
        // A new dialog with no callbacks registered, so the game gets no event for this request.
        GameRequestDialog dialog = new GameRequestDialog(CoreActivity.getShareInstance());
        dialog.show(content);
    }

    /**
     * Fetches every listed request in one batch, reports the recognised ones to the game, then
     * deletes all of them in a second batch.
     */
    public void processInboxRequestIds(List<String> listInputRequestIds) {
        // The copy makes sure the later delete batch uses the ids as they were at the call, even
        // if the caller changes its list.
        final List<String> listRequestIds = new ArrayList<>(listInputRequestIds);
        // An empty list sends nothing.
        if (listRequestIds.size() > 0) {
            GraphRequestBatch batchRequest = new GraphRequestBatch();
            for (String strRequestId : listRequestIds) {
                // Each request id is a Graph path of its own, so a read of that path returns the
                // request object.
                GraphRequest requestInfo = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), strRequestId, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() == null) {
                            parseInboxInfo(response);
                        }
                        else {
                            Log.d(TAG, response.getError().getErrorMessage());
                        }
                    }
                });
                // All reads go out together in one batch.
                batchRequest.add(requestInfo);
            }
            // The batch callback runs after every single callback, so deletion waits until all
            // reads are handled.
            batchRequest.addCallback(new GraphRequestBatch.Callback() {
                @Override
                public void onBatchCompleted(GraphRequestBatch batch) {
                    GraphRequestBatch batchDeleteRequest = new GraphRequestBatch();
                    // Every id is deleted, including ones whose read failed or whose type was not
                    // recognised.
                    for (String strRequestId : listRequestIds) {
                        GraphRequest deleteRequest = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), strRequestId, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                Log.d(TAG, "deleted request id");
                            }
                        });

                        batchDeleteRequest.add(deleteRequest);
                    }
                    batchDeleteRequest.addCallback(new GraphRequestBatch.Callback() {
                        @Override
                        public void onBatchCompleted(GraphRequestBatch batch) {
                            Log.d(TAG, "complete batch delete request");
                        }
                    });
                    // Delete results are only logged.
                    batchDeleteRequest.executeAsync();

                }
            });
            // The read batch is started only after its completion callback is in place.
            batchRequest.executeAsync();
        }

    }

    /**
     * Reads a request's sender, receiver and type from its Graph response and sends types 1 and 2
     * to the game as GET_NEW_INBOX_MESSAGE.
     */
    public void parseInboxInfo(GraphResponse response) {
        try {
            JSONObject jsonObject = response.getJSONObject();
            // getJSONObject throws when "from" is missing, so such a request goes to the catch and
            // is only logged.
            if (jsonObject.getJSONObject("from") != null) {
                String strRequestId = jsonObject.getString("id");
                String strSenderName = jsonObject.getJSONObject("from").getString("name");
                String strSenderId = jsonObject.getJSONObject("from").getString("id");
                String strReceiverId = jsonObject.getJSONObject("to").getString("id");
                // data holds the JSON string set by sendFriendRequest or sendLifeBackToFriends, so
                // it has to be parsed again.
                String strData = jsonObject.getString("data");
                // Example: data {"messageType":"2"} gives 2; a missing or non-numeric value throws
                // and is only logged.
                int messageType = Integer.parseInt(new JSONObject(strData).getString("messageType"));
                // Any other type is ignored without a log line.
                if (messageType == 1 || messageType == 2) {
                    Map<String, Object> messageDict = new HashMap<>();
                    messageDict.put("requestId", strRequestId);
                    messageDict.put("senderId", strSenderId);
                    messageDict.put("senderName", strSenderName);
                    messageDict.put("receiverId", strReceiverId);
                    messageDict.put("messageType", messageType);
                    String strMessageInfo = new Gson().toJson(messageDict);
                    // The payload has requestId, senderId, senderName, receiverId and the number
                    // messageType.
                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.GET_NEW_INBOX_MESSAGE, strMessageInfo);
                }
            }

        }
        catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Sends energy back to the given friends, tagged as messageType "2"; an empty list shows
     * nothing.
     */
    public void sendLifeBackToFriends(List<String> suggestedFriends) {
        // Unlike sendFriendRequest, this method checks for an empty recipient list first.
        if (suggestedFriends.size() > 0) {
            Map<String, String> params = new HashMap<>();
            // parseInboxInfo on the receiving side treats type 2 as energy received.
            params.put("messageType", "2");

            JSONObject jsonData = new JSONObject(params);

            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(CoreActivity.getShareInstance().getString(R.string.received_an_energy))
                    .setTitle(CoreActivity.getShareInstance().getString(R.string.app_name))
                    .setRecipients(suggestedFriends)
                    .setData(jsonData.toString())
                    .build();
            // This local dialog hides the field of the same name and has no callbacks, so the game
            // gets no ON_SUCCESS_SEND_GAME_REQUEST for it.
            GameRequestDialog requestEnergyDialog = new GameRequestDialog(CoreActivity.getShareInstance());
            requestEnergyDialog.show(content);
        }

    }
}
