/*
 * Checks what MainActivity does on start, and through CoreActivity's static calls, for the device
 * id, saved game data, remote config, image download and the three ad formats. It asserts on the
 * ordered intents collected by the base class. Many tests store `received.size()` as a mark and
 * use names to list the event ids sent after it, which leaves start-up broadcasts out. network
 * swaps the shadowed active network to go offline and back, and restart builds another activity in
 * the same test to repeat start-up without resetting static state.
 */
package games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenleza.diamondbattle.MainActivity;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1-8: start, device id, local game data, remote config, image download, banner, interstitial, rewarded video. */
public class StartAndAdsTest extends GameTestBase {
    @Test
    public void startSendsDeviceInfoAndLoadsAds() {
        // The first broadcast is a method call, updateDeviceInfo, not an event, so it has no event
        // id.
        Intent info = received.get(0);
        assertEquals("updateDeviceInfo", info.getStringExtra(NativeCall.EXTRA_METHOD));
        assertFalse(info.hasExtra(NativeCall.EXTRA_EVENT_ID));
        Map<String, Object> expected = new HashMap<>();
        expected.put("platform", "ANDROID");
        expected.put("UID", CoreActivity.getDeviceID());
        expected.put("appVer", "2.0");
        expected.put("buildVer", "9");
        expected.put("os", String.valueOf(Build.VERSION.SDK_INT));
        expected.put("deviceName", Build.MODEL);
        expected.put("jailBroken", new Root().isDeviceRooted());
        expected.put("language", Locale.getDefault().getLanguage());
        expected.put("country", Locale.getDefault().getCountry());
        expected.put("timeZone", TimeZone.getDefault().getRawOffset() / 1000.0);
        expected.put("bannerRatio", 0.0);
        expected.put("token", FirebaseInstanceId.getInstance().getToken());
        // Gson reads JSON numbers as Double, so the expected numbers are doubles. timeZone is the
        // raw offset in seconds; a raw offset of 25200000 ms, for example, gives 25200.0.
        assertEquals(expected, new Gson().fromJson(info.getStringExtra(NativeCall.EXTRA_DATA), Map.class));
        // Start-up event order: banner ratio, banner loaded, then rewarded video ready.
        assertEquals("[ON_UPDATE_ADS_RATIO, ON_SUCCESS_RECEIVED_ADS, ON_READY_SHOW_REWARDED_VIDEO]", names(0));
        assertTrue(activity.interstitial.isLoaded());
        assertNotNull(CoreActivity.mFirebaseRemoteConfig);
        assertNotNull(FacebookHelper.getShareInstance().getCallbackManager());
    }

    @Test
    public void deviceIdIsSha1HexAndSurvivesRestart() throws Exception {
        String id = CoreActivity.getDeviceID();
        // 40 uppercase hex digits, the length of a SHA-1 digest.
        assertTrue(id, id.matches("[0-9A-F]{40}"));
        assertEquals(id, CoreActivity.getDeviceID());
        Field cached = DeviceID.class.getDeclaredField("ID");
        cached.setAccessible(true);
        // Clearing the cached id before restart shows that the same id is produced again without
        // the cache.
        cached.set(null, null);
        restart();
        assertEquals(id, CoreActivity.getDeviceID());
        // "abc" is the standard SHA-1 test vector, so this pins the digest and the uppercase hex
        // encoding.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", DeviceID.getHash("abc"));
    }

    @Test
    public void gameDataLoadsAndTokenIsSentUntilSaved() {
        String token = FirebaseInstanceId.getInstance().getToken();
        CoreActivity.saveEncryptGameData("save", "{\"level\":3}");
        CoreActivity.requestGetGameData("save");
        CoreActivity.requestGetGameData("none");
        // A stored token that differs from the current one does not stop the token event. Only
        // saveRemoteToken does, which is why the load after it adds no token event.
        activity.getSharedPreferences("activatePref", 0).edit().putString("token", "old").commit();
        CoreActivity.requestGetGameData("none");
        CoreActivity.saveRemoteToken();
        CoreActivity.requestGetGameData("save");
        idle();
        // An unknown key loads as an empty string, not as a missing event.
        assertEquals(Arrays.asList("{\"level\":3}", "", "", "{\"level\":3}"), events(GAME_EVENT_ID.ON_SUCCESS_LOAD_GAME_DATA));
        assertEquals(Arrays.asList(token, token, token), events(GAME_EVENT_ID.ON_RECEIVED_REMOTE_TOKEN));
    }

    @Test
    public void remoteConfigSendsPublishedValuesOnly() {
        // The first fetch runs offline, and event() later requires exactly one event of each kind,
        // so that offline fetch must have sent none.
        NetworkInfo online = network(null);
        CoreActivity.requestRemoteConfig();
        idle();
        network(online);
        RemoteConfigServer.publish(CoreActivity.REMOTE_KEY_LIST_PROMOTION_APPS, "[\"app\"]");
        RemoteConfigServer.publish(CoreActivity.REMOTE_KEY_APP_SETTING, "{\"ads\":1}");
        int mark = received.size();
        CoreActivity.requestRemoteConfig();
        idle();
        // Only published keys produce events, one per key, in this order.
        assertEquals("[ON_RECEIVED_LIST_PROMOTION_APPS, ON_RECEIVED_APP_SETTINGS]", names(mark));
        assertEquals("[\"app\"]", event(GAME_EVENT_ID.ON_RECEIVED_LIST_PROMOTION_APPS));
        assertEquals("{\"ads\":1}", event(GAME_EVENT_ID.ON_RECEIVED_APP_SETTINGS));
    }

    @Test
    public void loadImageFromUrlSendsPngBytes() throws Exception {
        File file = new File(activity.getCacheDir(), "picture.png");
        // A 3x5 image with one red pixel; size and pixel are checked again after the round trip.
        Bitmap bitmap = Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = Uri.fromFile(file).toString();
        int mark = received.size();
        CoreActivity.loadImageFromUrl(url);
        // The download finishes off the main thread, so this polls up to 1000 times at 10 ms each,
        // idling the looper so the broadcast can be delivered.
        for (int i = 0; i < 1000 && received.size() == mark; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(mark + 1, received.size());
        Intent intent = received.get(mark);
        assertEquals("completeDownloadImage", intent.getStringExtra(NativeCall.EXTRA_METHOD));
        assertEquals(url, intent.getStringExtra(NativeCall.EXTRA_URL));
        byte[] png = intent.getByteArrayExtra(NativeCall.EXTRA_IMAGE);
        // Bytes 1 to 3 of any PNG file spell "PNG", so this confirms the bytes were re-encoded as
        // PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, image.getWidth());
        assertEquals(5, image.getHeight());
        assertEquals(Color.RED, image.getPixel(1, 1));
    }

    @Test
    public void bannerReportsRatioMovesAndHides() {
        // Ratio is banner height times 1000 divided by screen height, with integer division. A 50
        // px banner on an 800 px screen, for example, gives 62, sent as the string "62".
        int height = AdSize.SMART_BANNER.getHeightInPixels(activity) * 1000 / activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(String.valueOf(height), event(GAME_EVENT_ID.ON_UPDATE_ADS_RATIO));
        // The banner starts aligned to the top. setShowAdsPosition(false) moves it to the bottom
        // and removes the top rule.
        assertAligned(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM);
        CoreActivity.setShowAdsPosition(false);
        assertAligned(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_TOP);
        CoreActivity.setShowAdsPosition(true);
        assertAligned(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM);
        CoreActivity.setShowAdsBanner(false);
        assertEquals(View.GONE, activity.adView.getVisibility());
        CoreActivity.setShowAdsBanner(true);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void interstitialShowsClosesAndReloads() {
        int mark = received.size();
        // A false argument sends nothing. Right after the close, a check reports not ready; after
        // an idle lets the reload finish, it reports ready again.
        CoreActivity.checkForInterstitialShowStatus(false);
        CoreActivity.checkForInterstitialShowStatus(true);
        CoreActivity.showInterstitialAds();
        shadowOf(Looper.getMainLooper()).idle();
        CoreActivity.checkForInterstitialShowStatus(true);
        idle();
        CoreActivity.checkForInterstitialShowStatus(true);
        idle();
        assertEquals("[ON_READY_SHOW_INTERSTITAL, ON_CLOSE_INTERSTITIAL, ON_NOT_READY_SHOW_INTERSTITIAL, ON_READY_SHOW_INTERSTITAL]", names(mark));
    }

    @Test
    public void rewardedVideoPlaysRewardsAndReloads() {
        int mark = received.size();
        // The first show plays and rewards "1". The second comes before the reload, so it is
        // refused and the failure is reported; the idle then makes the video ready again.
        CoreActivity.showRewardedVideo();
        shadowOf(Looper.getMainLooper()).idle();
        CoreActivity.showRewardedVideo();
        idle();
        assertEquals("[ON_START_PLAYING_REWARDED_VIDEO, ON_RECEIVED_REWARD_WATCH_VIDEO, ON_CLOSE_REWARD_WATCH_VIDEO, "
                + "ON_NOT_READY_SHOW_REWARDED_VIDEO, ON_FAIL_SHOW_REWARD_VIDEO, ON_READY_SHOW_REWARDED_VIDEO]", names(mark));
        assertEquals("1", event(GAME_EVENT_ID.ON_RECEIVED_REWARD_WATCH_VIDEO));
    }

    @Test
    public void offlineStartFailsAdsThenRetriesOnceOnline() {
        // The offline start fails the banner and leaves rewarded video not ready. Back online, a
        // failed show triggers a reload, so after the idles both formats report ready.
        NetworkInfo online = network(null);
        int mark = received.size();
        restart();
        network(online);
        CoreActivity.checkForInterstitialShowStatus(true);
        CoreActivity.showRewardedVideo();
        idle();
        CoreActivity.checkForInterstitialShowStatus(true);
        idle();
        assertEquals("[ON_FAIL_RECEIVED_ADS, ON_NOT_READY_SHOW_REWARDED_VIDEO, ON_NOT_READY_SHOW_INTERSTITIAL, "
                + "ON_FAIL_SHOW_REWARD_VIDEO, ON_READY_SHOW_REWARDED_VIDEO, ON_READY_SHOW_INTERSTITAL]", names(mark));
    }

    private void restart() {
        // controller still refers to the first activity; only `activity` moves to the new one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Sets the active network (null: offline) and returns the one before. */
    private NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo before = manager.getActiveNetworkInfo();
        // A null NetworkInfo makes the device look offline to code that asks the
        // ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }

    private void assertAligned(int on, int off) {
        int[] rules = ((RelativeLayout.LayoutParams) activity.adView.getLayoutParams()).getRules();
        // getRules is indexed by verb: a set rule holds RelativeLayout.TRUE, and an absent one
        // holds 0.
        assertEquals(RelativeLayout.TRUE, rules[on]);
        assertEquals(0, rules[off]);
    }

    /** Names of the events received from index from on. */
    private String names(int from) {
        List<String> names = new ArrayList<>();
        // Every GAME_EVENT_ID is compared against each intent, so method-call broadcasts add no
        // name. toString gives the "[A, B]" form used in the assertions.
        for (Intent intent : received.subList(from, received.size())) {
            for (GAME_EVENT_ID id : GAME_EVENT_ID.values()) {
                if (intent.getIntExtra(NativeCall.EXTRA_EVENT_ID, -1) == id.getValue()) {
                    names.add(id.name());
                }
            }
        }
        return names.toString();
    }
}
