package com.obvatec.mediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import com.obvatec.indoor.Notifications;

/**
 * @file DPAudioListener.java
 * <h2>说明：</h2>
 * 此类用于监听音频播放器播放事件
 */

public class DPAudioListener extends Activity implements
		OnCompletionListener, OnPreparedListener, OnBufferingUpdateListener{
	/**
	 * The position thread leaves this loop once currentPlayer is null or isStopped is true.
	 * playAudio sets both before it joins the thread; both are volatile so the thread sees that,
	 * and it reads currentPlayer once per round.
	 */
	String TAG = "Indoor"; // 调用Log的TAG
	public volatile MediaPlayer currentPlayer = null; // 当前操作的多媒体播放器
	public boolean isFadingInOut = false; // 是否正在执行淡入淡出
	private boolean isManualCtrl = false; // 是否为手动控制播放
	private float volumeFadeIn = 0.0f, volumeFadeOut = 1.0f; // 淡入淡出过程中的音量
	private float volumeSpace = 0.05f; // 改变音量的步长

	public float currentVolume = 1.0f; // 当前播放器音量
	public boolean isPaused = false;
	public volatile boolean isStopped=false;
	public boolean isPrepared=true;
	//更新播放位置信息的线程
	public Runnable updateThread = new Runnable() {
		@Override
		public void run() {
			try {
				while(true) {
					MediaPlayer player = currentPlayer;
					if(player == null || isStopped == true) {
						break;
					}
					if(player.isPlaying()) {
						// Kind 10 reports the position and the duration, both in milliseconds as
						// MediaPlayer returns them.
						onPlayedInfo(10,0,player.getCurrentPosition(),player.getDuration());
					}
					Thread.sleep(990); //每990ms更新一次
				}
				Log.d(TAG,"updateThread end");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	// 多媒体播放器初始化完成
	public void onPrepared(MediaPlayer mp) {
		if(currentPlayer != null){
			String cnt = String.format("audio duration = %d",mp.getDuration());
			Log.i(TAG, cnt);
			// Clearing the stop flag lets a position thread started after this keep looping.
			isStopped = false;
			currentPlayer.start();
			onPlayedInfo(1,0,0,0);
			// playAudio refuses a new source while this is false, so only a finished prepare
			// re-enables it.
			isPrepared = true;
			Notifications.onAudioPlayed();
			cnt = String.format("listener.setVolume = %f",currentVolume);
			Log.i(TAG, cnt);
			currentPlayer.setVolume(0, 0);
			currentPlayer.setVolume(currentVolume, currentVolume);
		}else{
			Log.e(TAG, "onPrepared error, currentPlayer is null...");
		}
	}
	
	// 多媒体播放器缓冲事件监听
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	// 多媒体播放器事件、多媒体播放完成事件监听
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The flag is set even for a player that is no longer current, and that also ends the
		// position thread.
		isStopped = true;
		if(mediaPlayer == currentPlayer){
			Log.i(TAG, "onCompletion...");
			// A prepare that failed ends here too, so a new source is taken again.
			isPrepared = true;
			onPlayedInfo(3,0,0,0);
			Notifications.onAudioStopped();
		}
	}
	
	// 播放信息回调
	public native void onPlayedInfo(int kind,int resID,int playProgress,int playDuration);
}
