/*
 * Logs under the vTime tag the Bluetooth SCO audio state each received broadcast carries; a
 * broadcast without that extra logs the value of SCO_AUDIO_STATE_ERROR.
 */
package com.rennovio.androidjava;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class vTimeBluetoothSCOReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        Log.d("vTime", "Bluetooth SCO State: " + state);
    }
}
