package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothDevice;

/**
 * One remote Bluetooth device of the bridge. buffer and length hold the last read; two Devices are
 * equal when they stand for the same BluetoothDevice.
 */
public class Device {
	byte[] buffer;
	int length;
	private final BluetoothDevice device;
	private boolean connected = false;

	public Device(BluetoothDevice device) {
		this.device = device;
	}

	void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getDeviceName() {
		return device.getName();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Device)) {
			return false;
		}
		Device other = (Device) o;
		return device == null ? other.device == null : device.equals(other.device);
	}

	@Override
	public int hashCode() {
		return device == null ? 0 : device.hashCode();
	}
}
