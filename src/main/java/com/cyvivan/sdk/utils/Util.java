/*
 * Scan-record name parsing, IMEI to address conversion, and a Kalman filter that keeps its state
 * between calls.
 */
package com.cyvivan.sdk.utils;

import java.nio.charset.Charset;

public class Util {

    /**
     * 广播数据中的设备名 (完整名 0x09 或简称 0x08), 没有时用设备自身的名字
     */
    public static String parseFromBytes(byte[] scanRecord, String deviceName) {
        // Records are length, type, data, with the length counting type and data; the loop needs
        // both the length and type bytes in range.
        for (int i = 0; i + 1 < scanRecord.length; ) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            if (scanRecord[i + 1] == 0x08 || scanRecord[i + 1] == 0x09) {
                // Name bytes follow the type: record 3, 0x09, 'A', 'B' gives "AB".
                return new String(scanRecord, i + 2, length - 1, Charset.forName("UTF-8"));
            }
            i += length + 1;
        }
        return deviceName;
    }

    /**
     * WXBluetoothToolModule.convertAddrToImei 的逆运算: "FFEEDDCCBBAA" 变为 "AA:BB:CC:DD:EE:FF"
     */
    public static String convertImeiToAddr(String imei) {
        StringBuilder sb = new StringBuilder();
        // Pairs are taken from the end, so an odd-length input leaves a one-character group last:
        // "ABC" gives "BC:A".
        for (int end = imei.length(); end > 0; end -= 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(imei, Math.max(0, end - 2), end);
        }
        return sb.toString();
    }

    /**
     * 一维卡尔曼滤波: P 估计误差, Q 过程噪声, R 测量噪声, estimate 当前估计
     */
    public static class Kalman {
        private double P;
        private final double Q;
        private final double R;
        private double estimate;

        public Kalman(double P, double Q, double R, double estimate) {
            this.P = P;
            this.Q = Q;
            this.R = R;
            this.estimate = estimate;
        }

        /**
         * Predict by adding Q to P, then blend toward z by gain k. With P 1, Q 0, R 1, estimate 0
         * and z 10: k is 0.5, the estimate 5 and P 0.5.
         */
        public double KalmanFilter(double z) {
            P = P + Q;
            double k = P / (P + R);
            estimate = estimate + k * (z - estimate);
            P = (1 - k) * P;
            return estimate;
        }

        public double getP() {
            return P;
        }
    }
}
