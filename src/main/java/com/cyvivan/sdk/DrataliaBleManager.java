/*
 * Connects to one BLE device and exchanges request and reply packets with it over two GATT
 * characteristics. connectToIMEI stores the target, asks for Bluetooth to be turned on if needed,
 * and scans with a service UUID filter built from the api client. The scan callback connects to
 * the first result whose address or advertised name matches the stored imei, then stops scanning.
 * Once service discovery finds the serial-port service, the tx and rx characteristics are kept and
 * a descriptor write turns on incoming packets. send writes to tx, then a worker thread pairs the
 * next received packet with the caller's callback by comparing first bytes.
 */
package com.cyvivan.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cyvivan.sdk.ble.ble.BleManager;
import com.cyvivan.sdk.ble.ble.Request;
import com.cyvivan.sdk.ble.model.BleError;
import com.cyvivan.sdk.ble.model.Response;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import com.cyvivan.sdk.listeners.BleCallback;
import com.cyvivan.sdk.utils.GattUtil;
import com.cyvivan.sdk.utils.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 内部类，实现底层操作(连接，发送数据，接收数据)
 */
public class DrataliaBleManager extends BleManager<SerialPortManagerCallbacks> {

    /**
     * Used to launch the enable request. Only when it is an Activity does a result come back
     * through onActivityResult.
     */
    private Context context;
    DrataliaBleApiClient apiClient;

    /**
     * Set by isRequiredServiceSupported and cleared on disconnect. send treats a null tx as not
     * connected and replies ERR_UNKNOWN at once.
     */
    BluetoothGattCharacteristic txCharacteristic;
    BluetoothGattCharacteristic rxCharacteristic;

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Empty until connectToIMEI is called. The scan callback compares every matching result
     * against it.
     */
    private String imei = "";
    /**
     * Notifications and indications both feed this queue, and each send with a callback takes
     * exactly one packet from it, in arrival order. A packet that arrives while 10 are waiting
     * unread is dropped, so the GATT callback never waits.
     */
    ArrayBlockingQueue<byte[]> responseQueue = new ArrayBlockingQueue<>(10);
    /**
     * Runs one ResponseWaiter per send. Because the pool is cached, each waiter that blocks for up
     * to 60 seconds gets its own thread and does not delay later sends.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public DrataliaBleManager(@NonNull final Context context, DrataliaBleApiClient bleApiClient) {
        super(context);
        this.context = context;
        this.apiClient = bleApiClient;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * 通过imei连接设备
     */
    public void connectToIMEI(String imei) {
        this.imei = imei;
        // Passing true makes the enable request carry code 20019, and onActivityResult answers
        // that code by scanning.
        enableBluetoothThenScan(true);
    }

    /**
     * 使能蓝牙并扫描
     */
    private void enableBluetoothThenScan(boolean scanNow) {
        // 判断手机是否有蓝牙
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // 当前手机没有打开蓝牙界面, 手机蓝牙没有打开
            if (!bluetoothAdapter.isEnabled()) {
                // 隐式意图，打开手机蓝牙
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, scanNow ? 20019 : 20018);
                } else {
                    // No result comes back to a context that is not an activity, so no scan follows.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else {
                // 扫描蓝牙
                startBleScan();
            }
        }
    }

    /**
     * 根据服务部分号码进行过滤搜索
     */
    private void startBleScan() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false).build();

        List<ScanFilter> scanFilters = new ArrayList<>();
        // Only devices advertising this derived service UUID are reported, so results from other
        // devices do not reach scanCallback.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(GattUtil.toUuid(apiClient.broadcastServicePartialNumber.longValue()))).build();
        scanFilters.add(scanFilter);

        //开始扫描
        scanner.startScan(scanFilters, settings, scanCallback);
    }


    /**
     * 设备蓝牙扫描结果回调
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // 转发扫描结果
            if (apiClient.scanResultCallback != null) {
                apiClient.scanResultCallback.onResult(result);
            }

            // Without a scan record, phoneName stays null and only the address test below can
            // match.
            String phoneName = null;
            if (result.getScanRecord() != null) {
                phoneName = Util.parseFromBytes(result.getScanRecord().getBytes()
                        , result.getDevice().getName());
            }

            // There are two ways to match: the device address equals the address derived from
            // imei, or the advertised name is exactly 12 characters and forms the tail of imei. A
            // 12-character name matches when the last 12 characters of imei are that same string.
            // An 11-character name never matches.
            if (//验证
                    Util.convertImeiToAddr(imei).equals(result.getDevice().getAddress())
                            || (!TextUtils.isEmpty(phoneName) && phoneName.length() == 12 && imei.endsWith(phoneName))
                    ) {
                // Scanning stops only after a match. Until then, nothing in this class ends it
                // except stopScan or onDestroy.
                connect(result.getDevice());
                //请求连接后即停止扫描
                BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * BluetoothGatt回调接口
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            // If the service is missing, the fields keep whatever they held. onDeviceDisconnected
            // clears them, so after a disconnect this returns false.
            BluetoothGattService service = gatt.getService(apiClient.serialPortServiceUUid);
            if (service != null) {
                txCharacteristic = service.getCharacteristic(apiClient.serialPortTxCharacteristicUUid);
                rxCharacteristic = service.getCharacteristic(apiClient.serialPortRxCharacteristicUUid);
            }

            // Both characteristics are required: tx carries every send and rx carries every reply.
            return txCharacteristic != null && rxCharacteristic != null;
        }

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // enable notify before all other operations
            Deque<Request> requests = new ArrayDeque<>();
            if (rxCharacteristic != null) {
                // The phone side delivers, and the write to the device's configuration descriptor
                // makes the device send. Packets arriving on rxCharacteristic reach responseQueue
                // through the callbacks below.
                gatt.setCharacteristicNotification(rxCharacteristic, true);
                BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    // Notification is chosen when rx has PROPERTY_NOTIFY, otherwise indication, so
                    // a characteristic offering both gets notification. Without the descriptor no
                    // request is queued and the device is never told to send.
                    requests.add(new Request(descriptor, (rxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                }
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing these makes send fail fast with ERR_UNKNOWN until discovery on the next
            // connection sets them again.
            txCharacteristic = null;
            rxCharacteristic = null;
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicRead(gatt, characteristic);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicNotified(gatt, characteristic);
            byte[] value = characteristic.getValue();

            // When a packet is dropped here, the sender whose reply it was takes the next packet
            // instead, or gets ERR_TIMEOUT after 60 seconds.
            responseQueue.offer(value);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicIndicated(gatt, characteristic);
            byte[] value = characteristic.getValue();

            // Indications land in the same queue, so a waiter cannot tell which path a packet came
            // by.
            responseQueue.offer(value);
        }

        @Override
        protected void onMtuChanged(int mtu) {
            super.onMtuChanged(mtu);
        }
    };

    /**
     * 发送蓝牙数据
     */
    public void send(byte[] data) {
        // A ResponseWaiter with a null callback takes nothing from the queue. A reply to this send
        // therefore stays queued and is taken by the next send that has a callback.
        send(data, null);
    }

    /**
     * 发送蓝牙数据
     */
    public void send(byte[] data, final BleCallback bleCallback) {
        if (txCharacteristic == null) {
            if (bleCallback != null) {
                bleCallback.onResponse(new Response(BleError.ERR_UNKNOWN));
            }
            return;
        }
        // The result of writeCharacteristic is not checked, so the waiter starts whether or not
        // the write was queued.
        writeCharacteristic(txCharacteristic, data);

        // data needs at least one byte, because its first byte is what the reply must start with.
        // A request beginning 0x05 accepts only a reply whose first byte is 0x05.
        executor.submit(new ResponseWaiter(data[0], bleCallback));
    }

    /**
     * 蓝牙是否打开
     *
     * @return boolean        true为打开，false未打开
     */
    public boolean isBluetoothStateOn() {
        //判断蓝牙是否打开
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Must be forwarded from the host Activity's own onActivityResult, or the scan after enabling
     * never starts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted request sent by enableBluetoothThenScan(true) leads to a new scan. Code
        // 20018 and a refused enable request both fall through here without scanning.
        if (requestCode == 20019 && resultCode == Activity.RESULT_OK) {
            startBleScan();
        }
    }

    /**
     * 回收资源
     */
    public void onDestroy() {
        onDestroy(true);
    }

    /**
     * disconnect only decides whether scanning stops. close() and the executor shutdown happen
     * either way.
     */
    public void onDestroy(boolean disconnect) {
        if (disconnect) {
            stopScan();
        }

        close();

        if (executor != null) {
            // shutdownNow interrupts waiters blocked in poll, so each reports ERR_UNKNOWN instead
            // of waiting out its 60 seconds.
            executor.shutdownNow();
        }
    }

    /**
     * 内部类，收取串口数据，并返回响应的SDK
     */
    class ResponseWaiter implements Runnable {

        private byte expectedFirstByte;
        private BleCallback responseCallback;

        public ResponseWaiter(byte expectedFirstByte, BleCallback bleCallback) {
            this.expectedFirstByte = expectedFirstByte;
            this.responseCallback = bleCallback;
        }

        @Override
        public void run() {
            if (responseCallback != null) {
                try {
                    // Takes the oldest queued packet, waiting up to 60 seconds. A null result
                    // means nothing arrived in that time.
                    byte[] response = responseQueue.poll(60, TimeUnit.SECONDS);
                    // A packet with a different first byte is still removed from the queue and is
                    // not put back. Expecting 0x05 and receiving 0x07 yields ERR_TIMEOUT, and the
                    // 0x07 packet is gone.
                    if (response != null && response[0] == expectedFirstByte) {
                        responseCallback.onResponse(new Response(response));
                    } else {
                        responseCallback.onResponse(new Response(BleError.ERR_TIMEOUT));
                    }
                } catch (InterruptedException e) {
                    // Reached when the wait is interrupted, for example by shutdownNow in
                    // onDestroy.
                    responseCallback.onResponse(new Response(BleError.ERR_UNKNOWN));
                    e.printStackTrace();
                }
            }
        }
    }


}
