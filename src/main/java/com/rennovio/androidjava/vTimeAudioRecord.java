/*
 * Records mono 32-bit float PCM through AudioRecord and hands it out in fixed-size chunks.
 * StartRecording creates and starts the recorder and an empty queue. Callers then poll
 * HasAudioData, which performs one non-blocking read into a partial chunk and queues the chunk
 * once it is full. GetAudioData takes the oldest full chunk. StopRecording stops and releases the
 * recorder and drops the queue, so the polling methods need a new StartRecording before they are
 * used again.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.LinkedList;

public class vTimeAudioRecord {

    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_FLOAT;

    LinkedList<float[]> bufferQueue;

    private AudioRecord recorder = null;

    int preferredReadSize = 0;
    /**
     * Size in bytes of one ENCODING_PCM_FLOAT sample, used to size the recorder's internal buffer.
     */
    int BytesPerElement = 4;
    /**
     * The chunk being filled by non-blocking reads. currentBufferIndex counts the floats already
     * written into it.
     */
    float[] currentReadBuffer = null;
    int currentBufferIndex = 0;

    public void StartRecording(int audioSource, int sampleRate, int readSize) {
        this.preferredReadSize = readSize;
        // Unrecognised source values fall back to DEFAULT before the recorder is built.
        audioSource = validateAudioSource(audioSource);
        Log.d("vTime", "Using Audio Source: " + audioSource);
        // The buffer size in bytes is sampleRate * 4, which is one second of mono float audio. At
        // 48000 Hz that is 192000 bytes.
        recorder = new AudioRecord(audioSource, sampleRate,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, sampleRate * this.BytesPerElement);
        recorder.startRecording();
        bufferQueue = new LinkedList<float[]>();
        currentReadBuffer = null;
    }

    public void StartRecording(int audioSource, int sampleRate, int readSize, AudioDeviceInfo myPreferredDevice) {
        this.preferredReadSize = readSize;
        audioSource = validateAudioSource(audioSource);

        Log.d("vTime", "Using Audio Source: " + audioSource);
        Log.d("vTime", "Recording with Sample Rate " + sampleRate + " & Encoding " + RECORDER_AUDIO_ENCODING);
        recorder = new AudioRecord(audioSource, sampleRate,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, sampleRate * this.BytesPerElement);
        // If the preferred device is rejected, recording still starts on the system-chosen input.
        if(myPreferredDevice != null) {
            Log.d("vTime", "Setting Preferred Device " + myPreferredDevice.getProductName().toString());
            boolean success = recorder.setPreferredDevice(myPreferredDevice);
            if(success) {
                Log.d("vTime", "Successfully set preferred device.");
            } else {
                Log.d("vTime", "Could not set preferred device. Will use first available input.");
            }
        }

        recorder.startRecording();

        bufferQueue = new LinkedList<float[]>();
        currentReadBuffer = new float[this.preferredReadSize];
        currentBufferIndex = 0;
    }

    /**
     * Reads only the space left in the current chunk. With preferredReadSize 256, a read returning
     * 100 moves the index to 100, and the next read asks for 156. When it gets all 156, the chunk
     * is queued and a fresh one is allocated on the next call. Negative error codes are clamped to
     * zero so the index never moves backward.
     */
    private void UpdateAudio() {
        if(currentReadBuffer == null) {
            currentReadBuffer = new float[preferredReadSize];
            currentBufferIndex = 0;
        }

        int recordSize = this.preferredReadSize - currentBufferIndex;
        int amtRead = recorder.read(currentReadBuffer, currentBufferIndex, recordSize, AudioRecord.READ_NON_BLOCKING);
        currentBufferIndex += Math.max(amtRead, 0);

        if(amtRead == recordSize) {
            bufferQueue.add(currentReadBuffer);
            currentReadBuffer = null;
        }
    }

    public float[] GetAudioData() {
        // Returns null when no full chunk is queued.
        return bufferQueue.poll();
    }

    public boolean HasAudioData() {
        UpdateAudio();
        return !bufferQueue.isEmpty();
    }

    public void StopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            bufferQueue = null;
        }
    }

    /**
     * Passes the listed MediaRecorder sources through unchanged and maps every other value to
     * DEFAULT.
     */
    private int validateAudioSource(int audioSource) {
        switch (audioSource) {
            case MediaRecorder.AudioSource.DEFAULT:
            case MediaRecorder.AudioSource.MIC:
            case MediaRecorder.AudioSource.VOICE_UPLINK:
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
            case MediaRecorder.AudioSource.VOICE_CALL:
            case MediaRecorder.AudioSource.CAMCORDER:
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
            case MediaRecorder.AudioSource.UNPROCESSED:
            case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                return audioSource;
            default:
                break;
        }
        return MediaRecorder.AudioSource.DEFAULT;
    }
}
