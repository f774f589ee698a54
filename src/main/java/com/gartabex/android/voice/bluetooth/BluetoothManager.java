package com.gartabex.android.voice.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.gartabex.util.Logger;

/**
 * Watches the Bluetooth headset while the call stack runs: when the headset goes away, the SCO
 * audio link is closed so the call falls back to the phone's own audio.
 */
public class BluetoothManager extends BroadcastReceiver {

	private static final String TAG = BluetoothManager.class.getSimpleName();

	public IntentFilter getIntentFilter() {
		return new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
		Logger.debug(TAG, "headset state " + state);
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null && audioManager.isBluetoothScoOn()) {
				audioManager.setBluetoothScoOn(false);
				BluetoothUtils.stopBluetooth(audioManager);
			}
		}
	}
}
