/*
 * Runs the library as a game would. It gives Robolectric's AudioManager two input devices and a
 * sine-wave recording source, and builds vTimeAudioDeviceUtils with a change listener that prints.
 * It checks the recording permission before and after granting it, then picks an attached
 * microphone and records while polling for one second. Robolectric's log stream is sent to
 * standard output too, so the run reads as a single transcript.
 */
package com.rennovio.androidjava;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The example: plays a game's part with the library on Robolectric, the Android host. Its phone is
 * made of stand-ins: a built-in and a USB microphone from vTimeStandInDevice, and a
 * ShadowAudioRecord source giving a 440 Hz sine wave in reads of 400 samples.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void Run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setInputDevices(Arrays.asList(
                vTimeStandInDevice.Make("Built-in Mic", AudioDeviceInfo.TYPE_BUILTIN_MIC, true),
                vTimeStandInDevice.Make("USB Mic", AudioDeviceInfo.TYPE_USB_DEVICE, true)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The counter lives across reads, so each read carries on the wave where the last one
            // stopped, with no jump at the seam.
            int sample = 0;

            @Override
            public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                int amount = Math.min(sizeInFloats, 400);
                for (int i = 0; i < amount; i++) {
                    // Amplitude 0.5 gives an RMS of 0.5/√2, about 0.354. The first 960-sample
                    // buffer spans 960 × 440 / 48000 = 8.8 cycles, so the printed level lands
                    // close to that value rather than exactly on it.
                    audioData[offsetInFloats + i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * sample++ / 48000.0));
                }
                return amount;
            }
        });

        vTimeAudioDeviceUtils utils = new vTimeAudioDeviceUtils(app, () -> System.out.println("Game: the audio devices changed"));
        // Runs work posted to the main looper, so the listener's lines for the devices reported at
        // registration are printed here, before the permission checks.
        ShadowLooper.idleMainLooper();
        System.out.println("Game: HasRecordingPermission " + utils.HasRecordingPermission());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.out.println("Game: HasRecordingPermission " + utils.HasRecordingPermission());

        AudioDeviceInfo attached = null;
        for (AudioDeviceInfo microphone : utils.GetAttachedAndBuiltInMicrophones(true)) {
            System.out.println("Game: microphone " + microphone.getProductName() + ", type " + microphone.getType());
            // The list puts the built-in microphone first, so skipping that type picks USB Mic,
            // the first attached one.
            if (attached == null && microphone.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                attached = microphone;
            }
        }

        // A buffer of 960 takes three reads (400, 400, 160): 150 polls give 50 buffers, one second at 48000 Hz.
        vTimeAudioRecord recorder = new vTimeAudioRecord();
        recorder.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 960, attached);
        int buffers = 0;
        double level = 0;
        for (int poll = 0; poll < 150; poll++) {
            if (recorder.HasAudioData()) {
                float[] data = recorder.GetAudioData();
                // The post-increment counts every buffer but measures only the first.
                if (buffers++ == 0) {
                    for (float value : data) {
                        level += value * value;
                    }
                    level = Math.sqrt(level / data.length);
                }
            }
        }
        recorder.StopRecording();
        System.out.println("Game: recorded " + buffers + " buffers from " + attached.getProductName()
                + ", level (RMS) of the first " + String.format("%.3f", level));
    }
}
