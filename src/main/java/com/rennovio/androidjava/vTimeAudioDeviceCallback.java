/*
 * Forwards both added and removed device reports from AudioManager to the one
 * vTimeAudioDeviceChanged given at construction, as a single argument-free call, so the listener
 * must look up the current devices itself.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public class vTimeAudioDeviceCallback extends AudioDeviceCallback {
    private vTimeAudioDeviceChanged changed;

    public vTimeAudioDeviceCallback(vTimeAudioDeviceChanged changed) {
        this.changed = changed;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        changed.OnAudioDeviceChanged();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        changed.OnAudioDeviceChanged();
    }
}
