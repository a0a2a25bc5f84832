/*
 * Drives one MediaPlayer at a time and reports status and position to a single listener. setSource
 * releases any earlier player, creates a new one, starts async preparation and reports
 * AUDIO_LOADING; onPrepared then calls play, which starts playback and restarts a Timer that
 * reports position and duration every 100 ms. puase only pauses and reports; stop and completion
 * also cancel the timer. The timer methods and the timer task lock the same AudioPlayer instance,
 * so a report cannot run while the timer is being replaced. destory stops, drops the listener and
 * releases the player.
 */
package com.obvatec.indoor.audiosearch;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Values passed to onAudioPlayerStatusChanged: LOADING from setSource, PLAYING from play,
     * PAUSED from puase, STOPPED from stop, COMPLETED from onCompletion.
     */
    public static final int AUDIO_LOADING = 0;
    public static final int AUDIO_PLAYING = 1;
    public static final int AUDIO_PAUSED = 2;
    public static final int AUDIO_STOPPED = 3;
    public static final int AUDIO_COMPLETED = 4;

    private String Tag = "AudioPlayer"; // 日志标签

    private MediaPlayer currentPlayer = null; //MediaPlayer播放音乐
    private String currUrl = null;

    private Timer getPosTimer = null;
    private TimerTask getPosTask = null;

    private AudioPlayerListener playerListener = null;

    // 构造函数
    public AudioPlayer(AudioPlayerListener listener) {
        playerListener = listener;
    }

    // 设置通知
    public void setListener(AudioPlayerListener listener) {
        playerListener = listener;
    }

    // 移除通知
    public void removeListener() {
        playerListener = null;
    }

    /**
     * Cancels the timer and its task and drops both, so calling it again does nothing more. It
     * waits for a report that is running, and a report that starts after it does nothing, so the
     * player can be released once this returns.
     */
    public synchronized void cancelTimer() {
        if (getPosTimer != null) {
            getPosTimer.cancel();
        }
        if (getPosTask != null) {
            getPosTask.cancel();
        }
        getPosTimer = null;
        getPosTask = null;
    }

    /**
     * Cancels any running timer, then schedules a new task whose first report is immediate. The
     * task checks that getPosTask is still itself, so a task that has been replaced skips its
     * report.
     */
    public synchronized void resetTimer() {
        cancelTimer();

        getPosTimer = new Timer();
        getPosTask = new TimerTask() {

            @Override
            public void run() {
                synchronized (AudioPlayer.this) {
                    if (playerListener != null && getPosTask == this) {
                        playerListener.onAudioPlayerPosChanged(
                                currentPlayer.getCurrentPosition(),
                                currentPlayer.getDuration());
                    }
                }
            }
        };
        getPosTimer.schedule(getPosTask, 0, 100);// 每隔100毫秒取一次进度
    }

    // 开始播放
    public void play() {
        if (currentPlayer != null) {
            currentPlayer.start();
        }
        if (playerListener != null) {
            playerListener.onAudioPlayerStatusChanged(AUDIO_PLAYING);
        }
        // Position reports restart on every play, including a resume after puase; puase leaves the
        // timer running, so reports continue while paused.
        resetTimer();
    }

    // 暂停播放
    public void puase() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        }

        if (playerListener != null) {
            playerListener.onAudioPlayerStatusChanged(AUDIO_PAUSED);
        }
    }

    public void stop() {
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
        if (playerListener != null) {
            playerListener.onAudioPlayerStatusChanged(AUDIO_STOPPED);
        }

        cancelTimer();

    }

    public void seek(int pos) {
        if (currentPlayer != null) {
            currentPlayer.seekTo(pos);
        }
    }

    /**
     * stop cancels the timer before release, so no further report reads the released player.
     */
    public void destory() {
        stop();
        removeListener();
        if (currentPlayer != null) {
            currentPlayer.release();
        }
        currentPlayer = null;
    }

    public void setSource(String url) {
        Log.i("wwww",url);
        currUrl = url;
        if (currentPlayer != null) {
            // stop reports AUDIO_STOPPED and cancels the timer before the old player is released.
            stop();
            currentPlayer.release();
            currentPlayer = null;
        }
        try {
            currentPlayer = new MediaPlayer();
            currentPlayer.setOnBufferingUpdateListener(this);
            currentPlayer.setOnPreparedListener(this);
            currentPlayer.setOnCompletionListener(this);
            currentPlayer.reset();
            currentPlayer.setDataSource(currUrl);
            currentPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reported after the try block whether or not setup threw, because each catch only prints
        // the stack trace.
        if (playerListener != null) {
            playerListener.onAudioPlayerStatusChanged(AUDIO_LOADING);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int pos) {
        Log.i(Tag, "onBufferingUpdate, pos: " + pos);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(Tag, "onPrepared");
        // Playback begins as soon as preparation finishes, so callers need only setSource to start
        // a track.
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(Tag, "onCompletion");
        cancelTimer();

        if (playerListener != null) {
            playerListener.onAudioPlayerStatusChanged(AUDIO_COMPLETED);
        }

    }

    /**
     * status is one of the AUDIO_ constants; pos and totalLen come from MediaPlayer
     * getCurrentPosition and getDuration, in milliseconds.
     */
    public interface AudioPlayerListener {
        public void onAudioPlayerStatusChanged(int status);

        public void onAudioPlayerPosChanged(int pos, int totalLen);
    }
}
