/*
 * Gives each Robolectric test a freshly started MainActivity with its static state wiped, and
 * records every broadcast sent with the NativeCall action so tests can check what reached the
 * game. startGame runs before each test. It first resets the listed static fields by reflection
 * and destroys an initialised ImageLoader singleton. It then registers the recording receiver,
 * builds and sets up the activity, and idles the main looper so start-up work can run. Subclasses
 * read `received` through events and event, move time forward with idle, and take launched intents
 * with nextStarted.
 */
package games.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.fenleza.diamondbattle.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity with fresh state and collects what the game receives from NativeCall. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Every intent the receiver got, in arrival order. Tests clear it, or store its size as a mark
     * and look only at later entries, so that start-up broadcasts do not count.
     */
    protected final List<Intent> received = new ArrayList<>();
    /**
     * Kept so that tests can drive the lifecycle themselves (pause, stop, restart, destroy) after
     * setup.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startGame() throws Exception {
        // Static fields outlive a single test. They are reset before the activity is built so that
        // values left by an earlier test cannot leak into this test's start-up.
        for (String[] field : STATE) {
            reset(Class.forName(field[0]), field[1]);
        }
        // ImageLoader is a process-wide singleton, so an instance initialised in an earlier test
        // is destroyed here rather than reused.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Registered before the activity is built, so broadcasts sent during start-up are captured
        // too.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(NativeCall.ACTION), Context.RECEIVER_NOT_EXPORTED);
        // setup() moves the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets start-up work posted to the main looper run before any test body.
        idle();
    }

    /** Static state of the app and of the stand-ins, back to a new install. */
    private static final String[][] STATE = {
            {"games.core.CoreActivity", "isInterstitialLoadFailed"},
            {"games.core.CoreActivity", "isRewardedVideoLoadFailed"},
            {"games.core.CoreActivity", "isLoggedGameServices"},
            {"games.core.CoreActivity", "totalScore"},
            {"games.core.CoreActivity", "timeTrialScore"},
            {"games.core.FirebaseHelper", "_shareInstance"},
            {"games.core.FirebaseHelper", "counter"},
            {"games.core.FacebookHelper", "_shareInstance"},
            {"games.core.DeviceID", "ID"},
            {"com.google.firebase.auth.FirebaseAuth", "users"},
            {"com.google.firebase.auth.FirebaseAuth", "currentUser"},
            {"com.google.firebase.firestore.FirebaseFirestore", "documents"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "defaults"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "fetched"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "active"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "lastFetchTime"},
            {"com.google.firebase.remoteconfig.RemoteConfigServer", "values"},
            {"com.facebook.AccessToken", "currentAccessToken"},
            {"com.facebook.login.LoginManager", "instance"},
            {"com.facebook.AccessTokenTracker", "trackers"},
            {"com.facebook.CallbackManager", "startedRequests"},
            {"com.facebook.GraphServer", "accounts"},
            {"com.facebook.GraphServer", "friends"},
            {"com.facebook.GraphServer", "installedAccounts"},
            {"com.facebook.GraphServer", "permissions"},
            {"com.facebook.GraphServer", "tokens"},
            {"com.facebook.GraphServer", "requests"},
            {"com.google.android.gms.common.api.GoogleApiClient", "playerSignedIn"},
            {"com.google.android.gms.games.Games$Leaderboards", "scores"},
    };

    /**
     * A collection or map is cleared in place, keeping the same object, so anything holding a
     * reference to it also sees it empty. boolean, double, long and int fields are set to false or
     * zero, and any other field is set to null. The field must be static, because it is read and
     * written with a null target.
     */
    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        Class<?> primitive = field.getType();
        // The value is tested before the declared type, so a non-null collection or map is emptied
        // rather than replaced with null.
        if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (primitive == boolean.class) {
            field.set(null, false);
        } else if (primitive == double.class) {
            field.set(null, 0.0);
        } else if (primitive == long.class) {
            field.set(null, 0L);
        } else if (primitive == int.class) {
            field.set(null, 0);
        } else {
            field.set(null, null);
        }
    }

    /**
     * Moves the main looper clock forward one second and runs every task that falls due in that
     * time, including delayed posts.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Data of every event of this id the game has received, in order. */
    protected List<String> events(GAME_EVENT_ID id) {
        // Method-call broadcasts carry no event id and read as -1, so here they match no
        // GAME_EVENT_ID.
        List<String> data = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getIntExtra(NativeCall.EXTRA_EVENT_ID, -1) == id.getValue()) {
                data.add(intent.getStringExtra(NativeCall.EXTRA_DATA));
            }
        }
        return data;
    }

    /** The data of the one event of this id. */
    protected String event(GAME_EVENT_ID id) {
        List<String> data = events(id);
        // Fails if there are zero events or more than one, and the message names the id.
        assertEquals(id + " events", 1, data.size());
        return data.get(0);
    }

    protected Intent nextStarted() {
        // Robolectric queues started activities, and each call removes the oldest one. Two calls
        // therefore return two different launches, and the assertion fails if none is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
