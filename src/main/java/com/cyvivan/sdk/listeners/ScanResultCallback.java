/*
 * Receives a ScanResult for a device found while scanning.
 */
package com.cyvivan.sdk.listeners;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * 扫描结果监听
 */
public interface ScanResultCallback {
    void onResult(ScanResult scanResult);
}
