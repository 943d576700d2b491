/*
 * Wraps AudioManager to find, classify and select audio devices and to switch Bluetooth SCO
 * routing. The constructor registers a device callback and an SCO state receiver. The query
 * methods read input and output device lists through GetAudioDevices, which fetches each list once
 * and keeps it until ClearDeviceInfoCache resets both. Static matchers compare device types
 * against fixed type tables, or product names against a string, and the public checks combine
 * them. The three microphone list builders log every returned device at debug level before
 * returning it.
 */
package com.rennovio.androidjava;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class vTimeAudioDeviceUtils {
    private AudioManager audioManager;
    private Context context;
    /**
     * Cached results of getDevices for outputs and inputs. Null means the list has not been
     * fetched yet or was cleared, and GetAudioDevices refills it on next use.
     */
    private AudioDeviceInfo[] outputDeviceInfoCache;
    private AudioDeviceInfo[] inputDeviceInfoCache;
    /**
     * Output types that HasHeadphones treats as a headphone-like device, covering Bluetooth, USB
     * and wired connections.
     */
    private static int[] ACCEPTED_AS_HEADPHONES =
            new int[] { AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_USB_ACCESSORY,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET };

    private static int[] ACCEPTED_AS_BLUETOOTH =
            new int[] { AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO };

    /**
     * Input types counted as attached microphones. TYPE_BUILTIN_MIC is absent, which is how the
     * comparator in GetAttachedAndBuiltInMicrophones tells built-in devices from attached ones.
     */
    private static int[] ACCEPTED_AS_MICROPHONE =
            new int[] { AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_USB_ACCESSORY,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO};

    /**
     * The input types that IsUSB accepts.
     */
    private static int[] USB_DEVICE_TYPES =
            new int[] { AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_USB_ACCESSORY,
                        AudioDeviceInfo.TYPE_USB_DEVICE };

    /**
     * The Handler is created without a Looper argument, so it binds to the calling thread's Looper
     * and device callbacks arrive on that thread. The context is kept for the later permission
     * check.
     */
    public vTimeAudioDeviceUtils(Context context, vTimeAudioDeviceChanged changed) {
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioDeviceCallback(new vTimeAudioDeviceCallback(changed), new Handler());
        this.context = context;
        this.context.registerReceiver(new vTimeBluetoothSCOReceiver(), new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public boolean HasRecordingPermission() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Call this after devices change so the next query fetches fresh lists. Until then, every
     * cached query returns the old snapshot.
     */
    public void ClearDeviceInfoCache() {
        this.outputDeviceInfoCache = null;
        this.inputDeviceInfoCache = null;
    }

    /**
     * Turns the speakerphone off before enabling SCO so audio is not sent to the loudspeaker, then
     * starts the SCO link. The link comes up asynchronously, and its state is broadcast with
     * ACTION_SCO_AUDIO_STATE_UPDATED.
     */
    public void StartBluetooth() {
        this.audioManager.setSpeakerphoneOn(false);
        this.audioManager.setBluetoothScoOn(true);
        this.audioManager.startBluetoothSco();
    }

    /**
     * Undoes StartBluetooth in reverse order, leaving the speakerphone off.
     */
    public void StopBluetooth() {
        this.audioManager.stopBluetoothSco();
        this.audioManager.setBluetoothScoOn(false);
        this.audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Serves GET_DEVICES_INPUTS and GET_DEVICES_OUTPUTS from their caches, fetching on first use.
     * Any other class, such as GET_DEVICES_ALL, matches no case and returns null.
     */
    private AudioDeviceInfo[] GetAudioDevices(int deviceClass) {
        AudioDeviceInfo[] deviceInfo = null;
        switch (deviceClass) {
            case AudioManager.GET_DEVICES_INPUTS:
                if (this.inputDeviceInfoCache == null) {
                    this.inputDeviceInfoCache = audioManager.getDevices(deviceClass);
                }
                deviceInfo = this.inputDeviceInfoCache;
                break;
            case AudioManager.GET_DEVICES_OUTPUTS:
                if (this.outputDeviceInfoCache == null) {
                    this.outputDeviceInfoCache = audioManager.getDevices(deviceClass);
                }
                deviceInfo = this.outputDeviceInfoCache;
                break;
        }
        return deviceInfo;
    }

    /**
     * Returns the first cached device of the class whose product name equals deviceName and whose
     * type equals deviceType, or null. A name match with a different type is skipped and the
     * search goes on.
     */
    public AudioDeviceInfo GetAudioDevice(int deviceClass, String deviceName, int deviceType) {
        return vTimeAudioDeviceUtils.FirstWithNameAndType(GetAudioDevices(deviceClass), deviceName, deviceType);
    }

    /**
     * Logs, for each device, its product name and type, followed by its supported channel counts,
     * encodings, sample rates, channel index masks and channel masks.
     */
    private void printDevices(AudioDeviceInfo[] deviceInfos) {
        Log.d("vTime", "Device Info:");
        for(int i = 0; i < deviceInfos.length; i++) {
            Log.d("vTime", deviceInfos[i].getProductName().toString() + ", Type: " + deviceInfos[i].getType());
            Log.d("vTime", "Channels");
            printArray(deviceInfos[i].getChannelCounts());
            Log.d("vTime", "Encodings");
            printArray(deviceInfos[i].getEncodings());
            Log.d("vTime", "Sample Rates");
            printArray(deviceInfos[i].getSampleRates());
            Log.d("vTime", "Channel Index Masks");
            printArray(deviceInfos[i].getChannelIndexMasks());
            Log.d("vTime", "Channel Masks");
            printArray(deviceInfos[i].getChannelMasks());
        }
    }

    private void printArray(int[] array) {
        for(int i = 0; i < array.length; i++) {
            Log.d("vTime", i + ": " + array[i]);
        }
    }

    public boolean HasHeadphones() {
        return HasAnyValidType(GetAudioDevices(AudioManager.GET_DEVICES_OUTPUTS), ACCEPTED_AS_HEADPHONES);
    }

    /**
     * Returns true as soon as any device's type appears in validTypes. An empty device array gives
     * false.
     */
    private static boolean HasAnyValidType(AudioDeviceInfo[] deviceInfos, int[] validTypes) {
        for(int i = 0; i < deviceInfos.length; i++) {
            for(int j = 0; j < validTypes.length;j++) {
                if(deviceInfos[i].getType() == validTypes[j]) return true;
            }
        }
        return false;
    }

    /**
     * Device order takes priority because the outer loop walks devices. With devices [SCO, A2DP]
     * and types [A2DP, SCO], the SCO device is returned. Both loops stop once retval is set.
     */
    private static AudioDeviceInfo FirstWithType(AudioDeviceInfo[] deviceInfos, int[] validTypes) {
        AudioDeviceInfo retval = null;
        for(int i = 0; retval == null && i < deviceInfos.length; i++) {
            for(int j = 0; retval == null && j < validTypes.length; j++) {
                if(deviceInfos[i].getType() == validTypes[j]) {
                    retval = deviceInfos[i];
                }
            }
        }
        return retval;
    }

    /**
     * Compares the product name with exact, case-sensitive equals and returns the first match or
     * null.
     */
    private static AudioDeviceInfo FirstWithName(AudioDeviceInfo[] deviceInfos, String deviceName) {
        for(int i = 0; i < deviceInfos.length; i++) {
            if(deviceInfos[i].getProductName().toString().equals(deviceName)) return deviceInfos[i];
        }
        return null;
    }

    private static AudioDeviceInfo FirstWithNameAndType(AudioDeviceInfo[] deviceInfos, String deviceName, int deviceType) {
        for(int i = 0; i < deviceInfos.length; i++) {
            if(deviceInfos[i].getProductName().toString().equals(deviceName)) {

                if(deviceInfos[i].getType() == deviceType) return deviceInfos[i];
            }
        }
        return null;
    }

    /**
     * Queries inputs and outputs together straight from AudioManager rather than from the caches,
     * so the result reflects the current device set.
     */
    public boolean IsConnected(String deviceName) {
        return IsConnected(audioManager.getDevices(AudioManager.GET_DEVICES_ALL), deviceName);
    }

    private boolean IsConnected(AudioDeviceInfo[] deviceInfos, String deviceName){
        for(int i = 0; i < deviceInfos.length; i++) {
            if(deviceInfos[i].getProductName().toString().equals(deviceName)) return true;
        }
        return false;
    }

    public boolean IsBluetoothHeadset(String deviceName) {
        AudioDeviceInfo[] inputDevices = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        // The IsConnected check guarantees that FirstWithName finds a device, so the one-element
        // array never holds null. Only the first input with that name is tested for an A2DP or SCO
        // type.
        return IsConnected(inputDevices, deviceName) && HasAnyValidType(new AudioDeviceInfo[] { FirstWithName(inputDevices, deviceName) }, ACCEPTED_AS_BLUETOOTH);
    }

    public boolean IsUSB(String deviceName) {
        AudioDeviceInfo[] inputDevices = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        return IsConnected(inputDevices, deviceName) && HasAnyValidType(new AudioDeviceInfo[] { FirstWithName(inputDevices, deviceName) }, USB_DEVICE_TYPES);
    }

    /**
     * Collects cached inputs whose type is in ACCEPTED_AS_MICROPHONE, in device order. The table
     * has no repeated type, so each device is added at most once. Built-in mics are left out.
     */
    public AudioDeviceInfo[] GetMicrophones() {
        AudioDeviceInfo[] inputDevices = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> microphones = new ArrayList<>();
        for(int i = 0; i < inputDevices.length; i++) {
            for(int j = 0; j < ACCEPTED_AS_MICROPHONE.length; j++) {
                if(inputDevices[i].getType() == ACCEPTED_AS_MICROPHONE[j]) {
                    microphones.add(inputDevices[i]);
                }
            }
        }
        AudioDeviceInfo[] choices = microphones.toArray(new AudioDeviceInfo[microphones.size()]);
        printDevices(choices);
        return choices;
    }

    /**
     * Returns all cached inputs of type TYPE_BUILTIN_MIC. The result is an empty array, not null,
     * when there are none.
     */
    public AudioDeviceInfo[] GetBuiltInMicrophone() {
        AudioDeviceInfo[] inputDevices = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> builtin = new ArrayList<>();
        for(int i = 0; i < inputDevices.length; i++) {
            if(inputDevices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                builtin.add(inputDevices[i]);
            }
        }
        AudioDeviceInfo[] builtinArray = builtin.toArray(new AudioDeviceInfo[builtin.size()]);
        printDevices(builtinArray);
        return builtinArray;
    }

    /**
     * Returns true when at least one built-in mic input is present.
     */
    public boolean HasBuiltInMicrophone() {
        AudioDeviceInfo[] builtIn = GetBuiltInMicrophone();
        return builtIn != null && builtIn.length > 0;
    }

    /**
     * Returns the built-in and attached microphones.
     * @param putBuiltInAtStart Whether to sort the built-in mic as first or last in the list.
     * @return array of built-in and attached microphones.
     */
    public AudioDeviceInfo[] GetAttachedAndBuiltInMicrophones(final boolean putBuiltInAtStart) {
        AudioDeviceInfo[] inputDevices = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> sorted = new ArrayList<>();
        // Built-in mics and attached devices of accepted types are collected in device order.
        // Every other input type is dropped.
        for(int i = 0; i < inputDevices.length; i++) {
            if(inputDevices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                sorted.add(inputDevices[i]);
            } else {
                for(int j = 0; j < ACCEPTED_AS_MICROPHONE.length; j++) {
                    if(inputDevices[i].getType() == ACCEPTED_AS_MICROPHONE[j]) {
                        sorted.add(inputDevices[i]);
                    }
                }
            }
        }
        // Only two groups exist: attached devices, whose type is in ACCEPTED_AS_MICROPHONE, and
        // built-in ones. Collections.sort is stable, so devices within a group keep their device
        // order.
        Collections.sort(sorted, new Comparator<AudioDeviceInfo>() {
            @Override
            public int compare(AudioDeviceInfo o1, AudioDeviceInfo o2) {
                boolean o1Valid = false;
                boolean o2Valid = false;
                for(int i = 0; i < ACCEPTED_AS_MICROPHONE.length; i++) {
                    if(o1.getType() == ACCEPTED_AS_MICROPHONE[i]) {
                        o1Valid = true;
                    }
                    if(o2.getType() == ACCEPTED_AS_MICROPHONE[i]) {
                        o2Valid = true;
                    }
                }
                if(o1Valid == o2Valid) return 0;
                // With putBuiltInAtStart true, an attached o1 against a built-in o2 gives 1,
                // placing attached devices after the built-in ones. With false, the order is
                // reversed.
                if(o1Valid && !o2Valid) {
                    return putBuiltInAtStart ? 1 : -1;
                }
                return putBuiltInAtStart ? -1 : 1;
            }
        });

        AudioDeviceInfo[] choices = sorted.toArray(new AudioDeviceInfo[sorted.size()]);
        printDevices(choices);
        return choices;
    }

    /**
     * Returns the first cached input with an A2DP or SCO type, or null when none is present.
     */
    public AudioDeviceInfo GetBluetoothHeadset() {
        return vTimeAudioDeviceUtils.FirstWithType(GetAudioDevices(AudioManager.GET_DEVICES_INPUTS), ACCEPTED_AS_BLUETOOTH);
    }

    /**
     * Reads the cached inputs, fetching them first if needed. A name not present gives TYPE_UNKNOWN.
     */
    public int GetAudioDeviceType(String productName) {
        AudioDeviceInfo device = vTimeAudioDeviceUtils.FirstWithName(GetAudioDevices(AudioManager.GET_DEVICES_INPUTS), productName);
        return device == null ? AudioDeviceInfo.TYPE_UNKNOWN : device.getType();
    }
}
