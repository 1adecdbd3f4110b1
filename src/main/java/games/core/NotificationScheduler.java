package games.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationScheduler {
    private static final int REMINDER_REQUEST_CODE = 100;

    /** Fires the receiver class once, timeInSeconds from now; a new reminder replaces the old one. */
    public static void setReminder(Context context, Class<?> receiverClass, int timeInSeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerAt = System.currentTimeMillis() + timeInSeconds * 1000L;
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, getReminderIntent(context, receiverClass));
    }

    public static void cancelReminder(Context context, Class<?> receiverClass) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getReminderIntent(context, receiverClass);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent getReminderIntent(Context context, Class<?> receiverClass) {
        Intent intent = new Intent(context, receiverClass);
        return PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
