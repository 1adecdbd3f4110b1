/*
 * Hosts the game's Android side. Public static methods hop onto the UI thread through one stored
 * activity instance and drive ads, sharing intents, Play Games leaderboards, Firebase Remote
 * Config and Analytics, Facebook helpers and preference storage. Results and state changes go back
 * out as GAME_EVENT_ID events through NativeCall.runSendBroadCastGameEvent. onCreate must run
 * first: it stores _shareInstance and, for the task-root instance only, sets up Firebase,
 * Facebook, the image loader and the three kinds of ads, then sends a device-info JSON. Static
 * fields, such as pending leaderboard scores and the ad load-failure flags, are shared between the
 * bridge calls and the SDK callbacks.
 */
package games.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AnyRes;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenleza.diamondbattle.R;
import com.facebook.AccessToken;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import games.core.basegameutils.BaseGameActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single activity that inherits the Games sign-in helper (mHelper, isSignedIn,
 * beginUserInitiatedSignIn) from BaseGameActivity. Almost every public entry point is static and
 * works on _shareInstance rather than on this.
 */
public class CoreActivity extends BaseGameActivity {
    /**
     * Uses the runtime class, so a subclass logs under its own simple name rather than
     * "CoreActivity".
     */
    private final String TAG = this.getClass().getSimpleName();

    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    /**
     * The rewarded unit ID is not set on the ad object once. It is passed on every
     * rewardAdView.loadAd call, so any new load path must pass it too.
     */
    public static final String REWARD_VIDEO_UNITT_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    /**
     * Set on the banner AdView in initializeAdmobBanner before its first loadAd.
     */
    public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";


    /**
     * Both Remote Config keys get empty-string defaults in onCreate. loadRemoteConfig therefore
     * reads "" for a key the server never sent, and skips the matching broadcast.
     */
    public static final String REMOTE_KEY_APP_SETTING = "APP_SETTING_ANDROID";
    public static final String REMOTE_KEY_LIST_PROMOTION_APPS = "LIST_PROMOTION_ANDROID";

    private static final String BUY_INAPP_ERROR = "C\u00f3 l\u1ed7i x\u1ea3y ra. Xin b\u1ea1n vui l\u00f2ng th\u1eed l\u1ea1i sau.";
    private static final String INAPP_USER_CANCEL = "Mua b\u00e1n \u0111\u00e3 b\u1ecb hu\u1ef7 b\u1ecf.";
    private static final String NETWORK_ERROR = "C\u00f3 l\u1ed7i trong khi t\u1ea3i d\u1eef li\u1ec7u. B\u1ea1n h\u00e3y ki\u1ec3m tra l\u1ea1i k\u1ebft n\u1ed1i internet v\u00e0 th\u1eed l\u1ea1i sau.";

    /**
     * Filled once in onCreate, and only by the task-root instance. Before that it is null, and
     * getDeviceID and the device-info map report null.
     */
    private static String _deviceId;
    private static final String KEY_RATE_APP = "rateApp";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_FANPAGE_ID = "fanPageId";
    private static final String KEY_LIKE_FANPAGE = "likeFanPage";
    /**
     * This one key serves two roles. It names the stored push token in the activatePref file, and
     * it is the JSON field name for the token in the device-info map.
     */
    private static final String KEY_REMOTE_TOKEN = "token";

    /** Samsung Store */
    private static final boolean IS_SAMSUNG_STORE = false;


    /** Instance */
    private static CoreActivity _shareInstance = null;
    private static boolean _isEmulator = false;
    /**
     * Null when Play services are not available at creation. Every analytics bridge below checks
     * it, so analytics calls are then silently dropped.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Preference key set to true after a successful Games sign-in. onCreate copies it into
     * isLoggedGameServices, which gates the helper in onStart and onStop.
     */
    private static final String IS_AUTO_CONNECT_GAME_SERVICES = "isAutoConnectGameServices";

    /** Is auto connect Google Game Services */
    private static boolean isLoggedGameServices = false;

    /**
     * Set by the interstitial listener when a load fails. checkForInterstitialShowStatus clears it
     * before issuing exactly one reload, so repeated checks do not stack requests until another
     * failure sets it again.
     */
    private static boolean isInterstitialLoadFailed = false;
    /**
     * Same pattern for rewarded video: set on a load failure, and cleared by showRewardedVideo
     * just before its single retry.
     */
    private static boolean isRewardedVideoLoadFailed = false;

    /** Serializes doubles as rounded integers */
    static Gson intGson = new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
        // Math.round(double) returns a long, which is then narrowed to int. For example, 3.6
        // becomes 4 and 2.5 becomes 3. Values beyond the int range wrap after the cast.
        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            Integer value = (int) Math.round(src.doubleValue());
            return new JsonPrimitive(value);
        }
    }).create();

    /**
     * initializeAdmobBanner and setShowAdsPosition read this field to choose top or bottom
     * alignment. It starts true, so the banner is placed at the top first.
     */
    public boolean isAdsOnTop = true;

    /**
     * Created only by the task-root instance in onCreate and may stay null otherwise. Every static
     * ad bridge null-checks it.
     */
    public InterstitialAd interstitial = null;
    public AdView adView = null;
    /**
     * Holds the MobileAds rewarded video instance. Lifecycle callbacks forward resume, pause and
     * destroy to it when it is non-null.
     */
    public RewardedVideoAd rewardAdView = null;
    /**
     * Full-screen overlay whose only child is the banner. setShowAdsPosition empties and refills
     * it to move the banner.
     */
    public RelativeLayout relativeBannerLayout;

    private static final int RC_UNUSED = 5001;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_RESOLVE = 5000;


    /**
     * Static and null when Play services were unavailable. loadRemoteConfig then does nothing and
     * no config events are sent.
     */
    public static FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Every preference helper below reads and writes this single file, so keys from different
     * features share one namespace.
     */
    private static final String prefName = "activatePref";

    /** Instance method */
    static public CoreActivity getShareInstance() {
        // Returns the most recently created instance, or null before the first onCreate. Every
        // static bridge dereferences _shareInstance directly, so calling one earlier throws
        // NullPointerException.
        return _shareInstance;
    }

    ///////////BOOL PREFERENCE

    private void saveBoolValueForKey(String strKey, boolean value) {
        // commit() writes synchronously and returns only after the value is stored. The bridges
        // call these helpers from the UI thread, so the write blocks it briefly.
        SharedPreferences prefs = CoreActivity.getShareInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(strKey, value);
        editor.commit();
    }

    private boolean getBoolValueForKey(String strKey) {
        SharedPreferences prefs = CoreActivity.getShareInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // A key never written reads as false, so Games auto-connect stays off until the first
        // successful sign-in saves true.
        return prefs.getBoolean(strKey, false);
    }

    ///////////STRING PREFERENCE

    private void saveStringValueForKey(String strKey, String value) {
        SharedPreferences prefs = CoreActivity.getShareInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(strKey, value);
        editor.commit();
    }

    private String getStringValueForKey(String strKey) {
        SharedPreferences prefs = CoreActivity.getShareInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // A missing key reads as "", never null. requestGetGameData and sendDeviceToken both see
        // "" on a fresh install.
        return prefs.getString(strKey, "");
    }

    /**
     * Modal quit confirmation built from string resources. Both buttons close the dialog; only the
     * positive one ends the app.
     */
    private void showExitGameMessage() {
        //First initialise the alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.quit_game_title));

        //set the message to be displayed in the alert dialog box
        alertDialogBuilder.setMessage(getResources().getString(R.string.quit_game_message))
                // User cannot dismiss this dialog without pressing the buttons
                .setCancelable(false)
                        //"Yes" button quits the game
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        // finish() only queues the activity's teardown. System.exit(0) then ends
                        // the whole process at once, so callbacks such as onDestroy, and with them
                        // the ad destroy calls, may never run.
                        _shareInstance.finish();

                        System.exit(0);
                    }
                })
                        //"No" button to exit the dialog box
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        //cancel the dialog box
                        dialog.cancel();
                    }
                });
        //Shows the alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never closes the activity directly. It always
        // goes through the quit dialog.
        showExitGameMessage();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /** Get Device ID */
    public static String getDeviceID() {
        // Read-only view of the ID captured in onCreate.
        return _deviceId;
    }

    public static String getNetworkName() {
        // Always returns the empty string.
        return "";
    }

    /**
     * The URL is parsed as given and opened with ACTION_VIEW. No exception is caught, so a string
     * no app can handle throws ActivityNotFoundException on the UI thread.
     */
    public static void openURL(final String strUrl) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                _shareInstance.startActivity(browserIntent);
            }
        });
    }

    public static void showTellFriends() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // The message links to this app's store page built from its package name. The
                // number is null, so the SMS app receives no recipient and the user picks one.
                sendSMS("#DiamondBattle - The best game all around the world ever! \nDownload: https://play.google.com/store/apps/details?id=" + CoreActivity.getShareInstance().getPackageName(), null);
            }
        });
    }

    public static void sendSMS(final String content, final String number) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);

                // The type picks messaging apps. The "address" and "sms_body" extras prefill
                // recipient and text in apps that read them.
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", number);
                smsIntent.putExtra("sms_body", content);

                _shareInstance.startActivity(smsIntent);
            }
        });
    }

    public static void showRateApp(String strPackageName) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                Uri uri = Uri.parse("market://details?id=" + CoreActivity.getShareInstance().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    _shareInstance.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    /**
     * The argument is parsed as a complete URI, not joined to a prefix. Callers must pass a full
     * store link, and there is no catch around startActivity.
     */
    public static void openDeveloperAppStorePage(final String developerId) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                Uri uri = Uri.parse(developerId);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                _shareInstance.startActivity(goToMarket);
            }
        });
    }

    public static void shareAppLinkOnFaceBook() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                String appLink = "https://play.google.com/store/apps/details?id=" + CoreActivity.getShareInstance().getPackageName();
                // The link is this app's store page; posting it is delegated to FacebookHelper.
                FacebookHelper.getShareInstance().shareAppLink(appLink);
            }
        });
    }

    /**
     * getResourcePackageName, getResourceTypeName and getResourceEntryName each throw
     * Resources.NotFoundException for an ID the context does not know, and the exception reaches
     * the caller unchanged.
     */
    public static  final Uri getUriToResource(@NonNull Context context, @AnyRes int resId)
            throws Resources.NotFoundException {
        Resources res = context.getResources();
        Uri resUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + res.getResourcePackageName(resId)
                + '/' + res.getResourceTypeName(resId)
                + '/' + res.getResourceEntryName(resId) );
        /** return a Uri like this
         ***  android.resource://<package>/<type>/<name>
         */
        return resUri;
    }

    /**
     * Builds one ACTION_SEND intent carrying the caption plus store link and the app icon. It
     * sends the intent to the first installed activity whose class name equals the composer name
     * checked below; otherwise it launches the intent without a target.
     */
    public static void postToTwitter(final String strCaption) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                String appLink = "https://play.google.com/store/apps/details?id=" + CoreActivity.getShareInstance().getPackageName();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#DiamondBattle - The best game all around the world ever!");
                // The text extra is the caption, a newline, then the store link. For example,
                // caption "Score 120" gives "Score 120\n" followed by the link.
                String strContent = strCaption +"\n"+appLink;
                shareIntent.putExtra(Intent.EXTRA_TEXT, strContent);


                Uri imageUri =
                        getUriToResource(CoreActivity.getShareInstance(), R.drawable.app_icon);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // This second setType replaces "text/plain", so the intent is resolved as an image
                // share that still carries the text and subject extras.
                shareIntent.setType("image/png");
                // Lets the receiving app read the android.resource icon URI without separate
                // permission handling.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Lists every activity able to take this exact intent, including the image type.
                // The loop stops at the first class-name match.
                List<ResolveInfo> activityList = _shareInstance.getPackageManager().queryIntentActivities(shareIntent, 0);
                boolean isPosted = false;
                for (final ResolveInfo app : activityList) {
                    if ("com.twitter.android.composer.ComposerActivity".equals(app.activityInfo.name)) {
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        shareIntent.setComponent(name);
                        _shareInstance.startActivity(shareIntent);
                        isPosted = true;
                        break;
                    }
                }

                // Without a matching composer the untargeted intent is started directly, with no
                // chooser and no catch. With no share target at all, startActivity throws.
                if (!isPosted) {
                    _shareInstance.startActivity(shareIntent);
                }
            }
        });
    }

    /**
     * Builds the same image share as postToTwitter but never pins a target app, so the system
     * resolves it.
     */
    public static void shareNow(final String strCaption) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                String appLink = "https://play.google.com/store/apps/details?id=" + CoreActivity.getShareInstance().getPackageName();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#DiamondBattle - The best game all around the world ever!");
                String strContent = strCaption +"\n"+appLink;
                shareIntent.putExtra(Intent.EXTRA_TEXT, strContent);
                Uri imageUri =
                        getUriToResource(CoreActivity.getShareInstance(), R.drawable.app_icon);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/png");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                _shareInstance.startActivity(shareIntent);
            }
        });
    }

    /**
     * Stores data unchanged under keyName in activatePref. requestGetGameData reads it back with
     * the same key.
     */
    public static void saveEncryptGameData(final String keyName, final String data) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                _shareInstance.saveStringValueForKey(keyName, data);
            }
        });
    }

    public static void closeSplashScreen() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Reads the stored string ("" if absent) and broadcasts it first. sendDeviceToken runs after
     * it, so any token event always follows the data event.
     */
    public static void requestGetGameData(final String keyName) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                String strData = _shareInstance.getStringValueForKey(keyName);
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_LOAD_GAME_DATA, strData);
                _shareInstance.sendDeviceToken();
            }
        });
    }

    /**
     * Only moves the call onto the UI thread; loadRemoteConfig's own fetch and listener are
     * asynchronous.
     */
    public static void requestRemoteConfig() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                _shareInstance.loadRemoteConfig();
            }
        });
    }

    /**
     * Records the current Firebase token as the last one sent. Android treats putString with null
     * like remove, so a null token leaves getStringValueForKey returning "".
     */
    public static void saveRemoteToken() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                _shareInstance.saveStringValueForKey(KEY_REMOTE_TOKEN, _shareInstance.getDeviceToken());
            }
        });
    }

    /**
     * Asynchronous load through ImageLoader, using the cache options set by imageLoaderConfigure
     * in onCreate, which must run first. Only the completion callback is overridden, so a failed
     * download sends nothing back.
     */
    public static void loadImageFromUrl(final String strImageUrl) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.loadImage(strImageUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 does not change the
                        // output. The bytes and the original URI go to NativeCall together so the
                        // receiver can match them.
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        NativeCall.runCompleteDownloadImage(byteArray, imageUri);
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // Assigned on every creation, even for a non-root instance, so the static bridges always
        // use the newest activity, whose ad objects may be null.
        _shareInstance = this;

        // Setup runs only when this activity is the root of its task. An instance started on top
        // of an existing task skips all of it, leaving its ads null and _deviceId as set before.
        if (isTaskRoot()) {
            /** Device ID */
            DeviceID.context = this;
            _deviceId = DeviceID.getID();


            // Remote Config and Analytics are created only when Play services report SUCCESS. Any
            // other status stores null in both fields, and the bridges that use them then do
            // nothing.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (status == ConnectionResult.SUCCESS) {

                // Empty-string defaults make getValue return "" for keys the server lacks, which
                // loadRemoteConfig treats as "nothing to send".
                Map<String, Object> defaultConfig = new HashMap<>();
                defaultConfig.put(REMOTE_KEY_APP_SETTING, "");
                defaultConfig.put(REMOTE_KEY_LIST_PROMOTION_APPS, "");
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                mFirebaseRemoteConfig.setDefaults(defaultConfig);

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            } else {
                mFirebaseRemoteConfig = null;
                mFirebaseAnalytics = null;
            }

            FacebookHelper.getShareInstance().initializeFacebook(this);


            // Must run before any loadImageFromUrl call, since that method uses the shared
            // ImageLoader instance configured here.
            imageLoaderConfigure();

            /** Admob initialize */
            initializeAdmobBanner(false);

            // The interstitial starts loading at once, and the rewarded video directly after, so
            // both can be ready by the time the game asks.
            this.createInterstitialAds();
            this.initializeRewardedVideoAds();

            // onCreate runs before onStart, so onStart already sees the saved auto-connect choice
            // and can start the Games helper on first launch of this instance.
            isLoggedGameServices = getBoolValueForKey(IS_AUTO_CONNECT_GAME_SERVICES);

            // The banner was just added but has not been laid out, so adView.getHeight() is 0 and
            // bannerRatio in this first report is 0. The real ratio is broadcast later from
            // onAdLoaded.
            String strClientInfo = getClientDeviceInfoJson();
            NativeCall.runUpdateDeviceInfo(strClientInfo);
        }
    }

    @Override
    protected void onResume() {

        // The rewarded video object is told about resume before the activity's own super.onResume.
        if (rewardAdView != null) {
            rewardAdView.resume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause, the reverse order of onResume.
        if (rewardAdView != null) {
            rewardAdView.pause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are released before the activity is torn down; either may be null for a
        // non-root instance.
        if (rewardAdView != null) {
            rewardAdView.destroy(this);
        }
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is read from preferences only in onCreate. A sign-in later in this session
        // saves the preference but leaves the field unchanged, so start and stop pairing follows
        // the value at creation.
        if (isLoggedGameServices) {
            mHelper.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isLoggedGameServices) {
            mHelper.onStop();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Request IDs are handled only while a Facebook access token exists. For example, data
        // "...?request_ids=11,22" yields ["11","22"] for FacebookHelper.
        if (AccessToken.getCurrentAccessToken() != null) {
            Uri target = intent.getData();
            if (target != null) {
                String requestIDsString = target.getQueryParameter("request_ids");
                if (requestIDsString != null) {
                    // split keeps inner empty items. A value of "" gives one empty string, so the
                    // length check passes and the list reaches the helper.
                    String[] requestIDs = requestIDsString.split(",");
                    if (requestIDs.length > 0) {
                        FacebookHelper.getShareInstance().addToListNotificationRequestIds(Arrays.asList(requestIDs));
                    }
                }
            }
        }
    }

    /**
     * Builds the map sent as device info. The version name and build number are fixed values set
     * here, not read from the package manager.
     */
    private Map<String, Object> getClientDeviceInfo() {
        String versionName = "2.0";
        int versionCode = 9;
        String deviceModel = Build.MODEL;
        int sdkVersion = Build.VERSION.SDK_INT;

        Map<String, Object> clientInfoMap = new HashMap<String, Object>();
        clientInfoMap.put("platform", "ANDROID");
        clientInfoMap.put("UID", _deviceId);
        clientInfoMap.put("appVer", versionName);
        // buildVer and os are sent as strings, while jailBroken is a boolean and timeZone and
        // bannerRatio are numbers in the JSON.
        clientInfoMap.put("buildVer", Integer.toString(versionCode));
        clientInfoMap.put("os", Integer.toString(sdkVersion));
        clientInfoMap.put("deviceName", deviceModel);

        // The Root check runs every time the map is built.
        boolean isRooted = new Root().isDeviceRooted();

        clientInfoMap.put("jailBroken", isRooted);

        /** Add more information */
        String language = Locale.getDefault().getLanguage();
        clientInfoMap.put("language", language);
        String country = Locale.getDefault().getCountry();
        clientInfoMap.put("country", country);

        // getRawOffset excludes daylight saving. For a zone at UTC+7 it gives 25200000 ms, which
        // becomes 25200 seconds.
        int offsetInSeconds = new GregorianCalendar().getTimeZone().getRawOffset() / 1000;
        clientInfoMap.put("timeZone", offsetInSeconds);

        // bannerRatio appears in the JSON only when a banner exists. Its value is 0 until the
        // banner has been laid out.
        if (adView != null) {

            final float bannerRatio = getBannerRatio();
            clientInfoMap.put("bannerRatio", bannerRatio);

        }
        // The token field is left out entirely when the token is null or empty, rather than sent
        // as null.
        String strRemoteToken = getDeviceToken();
        if (strRemoteToken != null && strRemoteToken.length() > 0) {
            clientInfoMap.put(KEY_REMOTE_TOKEN, strRemoteToken);
        }

        return clientInfoMap;
    }

    /**
     * Banner height divided by the full screen height including system bars. For example, 150 px
     * on a 1920 px screen gives about 0.078. It is 0 with no banner or before layout.
     */
    private float getBannerRatio() {
        float bannerRatio = 0;
        if (adView != null) {
            final float bannerHeight = adView.getHeight();
            Point screenSize = getWindowsSize(this);

            bannerRatio = bannerHeight / screenSize.y;
        }
        return bannerRatio;
    }

    /**
     * A plain Gson instance, not intGson, so the float bannerRatio keeps its fraction in the JSON.
     */
    public String getClientDeviceInfoJson() {
        Map<String, Object> clientInfoMap = getClientDeviceInfo();
        Gson gson = new Gson();
        return gson.toJson(clientInfoMap);

    }

    public String getDeviceToken() {
        // FirebaseInstanceId.getToken can return null while no token has been generated yet. Both
        // callers handle null.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Broadcasts the current token when it is non-null and differs, ignoring case, from the stored
     * one. A fresh install compares against "", so a real token is sent. The stored value is
     * updated only by saveRemoteToken.
     */
    public void sendDeviceToken() {
        String strToken = getDeviceToken();
        String savedToken = getStringValueForKey(KEY_REMOTE_TOKEN);
        if (savedToken == null || (strToken != null && !strToken.equalsIgnoreCase(savedToken))) {
            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_REMOTE_TOKEN, strToken);
        }
    }

    /**
     * Default options cache images in memory and on disk. They apply to every loadImage call,
     * including loadImageFromUrl.
     */
    private void imageLoaderConfigure() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The Facebook helper sees every result first. When it returns true the result goes on to
     * BaseGameActivity via super; otherwise it goes straight to the Games helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (FacebookHelper.getShareInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            mHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException. The method starts
     * from DisplayMetrics, which leaves out system bars, then tries reflective calls that include
     * them; any reflection failure keeps the earlier values.
     */
    static Point getWindowsSize(Context mContext) {
        WindowManager w = ((Activity) mContext).getWindowManager();
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        /** includes window decorations (statusbar bar/menu bar) */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception ignored) {
            }
        }
        /** includes window decorations (statusbar bar/menu bar) */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }
        return new Point(widthPixels, heightPixels);
    }

    /**
     * With a banner, it acts only when the position actually changes. The banner is removed and
     * re-added with a new top or bottom alignment rule. Without a banner it just records the flag.
     */
    public static void setShowAdsPosition(final boolean isOnTop) {
        _shareInstance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_shareInstance.adView != null) {
                    if (_shareInstance.isAdsOnTop != isOnTop) {
                        _shareInstance.isAdsOnTop = isOnTop;
                        // The view is removed before being re-added, since a view can have only
                        // one parent at a time.
                        _shareInstance.relativeBannerLayout.removeAllViews();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule((_shareInstance.isAdsOnTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM), RelativeLayout.TRUE);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        _shareInstance.relativeBannerLayout.addView(_shareInstance.adView, layoutParams);

                        _shareInstance.relativeBannerLayout.refreshDrawableState();
                        _shareInstance.adView.postInvalidate();

                        // Switching to GONE and back to VISIBLE forces a fresh layout pass, so the
                        // banner appears at its new edge.
                        _shareInstance.adView.setVisibility(View.GONE);
                        _shareInstance.adView.setVisibility(View.VISIBLE);
                    }
                } else {
                    _shareInstance.isAdsOnTop = isOnTop;
                }

            }
        });

    }

    /**
     * Shows or hides the banner; a call made while no banner exists has no effect.
     */
    public static void setShowAdsBanner(final boolean isShow) {
        _shareInstance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_shareInstance.adView != null) {

                    _shareInstance.adView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }

            }
        });
    }

    /**
     * A new default request is built for each load.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Creates a smart banner, attaches its listener, and places it in a full-screen RelativeLayout
     * over the existing content, then starts loading. Alignment comes from
     * _shareInstance.isAdsOnTop, so onCreate must store _shareInstance before calling this.
     */
    private void initializeAdmobBanner(boolean isAdsOnTop) {

        adView = new AdView(this);

        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d("adView", "onAdLoaded");

                // The GONE-to-VISIBLE toggle forces a relayout so the banner's height is correct
                // before the ratio is measured below.
                adView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);

                // The ratio is scaled by 1000 and truncated to an int. For example, 0.0781 becomes
                // 78, sent as the string "78".
                final int bannerRatio = (int) (getBannerRatio() * 1000);
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_UPDATE_ADS_RATIO, String.format("%d", bannerRatio));

                // The ratio event always precedes the success event, so the receiver knows the
                // banner size before reacting to the ad.
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_RECEIVED_ADS);

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // Code to be executed when an ad request fails.
                Log.d("adView", "onAdFailedToLoad");
                // Only reports the failure; this listener does not retry the load.
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_RECEIVED_ADS);
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
                Log.d("adView", "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d("adView", "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d("adView", "onAdOpened");
            }
        });

        // A MATCH_PARENT overlay holding a WRAP_CONTENT banner, aligned to the top or bottom edge
        // and centered horizontally.
        relativeBannerLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(_shareInstance.isAdsOnTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeBannerLayout.addView(adView, layoutParams);
        // addContentView adds the overlay on top of the current content rather than replacing it.
        addContentView(relativeBannerLayout, fullScreenParams);
        // Initiate a generic request to load it with an ad.
        adView.loadAd(getAdRequest());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private void createInterstitialAds() {
        // Resets the failure flag, builds a new interstitial, and starts its first load. Both
        // onCreate and checkForInterstitialShowStatus call this when no interstitial exists.
        isInterstitialLoadFailed = false;
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);
        interstitial.loadAd(getAdRequest());
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                isInterstitialLoadFailed = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                isInterstitialLoadFailed = true;
            }

            // A shown interstitial is used up, so the next one starts loading before the game
            // hears about the close.
            @Override
            public void onAdClosed() {
                // Code to be executed when when the interstitial ad is closed.
                interstitial.loadAd(getAdRequest());
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_CLOSE_INTERSTITIAL);
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
        });
    }

    /**
     * Three cases. If loaded, it reports ready. If not loaded, it retries once after a recorded
     * failure and reports not ready. If there is no interstitial, it creates one and reports not
     * ready. Events are sent only when isNeedConfirm is true; the reload still happens without it.
     */
    public static void checkForInterstitialShowStatus(final boolean isNeedConfirm) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.interstitial != null) {
                    if (_shareInstance.interstitial.isLoaded()) {
                        if (isNeedConfirm) {
                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_READY_SHOW_INTERSTITAL);
                        }
                    } else {
                        if (isInterstitialLoadFailed) {
                            isInterstitialLoadFailed = false;
                            _shareInstance.interstitial.loadAd(_shareInstance.getAdRequest());
                        }
                        if (isNeedConfirm) {
                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_NOT_READY_SHOW_INTERSTITIAL);
                        }
                    }
                } else {
                    _shareInstance.createInterstitialAds();
                    if (isNeedConfirm) {
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_NOT_READY_SHOW_INTERSTITIAL);
                    }
                }
            }
        });
    }

    /**
     * Shows only a loaded interstitial; otherwise the call silently does nothing and sends no
     * event.
     */
    public static void showInterstitialAds() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.interstitial != null && _shareInstance.interstitial.isLoaded()) {
                    _shareInstance.interstitial.show();
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    private void initializeRewardedVideoAds() {
        // Registers the listener before the first loadAd so the load result reaches it.
        rewardAdView = MobileAds.getRewardedVideoAdInstance(this);
        rewardAdView.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("", "onRewardedVideoAdLoaded");
                isRewardedVideoLoadFailed = false;
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_READY_SHOW_REWARDED_VIDEO);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d("", "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.d("", "onRewardedVideoStarted");
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_START_PLAYING_REWARDED_VIDEO);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.d("", "onRewardedVideoAdClosed");
                // The close event is sent before the not-ready event, and then a new load starts.
                // A later onRewardedVideoAdLoaded will report ready again.
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_CLOSE_REWARD_WATCH_VIDEO);

                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_NOT_READY_SHOW_REWARDED_VIDEO);
                rewardAdView.loadAd(REWARD_VIDEO_UNITT_ID, getAdRequest());
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Any exception while reading or forwarding the reward is swallowed, so a failure
                // here sends no reward event.
                try {
                    int rewardAmount = rewardItem.getAmount();

                    Log.d("", "onRewarded");

                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_REWARD_WATCH_VIDEO, Integer.toString(rewardAmount));
                } catch (Exception ignored) {

                }

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.d("", "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d("", "onRewardedVideoAdFailedToLoad");
                // Records the failure for a single retry in showRewardedVideo and tells the game
                // no video is ready.
                isRewardedVideoLoadFailed = true;
                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_NOT_READY_SHOW_REWARDED_VIDEO);
            }
        });
        rewardAdView.loadAd(REWARD_VIDEO_UNITT_ID, getAdRequest());
    }

    /**
     * Shows a loaded video. Otherwise it retries once after a recorded failure, or creates the
     * rewarded video setup when it is missing, and in both cases reports
     * ON_FAIL_SHOW_REWARD_VIDEO.
     */
    public static void showRewardedVideo() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.rewardAdView != null) {
                    if (_shareInstance.rewardAdView.isLoaded()) {
                        _shareInstance.rewardAdView.show();
                    } else {
                        if (isRewardedVideoLoadFailed) {
                            isRewardedVideoLoadFailed = false;
                            _shareInstance.rewardAdView.loadAd(REWARD_VIDEO_UNITT_ID, _shareInstance.getAdRequest());
                        }
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_SHOW_REWARD_VIDEO);
                    }
                } else {
                    _shareInstance.initializeRewardedVideoAds();
                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_FAIL_SHOW_REWARD_VIDEO);
                }
            }
        });
    }

    public void loadRemoteConfig() {
        // Cache expiration in seconds: 43200 s is 12 hours, so fetches within that window may be
        // served from the cache.
        int cacheExpiration = 43200;
        if (mFirebaseRemoteConfig != null) {

            mFirebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Fetched values are activated only on success. On failure the values
                            // read below are the ones already active, or the empty defaults.
                            if (task.isSuccessful()) {
                                mFirebaseRemoteConfig.activateFetched();

                            }
                            FirebaseRemoteConfigValue promoAppValue = mFirebaseRemoteConfig.getValue(REMOTE_KEY_LIST_PROMOTION_APPS);
                            String strPromoAppValue = promoAppValue.asString();
                            // An empty value means the key was never set or fetched, so no event
                            // is sent for it.
                            if (strPromoAppValue != null && strPromoAppValue.length() > 0) {

                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_LIST_PROMOTION_APPS, strPromoAppValue);
                            }

                            FirebaseRemoteConfigValue appSettingValue = mFirebaseRemoteConfig.getValue(REMOTE_KEY_APP_SETTING);
                            String strAppSettingValue = appSettingValue.asString();
                            if (strAppSettingValue != null && strAppSettingValue.length() > 0) {

                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_APP_SETTINGS, strAppSettingValue);
                            }
                        }
                    });
        }
    }

    /**
     * Log in to GPGS
     */
    public static void logInToGamePlayServices() {
        // Starts the Games helper directly, whatever the saved auto-connect flag says.
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                _shareInstance.mHelper.onStart(_shareInstance);
            }
        });
    }

    /**
     * Pending scores waiting for submission, where 0 means none. totalScore keeps the highest
     * classic score; timeTrialScore keeps the smallest nonzero time.
     */
    static double totalScore = 0;
    static long timeTrialScore = 0;

    /**
     * Scores of 0 or less are ignored. Leaderboard 0 keeps the maximum; any other value keeps the
     * minimum. For example, with no pending time, 45.7 stores 45, then 40.2 stores 40 and 50 is
     * ignored. When signed in, each pending score is submitted and reset. Otherwise they stay
     * pending for onSignInSucceeded.
     */
    public static void submitScore(int leaderBoard, float scoreResult) {
        if (scoreResult <= 0) {
            return;
        }
        /** Game score */
        if (leaderBoard == 0) {
            if (totalScore < scoreResult) {
                totalScore = scoreResult;
            }
        } else {
            if (timeTrialScore == 0 || timeTrialScore > (long) scoreResult) {
                timeTrialScore = (long) scoreResult;
            }
        }

        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                /** Send score */
                if (_shareInstance.isSignedIn()) {
                    if (totalScore > 0) {
                        String strLeaderBoard = _shareInstance.getString(R.string.leaderboard_classic);
                        // The cast to long truncates, so a pending 120.9 is submitted as 120.
                        Games.Leaderboards.submitScore(_shareInstance.mHelper.getApiClient(), strLeaderBoard, (long) totalScore);
                        totalScore = 0;
                    }

                    if (timeTrialScore > 0) {
                        String strLeaderBoard = _shareInstance.getString(R.string.leaderboard_speed);
                        Games.Leaderboards.submitScore(_shareInstance.mHelper.getApiClient(), strLeaderBoard, timeTrialScore);
                        timeTrialScore = 0;
                    }


                    // This toast shows on every signed-in call, even when neither pending score
                    // was above 0.
                    Toast.makeText(_shareInstance, _shareInstance.getResources().getString(R.string.score_submited), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(_shareInstance, _shareInstance.getResources().getString(R.string.log_in_to_submit_score), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    static final int REQUEST_LEADERBOARD = 10001;

    /**
     * The leaderBoardId argument is not read; the intent lists every leaderboard. Without sign-in
     * it starts the interactive sign-in instead.
     */
    public static void showLeaderBoard(final int leaderBoardId) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.isSignedIn()) {
                    Intent leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(_shareInstance.mHelper.getApiClient());
                    _shareInstance.startActivityForResult(leaderboardIntent, REQUEST_LEADERBOARD);
                } else {
                    _shareInstance.beginUserInitiatedSignIn();
                }
            }
        });
    }

    /**
     * The "Yes" button starts the interactive Games sign-in; "No" only closes the dialog. The
     * dialog cannot be cancelled by back or outside touch.
     */
    public void showNotLoginGameMessage(String message) {

        //First initialise the alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Info");

        //set the message to be displayed in the alert dialog box
        alertDialogBuilder.setMessage(message)
                // User cannot dismiss this dialog without pressing the buttons
                .setCancelable(false)
                        //"Yes" button starts the sign-in
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        CoreActivity.this.beginUserInitiatedSignIn();
                    }
                })
                        //"No" button to exit the dialog box
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        //cancel the dialog box
                        dialog.cancel();
                    }
                });
        //Shows the alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public void onSignInFailed() {
        Log.d(TAG, "onSignInFailed");
        // Only shows a toast; the auto-connect preference is left unchanged.
        Toast.makeText(_shareInstance, _shareInstance.getString(R.string.gamehelper_sign_in_failed), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onSignInSucceeded() {

        // Saves auto-connect so the next onCreate starts the helper in onStart, then submits any
        // scores kept pending by submitScore while signed out.
        saveBoolValueForKey(IS_AUTO_CONNECT_GAME_SERVICES, true);
        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_SUCCESS_AUTHEN_PLAYER);

        if (totalScore >0){
            String strLeaderBoard = _shareInstance.getString(R.string.leaderboard_classic);
            Games.Leaderboards.submitScore(_shareInstance.mHelper.getApiClient(), strLeaderBoard, (long) totalScore);
            Toast.makeText(_shareInstance, _shareInstance.getResources().getString(R.string.score_submited), Toast.LENGTH_SHORT).show();
            totalScore = 0;
        }

        if (timeTrialScore >0){
            String strLeaderBoard = _shareInstance.getString(R.string.leaderboard_speed);
            Games.Leaderboards.submitScore(_shareInstance.mHelper.getApiClient(), strLeaderBoard, timeTrialScore);
            Toast.makeText(_shareInstance, _shareInstance.getResources().getString(R.string.score_submited), Toast.LENGTH_SHORT).show();
            timeTrialScore = 0;
        }

    }

    /**
     * The event name is passed as given, with the item name and value as the standard ITEM_NAME
     * and VALUE parameters.
     */
    public static void logFirebaseAnalyticsEvent(final String eventTypeName, final String itemName, final long value) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                    bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
                    _shareInstance.mFirebaseAnalytics.logEvent(eventTypeName, bundle);
                }
            }
        });
    }

    public static void updateTrackingScreenViewName(final String strScreenName) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.mFirebaseAnalytics != null) {
                    // Uses this activity as the screen's activity. Passing null for the class
                    // override lets Firebase use the activity's class name.
                    _shareInstance.mFirebaseAnalytics.setCurrentScreen(_shareInstance, strScreenName, null);
                }
            }
        });
    }

    /**
     * Maps the arguments onto Firebase: strCategory becomes the event name, strAction becomes
     * ITEM_CATEGORY, and strLabel becomes ITEM_NAME.
     */
    public static void sendGoogleAnalyticsEvent(final String strCategory, final String strAction, final String strLabel, final long value) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (_shareInstance.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, strAction);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, strLabel);
                    bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
                    _shareInstance.mFirebaseAnalytics.logEvent(strCategory, bundle);
                }

            }
        });
    }

    public static void openFanPage(final String strFanpageId) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + strFanpageId));
                    _shareInstance.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + strFanpageId));
                    _shareInstance.startActivity(intent);

                }
            }
        });
    }

    public static void scheduleLocalNotification(final int timeInSeconds) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("", "scheduleLocalNotification");
                // The delay in seconds and AlarmReceiver are handed to NotificationScheduler as
                // given.
                NotificationScheduler.setReminder(_shareInstance, AlarmReceiver.class, timeInSeconds);
            }
        });
    }

    public static void removeLocalNotification() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("", "removeLocalNotification");
                // Cancels through the same receiver class used when scheduling.
                NotificationScheduler.cancelReminder(_shareInstance, AlarmReceiver.class);

            }
        });
    }

    public static void loginToParseCloud() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseHelper.getShareInstance().loginToParseCloud();
            }
        });
    }

    public static void logoutAndClearData() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseHelper.getShareInstance().logoutAndClearData();
            }
        });
    }

    public static void updateNewInstalledFriends(String strFacebookId, String strListFriendIds) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The pattern is an escaped '+', so IDs are separated by plus signs. With
                    // limit -1, "a+b+" gives ["a","b",""], keeping the trailing empty item.
                    String splitSting = "\\+";
                    String[] arrayFacebookFriendsId = strListFriendIds.split(splitSting, -1);
                    if (arrayFacebookFriendsId.length > 0) {
                        FirebaseHelper.getShareInstance().updateNewInstalledFriends(Arrays.asList(arrayFacebookFriendsId), strFacebookId);
                    }
                }catch (Exception e){
                    Log.d("", e.getLocalizedMessage());
                }
            }
        });
    }

    public static void synchronizeGameInfo() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // synchronizeGameInfo and synchronizeGameInfoIfNeed make the same call to
                // synchronizeGameScores.
                FirebaseHelper.getShareInstance().synchronizeGameScores();
            }
        });
    }

    public static void synchronizeGameInfoIfNeed() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseHelper.getShareInstance().synchronizeGameScores();
            }
        });
    }

    public static void mergeToGetHighestScoreForUser(final String strLocalData) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                try {


                    // Gson parses into an untyped Map, so JSON numbers arrive as Double. For
                    // example, {"score":120} gives 120.0. Parse errors are caught and logged
                    // below.
                    Map<String, Object> localDataDict = new Gson().fromJson(strLocalData, Map.class);
                    //merge use larger value
                    FirebaseHelper.getShareInstance().mergeToGetHighestScoreForUser(localDataDict);
                }catch (Exception e){
                    Log.d("", e.getLocalizedMessage());
                }
            }
        });
    }

    public static void getOnlineInbox() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseHelper.getShareInstance().getOnlineInbox();
            }
        });
    }

    public static void sendLifeBack(final String strListFriendIds) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // A null list is ignored. A non-null list is split on literal commas with empty
                // items kept, so "1,,2" gives ["1","","2"].
                if (strListFriendIds != null) {
                    String splitSting = "\\,";
                    String[] arrayFacebookFriendsId = strListFriendIds.split(splitSting, -1);
                    if (arrayFacebookFriendsId.length > 0) {
                        FacebookHelper.getShareInstance().sendLifeBackToFriends(Arrays.asList(arrayFacebookFriendsId));
                    }
                }
            }
        });
    }

    public static void updatePushInfoForUser(final String strInfo) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseHelper.getShareInstance().updatePushInfoForUser(strInfo);
            }
        });
    }

    public static void consumeGem(final int requireGem) {

        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // Passes the required gem count straight to FirebaseHelper; no check is made here.
                FirebaseHelper.getShareInstance().consumeGem(requireGem);
            }
        });
    }

    public static void purchaseSuccess(final int addGem) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // Passes the gem count added by a purchase straight to FirebaseHelper.
                FirebaseHelper.getShareInstance().purchaseSuccess(addGem);
            }
        });
    }

    public static void loginToFacebook() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FacebookHelper.getShareInstance().startLogInFacebook();
            }
        });
    }

    public static void logoutFromFacebook() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FacebookHelper.getShareInstance().logOutFromFacebook();
            }
        });
    }

    public static void tryToLoginFacebookAndGetMeInfo() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FacebookHelper.getShareInstance().tryToLoginFacebookAndGetMeInfo();
            }
        });
    }

    public static void getNextInstalledFacebookFriends(final int limit, final int offset, final String strAfter) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // Paging requests are forwarded only with non-negative limit and offset and a
                // non-empty cursor; other calls are dropped silently.
                if (limit >= 0 && offset >= 0 && strAfter != null && strAfter.length() > 0) {
                    FacebookHelper.getShareInstance().requestInstalledFriends(limit, offset, strAfter);
                }
            }
        });
    }

    public static void getNextInvitableFacebookFriends(final int limit, final int offset, final String strAfter) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (limit >= 0 && offset >= 0 && strAfter != null && strAfter.length() > 0) {
                    FacebookHelper.getShareInstance().requestInvitableFriends(limit, offset, strAfter);
                }
            }
        });
    }

    static void retryGetListFriends() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // retryGetListFriends and retryGetListInvitableFriends both check the same
                // "user_friends" permission.
                FacebookHelper.getShareInstance().checkForPermission("user_friends");
            }
        });
    }

    static void retryGetListInvitableFriends() {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                FacebookHelper.getShareInstance().checkForPermission("user_friends");
            }
        });
    }

    static void sendFriendRequests(final String strListFriendIds) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                String splitSting = "\\,";
                // Unlike sendLifeBack, there is no null check, so the list string must be
                // non-null. A null value throws on the UI thread.
                String[] arrayFacebookFriendsId = strListFriendIds.split(splitSting, -1);
                FacebookHelper.getShareInstance().sendFriendRequest(Arrays.asList(arrayFacebookFriendsId));
            }
        });
    }

    static void sendInvitableRequest(final String strListFriendIds) {
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                String splitSting = "\\,";
                // Same comma split as sendFriendRequests; empty items are kept and passed on to
                // FacebookHelper.
                String[] arrayFacebookFriendsId = strListFriendIds.split(splitSting, -1);
                FacebookHelper.getShareInstance().sendInvitableRequest(Arrays.asList(arrayFacebookFriendsId));
            }
        });
    }

    static void loadParseDataForExistedPlayer(){
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // Only moves the call onto the UI thread before delegating.
                FacebookHelper.getShareInstance().loadParseDataForExistedPlayer();
            }
        });
    }

    static void signUpNewAccountForCurrentFacebookUser(){
        _shareInstance.runOnUiThread(new Runnable() {
            public void run() {
                // Delegates account creation for the current Facebook user on the UI thread.
                FacebookHelper.getShareInstance().signUpNewAccountForCurrentFacebookUser();
            }
        });
    }

}
