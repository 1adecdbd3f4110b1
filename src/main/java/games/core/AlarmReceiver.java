/*
 * When the reminder alarm fires, this posts a notification on the channel that
 * NotificationScheduler creates. Tapping the notification opens MainActivity and the notification
 * then clears itself.
 */
package games.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.fenleza.diamondbattle.MainActivity;
import com.fenleza.diamondbattle.R;

/** Posts the reminder that NotificationScheduler sets; tapping it opens the game. */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The id is fixed, so a new reminder replaces one that is still on screen instead of adding a
     * second.
     */
    private static final int REMINDER_NOTIFICATION_ID = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent gameIntent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed.
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, gameIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id must match the one setReminder creates, because from Android 8 a
        // notification on a channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationScheduler.REMINDER_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(REMINDER_NOTIFICATION_ID, notificationBuilder.build());
    }
}
