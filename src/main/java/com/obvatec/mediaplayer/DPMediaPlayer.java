package com.obvatec.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.obvatec.indoor.Notifications;

import java.io.IOException;

/**
 * @file DPMediaPlayer.java
 * <h2>说明：</h2>
 * 音频播放核心服务类，
 * 要使用本核心服务，需要通过instance()得到服务实例
 */
public class DPMediaPlayer extends Activity {
	DPAudioListener listener = null; // 新播放器对应的监听器
	MediaPlayer currentPlayer = null; // 当前的新音频播放器
	String TAG = "Indoor"; // 调用Log的TAG
	boolean isPlayed = false; // 是否有播放器已被加载
	public Context context = null;
	public float currentVolume = 1.0f; // 当前播放器音量
	public float volumeForMute = 1.0f;
	public int needmute = -1;
	/**
	 * The holder class creates the single instance on first call of instance(). JVM class
	 * initialisation makes that thread-safe.
	 */
	private DPMediaPlayer() {
		listener = new DPAudioListener();
	}

	private static class DPMediaPlayerHolder {
		private static DPMediaPlayer instance = new DPMediaPlayer();
	}

	public static DPMediaPlayer instance() {
		return DPMediaPlayerHolder.instance;
	}

	// 获取Listener
	public DPAudioListener getListener() {
		return listener;
	}

	@SuppressWarnings("deprecation")
	// 播放下一首歌曲，无渐变效果
	public void playAudio(int kind, String url) {
		listener.isPaused = false;
		// isPrepared is cleared just before prepareAsync and set back to true in
		// DPAudioListener.onPrepared or onCompletion, so a new source is refused until the previous
		// prepareAsync has completed or failed; a source that could not be set refuses nothing.
		if (!listener.isPrepared) {
			Log.i(TAG, "player not prepared!!!");
			return;
		}
		// 先停止当前播放器内的音频播放
		if (this.currentPlayer != null) {
			// Both flags make updateThread leave its loop. The join waits up to 1 s so the thread
			// stops querying the player before it is released.
			listener.currentPlayer = null;
			listener.isStopped = true;

			if (playerPositionThd != null) {
				try {
					playerPositionThd.join(1000);
					Log.i(TAG, "playerPositionThd.join finished");
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			playerPositionThd = null;
			currentPlayer.reset();
			currentPlayer.release();
			currentPlayer = null;
		}
		currentPlayer = new MediaPlayer();
		listener.currentPlayer = currentPlayer;

		// 为当前播放器添加监听器
		currentPlayer.setOnBufferingUpdateListener(listener);
		currentPlayer.setOnPreparedListener(listener);
		currentPlayer.setOnCompletionListener(listener);

		currentPlayer.reset();
		currentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			if (kind == 0) {
				this.currentPlayer.setDataSource(url);
			} else {
				// 通过AssetManager读取本地音频文件
				AssetManager assetManager = context.getAssets();
				if (assetManager != null) {
					AssetFileDescriptor fileDescriptor = assetManager.openFd(url);
					if (fileDescriptor != null) {
						currentPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
								fileDescriptor.getLength());
						fileDescriptor.close();
					} else {
						Log.i(TAG, "AssetFileDescriptor is null");
					}
				} else {
					Log.i(TAG, "AssetManager is null");
				}
			}
			// The volume is applied before preparing. onPrepared applies listener.currentVolume
			// again once playback starts.
			setVolume(currentVolume);
			listener.isPrepared = false;
			currentPlayer.prepareAsync(); // 异步初始化音频播放器
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isPlayed = true;
	}

	public void setVolume(float volume) {
		currentVolume = volume;
		if(listener!=null) {
			listener.currentVolume = currentVolume;
		}
		String cnt = String.format("DPMediaPlayer.setVolume = %f",currentVolume);
		Log.i(TAG, cnt);
		if (currentPlayer != null) {
			currentPlayer.setVolume(0, 0);
			currentPlayer.setVolume(currentVolume, currentVolume);
		}
	}

	private Thread playerPositionThd = null; //更新播放位置信息的线程

	// 对当前播放的音频进行控制，底层软件定义的类型为：
	// 1、开始播放（包括从暂停恢复到播放）
	// 2、暂停
	// 3、停止
	// 4、跳转移动
	// 5、跳转到制定位置
	// 6、设置绝对音量
	// 7、静音控制
	public void controlAudioPlay(int kind, int subkind) {
		// 根据控制类型执行不同的操作
		switch (kind) {
		// Resuming from pause starts no new position thread, because isStopped stayed false and
		// the old thread kept looping. The other paths start a fresh one unless the old one is
		// still looping, so one thread reports at a time.
		case 1: // 开始播放（包括从暂停恢复到播放）
			if (isPlayed && currentPlayer != null){
				currentPlayer.start();
				if(listener.isPaused) {
					listener.isPaused = false;
					listener.isStopped = false;
					listener.onPlayedInfo(1,0,0,0);
					Log.d(TAG,"pause resume to play");
				} else {
					if(listener.isStopped) {
						listener.isPaused = false;
						listener.isStopped = false;
						listener.onPlayedInfo(1,0,0,0);
					}
					if (playerPositionThd == null || !playerPositionThd.isAlive()) {
						playerPositionThd = new Thread(listener.updateThread);
						playerPositionThd.start();
					}
				}
				Notifications.onAudioPlayed();
			}
			else {
				Log.d(TAG, "player is not inited!");
			}
			break;
		case 2: // 暂停播放
			if (isPlayed && currentPlayer != null){
				listener.isPaused = true;
				listener.isStopped = false;			
				currentPlayer.pause();
				listener.onPlayedInfo(2,0,0,0);
			}
			break;
		case 3: // 停止播放
			if (isPlayed && currentPlayer != null){
				listener.isPaused = false;
				listener.isStopped = true;
				// Paused at the start rather than stopped, so that a later play command can start
				// it again; a stopped player would first have to be prepared anew.
				currentPlayer.pause();
				currentPlayer.seekTo(0);
				Notifications.onAudioStopped();
			}
			break;
		case 4: // 跳转移动
			if(isPlayed && currentPlayer != null) {
				// subkind is a relative offset in milliseconds. A negative value seeks backwards.
				currentPlayer.seekTo(currentPlayer.getCurrentPosition() + subkind);
			}
			break;
		case 5: // 跳转到制定位置（毫秒为单位）
			if(isPlayed && currentPlayer != null) {
				currentPlayer.seekTo(subkind);
			}
			break;
		case 6: //音量调节（采用绝对值）
			// subkind is a percentage, for example 50 gives 0.5f.
			volumeForMute = subkind/100.0f;
			// While muted, the new level is only remembered in volumeForMute and is applied on
			// unmute; currentVolume stays 0, so a new track starts muted too.
			if(needmute != 1) {
				currentVolume = volumeForMute;
				setVolume(currentVolume);
			}
			break;
		case 7: //静音调节
			//先记住其前一个音量值，然后直接置于0，用于静音
			if(needmute != subkind) {
				needmute = subkind;
				if(needmute == 1) {
					volumeForMute = currentVolume;
					currentVolume = 0;
				} else {
					currentVolume = volumeForMute;
				}
				setVolume(currentVolume);
			}
			break;
		default:
			break;
		}
	}
}
