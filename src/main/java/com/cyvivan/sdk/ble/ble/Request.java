package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * initGatt 返回的初始化操作: 向特征写入一个值, 全部写完后设备才就绪
 */
public class Request {
    final BluetoothGattCharacteristic characteristic;
    final byte[] value;

    public Request(BluetoothGattCharacteristic characteristic, byte[] value) {
        this.characteristic = characteristic;
        this.value = value;
    }
}
