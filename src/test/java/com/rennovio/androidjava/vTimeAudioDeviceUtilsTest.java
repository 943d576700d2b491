/*
 * Checks vTimeAudioDeviceUtils against Robolectric's AudioManager shadow. Each test starts from
 * three input microphones (USB, built-in, Bluetooth SCO), one speaker output and a listener that
 * counts change notices. Tests cover the permission check, microphone lists and their order,
 * lookup by name and type, what is connected, the device-list cache, SCO routing, forwarding of
 * device changes and SCO state logging.
 */
package com.rennovio.androidjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class vTimeAudioDeviceUtilsTest {
    private Application app;
    private AudioManager audioManager;
    private ShadowAudioManager shadowAudioManager;
    private vTimeAudioDeviceUtils utils;
    /**
     * Bumped by the listener handed to the utils.
     */
    private int changes = 0;
    private AudioDeviceInfo builtInMic;
    private AudioDeviceInfo usbMic;
    private AudioDeviceInfo bluetoothMic;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowAudioManager = shadowOf(audioManager);
        builtInMic = vTimeStandInDevice.Make("Built-in Mic", AudioDeviceInfo.TYPE_BUILTIN_MIC, true);
        usbMic = vTimeStandInDevice.Make("USB Mic", AudioDeviceInfo.TYPE_USB_DEVICE, true);
        bluetoothMic = vTimeStandInDevice.Make("Headset", AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true);
        // The built-in microphone is placed second, so the ordering checks can tell a sort from
        // the input order.
        shadowAudioManager.setInputDevices(Arrays.asList(usbMic, builtInMic, bluetoothMic));
        shadowAudioManager.setOutputDevices(Arrays.asList(
                vTimeStandInDevice.Make("Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, false)));
        utils = new vTimeAudioDeviceUtils(app, () -> changes++);
    }

    @Test
    public void recordingPermissionFollowsTheGrant() {
        assertFalse(utils.HasRecordingPermission());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(utils.HasRecordingPermission());
    }

    @Test
    public void listsMicrophones() {
        // Leaves the built-in microphone out and keeps the input order.
        assertArrayEquals(new AudioDeviceInfo[] { usbMic, bluetoothMic }, utils.GetMicrophones());
        assertArrayEquals(new AudioDeviceInfo[] { builtInMic }, utils.GetBuiltInMicrophone());
        assertTrue(utils.HasBuiltInMicrophone());
        // true puts the built-in microphone first and false puts it last; the attached ones keep
        // their order either way.
        assertArrayEquals(new AudioDeviceInfo[] { builtInMic, usbMic, bluetoothMic }, utils.GetAttachedAndBuiltInMicrophones(true));
        assertArrayEquals(new AudioDeviceInfo[] { usbMic, bluetoothMic, builtInMic }, utils.GetAttachedAndBuiltInMicrophones(false));
    }

    @Test
    public void findsDevicesByNameAndType() {
        // A match needs both the name and the type; the next two lines each get one wrong and
        // expect null.
        assertSame(usbMic, utils.GetAudioDevice(AudioManager.GET_DEVICES_INPUTS, "USB Mic", AudioDeviceInfo.TYPE_USB_DEVICE));
        assertNull(utils.GetAudioDevice(AudioManager.GET_DEVICES_INPUTS, "USB Mic", AudioDeviceInfo.TYPE_BUILTIN_MIC));
        assertNull(utils.GetAudioDevice(AudioManager.GET_DEVICES_INPUTS, "Headset", AudioDeviceInfo.TYPE_USB_DEVICE));
        assertSame(bluetoothMic, utils.GetBluetoothHeadset());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_MIC, utils.GetAudioDeviceType("Built-in Mic"));
        utils.ClearDeviceInfoCache();
        assertEquals(AudioDeviceInfo.TYPE_USB_DEVICE, utils.GetAudioDeviceType("USB Mic"));
        // An unknown name gives TYPE_UNKNOWN rather than null.
        assertEquals(AudioDeviceInfo.TYPE_UNKNOWN, utils.GetAudioDeviceType("Missing"));
    }

    @Test
    public void tellsWhatIsAttached() {
        // The speaker is an output, so IsConnected is expected to search outputs as well as
        // inputs.
        assertTrue(utils.IsConnected("Speaker"));
        assertFalse(utils.IsConnected("Missing"));
        assertTrue(utils.IsUSB("USB Mic"));
        assertFalse(utils.IsUSB("Headset"));
        assertTrue(utils.IsBluetoothHeadset("Headset"));
        assertFalse(utils.IsBluetoothHeadset("USB Mic"));
        // The USB and Bluetooth microphones are inputs; only the outputs count as headphones.
        assertFalse(utils.HasHeadphones());
        shadowAudioManager.setOutputDevices(Arrays.asList(
                vTimeStandInDevice.Make("Wired", AudioDeviceInfo.TYPE_WIRED_HEADPHONES, false)));
        // Without clearing, the cached output list would still hold only the speaker, and
        // HasHeadphones would stay false.
        utils.ClearDeviceInfoCache();
        assertTrue(utils.HasHeadphones());
    }

    @Test
    public void listsStayCachedUntilCleared() {
        assertTrue(utils.HasBuiltInMicrophone());
        shadowAudioManager.setInputDevices(Arrays.asList(usbMic));
        // Still true, because the cached list is used until it is cleared.
        assertTrue(utils.HasBuiltInMicrophone());
        utils.ClearDeviceInfoCache();
        assertFalse(utils.HasBuiltInMicrophone());
    }

    @Test
    public void routesOverBluetoothSco() {
        utils.StartBluetooth();
        // StartBluetooth is expected to turn SCO on with the speakerphone off; stopping turns SCO
        // off and leaves the speakerphone off.
        assertTrue(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());
        utils.StopBluetooth();
        assertFalse(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void addedAndRemovedDevicesReachTheGame() {
        // Registering reports the devices already there as added.
        ShadowLooper.idleMainLooper();
        // Reset after those initial reports, so the counts below come only from one add and one
        // remove.
        changes = 0;
        AudioDeviceInfo newMic = vTimeStandInDevice.Make("New Mic", AudioDeviceInfo.TYPE_USB_HEADSET, true);
        // The true flag has the shadow notify registered device callbacks; the notice is posted to
        // the main looper, hence the idle before each check.
        shadowAudioManager.addInputDevice(newMic, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes);
        shadowAudioManager.removeInputDevice(newMic, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2, changes);
    }

    @Test
    public void scoStateIsLogged() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        // Takes the first vTime entry, so nothing may log under that tag earlier in this test.
        assertEquals("Bluetooth SCO State: " + AudioManager.SCO_AUDIO_STATE_CONNECTED,
                ShadowLog.getLogsForTag("vTime").get(0).msg);
    }
}
