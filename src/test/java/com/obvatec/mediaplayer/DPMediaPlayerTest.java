/*
 * Robolectric tests for the audio player driven by the native core: playAudio starts a track and
 * controlAudioPlay sends numbered commands, while progress goes back to the core as recorded
 * onPlayedInfo calls. Each test starts the app, takes DPMediaPlayer.instance() and registers two
 * 60-second URLs with ShadowMediaPlayer, one prepared at once and one after 500 ms, so preparation
 * timing follows main-looper idling. current() reads the MediaPlayer the listener holds, which
 * changes with a new track. The tests cover play, pause, resume, seek, volume and mute, stop and
 * replay, an asset, a failing source, overlapping requests and completion.
 */
package com.obvatec.mediaplayer;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.obvatec.TestApp;
import com.obvatec.indoor.IndoorAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DPMediaPlayerTest {

    private static final String FIRST = "http://guide.example.com/audio/1.mp3";
    private static final String SECOND = "http://guide.example.com/audio/2.mp3";
    private IndoorAct act;
    private DPMediaPlayer player;

    @Before
    public void start() {
        act = TestApp.start();
        player = DPMediaPlayer.instance();
        // MediaInfo takes the duration, then the preparation delay, in ms: FIRST lasts 60 s and is
        // prepared at once, SECOND lasts 60 s and is prepared after 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(60000, 500));
    }

    private MediaPlayer current() {
        // Read on every call rather than cached, since a new track can bring a new player.
        return player.getListener().currentPlayer;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aUrlIsPreparedPlayedAndReportedWithItsNotification() {
        // The first argument is 0 with URLs in these tests and 1 with an asset name below.
        player.playAudio(0, FIRST);
        idle();
        assertTrue(current().isPlaying());
        // One report starting with 1 once playback begins, and a notification with id 1.
        assertEquals("[DPAudioListener.onPlayedInfo(1, 0, 0, 0)]", TestApp.coreCalls("DPAudioListener.onPlayedInfo").toString());
        assertNotNull(shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void theCoresControlsPauseResumeSeekAndSetTheVolume() {
        player.playAudio(0, FIRST);
        idle();
        // Command 2 pauses and command 1 resumes; each change is reported, which with the start
        // report gives three.
        player.controlAudioPlay(2, 0);
        assertFalse(current().isPlaying());
        player.controlAudioPlay(1, 0);
        assertTrue(current().isPlaying());
        assertEquals(3, TestApp.coreCalls("DPAudioListener.onPlayedInfo").size());

        // Command 5 seeks to an absolute 20000 ms; command 4 then moves by -5000 from there,
        // landing at 15000.
        player.controlAudioPlay(5, 20000);
        idle();
        assertEquals(20000, current().getCurrentPosition());
        player.controlAudioPlay(4, -5000);
        idle();
        assertEquals(15000, current().getCurrentPosition());

        // Command 6 sets the volume in percent, so 50 gives 0.5; command 7 with 1 mutes and with 0
        // unmutes. A volume of 80 set while muted stays at 0 until unmute applies it as 0.8.
        player.controlAudioPlay(6, 50);
        assertEquals(0.5f, shadowOf(current()).getLeftVolume(), 0f);
        player.controlAudioPlay(7, 1);
        assertEquals(0f, shadowOf(current()).getLeftVolume(), 0f);
        player.controlAudioPlay(6, 80);
        assertEquals(0f, shadowOf(current()).getLeftVolume(), 0f);
        player.controlAudioPlay(7, 0);
        assertEquals(0.8f, shadowOf(current()).getRightVolume(), 0f);
        // Command 3 stops the track.
        player.controlAudioPlay(3, 0);
    }

    @Test
    public void aVolumeSetWhileMutedKeepsTheNextTrackMuted() {
        player.playAudio(0, FIRST);
        idle();
        player.controlAudioPlay(7, 1);
        // The volume is changed while muted, then a track with a 500 ms preparation delay is
        // started.
        player.controlAudioPlay(6, 80);
        player.playAudio(0, SECOND);
        // 500 ms lets SECOND finish preparing and start; the mute must carry over to its player.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(current().isPlaying());
        assertEquals(0f, shadowOf(current()).getLeftVolume(), 0f);
        player.controlAudioPlay(7, 0);
        assertEquals(0.8f, shadowOf(current()).getLeftVolume(), 0f);
    }

    @Test
    public void playAfterStopStartsTheTrackAgainWithOnePositionThread() {
        player.playAudio(0, FIRST);
        idle();
        // As on a device: a call the player's state does not allow puts it in its error state.
        shadowOf(current()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The first resume arrives while the track is already playing.
        player.controlAudioPlay(1, 0);
        Thread reporting = ReflectionHelpers.getField(player, "playerPositionThd");
        // A second resume must not replace the position-reporting thread; the check compares
        // object identity.
        player.controlAudioPlay(1, 0);
        assertTrue(reporting == ReflectionHelpers.getField(player, "playerPositionThd"));

        // Seek, stop, then play: the track must start again from 0, not from the 20000 ms seek.
        player.controlAudioPlay(5, 20000);
        player.controlAudioPlay(3, 0);
        player.controlAudioPlay(1, 0);
        idle();
        assertTrue(current().isPlaying());
        assertEquals(0, current().getCurrentPosition());
        player.controlAudioPlay(3, 0);
    }

    @Test
    public void anAssetIsPlayedToItsEnd() {
        // The asset's descriptor differs on each open, so its media info is given for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // With 1 and an asset name, one second covers preparation and the 500 ms track, so the
        // report starting with 3 follows the start report.
        player.playAudio(1, "guide.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("[DPAudioListener.onPlayedInfo(1, 0, 0, 0), DPAudioListener.onPlayedInfo(3, 0, 0, 0)]",
                TestApp.coreCalls("DPAudioListener.onPlayedInfo").toString());
    }

    @Test
    public void aSourceThatCannotBeSetDoesNotBlockTheNextOne() {
        // No media info is registered for this URL, so setting it as the source fails; FIRST must
        // still be prepared and played after it.
        player.playAudio(0, "http://guide.example.com/audio/missing.mp3");
        player.playAudio(0, FIRST);
        idle();
        assertTrue(current().isPlaying());
    }

    @Test
    public void aSecondUrlIsRefusedUntilTheFirstIsPrepared() {
        player.playAudio(0, SECOND);
        MediaPlayer preparing = current();
        // A request made while SECOND is still preparing is refused, and the player object is
        // unchanged.
        player.playAudio(0, FIRST);
        assertTrue(preparing == current());

        // Once SECOND is prepared, the same request is accepted and a new player takes its place.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        player.playAudio(0, FIRST);
        assertTrue(preparing != current());
    }

    @Test
    public void completionIsReportedAndClearsTheNotification() {
        player.playAudio(0, FIRST);
        // 61 s runs past FIRST's 60 s duration, so the second report must be the one starting with
        // 3, and no notification may remain.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals("DPAudioListener.onPlayedInfo(3, 0, 0, 0)", TestApp.coreCalls("DPAudioListener.onPlayedInfo").get(1));
        assertTrue(shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
