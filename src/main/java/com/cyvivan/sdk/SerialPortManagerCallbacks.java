/*
 * Callbacks that BleManager drives through one connection: connecting, connected, services found,
 * descriptor setup ending in ready, then disconnecting and disconnected, with link loss, errors,
 * unsupported devices and RSSI readings passed on as they occur.
 */
package com.cyvivan.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * BleManager 报告连接过程的回调
 */
public interface SerialPortManagerCallbacks {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    /** 连接不是由 disconnect() 断开的 */
    void onLinklossOccur(BluetoothDevice device);

    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    /**
     * BleManager calls this at most once per connect(), after the last initGatt request has been
     * written.
     */
    void onDeviceReady(BluetoothDevice device);

    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    void onBatteryValueReceived(BluetoothDevice device, int value);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    void onDeviceNotSupported(BluetoothDevice device);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
}
