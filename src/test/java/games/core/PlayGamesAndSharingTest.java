/*
 * Exercises CoreActivity's static entry points for Play Games sign-in, score submission and
 * leaderboards, analytics logging, link and share intents, local notifications, push messages and
 * dialogs. Each test calls them and inspects what Robolectric recorded: started activities,
 * toasts, log lines, alarms, notifications, and the events collected by the base class. signIn
 * drives sign-in: it triggers the login call, checks that the sign-in screen was started for a
 * result, feeds a result code back to the activity, and idles. Score and leaderboard calls behave
 * differently before and after signIn, so the order of calls inside a test matters.
 */
package games.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.fenleza.diamondbattle.MainActivity;
import com.fenleza.diamondbattle.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-15 and 31: Play Games sign-in, scores, leaderboards, analytics, links, notifications, push, dialogs. */
public class PlayGamesAndSharingTest extends GameTestBase {
    /**
     * Action the sign-in launch must carry; the tests identify that launch by this action alone.
     */
    private static final String SIGN_IN = "com.google.android.gms.games.standin.SIGN_IN";

    private Intent signInScreen() {
        idle();
        // Reads the launch from Robolectric's started-for-result queue. nextStarted then takes a
        // launch off the plain started-activity queue, which must not be empty, so later null
        // checks on that queue are not confused by it.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SIGN_IN, started.intent.getAction());
        // The sign-in launch must use request code 9001. receiveResult in signIn returns the
        // result through the same intent and code.
        assertEquals(9001, started.requestCode);
        nextStarted();
        return started.intent;
    }

    private void signIn(int resultCode) {
        CoreActivity.logInToGamePlayServices();
        // Delivers resultCode to the activity as the answer to the sign-in request. RESULT_OK
        // completes sign-in, and RESULT_CANCELED is the failure case.
        shadowOf(activity).receiveResult(signInScreen(), resultCode, null);
        idle();
    }

    private void assertToast(int res) {
        // Only the most recent toast is compared, so tests call ShadowToast.reset before a second
        // check; otherwise an earlier toast with the same text could satisfy it.
        assertEquals(activity.getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInIsRememberedForTheNextStart() {
        signIn(Activity.RESULT_OK);
        event(GAME_EVENT_ID.ON_SUCCESS_AUTHEN_PLAYER);
        controller.pause().stop().destroy();
        // Cleared so that event() at the next check counts only what the second activity sends.
        received.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        event(GAME_EVENT_ID.ON_SUCCESS_AUTHEN_PLAYER);
        // The second start reports success without opening the sign-in screen again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop();
        // isSignedIn reads false once the activity is stopped, and true again only after restart,
        // resume and an idle.
        assertFalse(activity.isSignedIn());
        controller.restart().resume();
        idle();
        assertTrue(activity.isSignedIn());
    }

    @Test
    public void signInFailsOnCancelAndOffline() {
        signIn(Activity.RESULT_CANCELED);
        assertToast(R.string.gamehelper_sign_in_failed);
        // After the reset, the check below can only pass if the offline attempt shows a new toast.
        ShadowToast.reset();
        // A null active network makes the device look offline. The login call then starts no
        // sign-in screen and shows the same failure toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CoreActivity.logInToGamePlayServices();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertToast(R.string.gamehelper_sign_in_failed);
        assertTrue(events(GAME_EVENT_ID.ON_SUCCESS_AUTHEN_PLAYER).isEmpty());
    }

    @Test
    public void scoresWaitForSignInKeepingBestClassicAndLowestTimeTrial() {
        // Each pair is {board, score}: board 0 is the classic board and board 1 the time-trial
        // board. Submitting while signed out only shows the sign-in toast. After sign-in, the
        // classic board gets its highest score, 70.9, truncated to 70. The time-trial board gets
        // its lowest positive score, 12.9, truncated to 12; 0, -3 and -1 are not kept.
        float[][] scores = {{0, 50}, {0, 70.9f}, {0, 60}, {0, -1}, {1, 30}, {1, 12.9f}, {1, 25}, {1, 0}, {1, -3}};
        for (float[] s : scores) {
            CoreActivity.submitScore((int) s[0], s[1]);
        }
        assertToast(R.string.log_in_to_submit_score);
        signIn(Activity.RESULT_OK);
        assertToast(R.string.score_submited);
        ShadowToast.reset();
        // Once signed in, a submission goes straight through and shows the submitted toast.
        CoreActivity.submitScore(1, 20);
        assertToast(R.string.score_submited);
        CoreActivity.showLeaderBoard(0);
        IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.standin.ALL_LEADERBOARDS", board.intent.getAction());
        // The leaderboard screen uses request code 10001 and lists the submitted scores per board
        // as long arrays.
        assertEquals(10001, board.requestCode);
        assertArrayEquals(new long[] {70}, board.intent.getLongArrayExtra("classic"));
        // 12 came from the scores held before sign-in and 20 from the later call. The later score
        // is added even though it is not lower than 12.
        assertArrayEquals(new long[] {12, 20}, board.intent.getLongArrayExtra("speed"));
    }

    @Test
    public void leaderboardStartsSignInWhenSignedOut() {
        // While signed out, asking for a leaderboard opens the sign-in screen instead, with code
        // 9001.
        CoreActivity.showLeaderBoard(0);
        signInScreen();
    }

    @Test
    public void analyticsGetEventsAndScreens() {
        CoreActivity.logFirebaseAnalyticsEvent("level_up", "Level 3", 5);
        CoreActivity.updateTrackingScreenViewName("Menu");
        CoreActivity.sendGoogleAnalyticsEvent("cat", "act", "lbl", 7);
        List<String> lines = new ArrayList<>();
        // All three analytics calls write to the "FA" log tag in call order. A Google Analytics
        // event maps category to the event name, action to item_category and label to item_name,
        // so ("cat", "act", "lbl", 7) logs "event cat: item_category=act, item_name=lbl, value=7".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            lines.add(item.msg);
        }
        assertEquals(List.of("event level_up: item_name=Level 3, value=5", "screen_view: Menu",
                "event cat: item_category=act, item_name=lbl, value=7"), lines);
    }

    @Test
    public void linksAndSharingStartTheirIntents() {
        // Store link that sharing calls append to the user's text.
        String app = "https://play.google.com/store/apps/details?id=com.fenleza.diamondbattle";
        CoreActivity.openURL("http://example.com/a");
        assertView("http://example.com/a", nextStarted());
        CoreActivity.showTellFriends();
        Intent sms = nextStarted();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // With no address given, showTellFriends builds an SMS intent whose body ends with a
        // newline, "Download: " and the store link.
        assertTrue(sms.getStringExtra("sms_body").endsWith("\nDownload: " + app));
        assertNull(sms.getStringExtra("address"));
        CoreActivity.sendSMS("hi", "123");
        assertEquals("123", nextStarted().getStringExtra("address"));
        // The argument does not appear in the resulting URI; the market link always uses the app's
        // own package.
        CoreActivity.showRateApp("other");
        assertView("market://details?id=com.fenleza.diamondbattle", nextStarted());
        CoreActivity.openDeveloperAppStorePage("market://dev?id=Fenleza");
        assertView("market://dev?id=Fenleza", nextStarted());
        CoreActivity.postToTwitter("Top!");
        // No app handles the share here, so postToTwitter falls back to the same generic image
        // share as shareNow.
        assertShare(nextStarted(), app);
        CoreActivity.shareNow("Top!");
        assertShare(nextStarted(), app);
        CoreActivity.openFanPage("123");
        assertView("fb://page/123", nextStarted());
    }

    private static void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }

    private static void assertShare(Intent intent, String app) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/png", intent.getType());
        assertEquals("Top!\n" + app, intent.getStringExtra(Intent.EXTRA_TEXT));
        // The shared stream is the app icon, addressed as an android.resource URI.
        assertEquals(Uri.parse("android.resource://com.fenleza.diamondbattle/drawable/app_icon"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void twitterAppGetsTheShareAndFanPageFallsBackToWeb() throws Exception {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/png");
        handle(twitter, send);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        handle(new ComponentName("browser", "browser.Web"), web);
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded. Only the Twitter composer and the https browser added above can be
        // found.
        shadowOf(activity.getApplication()).checkActivities(true);
        CoreActivity.postToTwitter("Top!");
        assertEquals(twitter, nextStarted().getComponent());
        CoreActivity.openFanPage("123");
        assertView("https://www.facebook.com/123", nextStarted());
        CoreActivity.showRateApp("x");
        // No handler exists for the market URI, so rating starts nothing and no exception escapes
        // the call.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void handle(ComponentName component, IntentFilter filter) throws Exception {
        // Registers the component and its filter with the shadow package manager so that intent
        // resolution can find it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void localNotificationFiresAlarmReceiverAndOpensTheGame() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // The delay is given in seconds: 60 means 60000 ms. Taking bounds before and after the
        // call lets the trigger time be checked without a fixed clock.
        long before = System.currentTimeMillis() + 60000;
        CoreActivity.scheduleLocalNotification(60);
        long after = System.currentTimeMillis() + 60000;
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(before <= alarm.triggerAtTime && alarm.triggerAtTime <= after);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The shadow alarm never fires by itself, so the saved intent is handed to AlarmReceiver
        // by hand.
        new AlarmReceiver().onReceive(activity.getApplicationContext(), fired);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification must name a channel that has been created.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals("Diamond Battle", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(shown.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        CoreActivity.removeLocalNotification();
        // Removing the notification also cancels its scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Extras are given as key, value pairs, so an odd count runs past the end of the array.
     * received is cleared first so that event() sees only this message's event.
     */
    private Map<?, ?> push(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        received.clear();
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return new Gson().fromJson(event(GAME_EVENT_ID.ON_RECEIVED_PUSH_NOTIFICATION), Map.class);
    }

    @Test
    public void pushMessageReachesTheGame() {
        // google.message_id becomes messageId, and the gcm.notification body and title become body
        // and title. Every other key is packed into a JSON string under "data". Fields with no
        // source extra are left out instead of being sent empty.
        assertEquals(Map.of("messageId", "m1", "body", "Hi", "title", "T", "data", "{\"level\":\"3\"}"),
                push("google.message_id", "m1", "gcm.notification.body", "Hi", "gcm.notification.title", "T", "level", "3"));
        assertEquals(Map.of("messageId", "m2", "body", "Yo"), push("google.message_id", "m2", "gcm.notification.body", "Yo"));
        assertEquals(Map.of("messageId", "m3", "data", "{\"level\":\"4\"}"), push("google.message_id", "m3", "level", "4"));
    }

    @Test
    public void backKeyAsksToQuitAndNoKeepsPlaying() {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.quit_game_title), shadowOf(dialog).getTitle());
        // The negative button only closes the dialog; the activity is not finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notLoggedInMessageYesStartsSignIn() {
        activity.showNotLoginGameMessage("Sign in?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in?", shadowOf(dialog).getMessage());
        // The positive button leads to the same sign-in launch as logInToGamePlayServices.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signInScreen();
    }
}
