package com.cyvivan.sdk.ble.model;

/**
 * 设备应答: 第一个字节是指令, 第二个字节是结果码 (0 为成功), 其后是数据
 */
public class Response {
    public int code;
    /** 设备应答的全部字节, 出错时为 null */
    public byte[] data;

    public Response(byte[] data) {
        this.data = data;
        this.code = data.length > 1 ? data[1] : BleError.ERR_UNKNOWN.code;
    }

    public Response(BleError error) {
        this.code = error.code;
    }
}
