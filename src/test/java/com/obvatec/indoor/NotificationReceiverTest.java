/*
 * Fires a reminder alarm built the way the app builds it, then checks the notification the
 * receiver posts, the activity its tap opens, and that no alarm is left scheduled.
 */
package com.obvatec.indoor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void anAlarmShowsItsReminderWhoseTapOpensIndoorActAndIsCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm as the app sets it: data "Indoor", request code alarmNumber.
        Intent intent = new Intent(context, NotificationReceiver.class).setData(Uri.parse("Indoor"))
                .putExtra("title", "参观提醒").putExtra("content", "讲解即将开始").putExtra("alarmNumber", 3);
        // Request code 3 matches the alarmNumber extra, as the app sets it.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 3, intent, 0);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, alarm);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Sends the broadcast at once instead of waiting the 60 s; idling the looper delivers it.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The reminder is expected under notification id 0.
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("参观提醒", shadowOf(reminder).getContentTitle().toString());
        assertEquals("讲解即将开始", shadowOf(reminder).getContentText().toString());
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(IndoorAct.class.getName(), tap.getComponent().getClassName());
        // The tap intent must also resolve to IndoorAct through the package manager, not just name
        // it.
        assertEquals(IndoorAct.class.getName(), context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // After firing, the test expects the scheduled alarm to be gone.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
