/*
 * Loops microphone audio back out on the music stream: 44.1 kHz stereo 16-bit PCM is read on one
 * thread and written to an AudioTrack on another. The two threads share a deque holding at most
 * two captured buffers, plus a volatile flag that keeps both loops running. init must run before
 * start, because the threads use the recorder, track and deque it creates. stop and pause both end
 * the threads and clear the queue, differing only in the state they leave (0 or 2), while start
 * sets 1.
 */
package com.obvatec.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedDeque;

public class Repeater {

	private final static String TAG = "Repeater";

	/**
	 * Cleared by stopCore; volatile so both worker loops see the change and exit.
	 */
	private volatile boolean flag = true;
	private ConcurrentLinkedDeque<byte[]> m_in_q;
	private byte[] m_in_bytes, m_out_bytes;
	private Thread record, play;
	private AudioRecord m_in_rec;
	private AudioTrack m_out_trk;

	private boolean isInited = false;
	/**
	 * 0 stopped, 1 running, 2 paused; start returns early only when it is 1.
	 */
	public int state = 0;

	protected int m_in_buf_size, m_out_buf_size;

	public void init() {

		// Repeat calls return here, so the recorder and track are created once and reused across
		// start and stop cycles.
		if( isInited ) return;
		Log.i(TAG, "init calling ...");

		// recorder init settings--------
		int SampleRateInHz = 44100;
		// Each buffer is the platform minimum for this format, so every read or write moves one
		// minimum-sized block.
		m_in_buf_size = AudioRecord.getMinBufferSize(SampleRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
		m_in_bytes = new byte[m_in_buf_size];
		m_in_q = new ConcurrentLinkedDeque<byte[]>();

		// player init settings------
		m_out_buf_size = AudioTrack.getMinBufferSize(SampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size, AudioTrack.MODE_STREAM);
		m_out_bytes = new byte[m_out_buf_size];

		isInited = true;
		Log.i(TAG, "init called");
	}

	public void start() {

		if( state == 1 ) return;
		Log.i(TAG, "start calling ...");

		// Must be set back to true before the threads start, or loops left false by an earlier
		// stop would exit at once.
		flag = true;
		record = new Thread(new recordSound());
		play = new Thread(new playRecord());
		record.start();
		play.start();
		state = 1;
		Log.i(TAG, "start called");
	}



	// call functions-------------------------------
	public void stop() {
		Log.i(TAG, "stop calling ...");
		stopCore(0);
		Log.i(TAG, "stop called");
	}

	public void pause() {
		Log.i(TAG, "pause calling ...");
		stopCore(2);
		Log.i(TAG, "pause called");
	}

	public void stopCore(int _state) {
		flag = false;
		try {
			// Each join waits up to one second, and the recorder or track is stopped only after
			// its thread's join.
			record.join(1000);
			record = null;
			m_in_rec.stop();

			play.join(1000);
			play = null;
			m_out_trk.stop();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Dropping queued audio keeps a later start from replaying old sound.
		m_in_q.clear();
		state = _state;
	}

	class recordSound implements Runnable {
		@Override
		public void run() {
			Log.i(TAG, "........ recordSound runing ......");
			m_in_rec.startRecording();

			byte[] bytes_pkg;
			while (flag) {
				m_in_rec.read(m_in_bytes, 0, m_in_buf_size);
				// m_in_bytes is reused by every read, so each queued packet must be a separate
				// copy.
				bytes_pkg = m_in_bytes.clone();
				// Removing the oldest packet once two are queued keeps the delay to about two
				// buffers.
				if( m_in_q.size() >= 2 )
					m_in_q.removeFirst();
				m_in_q.add(bytes_pkg);
			}
			Log.i(TAG, "........ recordSound run end ......");
		}
	}

	class playRecord implements Runnable {
		@Override
		public void run() {
			Log.i(TAG, "........ playRecord runing ......");
			m_out_trk.play();
			byte[] bytes_pkg;

			while (flag) {
				if (!m_in_q.isEmpty()) {
					try {
						// getFirst reads the head without removing it, so the same packet is
						// written again until the recorder pushes it out of the queue.
						m_out_bytes = m_in_q.getFirst();
						bytes_pkg = m_out_bytes.clone();
						m_out_trk.write(bytes_pkg, 0, bytes_pkg.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			Log.i(TAG, "........ playRecord run end ......");
		}
	}
}
