/*
 * Runs Repeater's record-and-play loop against a shadowed AudioRecord. The Microphone shadow
 * reports a 4096-byte minimum buffer and fills each read with its chunk number. A ShadowAudioTrack
 * listener collects the first byte of each buffer written for playback. The test starts the
 * repeater, polls until three different chunks have played, and tracks the largest size of m_in_q
 * meanwhile. It then checks the state codes through pause, restart and stop, and that pausing
 * empties the queue.
 */
package com.obvatec.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RepeaterTest.Microphone.class)
public class RepeaterTest {

    /**
     * The device's microphone: a minimum buffer whole in 16-bit stereo frames (Robolectric's own
     * gives 22050 bytes at 44100 Hz, which AudioRecord refuses), and reads that fill the buffer
     * with the number of the chunk.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Atomic because reads may come from the repeater's own thread rather than the test
         * thread.
         */
        static final AtomicInteger chunks = new AtomicInteger();

        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            // Fixed whatever the rate, channels or format: 4096 bytes is 1024 frames of 4 bytes
            // (16-bit stereo).
            return 4096;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Chunk numbers run 1 to 100 and wrap: the 1st read fills 1, the 100th fills 100, the
            // 101st fills 1 again.
            byte chunk = (byte) (1 + chunks.getAndIncrement() % 100);
            for (int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i++) {
                audioData[i] = chunk;
            }
            // Returning the full size reports every requested byte as read.
            return sizeInBytes;
        }
    }

    @Test
    public void whatTheMicrophoneRecordsIsPlayedBackWithAtMostTwoChunksWaiting() throws Exception {
        // A set counts each chunk once however often it plays. A concurrent set is needed because
        // the listener may run off the test thread while size is read here.
        final Set<Byte> played = new ConcurrentSkipListSet<Byte>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                played.add(audioData[0]);
            }
        });

        Repeater repeater = new Repeater();
        repeater.init();
        repeater.start();
        // The state codes asserted here and below are 1 running, 2 paused and 0 stopped.
        assertEquals(1, repeater.state);
        Collection<byte[]> waiting = ReflectionHelpers.getField(repeater, "m_in_q");
        int most = 0;
        // At most 400 polls of 5 ms (about 2 s), ending as soon as three distinct chunks have
        // played.
        for (int i = 0; i < 400 && played.size() < 3; i++) {
            most = Math.max(most, waiting.size());
            Thread.sleep(5);
        }
        assertTrue(played.size() >= 3);
        // The queue size is only sampled every 5 ms, so this bounds the sizes seen, not every
        // moment.
        assertTrue(most <= 2);

        repeater.pause();
        assertEquals(2, repeater.state);
        assertTrue(waiting.isEmpty());
        repeater.start();
        assertEquals(1, repeater.state);
        repeater.stop();
        assertEquals(0, repeater.state);
    }
}
