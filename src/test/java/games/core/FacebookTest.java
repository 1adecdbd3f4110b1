/*
 * Drives CoreActivity's Facebook calls under Robolectric by answering the screens the activity
 * starts for a result. answer() checks the screen's action and then feeds back a result code and
 * extras such as user_id, declined permissions or recipients. Each test then reads the game events
 * and the Firebase user to see what the app did. Accounts and requests are registered with
 * GraphServer before the login screens are answered.
 */
package games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.facebook.AccessToken;
import com.facebook.GraphServer;
import com.fenleza.diamondbattle.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs 24-30: Facebook login, logout, friends paging, permission, requests, existing or new player, sharing. */
public class FacebookTest extends GameTestBase {
    private static final String LOGIN = "com.facebook.action.LOGIN";
    private static final String SHARE = "com.facebook.action.SHARE";
    private static final String REQUEST = "com.facebook.action.GAME_REQUEST";
    private static final String INVITE = "com.facebook.action.APP_INVITE";
    /**
     * Shorter names for the two friend-list page events.
     */
    private static final GAME_EVENT_ID INSTALLED = GAME_EVENT_ID.ON_RECEIVED_NEXT_QUERRY_INSTALLED_FB_FRIENDS;
    private static final GAME_EVENT_ID INVITABLE = GAME_EVENT_ID.ON_RECEIVED_NEXT_QUERRY_INVITABLE_FB_FRIENDS;

    /**
     * Ann has an email and Bob has none. Ann's 52 friends split by the flag into f0–f25, which
     * count as installed, and f26–f51, which are invitable. That is 26 in each list, so at 25 per
     * page each list takes two pages.
     */
    @Before
    public void seed() {
        GraphServer.addAccount("1", "Ann", "ann@x.org", "http://pic/1");
        GraphServer.addAccount("2", "Bob", null, "http://pic/2");
        for (int i = 0; i < 52; i++) {
            GraphServer.addAccount("f" + i, "F" + i, null, "http://pic/f");
            GraphServer.addFriend("1", "f" + i, i < 26);
        }
    }

    /**
     * Drains the looper first so that a screen the call starts asynchronously has been started.
     */
    private Intent screen() {
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The person answers the screen last started for a result, which must have this action. */
    private Intent answer(String action, int code, Intent data) {
        Intent screen = screen();
        assertEquals(action, screen.getAction());
        shadowOf(activity).receiveResult(screen, code, data);
        idle();
        return screen;
    }

    /**
     * The declined extra lists the permissions the person turned down on this login.
     */
    private Intent login(String user, String... declined) {
        return answer(LOGIN, Activity.RESULT_OK, new Intent().putExtra("user_id", user).putExtra("declined", declined));
    }

    private void cloud() {
        CoreActivity.loginToParseCloud();
        idle();
    }

    private void fbPlayer() {
        cloud();
        CoreActivity.loginToFacebook();
        login("1");
    }

    /**
     * The data of the newest event with that id, parsed as JSON.
     */
    private JSONObject last(GAME_EVENT_ID id) throws Exception {
        List<String> all = events(id);
        return new JSONObject(all.get(all.size() - 1));
    }

    private static FirebaseUser user() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    private void offline() {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void loginLinksPlayerAndLoadsFriends() throws Exception {
        fbPlayer();
        // The profile fields come back in one event, and the Firebase user gains Facebook as its
        // first provider with the Facebook id as its uid.
        JSONObject me = new JSONObject(event(GAME_EVENT_ID.RECEIVED_MY_FB_INFO));
        assertEquals("1 Ann ann@x.org http://pic/1", me.getString("facebookId") + " " + me.getString("userName")
                + " " + me.getString("email") + " " + me.getString("avatarLink"));
        assertEquals("1", user().getProviderData().get(0).getUid());
        JSONObject installed = last(INSTALLED);
        // Each list's first page starts at its first friend: f0, flagged installed, and f26 for
        // the invitable list.
        assertEquals("f0", installed.getJSONArray("listFriends").getJSONObject(0).getString("facebookId"));
        assertTrue(installed.getJSONArray("listFriends").getJSONObject(0).getBoolean("installed"));
        assertEquals("f26", last(INVITABLE).getJSONArray("listFriends").getJSONObject(0).getString("facebookId"));
    }

    @Test
    public void loginCancelledOrFailedSendsNoInfo() {
        cloud();
        CoreActivity.loginToFacebook();
        // A cancelled screen reports a cancel. RESULT_OK carrying an error reports a failed login.
        // Neither sends profile info.
        answer(LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals(1, events(GAME_EVENT_ID.FACEBOOK_USER_CANCEL).size());
        CoreActivity.loginToFacebook();
        answer(LOGIN, Activity.RESULT_OK, new Intent().putExtra("error", "boom"));
        assertEquals(1, events(GAME_EVENT_ID.FACEBOOK_FAIL_TO_LOG_IN).size());
        assertTrue(events(GAME_EVENT_ID.RECEIVED_MY_FB_INFO).isEmpty());
    }

    @Test
    public void accountOfAnotherPlayerLoadsThatPlayer() {
        fbPlayer();
        FirebaseUser first = user();
        CoreActivity.logoutAndClearData();
        idle();
        cloud();
        // A fresh anonymous player logs in with the account already linked to the first player.
        // The game is asked whether to load that player, with the cur_facebook_already_linked
        // text.
        CoreActivity.loginToFacebook();
        login("1");
        assertEquals(activity.getString(R.string.cur_facebook_already_linked),
                event(GAME_EVENT_ID.ASK_TO_LOAD_NEW_FACEBOOK_DATA));
        CoreActivity.loadParseDataForExistedPlayer();
        idle();
        // Three successes in total: two cloud logins and the load, which brings back the very same
        // FirebaseUser object.
        assertEquals(3, events(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS).size());
        assertSame(first, user());
        offline();
        CoreActivity.loadParseDataForExistedPlayer();
        idle();
        // Offline, loading the existing player reports a single failure.
        assertEquals(1, events(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL).size());
    }

    @Test
    public void otherAccountThanLinkedOffersSignUpOrLoad() throws Exception {
        fbPlayer();
        // Only Facebook is logged out, so the cloud player stays linked to account 1.
        CoreActivity.logoutFromFacebook();
        CoreActivity.loginToFacebook();
        login("2");
        // No document carries facebookId 2, so the game is offered a sign-up that names Bob.
        assertEquals(activity.getString(R.string.sign_up_new_facebook_account, "Bob"),
                event(GAME_EVENT_ID.ASK_TO_SIG_UP_A_NEW_FACEBOOK));
        FirebaseFirestore.getInstance().collection("users").document("other")
                .set(Collections.singletonMap("facebookId", "2"), SetOptions.merge());
        // Bob's token is still current, so no screen opens this time. Now that a document carries
        // facebookId 2, the game is offered to load that data instead.
        CoreActivity.loginToFacebook();
        idle();
        assertEquals(activity.getString(R.string.load_existed_facebook_data, "Bob"),
                event(GAME_EVENT_ID.ASK_TO_LOAD_NEW_FACEBOOK_DATA));
        // Neither of account 2's logins sent profile info.
        assertEquals(1, events(GAME_EVENT_ID.RECEIVED_MY_FB_INFO).size());
        CoreActivity.signUpNewAccountForCurrentFacebookUser();
        idle();
        assertEquals(2, events(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS).size());
        // Signing up reports success and links the player to account 2.
        assertEquals("2", user().getProviderData().get(0).getUid());
    }

    @Test
    public void meInfoLogsInAgainAfterLogout() throws Exception {
        fbPlayer();
        // With a token present the info is sent again without any screen.
        CoreActivity.tryToLoginFacebookAndGetMeInfo();
        idle();
        assertEquals(2, events(GAME_EVENT_ID.RECEIVED_MY_FB_INFO).size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        CoreActivity.logoutFromFacebook();
        assertNull(AccessToken.getCurrentAccessToken());
        CoreActivity.tryToLoginFacebookAndGetMeInfo();
        // After logout a login screen opens. Declining email makes the sent email an empty string.
        login("1", "email");
        assertEquals(3, events(GAME_EVENT_ID.RECEIVED_MY_FB_INFO).size());
        assertEquals("", last(GAME_EVENT_ID.RECEIVED_MY_FB_INFO).getString("email"));
    }

    @Test
    public void friendsComeInPagesOfTwentyFive() throws Exception {
        fbPlayer();
        for (GAME_EVENT_ID id : Arrays.asList(INSTALLED, INVITABLE)) {
            JSONObject page = last(id);
            assertEquals(25, page.getJSONArray("listFriends").length());
            int limit = page.getInt("limit");
            int offset = page.getInt("offset");
            String after = page.getString("after");
            assertEquals("25 25", limit + " " + offset);
            boolean installed = id == INSTALLED;
            // The four calls in turn pass a limit of -1, an offset of -1, an empty cursor, and
            // finally valid values. Only the last loads a page, so each list ends with exactly two
            // events.
            Object[][] calls = {{-1, offset, after}, {limit, -1, after}, {limit, offset, ""}, {limit, offset, after}};
            for (Object[] args : calls) {
                if (installed) {
                    CoreActivity.getNextInstalledFacebookFriends((int) args[0], (int) args[1], (String) args[2]);
                } else {
                    CoreActivity.getNextInvitableFacebookFriends((int) args[0], (int) args[1], (String) args[2]);
                }
                idle();
            }
            assertEquals(2, events(id).size());
            page = last(id);
            assertEquals(1, page.getJSONArray("listFriends").length());
            // The second page holds the single friend left in each list: f25 or f51. It has no
            // paging fields, which marks the end of the list.
            assertEquals(installed ? "f25" : "f51",
                    page.getJSONArray("listFriends").getJSONObject(0).getString("facebookId"));
            assertFalse(page.has("limit") || page.has("offset") || page.has("after"));
        }
    }

    @Test
    public void declinedFriendsPermissionIsAskedAgain() throws Exception {
        fbPlayer();
        AccessToken granted = AccessToken.getCurrentAccessToken();
        CoreActivity.logoutFromFacebook();
        CoreActivity.loginToFacebook();
        login("1", "user_friends");
        // Asked again for user_friends only; declined again, so the lists do not load.
        assertEquals(Arrays.asList("user_friends"), login("1", "user_friends").getStringArrayListExtra("permissions"));
        assertEquals(1, events(INSTALLED).size());
        AccessToken declined = AccessToken.getCurrentAccessToken();
        // A token carrying user_friends loads the list without asking the server, which says declined.
        AccessToken.setCurrentAccessToken(granted);
        CoreActivity.retryGetListFriends();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, events(INSTALLED).size());
        AccessToken.setCurrentAccessToken(declined);
        CoreActivity.retryGetListInvitableFriends();
        // With the declined token, retrying the invitable list asks for user_friends again.
        // Granting it here loads a full installed page and the invitable list.
        assertEquals(Arrays.asList("user_friends"), login("1").getStringArrayListExtra("permissions"));
        assertEquals(25, last(INSTALLED).getJSONArray("listFriends").length());
        assertEquals(2, events(INVITABLE).size());
    }

    @Test
    public void requestsGoToTheChosenFriends() throws Exception {
        fbPlayer();
        // The comma-separated ids become the screen's "to" list. The success event echoes them as
        // listRecipients, and the request's data carries messageType 1.
        CoreActivity.sendFriendRequests("f0,f1");
        Intent screen = answer(REQUEST, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("f0", "f1"), screen.getStringArrayListExtra("to"));
        JSONObject sent = new JSONObject(event(GAME_EVENT_ID.ON_SUCCESS_SEND_GAME_REQUEST));
        assertEquals("[\"f0\",\"f1\"]", sent.getJSONArray("listRecipients").toString());
        assertEquals("1", new JSONObject(screen.getStringExtra("data")).getString("messageType"));
        CoreActivity.sendInvitableRequest("f30");
        screen = screen();
        assertEquals(REQUEST, screen.getAction());
        assertEquals(Arrays.asList("f30"), screen.getStringArrayListExtra("to"));
        // Sending a life back uses the same request screen but with messageType 2.
        CoreActivity.sendLifeBack("f2");
        screen = screen();
        assertEquals(Arrays.asList("f2"), screen.getStringArrayListExtra("to"));
        assertEquals("2", new JSONObject(screen.getStringExtra("data")).getString("messageType"));
    }

    @Test
    public void sharingAndInvitesReportTheAnswer() throws Exception {
        CoreActivity.shareAppLinkOnFaceBook();
        Intent screen = answer(SHARE, Activity.RESULT_OK, null);
        // The shared link is the Play Store page of this package. RESULT_OK counts as a successful
        // share and a cancel counts as a failure.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                screen.getStringExtra("link"));
        CoreActivity.shareAppLinkOnFaceBook();
        answer(SHARE, Activity.RESULT_CANCELED, null);
        assertEquals(1, events(GAME_EVENT_ID.ON_SUCCESS_SHARE_FB_APP_LINK).size());
        assertEquals(1, events(GAME_EVENT_ID.ON_FAIL_SHARE_FB_APP_LINK).size());

        File file = File.createTempFile("shot", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4×3 PNG is written to a temp file. The shared photo keeps its width of 4, which
            // shows the file was decoded rather than dropped.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FacebookHelper.getShareInstance().shareScreenShootToFacebook(file.getPath());
        screen = screen();
        List<Bitmap> photos = screen.getParcelableArrayListExtra("photos");
        assertEquals(4, photos.get(0).getWidth());

        FacebookHelper.getShareInstance().sendFacebookInviteInstallApps("http://app", "http://img", activity);
        screen = answer(INVITE, Activity.RESULT_OK, null);
        // The invite screen carries the app link and the preview image. Its result is reported as
        // invite success or failure.
        assertEquals("http://app http://img", screen.getStringExtra("applink_url") + " "
                + screen.getStringExtra("preview_image_url"));
        assertEquals(1, events(GAME_EVENT_ID.ON_SUCCESS_FB_APP_INVITE).size());
        FacebookHelper.getShareInstance().sendFacebookInviteInstallApps("http://app", "http://img", activity);
        answer(INVITE, Activity.RESULT_CANCELED, null);
        assertEquals(1, events(GAME_EVENT_ID.ON_FAIL_FB_APP_INVITE).size());

        FacebookHelper.getShareInstance().sendFbGameRequest();
        // sendFbGameRequest opens a login screen before the request screen. A RESULT_OK with
        // recipients counts toward the app-invite success events, and a cancel counts toward the
        // failures.
        login("1");
        answer(REQUEST, Activity.RESULT_OK, new Intent().putExtra("to", new String[] {"f0"}));
        assertEquals(2, events(GAME_EVENT_ID.ON_SUCCESS_FB_APP_INVITE).size());
        FacebookHelper.getShareInstance().sendFbGameRequest();
        login("1");
        answer(REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(2, events(GAME_EVENT_ID.ON_FAIL_FB_APP_INVITE).size());
    }
}
