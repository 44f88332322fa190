/*
 * Single-method callback that receives the Response to one command.
 */
package com.cyvivan.sdk.listeners;

import com.cyvivan.sdk.ble.model.Response;

/**
 * 指令结果回调
 */
public interface BleCallback {
    void onResponse(Response response);
}
