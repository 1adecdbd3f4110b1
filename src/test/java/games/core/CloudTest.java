/*
 * Drives CoreActivity's cloud calls under Robolectric and checks what reaches the game. Each test
 * logs in through loginToParseCloud and seeds the player's document at users/<uid> with a merge.
 * It then calls a static CoreActivity method and drains the main looper. Finally it checks both
 * the broadcast game events and the fields stored in Firestore. The offline paths are reached by
 * clearing the active network on ShadowConnectivityManager. Firestore hands integers back as Long,
 * which is why stored numbers are compared as 7L and the like.
 */
package games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.GraphServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Jobs 16-23: cloud login, log out, game info, merge scores, gems, push info, installed friends, inbox. */
public class CloudTest extends GameTestBase {
    private static FirebaseUser user() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Returns the uid of whoever is signed in after the cloud login. When a player is already
     * signed in, a second call keeps the same uid, as the first test checks.
     */
    private String login() {
        CoreActivity.loginToParseCloud();
        idle();
        return user().getUid();
    }

    /** A player linked to Facebook account id, logged in through the login screen. */
    private String fbLogin(String id) {
        // Registers the account, signs in anonymously, and then answers the Facebook login screen
        // with RESULT_OK and that user_id. Afterwards the player is no longer anonymous, so the
        // returned uid belongs to the linked player.
        GraphServer.addAccount(id, "Name " + id, null, "http://pic/" + id);
        login();
        CoreActivity.loginToFacebook();
        idle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("user_id", id));
        idle();
        assertFalse(user().isAnonymous());
        return user().getUid();
    }

    private static DocumentReference ref(String uid) {
        return FirebaseFirestore.getInstance().collection("users").document(uid);
    }

    private static void seed(String uid, Object... keysAndValues) {
        // SetOptions.merge keeps the fields it does not name, so seeded values add to whatever the
        // login already wrote.
        ref(uid).set(map(keysAndValues), SetOptions.merge());
    }

    /**
     * Walks a dotted path through nested maps; for example "gameInfo.gold" reads
     * data["gameInfo"]["gold"]. A missing step gives null, and any further step after a null
     * throws.
     */
    private static Object field(String uid, String path) {
        Object value = ref(uid).get().getResult().getData();
        for (String name : path.split("\\.")) {
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read in key/value pairs. An odd count throws on the last key, and any key
        // that is not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void idleFor(int seconds) {
        // Advances the looper clock, so posts delayed up to that many seconds run. The retry test
        // depends on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void cloudLoginSignsInAnonymouslyOrFailsOffline() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network the login reports failure and nobody is signed in. The saved
        // network info is put back before the next login.
        network.setActiveNetworkInfo(null);
        CoreActivity.loginToParseCloud();
        idle();
        event(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
        assertNull(user());
        network.setActiveNetworkInfo(online);
        String uid = login();
        event(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS);
        assertTrue(user().isAnonymous());
        // Logging in again while signed in keeps the same anonymous player and reports success a
        // second time.
        assertEquals(uid, login());
        assertEquals(2, events(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS).size());
    }

    @Test
    public void logoutSignsOutEverywhereAndNextLoginIsNewPlayer() {
        String uid = fbLogin("fb1");
        // The request_ids parameter of the opened link is split on commas into the helper's
        // pending list, giving "1" and "2". Logging out must empty that list as well as the
        // Firebase and Facebook sessions.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.me/a?request_ids=1,2")));
        assertEquals(Arrays.asList("1", "2"), FacebookHelper.getShareInstance().listNotificationRequestIds);
        CoreActivity.logoutAndClearData();
        idle();
        assertNull(user());
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(FacebookHelper.getShareInstance().listNotificationRequestIds.isEmpty());
        assertNotEquals(uid, login());
        assertTrue(user().isAnonymous());
    }

    @Test
    public void gameInfoSendsDocumentWithUserIdOrFailsOffline() throws Exception {
        String uid = login();
        seed(uid, "level", 3, "gameInfo", map("gold", 7));
        CoreActivity.synchronizeGameInfo();
        idle();
        // The event data is the player's document plus a userId field, so the seeded level and
        // nested gold come back alongside the uid.
        JSONObject info = new JSONObject(event(GAME_EVENT_ID.PARSE_SUCCESS_GET_GAME_INFO));
        assertEquals(uid, info.getString("userId"));
        assertEquals(3, info.getInt("level"));
        assertEquals(7, info.getJSONObject("gameInfo").getInt("gold"));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CoreActivity.synchronizeGameInfo();
        idle();
        // Offline, the sync reports PARSE_INITIALIZE_FAIL but the player stays signed in.
        event(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
        assertNotNull(user());
    }

    @Test
    public void gameInfoRetriesEveryFiveSecondsThenSignsOutAfterThirdMiss() {
        String uid = login();
        CoreActivity.synchronizeGameInfoIfNeed();
        idle();
        // The first attempt at second 0 finds no field. The seed lands before the retry at second
        // 5, so nothing arrives at second 3 and success arrives by second 5.
        seed(uid, "level", 1);
        idleFor(3);
        assertTrue(events(GAME_EVENT_ID.PARSE_SUCCESS_GET_GAME_INFO).isEmpty());
        idleFor(2);
        event(GAME_EVENT_ID.PARSE_SUCCESS_GET_GAME_INFO);
        FirebaseAuth.getInstance().signOut();
        login();
        CoreActivity.synchronizeGameInfoIfNeed();
        idle();
        // With nothing seeded, attempts at 0, 5 and 10 seconds all miss. There is no failure after
        // the second miss; the third miss reports failure and signs the player out.
        idleFor(5);
        assertTrue(events(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL).isEmpty());
        assertNotNull(user());
        idleFor(5);
        event(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
        assertNull(user());
    }

    private void merge(String scores, String stars) {
        // Sends the local progress as JSON of the form
        // {"gameInfo":{"scores":[...],"stars":[...]}}.
        CoreActivity.mergeToGetHighestScoreForUser("{\"gameInfo\":{\"scores\":" + scores + ",\"stars\":" + stars + "}}");
        idle();
    }

    @Test
    public void mergeKeepsBestPerLevelAndSendsItWhenOnlineWasBetter() throws Exception {
        String uid = login();
        seed(uid, "gameInfo", map("scores", Arrays.asList(100, 50), "stars", Arrays.asList(3, 1)));
        // Each level keeps the higher value of the two sides. Online [100,50] against local
        // [80,90,70] gives [100,90,70], and stars give [3,3,1]. The level is the number of entries
        // plus one, so 4. Because the online side was better somewhere, the merged result goes
        // back to the game.
        merge("[80,90,70]", "[2,3,1]");
        JSONObject merged = new JSONObject(event(GAME_EVENT_ID.ON_PARSE_SYNCHRONIZED_SCORES));
        assertEquals("[100,90,70]", merged.getJSONObject("gameInfo").getJSONArray("scores").toString());
        assertEquals("[3,3,1]", merged.getJSONObject("gameInfo").getJSONArray("stars").toString());
        assertEquals(4, merged.getInt("level"));
        assertEquals(1, merged.getInt("chapter"));
        assertEquals(Arrays.asList(100L, 90L, 70L), field(uid, "gameInfo.scores"));
        assertEquals(Arrays.asList(3L, 3L, 1L), field(uid, "gameInfo.stars"));
        assertEquals(4L, field(uid, "level"));
        assertEquals(1L, field(uid, "chapter"));
        // Local values now match or beat the online ones, so no second event is sent. The document
        // still takes the fourth level, which makes the stars [3,3,1,2] and the level 5.
        merge("[100,90,70,60]", "[3,3,1,2]");
        assertEquals(1, events(GAME_EVENT_ID.ON_PARSE_SYNCHRONIZED_SCORES).size());
        assertEquals(Arrays.asList(3L, 3L, 1L, 2L), field(uid, "gameInfo.stars"));
        assertEquals(5L, field(uid, "level"));
    }

    /** Stars of 22 levels: the first threes levels with 3, the others with 2. */
    private static String stars(int threes) {
        // Worked sums: stars(5) holds five 3s and seventeen 2s, which is 49 stars. stars(6) holds
        // six 3s and sixteen 2s, which is 50 stars.
        StringBuilder stars = new StringBuilder("[3");
        for (int i = 1; i < 22; i++) {
            stars.append(i < threes ? ",3" : ",2");
        }
        return stars + "]";
    }

    @Test
    public void chapterTwoAfterLevelTwentyTwoNeedsFiftyStars() {
        String uid = login();
        // Empty online arrays mean the local side wins outright. Both merges pass the same string
        // for scores and stars.
        seed(uid, "gameInfo", map("scores", new ArrayList<>(), "stars", new ArrayList<>()));
        merge(stars(5), stars(5));
        // With 22 levels and 49 stars the player is at level 23 but still in chapter 1. One more
        // star, making 50, moves the player to chapter 2.
        assertEquals(23L, field(uid, "level"));
        assertEquals(1L, field(uid, "chapter"));
        merge(stars(6), stars(6));
        assertEquals(2L, field(uid, "chapter"));
    }

    @Test
    public void gemsAreConsumedAndPurchasedOnline() {
        String uid = login();
        seed(uid, "gameInfo", map("gold", 10));
        CoreActivity.consumeGem(3);
        idle();
        // The event data is the gold left as text: 10 - 3 = 7. A purchase of 5 then gives 12.
        assertEquals("7", event(GAME_EVENT_ID.CONSUME_GEM_SUCCESS));
        assertEquals(7L, field(uid, "gameInfo.gold"));
        CoreActivity.purchaseSuccess(5);
        idle();
        assertEquals("12", event(GAME_EVENT_ID.PURCHASE_SUCCESSED));
        assertEquals(12L, field(uid, "gameInfo.gold"));
    }

    @Test
    public void consumeGemFailsWithTooLittleGold() {
        String uid = login();
        seed(uid, "gameInfo", map("gold", 4));
        // Asking for 5 with 4 gold fails and leaves the gold unchanged. Asking for exactly 4
        // succeeds and leaves 0, so spending all the gold is allowed.
        CoreActivity.consumeGem(5);
        idle();
        event(GAME_EVENT_ID.CONSUME_GEM_FAILED);
        assertEquals(4L, field(uid, "gameInfo.gold"));
        CoreActivity.consumeGem(4);
        idle();
        assertEquals("0", event(GAME_EVENT_ID.CONSUME_GEM_SUCCESS));
        assertEquals(0L, field(uid, "gameInfo.gold"));
    }

    private void push(String device, String token, String language) {
        // The game's keys deviceId and token are stored under UID and pushToken in listDevices.
        CoreActivity.updatePushInfoForUser(new JSONObject(map("deviceId", device, "token", token, "language", language)).toString());
        idle();
    }

    @Test
    public void pushInfoAddsThenUpdatesThisDevice() {
        String uid = fbLogin("fb1");
        push("d1", "t1", "en");
        push("d2", "t2", "vi");
        // Pushing d1 again replaces its token and moves its entry to the end, so the list reads d2
        // then d1.
        push("d1", "t3", "en");
        assertEquals(Arrays.asList(map("UID", "d2", "pushToken", "t2", "language", "vi"),
                map("UID", "d1", "pushToken", "t3", "language", "en")), field(uid, "listDevices"));
    }

    @Test
    public void installedFriendsMergeOnlyForLinkedFacebookId() {
        String uid = fbLogin("fb1");
        // "a+b" is split on '+' into two friends stored as true. The call for fb2 is dropped
        // because the player is linked to fb1.
        CoreActivity.updateNewInstalledFriends("fb1", "a+b");
        CoreActivity.updateNewInstalledFriends("fb2", "c");
        idle();
        assertEquals(map("a", true, "b", true), field(uid, "listFriends"));
        // A later call adds to the map instead of replacing it.
        CoreActivity.updateNewInstalledFriends("fb1", "d");
        idle();
        assertEquals(map("a", true, "b", true, "d", true), field(uid, "listFriends"));
    }

    private void openLink(String requestIds) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.me/a?request_ids=" + requestIds)));
    }

    @Test
    public void inboxForwardsRequestsFromLinkAndDocumentThenDeletesThem() throws Exception {
        String uid = fbLogin("me");
        GraphServer.addAccount("f1", "Friend", null, "http://pic/f1");
        String link = GraphServer.addRequest("f1", "me", "{\"messageType\":\"1\"}");
        String stored = GraphServer.addRequest("f1", "me", "{\"messageType\":\"2\"}");
        // One request arrives through the opened link and the other through the document's
        // listRequestIds. The game receives them in that order, the link's request first.
        openLink(link);
        seed(uid, "listRequestIds", Arrays.asList(stored));
        CoreActivity.getOnlineInbox();
        idle();
        List<String> inbox = events(GAME_EVENT_ID.GET_NEW_INBOX_MESSAGE);
        assertEquals(2, inbox.size());
        JSONObject first = new JSONObject(inbox.get(0));
        assertEquals(link + " f1 Friend me 1", first.getString("requestId") + " " + first.getString("senderId") + " "
                + first.getString("senderName") + " " + first.getString("receiverId") + " " + first.getInt("messageType"));
        JSONObject second = new JSONObject(inbox.get(1));
        assertEquals(stored + " 2", second.getString("requestId") + " " + second.getInt("messageType"));
        // Handled requests are removed from the document's list.
        assertEquals(new ArrayList<>(), field(uid, "listRequestIds"));
        // Both requests were already handled, so opening them again brings no new message.
        openLink(link + "," + stored);
        CoreActivity.getOnlineInbox();
        idle();
        assertEquals(2, events(GAME_EVENT_ID.GET_NEW_INBOX_MESSAGE).size());
    }

    @Test
    public void inboxSkipsOtherTypesAndRequestsWithoutSender() throws Exception {
        fbLogin("me");
        GraphServer.addAccount("f1", "Friend", null, "http://pic/f1");
        // A messageType of 3 is not forwarded.
        openLink(GraphServer.addRequest("f1", "me", "{\"messageType\":\"3\"}"));
        CoreActivity.getOnlineInbox();
        idle();
        assertTrue(events(GAME_EVENT_ID.GET_NEW_INBOX_MESSAGE).isEmpty());
        // The private GraphResponse constructor is reached by reflection so that parseInboxInfo
        // can be fed a hand-built request.
        Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(JSONObject.class, FacebookRequestError.class);
        response.setAccessible(true);
        // org.json accepts the single quotes and bare keys here. The request has no "from" field,
        // so it is skipped until a sender is added.
        JSONObject request = new JSONObject("{id:'9',to:{id:'me'},data:'{\"messageType\":\"1\"}'}");
        FacebookHelper.getShareInstance().parseInboxInfo(response.newInstance(request, null));
        idle();
        assertTrue(events(GAME_EVENT_ID.GET_NEW_INBOX_MESSAGE).isEmpty());
        request.put("from", new JSONObject("{id:'f1',name:'Friend'}"));
        FacebookHelper.getShareInstance().parseInboxInfo(response.newInstance(request, null));
        idle();
        assertEquals(1, events(GAME_EVENT_ID.GET_NEW_INBOX_MESSAGE).size());
    }
}
