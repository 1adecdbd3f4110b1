/*
 * Schedules and cancels a one-off reminder broadcast to a given receiver class through
 * AlarmManager. Both methods build their PendingIntent in getReminderIntent, so cancelReminder
 * matches exactly what setReminder registered. setReminder also creates the notification channel
 * that AlarmReceiver posts on, so the channel exists before the alarm can fire.
 */
package games.core;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenleza.diamondbattle.R;

public class NotificationScheduler {
    private static final int REMINDER_REQUEST_CODE = 100;
    static final String REMINDER_CHANNEL_ID = "reminder";

    /** Fires the receiver class once, timeInSeconds from now; a new reminder replaces the old one. */
    public static void setReminder(Context context, Class<?> receiverClass, int timeInSeconds) {
        // Notification channels exist only from Android 8. Creating one that already exists keeps
        // the existing channel, so doing it on every reminder does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by a long keeps large delays from overflowing int, since int milliseconds
        // wrap past about 2,147,483 seconds. For example, 3600 seconds adds 3,600,000 ms to the
        // wall clock.
        long triggerAt = System.currentTimeMillis() + timeInSeconds * 1000L;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, getReminderIntent(context, receiverClass));
    }

    public static void cancelReminder(Context context, Class<?> receiverClass) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getReminderIntent(context, receiverClass);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * The same request code and component always yield the same PendingIntent. That is how a new
     * alarm replaces the old one and how cancel finds it.
     */
    private static PendingIntent getReminderIntent(Context context, Class<?> receiverClass) {
        Intent intent = new Intent(context, receiverClass);
        return PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
