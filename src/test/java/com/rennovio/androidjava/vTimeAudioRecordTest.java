/*
 * Drives vTimeAudioRecord on Robolectric's ShadowAudioRecord with a scripted source. A queue sets
 * how many samples each read returns, and samples count up 0, 1, 2 and so on, so a buffer's
 * content shows the order and any gaps of its reads. The provider keeps the last AudioRecord made,
 * so tests can check its source, preferred device and state.
 */
package com.rennovio.androidjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayDeque;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class vTimeAudioRecordTest {
    private final ArrayDeque<Integer> readSizes = new ArrayDeque<>();
    private AudioRecord record;
    /**
     * A float counts exactly far past the 960 samples used, so the zero-tolerance compare holds.
     */
    private float nextSample = 0;

    @Before
    public void setUp() {
        // Each read gives the next size queued (all that is asked once the queue is empty), as
        // the samples 0, 1, 2, ...
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                    Integer next = readSizes.poll();
                    // An error code is negative, so min keeps it: the loop writes nothing and the
                    // code is returned as the read's result.
                    int amount = next == null ? sizeInFloats : Math.min(next, sizeInFloats);
                    for (int i = 0; i < amount; i++) {
                        audioData[offsetInFloats + i] = nextSample++;
                    }
                    return amount;
                }
            };
        });
    }

    @Test
    public void partialReadsFillOneBufferInOrder() {
        vTimeAudioRecord recorder = new vTimeAudioRecord();
        recorder.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 960);
        // A read that fails, as when the device is lost, adds nothing to the buffer.
        readSizes.addAll(Arrays.asList(400, AudioRecord.ERROR_DEAD_OBJECT, 400, 160));
        // Nothing has been read yet, so there is no buffer.
        assertNull(recorder.GetAudioData());
        // One read per poll: 400, the error, then 400 leave the buffer short, and the 160 read
        // completes the 960.
        assertFalse(recorder.HasAudioData());
        assertFalse(recorder.HasAudioData());
        assertFalse(recorder.HasAudioData());
        assertTrue(recorder.HasAudioData());
        float[] expected = new float[960];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = i;
        }
        // The buffer holds 0 to 959 with no gap, so the failed read neither wrote nor skipped a
        // sample.
        assertArrayEquals(expected, recorder.GetAudioData(), 0f);
        // A filled buffer is handed out only once.
        assertNull(recorder.GetAudioData());
        recorder.StopRecording();
    }

    @Test
    public void recordsFromTheChosenDevice() {
        AudioDeviceInfo usbMic = vTimeStandInDevice.Make("USB Mic", AudioDeviceInfo.TYPE_USB_DEVICE, true);
        vTimeAudioRecord recorder = new vTimeAudioRecord();
        recorder.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 480, usbMic);
        // With the queue empty, the first read fills all 480 samples, so one poll is enough.
        assertTrue(recorder.HasAudioData());
        assertSame(usbMic, record.getPreferredDevice());
        assertEquals(480, recorder.GetAudioData().length);
        recorder.StopRecording();
    }

    @Test
    public void unknownSourceFallsBackToDefault() {
        vTimeAudioRecord recorder = new vTimeAudioRecord();
        // 12345 is not a source the recorder accepts; the test expects it to open with DEFAULT
        // instead.
        recorder.StartRecording(12345, 48000, 960);
        assertTrue(recorder.HasAudioData());
        assertEquals(MediaRecorder.AudioSource.DEFAULT, record.getAudioSource());
    }

    @Test
    public void stopReleasesTheRecorderAndDropsUntakenBuffers() {
        vTimeAudioRecord recorder = new vTimeAudioRecord();
        recorder.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 960);
        assertTrue(recorder.HasAudioData());
        recorder.StopRecording();
        // Stopping is expected to release the AudioRecord, leaving it uninitialised.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        recorder.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 960);
        // The buffer filled before stopping does not carry into the new recording.
        assertNull(recorder.GetAudioData());
    }
}
