/*
 * Expands a 16-bit Bluetooth number to a full UUID: 0x180D gives
 * 0000180d-0000-1000-8000-00805f9b34fb.
 */
package com.cyvivan.sdk.utils;

import java.util.UUID;

public class GattUtil {
    /**
     * 16 位服务号放在蓝牙基础 UUID 0000xxxx-0000-1000-8000-00805f9b34fb 上
     */
    public static UUID toUuid(long number) {
        return new UUID((number << 32) | 0x1000L, 0x800000805f9b34fbL);
    }
}
