/*
 * Exposes a Bluetooth vehicle client to Weex JavaScript. JS methods lazily build a single
 * DrataliaBleApiClient, then connect by device id, scan, and send lock, find, sound and saddle
 * commands. This module is registered as the client's state and scan listener, so results come
 * back through stored callbacks and global events. Event names are fixed prefixes that JS extends
 * with a tag. The connect callback is one-shot: onDeviceReady answers it with success or
 * onDisConnect with fail, then clears it. RSSI from remote reads and from scan results is smoothed
 * with a Kalman filter whose state is kept between calls, and onActivityDestroy releases the
 * client and the receiver.
 */
package com.dratalia.inspections.weex.Module.bluetoothgatt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.cyvivan.sdk.DrataliaBleApiClient;
import com.cyvivan.sdk.ble.model.Response;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import com.cyvivan.sdk.listeners.BleCallback;
import com.cyvivan.sdk.listeners.BleStateChangeListener;
import com.cyvivan.sdk.listeners.ScanResultCallback;
import com.cyvivan.sdk.utils.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WXBluetoothToolModule extends WXModule implements BleStateChangeListener, ScanResultCallback {

    /**
     * Request code sent with the enable-Bluetooth intent; onActivityResult reports to JS only when
     * the returned code matches it.
     */
    public static final int REQUEST_CODE = 20018;
    private BluetoothStateReceiver mReceiver;
    private DrataliaBleApiClient apiClient;
    private boolean isConnect = false;
    /**
     * Event-name prefixes; setupdateStateListener, setDisconnectListener and setBluetoothRSSI
     * append a JS-supplied tag, and every fire uses the current value.
     */
    private String mDisconnectKey = "bluetoothDisconnect_";
    private String mStateChangeKey = "bluetoothStateUpdate_";
    private String mRssiChangeKey = "bluetoothRSSI_";

    /**
     * Pending one-shot result for connectToIMEI, cleared once it has been answered.
     */
    private JSCallback onDeviceReadyCallback;
    /**
     * Set by openBluetoothAdapter; kept alive through the "open"/"off" result and cleared after
     * "ready".
     */
    private JSCallback openAndConnectCallback;

    // scan callback
    private JSCallback mJsScanCallback = null;

    /**
     * Filter state for onReadRemoteRssi: -1 for kalmanP and 0 for kalmanRssi mark that no reading
     * has been filtered yet.
     */
    private double kalmanP = -1;
    private double kalmanRssi = 0;
    /**
     * Per-device filter state for scan results, keyed by the converted device id and holding (P,
     * filtered RSSI).
     */
    private HashMap<String, Pair<Double, Double>> mRssiMap = new HashMap<>();

    public WXBluetoothToolModule() {

    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

        // The API client is built before the receiver is registered. Only an Activity context gets
        // a receiver; otherwise mReceiver stays null, and onActivityDestroy checks that before
        // unregistering.
        Context context = mWXSDKInstance.getContext();
        initApiClient(context);

        Log.e("bleTool", "onCreate Called");
        if (context instanceof Activity) {
            // 注册蓝牙状态监听广播
            mReceiver = new BluetoothStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, intentFilter);
        }

    }

    /**
     * Builds the client only while apiClient is null, with this module as both state listener and
     * scan-result callback, so client events land in the overrides below.
     */
    public void initApiClient(Context context) {
        if (apiClient == null)
        {
            DrataliaBleApiClient.Builder builder = new DrataliaBleApiClient.Builder(context);
            builder.setBleStateChangeListener(this);
            builder.setScanResultCallback(this);
            builder.setReadRssiInterval(1 * 1000);     // rssi read interval

            apiClient = builder.build();
        }
    }

    @JSMethod
    public void openBluetoothAdapter(JSCallback callback)
    {
        // The callback is stored even when the adapter is already on; then no enable request is
        // shown, and the callback hears nothing until onDeviceReady.
        openAndConnectCallback = callback;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter && !adapter.isEnabled()) {
            // startActivityForResult is an Activity method, hence the cast below; the user's
            // answer arrives in onActivityResult.
            Intent enableBtIntent =  new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext())
                    .startActivityForResult(enableBtIntent, REQUEST_CODE);
        }
    }

    @Override
    public void onConnect(BluetoothDevice device) {
        isConnect = true;

        Log.e("bleTool", "connect Called");
    }

    @Override
    public void onDisConnect(BluetoothDevice device) {
        isConnect = false;

        // The disconnect event carries no data; it only tells JS that the link dropped.
        mWXSDKInstance.fireGlobalEventCallback(mDisconnectKey, null);
        Log.e("bleTool", "disconnect Called");

        // A pending connectToIMEI callback receives "fail" here and is cleared, so a later ready
        // event cannot answer it a second time.
        if (onDeviceReadyCallback != null) {
            HashMap<String, Object> bleMap = new HashMap<>(1);
            bleMap.put("result", "fail");
            onDeviceReadyCallback.invoke(bleMap);
            onDeviceReadyCallback = null;
        }

    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // Answers the pending connect with success through invoke and clears the field, so this
        // answer is given once.
        if (onDeviceReadyCallback != null) {
            HashMap<String, Object> bleMap = new HashMap<>(1);
            bleMap.put("result", "success");
            onDeviceReadyCallback.invoke(bleMap);
            onDeviceReadyCallback = null;
        }


        if (openAndConnectCallback != null) {
            HashMap<String, Object> bleMap = new HashMap<>(1);
            bleMap.put("state", "ready");
            // invokeAndKeepAlive matches the earlier "open" report, which also kept the callback
            // alive; the field is cleared after this final state.
            openAndConnectCallback.invokeAndKeepAlive(bleMap);
            openAndConnectCallback = null;
        }

        Log.e("bleTool", "ready Called");
    }


    @Override
    public void onReadRemoteRssi(final int rssi) {
        Log.d("read Rssi : "," " + rssi);
        HashMap<String, Object> postData = new HashMap<>();
        
        // First reading: P is seeded with 10.0 and the state with the raw value, so a first rssi
        // of -60 enters the filter as both state and measurement.
        if (kalmanP == -1)
        {
            kalmanP = 10.0;
        }

        if (kalmanRssi == 0)
        {
            kalmanRssi = rssi;
        }

        // A new filter object is made for each reading; continuity comes only from passing back
        // the stored P and state, then saving getP() and the output.
        Util.Kalman kalman = new Util.Kalman(kalmanP, 9, 100, kalmanRssi);
        kalmanRssi = kalman.KalmanFilter(rssi);
        kalmanP = kalman.getP();

        // The int cast truncates the filtered value toward zero, so -61.7 becomes -61.
        postData.put("rssi", (int)kalmanRssi);

        postData.put("result", "success");

        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey, postData);
        }
    }

    @Override
    public void onResult(ScanResult scanResult) {
        Log.e("bleTool", "scan result");
        HashMap<String, Object> inMap = new HashMap<>();
        // The address is converted by convertAddrToImei, and the result is used both as the
        // reported deviceId and as the filter-state key.
        String addr = scanResult.getDevice().getAddress();

        String imei = convertAddrToImei(addr) ;
        inMap.put("deviceId", imei);

        double rssi = scanResult.getRssi();
        double p = 10.0;

        // A device seen before resumes from its saved P and filtered RSSI; a new one starts from P
        // 10.0 with its raw RSSI as the state.
        if (mRssiMap.containsKey(imei))
        {
            Pair<Double, Double> pair = mRssiMap.get(imei);
            p = pair.first;
            rssi = pair.second;
        }

        Util.Kalman kalman = new Util.Kalman(p, 9, 100, rssi);
        rssi = kalman.KalmanFilter(scanResult.getRssi());
        p = kalman.getP();

        mRssiMap.put(imei, new Pair<>(p, rssi));

        inMap.put("rssi", (int)rssi);

        HashMap<String, Object> mapRoot = new HashMap<>();
        mapRoot.put("result", "success");

        mapRoot.put("data", inMap);

        if (mJsScanCallback != null) {
            // Kept alive so each later scan result reaches the same JS callback until
            // bluetoothRelease or onActivityDestroy clears it.
            mJsScanCallback.invokeAndKeepAlive(mapRoot);            // js callback with device info
        }

        if (mWXSDKInstance != null) {
            // Scan results are also fired on the RSSI event key, wrapped in the same result/data
            // map.
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey, mapRoot);
        }
    }


    public String getStateChangeKey() {
        return mStateChangeKey;
    }

    @JSMethod
    public void getBluetoothState(JSCallback callback) {
        HashMap<String, Object> map = new HashMap<>();

        Log.e("bleTool", "bluetooth state");
        // Builds the client first if needed so the state comes from it; "off" is reported when no
        // client exists.
        initApiClient(mWXSDKInstance.getContext());

        if (apiClient != null)
        {
            map.put("state", apiClient.isBluetoothAdapterOn() ? "on" : "off");
            Log.e("bleTool", (String)map.get("state"));
        }
        else
        {
            map.put("state", "off");
        }

        if (callback != null)
        {
            callback.invoke(map);
        }
    }

    @JSMethod
    public void setBluetoothRSSI(String tag) {
        // Each call appends again, so two calls with "a" give bluetoothRSSI_aa.
        mRssiChangeKey = mRssiChangeKey + tag;
    }

    @JSMethod
    public void connectToIMEI(String imei, JSCallback callback) {
        if (apiClient == null)
        {
            Context context = mWXSDKInstance.getContext();

            // When the context is null or its Activity is finishing, the method returns without
            // invoking the callback.
            if (context == null || context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }

            initApiClient(context);
        }

        // Stored before connecting; onDeviceReady answers it with success, or onDisConnect answers
        // it with fail.
        onDeviceReadyCallback = callback;

        Log.e("bleTool", "connect to : " + imei);

        if (apiClient != null)
        {
            apiClient.connectToIMEI(imei);
        }
        else
        {
            HashMap<String, Object> bleMap = new HashMap<>(1);
            bleMap.put("result", "fail");
            if (callback != null)
            {
                callback.invoke(bleMap);
                onDeviceReadyCallback = null;
            }
        }
    }

    @JSMethod
    public void lockOn(final JSCallback callback) {
        Log.e("bleTool", "lock on ");
        HashMap<String, Object> map = new HashMap<>();

        if (apiClient != null)
        {
            // lockOn sends setDefend(false); lockOff below sends true.
            apiClient.setDefend(false, new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    // Success only for a non-null response whose code is 0; anything else,
                    // including null, reports fail.
                    map.put("result", (response != null && response.code == 0) ? "success" : "fail");

                    if (callback != null)
                    {
                        callback.invoke(map);
                    }
                }
            });
        }
        else
        {
            map.put("result", "fail");
            if (callback != null)
            {
                callback.invoke(map);
            }
        }
    }

    @JSMethod
    public void lockOff(final JSCallback callback) {
        Log.e("bleTool", "lock off ");
        HashMap<String, Object> map = new HashMap<>();

        if (apiClient != null)
        {
            apiClient.setDefend(true, new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",  (response != null && response.code == 0) ? "success" : "fail");

                    if (callback != null)
                    {
                        callback.invoke(map);
                    }
                }
            });
        }
        else
        {
            map.put("result", "fail");
            if (callback != null)
            {
                callback.invoke(map);
            }
        }
    }

    @JSMethod
    public void findCar(final JSCallback callback) {
        HashMap<String, Object> map = new HashMap<>();

        if (apiClient != null)
        {
            // Same response mapping as the lock commands; without a client, the callback gets fail
            // at once.
            apiClient.findCar(new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",  (response != null && response.code == 0) ? "success" : "fail");

                    if (callback != null)
                    {
                        callback.invoke(map);
                    }
                }
            });
        }
        else
        {
            map.put("result", "fail");
            if (callback != null)
            {
                callback.invoke(map);
            }
        }
    }

    @JSMethod
    public void playSound(String idx, final JSCallback callback) {
        final HashMap<String, Object> map = new HashMap<>();

        if (apiClient != null)
        {
            // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "10" and
            // "0x0A" both give 10; a malformed string throws NumberFormatException before any
            // command is sent.
            apiClient.playSound(Integer.decode(idx), new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",  (response != null && response.code == 0) ? "success" : "fail");

                    if (callback != null)
                    {
                        callback.invoke(map);
                    }
                }
            });
        }
        else
        {
            map.put("result", "fail");
            if (callback != null)
            {
                callback.invoke(map);
            }
        }
    }

    @JSMethod
    public void openBatBox(final JSCallback callback) {
        final HashMap<String, Object> map = new HashMap<>();

        if (apiClient != null)
        {
            // Sends setSaddle(true) with the same success rule as the other commands.
            apiClient.setSaddle(true, new BleCallback() {
                @Override
                public void onResponse(Response response) {

                    map.put("result",  (response != null && response.code == 0) ? "success" : "fail");

                    if (callback != null)
                    {
                        callback.invoke(map);
                    }
                }
            });
        }
        else
        {
            map.put("result", "fail");
            if (callback != null)
            {
                callback.invoke(map);
            }
        }
    }

    @JSMethod
    public void setupdateStateListener(String tag) {
        Log.e("bleTool", "setupdateStateListener");
        // Like setBluetoothRSSI, repeated calls keep concatenating onto the current key.
        mStateChangeKey = mStateChangeKey.concat(tag);
    }

    @JSMethod
    public void setDisconnectListener(String tag) {
        Log.e("bleTool", "setDisconnectListener");
        mDisconnectKey = mDisconnectKey.concat(tag);
    }

    @JSMethod
    public void bluetoothRelease() {
        Log.e("bleTool", "bluetoothRelease called");
        if (apiClient != null)
        {
            // Disconnects and stops scanning but keeps the client, so later calls reuse it without
            // rebuilding.
            apiClient.disConnect();
            apiClient.stopScan();
        }
        mJsScanCallback = null;
    }


    @JSMethod
    public void startDiscoverToPeripherals(JSCallback callback) {
        Log.e("bleTool", "start discovery");
        if (apiClient == null) {
            initApiClient(mWXSDKInstance.getContext());
        }

        mJsScanCallback = callback;
        apiClient.connectToIMEI("");
    }

    /**
     * Weex 回调，当宿主 Activity 的 onDestroy()被调
     */
    @Override
    public void onActivityDestroy() {
        Log.e("bleTool","onActivityDestroy called");
        if (apiClient != null)
        {
            // The client is dropped after onDestroy(false), so a later getBluetoothState,
            // connectToIMEI or startDiscoverToPeripherals builds a fresh one.
            apiClient.onDestroy(false);
            apiClient = null;
        }

        // 只有在 onActivityCreate 中注册过广播时才注销
        if (mWXSDKInstance != null && mReceiver != null) {
            Context context = mWXSDKInstance.getContext();
            context.unregisterReceiver(mReceiver);
        }
        mJsScanCallback = null;

        super.onActivityDestroy();
    }

    /**
     * 处理打开蓝牙请求的返回结果
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reports "open" for an accepted request and "off" for a refused one. The same callback later
        // receives "ready" from onDeviceReady.
        if (requestCode == REQUEST_CODE)
        {
            if (openAndConnectCallback != null) {
                HashMap<String, Object> bleMap = new HashMap<>(1);
                bleMap.put("state", resultCode == Activity.RESULT_OK ? "open" : "off");
                openAndConnectCallback.invokeAndKeepAlive(bleMap);
            }
        }
        if (apiClient != null) {
            // The result is forwarded to the client whatever the request code.
            apiClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String convertAddrToImei(String addr)
    {
        // A null or empty address gives an empty id.
        if (TextUtils.isEmpty(addr)) {
            return "";
        }

        // Splits the colon-separated address, reverses the octet order and joins without
        // separators, so "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA".
        String[] arrays = addr.split(":");
        List<String> list = Arrays.asList(arrays);
        // Arrays.asList is backed by the array, so reversing the list reverses the octets in
        // place.
        Collections.reverse(list);

        StringBuilder sb = new StringBuilder();

        for (String ele : list)
        {
            sb.append(ele);
        }

        return sb.toString();
    }
}
