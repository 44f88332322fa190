/*
 * Pairs a descriptor with the bytes that nextRequest in BleManager sets on it and writes; the
 * array is stored, not copied.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * initGatt 返回的初始化操作: 向描述符写入一个值, 全部写完后设备才就绪
 */
public class Request {
    final BluetoothGattDescriptor descriptor;
    final byte[] value;

    public Request(BluetoothGattDescriptor descriptor, byte[] value) {
        this.descriptor = descriptor;
        this.value = value;
    }
}
