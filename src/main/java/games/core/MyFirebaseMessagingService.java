package games.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenleza.diamondbattle.MainActivity;
import com.fenleza.diamondbattle.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Gson gson = new Gson();
            // A message with only a data payload has no notification part.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String strBody = notification != null ? notification.getBody() : null;
            String strTitle = notification != null ? notification.getTitle() : null;
            String strMessageId = remoteMessage.getMessageId();
            String strData = null;
            // The data map is turned into a JSON string of its own. It is then nested as a string
            // value under "data", so a reader must parse it twice.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                strData = gson.toJson(remoteMessage.getData());
            }
            Map<String, Object> mapData = new HashMap<>();
            mapData.put("messageId", strMessageId);
            mapData.put("body", strBody);
            // The title and data keys are added only when present. Gson leaves out a null value, so
            // body is missing from a message that has no notification part.
            if (strTitle != null) {
                mapData.put("title", strTitle);
            }
            if (strData != null) {
                mapData.put("data", strData);
            }
        String strJson = gson.toJson(mapData);
            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_RECEIVED_PUSH_NOTIFICATION, strJson);

        } catch (Exception e) {
            // getMessage() may be null, and String.valueOf turns that into the text "null".
            Log.e("exeption", String.valueOf(e.getMessage()));
        }

    }
    // [END receive_message]

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT mean the pending intent can fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
