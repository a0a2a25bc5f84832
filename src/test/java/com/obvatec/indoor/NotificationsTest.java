/*
 * Drives the playback notification through the DPMediaPlayer singleton and the notification's
 * pause/resume button. The button is found as the broadcast PendingIntent that Notifications
 * registered, and the button text is read by inflating the notification's RemoteViews.
 */
package com.obvatec.indoor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obvatec.TestApp;
import com.obvatec.mediaplayer.DPMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String URL = "http://guide.example.com/audio/0101.mp3";

    private static String buttonText(Context context, Notification notification) {
        // The id name is used exactly as the layout spells it.
        int id = context.getResources().getIdentifier("paly_pause_txt", "id", context.getPackageName());
        // Applying contentView inflates a real view tree, so the text shown to the user can be
        // read.
        return ((TextView) notification.contentView.apply(context, null).findViewById(id)).getText().toString();
    }

    @Test
    public void playbackShowsTheNotificationWhoseButtonPausesAndResumes() throws Exception {
        IndoorAct act = TestApp.start();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
        // Registers the URL with a 60 s duration and no preparation delay, so ShadowMediaPlayer
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        DPMediaPlayer.instance().playAudio(0, URL);
        shadowOf(Looper.getMainLooper()).idle();
        // While playing, the button reads "pause playback" in the notification with id 1.
        assertEquals("暂停播放", buttonText(act, notifications.getNotification(1)));

        PendingIntent button = PendingIntent.getBroadcast(act, Notifications.NOTIFICATION_PAUSE_ID,
                new Intent(Notifications.ACTION_NOTIFICATION), PendingIntent.FLAG_NO_CREATE);
        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        // One tap pauses, and the text switches to "resume playback"; the next tap reverses both.
        assertFalse(DPMediaPlayer.instance().getListener().currentPlayer.isPlaying());
        assertEquals("恢复播放", buttonText(act, notifications.getNotification(1)));

        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DPMediaPlayer.instance().getListener().currentPlayer.isPlaying());
        assertEquals("暂停播放", buttonText(act, notifications.getNotification(1)));

        Notifications.onAudioStopped();
        // Stopping removes every notification, not only the playback one.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void afterAPauseFromTheButtonAndAStopTheNextTrackIsPausedByTheFirstTap() throws Exception {
        IndoorAct act = TestApp.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        DPMediaPlayer.instance().playAudio(0, URL);
        shadowOf(Looper.getMainLooper()).idle();
        PendingIntent button = PendingIntent.getBroadcast(act, Notifications.NOTIFICATION_PAUSE_ID,
                new Intent(Notifications.ACTION_NOTIFICATION), PendingIntent.FLAG_NO_CREATE);
        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        // After a button pause, this call and a new playAudio must leave the new track playing.
        DPMediaPlayer.instance().controlAudioPlay(3, 0);
        DPMediaPlayer.instance().playAudio(0, URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DPMediaPlayer.instance().getListener().currentPlayer.isPlaying());

        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The first tap on the new track must pause it, not resume.
        assertFalse(DPMediaPlayer.instance().getListener().currentPlayer.isPlaying());
    }
}
