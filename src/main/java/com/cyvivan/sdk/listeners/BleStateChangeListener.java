/*
 * Reports connect, disconnect, readiness and RSSI readings for the connected device to the app.
 */
package com.cyvivan.sdk.listeners;

import android.bluetooth.BluetoothDevice;

/**
 * 长连接时的蓝牙状态监听
 */
public interface BleStateChangeListener {
    void onConnect(BluetoothDevice device);

    void onDisConnect(BluetoothDevice device);

    void onDeviceReady(BluetoothDevice device);

    void onReadRemoteRssi(int rssi);
}
