/*
 * Builds an AudioDeviceInfo with a chosen name, type and direction by writing private fields of
 * its AudioPort, so the library sees a complete device.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioPort;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test and example helper, not part of the library: a stand-in for one of the phone's audio
 * devices. Robolectric's AudioDeviceInfoBuilder maps the type through the output table only and
 * leaves the name and formats null and the role a sink, so they are set on its port here.
 */
public class vTimeStandInDevice {
    public static AudioDeviceInfo Make(String name, int type, boolean input) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // These are the framework's private field names; ReflectionHelpers fails if they differ.
        Object port = ReflectionHelpers.getField(device, "mPort");
        if (input) {
            // Replaces the builder's output code and role with the input ones.
            ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
            ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
        }
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mSamplingRates", new int[] { 48000 });
        // A single 48000 rate and float PCM match the tests' recordings; inputs are mono and
        // outputs stereo.
        ReflectionHelpers.setField(port, "mChannelMasks", new int[] { input ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_OUT_STEREO });
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
        ReflectionHelpers.setField(port, "mFormats", new int[] { AudioFormat.ENCODING_PCM_FLOAT });
        return device;
    }
}
