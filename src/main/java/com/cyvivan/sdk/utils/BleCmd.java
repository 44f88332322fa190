/*
 * Packs commands with one fixed token.
 */
package com.cyvivan.sdk.utils;

/**
 * 指令包: 指令(1) 长度(1) 密钥(token) 参数(payload), 长度为密钥与参数的字节数
 */
public class BleCmd {
    private final byte[] token;

    public BleCmd(byte[] token) {
        this.token = token;
    }

    public byte[] buildCmd(byte cmd, byte[] payload) {
        byte[] packet = new byte[2 + token.length + payload.length];
        packet[0] = cmd;
        // The length byte wraps above 255. With a 4-byte token and a 1-byte payload it is 5,
        // giving a 7-byte packet.
        packet[1] = (byte) (token.length + payload.length);
        System.arraycopy(token, 0, packet, 2, token.length);
        System.arraycopy(payload, 0, packet, 2 + token.length, payload.length);
        return packet;
    }
}
