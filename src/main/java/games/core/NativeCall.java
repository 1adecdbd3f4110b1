package games.core;

import android.content.Intent;

/**
 * Hands every result to the game. The game's native side belongs to the engine and is not loaded
 * here, so each call goes out as a broadcast from the shared activity; the game registers for
 * ACTION and reads the method, the event id and its data from the extras.
 */
public class NativeCall {
    public static final String ACTION = "games.core.NATIVE_CALL";
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_EVENT_ID = "eventId";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_URL = "url";

    public static void runSendBroadCastGameEvent(GAME_EVENT_ID eventId) {
        runSendBroadCastGameEvent(eventId, null);
    }

    public static void runSendBroadCastGameEvent(GAME_EVENT_ID eventId, String data) {
        send(new Intent(ACTION)
                .putExtra(EXTRA_METHOD, "sendBroadCastGameEvent")
                .putExtra(EXTRA_EVENT_ID, eventId.getValue())
                .putExtra(EXTRA_DATA, data));
    }

    public static void runCompleteDownloadImage(byte[] imageData, String url) {
        send(new Intent(ACTION)
                .putExtra(EXTRA_METHOD, "completeDownloadImage")
                .putExtra(EXTRA_IMAGE, imageData)
                .putExtra(EXTRA_URL, url));
    }

    public static void runUpdateDeviceInfo(String deviceInfo) {
        send(new Intent(ACTION)
                .putExtra(EXTRA_METHOD, "updateDeviceInfo")
                .putExtra(EXTRA_DATA, deviceInfo));
    }

    private static void send(Intent intent) {
        CoreActivity activity = CoreActivity.getShareInstance();
        // Without the activity the game is not running, so there is no one to tell.
        if (activity != null) {
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
    }
}
