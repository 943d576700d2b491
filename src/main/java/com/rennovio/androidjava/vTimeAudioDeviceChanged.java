/*
 * One argument-free notice; the receiver must look up which devices changed.
 */
package com.rennovio.androidjava;

/**
 * Implemented by the game (through a JNI proxy) and handed to vTimeAudioDeviceUtils; called when
 * audio devices are added or removed.
 */
public interface vTimeAudioDeviceChanged {
    void OnAudioDeviceChanged();
}
