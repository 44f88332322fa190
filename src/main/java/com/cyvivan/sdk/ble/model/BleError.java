package com.cyvivan.sdk.ble.model;

/**
 * 指令失败的原因: 没有连接或被中断 (ERR_UNKNOWN), 没有等到对应的应答 (ERR_TIMEOUT)
 */
public enum BleError {
    ERR_UNKNOWN(-1), ERR_TIMEOUT(-2);

    public final int code;

    BleError(int code) {
        this.code = code;
    }
}
