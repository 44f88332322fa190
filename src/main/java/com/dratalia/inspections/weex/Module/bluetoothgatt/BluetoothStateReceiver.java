/*
 * Receives system Bluetooth adapter state broadcasts and turns the final on and off states into a
 * Weex global event carrying {"state": "on"} or {"state": "off"}. The event is named by the
 * module's current state-change key. The module is held through a weak reference, so a receiver
 * left registered does not keep it reachable, and transitional states are ignored.
 */
package com.dratalia.inspections.weex.Module.bluetoothgatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Weak so the receiver never keeps the module from being garbage collected; get() may return
     * null afterwards.
     */
    private WeakReference<WXBluetoothToolModule> moduleRef;

    public BluetoothStateReceiver(WXBluetoothToolModule module)
    {
        moduleRef = new WeakReference<>(module);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 传入的action为空就return
        String action = intent.getAction();
        if (action == null) {
            // 过滤掉一些莫名的广播消息
            return;
        }

        /**
         *  系统蓝牙在很多时候蓝牙的开启关闭会有一个最终的广播信息，
         *  区别于其他的蓝牙action广播，根据此信息来进行蓝牙开启成功或者失败的监听和处理
         */
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Once the module is collected there is no instance to fire through, so the broadcast
            // is dropped.
            if (moduleRef == null || moduleRef.get() == null) {
                return;
            }
            // A broadcast without the extra yields ERROR, which matches no case and ends in
            // default.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            WXBluetoothToolModule module = moduleRef.get();
            switch (state) {
                case BluetoothAdapter.STATE_OFF:             // 蓝牙已经关闭
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("state", "off");
                    if (module.mWXSDKInstance != null) {
                        // The key is read at fire time, so a suffix added later by
                        // setupdateStateListener applies to the broadcasts that follow.
                        module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), map);
                    }

                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:     // 蓝牙关闭中
                    break;

                case BluetoothAdapter.STATE_ON:              // 蓝牙已开启
                    HashMap<String, Object> map1 = new HashMap<>();
                    map1.put("state", "on");
                    if (module.mWXSDKInstance != null) {
                        module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), map1);
                    }

                    break;

                case BluetoothAdapter.STATE_TURNING_ON:      // 蓝牙打开中
                    break;

                default:
                    break;
            }
        }
    }
}
