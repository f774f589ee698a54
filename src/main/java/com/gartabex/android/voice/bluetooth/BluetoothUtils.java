/*
 * Static helpers for a Bluetooth headset. One checks that the default adapter exists, is enabled
 * and reports the headset profile as connected. The other two start or stop the SCO audio link on
 * the given AudioManager.
 */
package com.gartabex.android.voice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

/**
 * Bluetooth headset state and the SCO audio link used for calls.
 */
public final class BluetoothUtils {

	private BluetoothUtils() {
	}

	public static boolean isBluetoothHeadsetConnected() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled()
				&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	public static void startBluetooth(AudioManager audioManager) {
		audioManager.startBluetoothSco();
	}

	public static void stopBluetooth(AudioManager audioManager) {
		audioManager.stopBluetoothSco();
	}
}
