/*
 * Pairs a Bluetooth device with its read and write GATT characteristics through plain getters and
 * setters that do no checking.
 */
package com.samsung.accessory.connectivity.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

public class SABleDeviceInfo {
	/**
	 * Both characteristics stay null until their setters run, so any reader should handle null
	 * before using them.
	 */
	private BluetoothGattCharacteristic mReadCharact = null;
	private BluetoothGattCharacteristic mWriteCharact = null;
	private BluetoothDevice mDevice;

	public BluetoothGattCharacteristic getReadCharac() {
		return mReadCharact;
	}

	public BluetoothGattCharacteristic getWriteCharac() {
		return mWriteCharact;
	}

	public void setReadCharac(BluetoothGattCharacteristic charc) {
		mReadCharact = charc;
	}

	public void setWriteCharac(BluetoothGattCharacteristic charc) {
		mWriteCharact = charc;
	}

	public BluetoothDevice getBLEDevice() {
		return mDevice;
	}
	public void setBLEDevice(BluetoothDevice dev) {
		mDevice = dev;
	}

}
