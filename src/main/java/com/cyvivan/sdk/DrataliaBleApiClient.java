/*
 * Provides the app-facing Bluetooth LE client, which turns vehicle commands into byte commands
 * built by BleCmd.buildCmd from an opcode and a payload, then hands them to a DrataliaBleManager
 * to send. A Builder collects the token, the advertising filter number, the serial-port service
 * and characteristic UUIDs, the listeners and the RSSI interval. Its build method then wires
 * together a client, that client's manager, the gatt callback object and a BleCmd made from the
 * token. Connection events come back from the manager through gattCallbacks, which forwards
 * connect, disconnect, ready and RSSI events to the BleStateChangeListener. The same callbacks
 * drive an optional periodic RSSI poll on a dedicated handler thread, and onDestroy tears down the
 * manager and stops that thread.
 */
package com.cyvivan.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyvivan.sdk.listeners.BleCallback;
import com.cyvivan.sdk.listeners.BleStateChangeListener;
import com.cyvivan.sdk.listeners.IDrataliaBleApi;
import com.cyvivan.sdk.listeners.ScanResultCallback;
import com.cyvivan.sdk.utils.BleCmd;

import java.util.UUID;

public class DrataliaBleApiClient implements IDrataliaBleApi {
    protected static final int SCAN_TIME_OUT = 30; //搜索超时时间 s
    protected static final int CONN_TIME_OUT = 10; //connect 超时时间 s
    protected static final int WRITE_TIME_OUT = 60; // 写入超时时间 s
    protected static final int READ_RSSI_INTERVAL = 0; // 读取RSSI时间间隔 毫秒

    /**
     * Builder.build creates this after the constructor returns, so every command method below
     * assumes the client came from build; the private constructor leaves it null.
     */
    private DrataliaBleManager bleManager;

    /**
     * Milliseconds between RSSI reads; 0 or less turns polling off, because both onDeviceConnected
     * and onReadRemoteRssi test readRssiInterval > 0.
     */
    private int readRssiInterval = 0;
    private BleCmd bleCmd;
    private BleStateChangeListener stateChangeListener = null;
    protected ScanResultCallback scanResultCallback = null;
    /**
     * Used as the BleCmd token whenever setToken is not called on the Builder.
     */
    private static final byte[] DEFAULT_TOKEN = {10, 10, 5, 5};
    private static final UUID DEFAULT_SERIAL_PORT_SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    private static final UUID DEFAULT_SERIAL_PORT_TX_CHARACTERISTIC_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    private static final UUID DEFAULT_SERIAL_PORT_RX_CHARACTERISTIC_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    /**
     * The Builder's array is stored here by reference, not copied.
     */
    protected byte[] token;
    protected Long broadcastServicePartialNumber;
    protected UUID serialPortServiceUUid;
    protected UUID serialPortTxCharacteristicUUid;
    protected UUID serialPortRxCharacteristicUUid;

    /**
     * Created on the "rssi" HandlerThread once its looper is ready, so it can still be null just
     * after construction; every use checks for null first.
     */
    private Handler rssiHandler;

    /**
     * Handed to the manager in build; this is where connection and RSSI events are turned into
     * BleStateChangeListener calls.
     */
    private SerialPortManagerCallbacks gattCallbacks = new SerialPortManagerCallbacks() {

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {

        }

        @Override
        public void onDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {

            // Starts the RSSI poll: it clears any read still queued from an earlier connection and
            // issues one read at once; the result arrives in onReadRemoteRssi, which schedules the
            // next read.
            if (readRssiInterval > 0 && gatt != null) {
                if (rssiHandler != null) {
                    rssiHandler.removeCallbacksAndMessages(null);
                }
                gatt.readRemoteRssi();
            }

            if (stateChangeListener != null) {
                stateChangeListener.onConnect(device);
            }
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {

        }

        @Override
        public void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
            if (stateChangeListener != null) {
                stateChangeListener.onDisConnect(device);
            }
            // Removing queued reads ends the poll loop, since a new read is only scheduled after a
            // previous one completes.
            if (rssiHandler != null) {
                rssiHandler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onLinklossOccur(BluetoothDevice device) {

        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

        }

        @Override
        public void onDeviceReady(BluetoothDevice device) {
            if (stateChangeListener != null) {
                stateChangeListener.onDeviceReady(device);
            }
        }

        // Returning false declines battery level notifications for every device.
        @Override
        public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
            return false;
        }

        @Override
        public void onBatteryValueReceived(BluetoothDevice device, int value) {

        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {

        }

        @Override
        public void onBonded(BluetoothDevice device) {

        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {

        }

        @Override
        public void onDeviceNotSupported(BluetoothDevice device) {

        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {

            // Every RSSI result is forwarded, including when polling is off.
            if (stateChangeListener != null) {
                stateChangeListener.onReadRemoteRssi(rssi);
            }

            // Clearing first keeps at most one read queued. For example, with an interval of 1000
            // the next readRemoteRssi runs one second after this result, giving about one reading
            // per second until disconnect or onDestroy clears the queue.
            if (rssiHandler != null && readRssiInterval > 0) {
                rssiHandler.removeCallbacksAndMessages(null);
                rssiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.readRemoteRssi();
                    }
                }, readRssiInterval);
            }

        }
    };

    /**
     * Private, so clients are created only through Builder.build, which fills in bleManager and
     * bleCmd afterwards.
     */
    private DrataliaBleApiClient(Context context, int readRssiInterval, byte[] token, long broadcastServicePartialNumber, UUID serialPortServiceUUid, UUID serialPortTxCharacteristicUUid, UUID serialPortRxCharacteristicUUid, BleStateChangeListener stateChangeListener, ScanResultCallback scanResultCallback) {

        this.readRssiInterval = readRssiInterval;
        this.token = token;
        this.broadcastServicePartialNumber = broadcastServicePartialNumber;
        this.serialPortServiceUUid = serialPortServiceUUid;
        this.serialPortTxCharacteristicUUid = serialPortTxCharacteristicUUid;
        this.serialPortRxCharacteristicUUid = serialPortRxCharacteristicUUid;
        this.stateChangeListener = stateChangeListener;
        this.scanResultCallback = scanResultCallback;


        // The Handler is built in onLooperPrepared because the looper exists only once the thread
        // is running; that assignment happens on the new thread, not on the caller's.
        HandlerThread handlerThread = new HandlerThread("rssi") {
            @Override
            protected void onLooperPrepared() {
                rssiHandler = new Handler(getLooper());
            }
        };
        handlerThread.start();

    }


    /**
     * Unlike the other public methods, this one tolerates a null bleManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bleManager != null) {
            bleManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 检测蓝牙适配器状态 是否开启
     */
    @Override
    public boolean isBluetoothAdapterOn() {
        return bleManager.isBluetoothStateOn();
    }

    /**
     * 停止搜索
     */
    @Override
    public void stopScan() {
        bleManager.stopScan();
    }

    /**
     * 连接设备
     */
    @Override
    public void connectToIMEI(String imei) {
        bleManager.connectToIMEI(imei);
    }

    /**
     * 断开连接
     */
    @Override
    public void disConnect() {
        bleManager.disconnect();
    }


    /**
     * 设置ACC开启 关闭
     */
    @Override
    public void setAcc(boolean open, BleCallback bleCallback) {
        // Opcode 0x27 with a one-byte payload: open sends 0x01, closed sends 0x00.
        byte[] cmd = bleCmd.buildCmd((byte) 0x27, new byte[]{open ? (byte) 0x01 : 0x00});
        bleManager.send(cmd, bleCallback);
    }

    /**
     * 设置设防开启 关闭
     */
    @Override
    public void setDefend(boolean open, BleCallback bleCallback) {
        // Opcode 0x20; the negated test still gives 0x01 for open and 0x00 for closed, the same
        // mapping as setAcc.
        byte[] cmd = bleCmd.buildCmd((byte) 0x20, new byte[]{!open ? (byte) 0x00 : (byte) 0x01});
        bleManager.send(cmd, bleCallback);
    }

    /**
     * 设置坐垫解锁 开启
     */
    @Override
    public void setSaddle(boolean open, BleCallback bleCallback) {
        // Opcode 0x24 uses the opposite byte mapping from setAcc and setDefend: open sends 0x00,
        // closed sends 0x01.
        byte[] cmd = bleCmd.buildCmd((byte) 0x24, new byte[]{open ? (byte) 0x00 : 0x01});
        bleManager.send(cmd, bleCallback);
    }

    /**
     * 设置后轮锁 开启
     */
    @Override
    public void setBackWheel(boolean open, BleCallback bleCallback) {
        // Opcode 0x25 uses the same mapping as setSaddle, with open sending 0x00.
        byte[] cmd = bleCmd.buildCmd((byte) 0x25, new byte[]{open ? (byte) 0x00 : 0x01});
        bleManager.send(cmd, bleCallback);
    }

    /**
     * 寻车
     */
    @Override
    public void findCar(BleCallback bleCallback) {
        // Uses the same opcode as playSound with a fixed payload of 5, so findCar(cb) builds the
        // same command as playSound(5, cb).
        byte[] cmd = bleCmd.buildCmd((byte) 0x28, new byte[]{(byte) 0x05});
        bleManager.send(cmd, bleCallback);

    }

    @Override
    public void playSound(int index, BleCallback bleCallback) {
        // The int is narrowed to one byte, so only its low 8 bits are sent; playSound(261, cb)
        // sends 0x05, exactly like findCar.
        byte[] cmd = bleCmd.buildCmd((byte) 0x28, new byte[]{(byte) index});
        bleManager.send(cmd, bleCallback);
    }

    /**
     * 获取车辆 设防状态 锁状态
     */
    @Override
    public void getStatus(BleCallback bleCallback) {
        // Opcode 0x21 with an empty payload; handling of any reply is left to bleManager and
        // bleCallback.
        byte[] cmd = bleCmd.buildCmd((byte) 0x21, new byte[]{});
        bleManager.send(cmd, bleCallback);
    }


    @Override
    public void restart(BleCallback bleCallback) {
        // Opcode 0x26 with an empty payload.
        byte[] cmd = bleCmd.buildCmd((byte) 0x26, new byte[]{});
        bleManager.send(cmd, bleCallback);
    }

    @Override
    public void shutdown(BleCallback bleCallback) {
        // Opcode 0x30 with an empty payload, built the same way as restart.
        byte[] cmd = bleCmd.buildCmd((byte) 0x30, new byte[]{});
        bleManager.send(cmd, bleCallback);
    }

    /* 释放资源 */
    public void onDestroy() {
        // Passes true for isDisconnect.
        onDestroy(true);
    }

    /* 释放资源 并停止RSSI线程 */
    public void onDestroy(boolean isDisconnect) {
        bleManager.onDestroy(isDisconnect);

        // After the looper quits, rssiHandler still refers to it, and posts to a quit looper do
        // not run, so RSSI polling cannot restart on this client.
        if (rssiHandler != null) {
            rssiHandler.removeCallbacksAndMessages(null);
            rssiHandler.getLooper().quit();
        }
    }

    public static final class Builder {
        private Context context;

        /**
         * Default 0 leaves RSSI polling off unless setReadRssiInterval supplies a positive value.
         */
        private int readRssiInterval = 0; // 毫秒
        private int scanTimeout = SCAN_TIME_OUT;
        private BleStateChangeListener stateChangeListener = null;
        private ScanResultCallback scanResultCallback = null;
        private byte[] token = DEFAULT_TOKEN;
        /**
         * Advertising filter value used when setBroadCastPartialNumber is not called.
         */
        private Long broadcastServicePartialNumber = 0x5841L;
        private UUID serialPortServiceUUid = DEFAULT_SERIAL_PORT_SERVICE_UUID;
        private UUID serialPortTxCharacteristicUUid = DEFAULT_SERIAL_PORT_TX_CHARACTERISTIC_UUID;
        private UUID serialPortRxCharacteristicUUid = DEFAULT_SERIAL_PORT_RX_CHARACTERISTIC_UUID;

        /**
         * 构造方法
         */
        public Builder(Context context) {
            this.context = context;
        }


        /**
         * Value is in milliseconds and is passed unchanged to the client's readRssiInterval.
         */
        public Builder setReadRssiInterval(int readRssiInterval) {
            this.readRssiInterval = readRssiInterval;
            return this;
        }

        /**
         * 设置密钥 byte数组
         */
        public Builder setToken(byte[] token) {
            this.token = token;
            return this;
        }

        /**
         * 广播包用于筛选IMEI的部分
         */
        public Builder setBroadCastPartialNumber(long broadcastServicePartialNumber) {
            this.broadcastServicePartialNumber = broadcastServicePartialNumber;
            return this;
        }

        /* 长连接时的蓝牙 状态监听*/
        public Builder setBleStateChangeListener(BleStateChangeListener stateChangeListener) {
            this.stateChangeListener = stateChangeListener;
            return this;
        }

        /* 扫描结果监听*/
        public Builder setScanResultCallback(ScanResultCallback scanResultCallback) {
            this.scanResultCallback = scanResultCallback;
            return this;
        }

        /* GATT 串口服务 UUID 默认 0783b03e-8535-b5a0-7140-a304d2495cb7 */
        public Builder setSerialPortServiceUUid(UUID serialPortServiceUUid) {
            this.serialPortServiceUUid = serialPortServiceUUid;
            return this;
        }

        /* GATT 发送特征UUID  默认 0783b03e-8535-b5a0-7140-a304d2495cba */
        public Builder setSerialPortTxCharacteristicUUid(UUID serialPortTxCharacteristicUUid) {
            this.serialPortTxCharacteristicUUid = serialPortTxCharacteristicUUid;
            return this;
        }

        /* GATT 接收特征UUID  默认 0783b03e-8535-b5a0-7140-a304d2495cb8 */
        public Builder setSerialPortRxCharacteristicUUid(UUID serialPortRxCharacteristicUUid) {
            this.serialPortRxCharacteristicUUid = serialPortRxCharacteristicUUid;
            return this;
        }

        /**
         * 构建客户端
         */
        public DrataliaBleApiClient build() {

            // Order matters here: the manager needs the finished client, the callbacks must be set
            // on that manager, and BleCmd takes client.token, which is either the Builder's token
            // or DEFAULT_TOKEN.
            DrataliaBleApiClient client = new DrataliaBleApiClient(context, readRssiInterval, token, broadcastServicePartialNumber, serialPortServiceUUid, serialPortTxCharacteristicUUid, serialPortRxCharacteristicUUid, stateChangeListener, scanResultCallback);
            client.bleManager = new DrataliaBleManager(context, client);

            client.bleManager.setGattCallbacks(client.gattCallbacks);

            client.bleCmd = new BleCmd(client.token);
            return client;
        }

    }
}
