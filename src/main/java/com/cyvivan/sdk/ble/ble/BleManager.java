/*
 * Runs one GATT client through Android's callback. A connected state starts service discovery, and
 * a successful discovery asks the subclass's BleManagerGattCallback whether the device is
 * supported and for its setup requests. Those requests are written one per onDescriptorWrite until
 * the queue empties and ready is announced. connect() resets the ready and userDisconnected flags,
 * which the callback reads to report ready once and to tell a requested disconnect from link loss.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;

import com.cyvivan.sdk.SerialPortManagerCallbacks;

import java.util.Deque;

/**
 * 一个 GATT 连接: 连接, 发现服务, 检查所需服务, 执行 initGatt 的操作后报告就绪;
 * 特征的通知/指示, 写入和 RSSI 交给子类与回调
 */
public abstract class BleManager<E extends SerialPortManagerCallbacks> {

    private final Context context;
    /**
     * Must be set with setGattCallbacks before connect(), which reports to it straight away.
     */
    private E mCallbacks;
    /**
     * Null when no client is open; close() releases it and nulls it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Setup writes from initGatt, taken one at a time by nextRequest; may be null.
     */
    private Deque<Request> requests;
    private boolean ready;
    private boolean userDisconnected;

    public BleManager(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(@NonNull E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * 连接设备, 之前的连接先关闭
     */
    public void connect(BluetoothDevice device) {
        // Closing first releases any earlier client so only one stays registered, and the flags
        // start fresh for the new link.
        close();
        ready = false;
        userDisconnected = false;
        mCallbacks.onDeviceConnecting(device);
        // autoConnect false asks for a direct connection attempt; every event then arrives in the
        // callback field below.
        bluetoothGatt = device.connectGatt(context, false, callback);
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Set before disconnecting so the coming STATE_DISCONNECTED event is not reported as
            // link loss.
            userDisconnected = true;
            mCallbacks.onDeviceDisconnecting(bluetoothGatt.getDevice());
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        // Returns false without a client or characteristic, else whether Android accepted the
        // write; its result later reaches onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /** 写入下一个初始化操作, 没有了就报告就绪 */
    private void nextRequest(BluetoothGatt gatt) {
        // Each write's completion calls back here through onDescriptorWrite, so only one
        // descriptor write is pending at a time. With two requests A and B the order is: write A,
        // A done, write B, B done, ready. A null or empty queue gives ready at once.
        Request request = requests != null ? requests.poll() : null;
        if (request != null) {
            request.descriptor.setValue(request.value);
            gatt.writeDescriptor(request.descriptor);
        } else if (!ready) {
            ready = true;
            getGattCallback().onDeviceReady();
            mCallbacks.onDeviceReady(gatt.getDevice());
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected(gatt, gatt.getDevice());
                // Connection status is not checked; discovery starts on any connected state.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!userDisconnected) {
                    mCallbacks.onLinklossOccur(gatt.getDevice());
                }
                getGattCallback().onDeviceDisconnected();
                mCallbacks.onDeviceDisconnected(gatt, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Service discovery failed", status);
            } else if (getGattCallback().isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered(gatt.getDevice(), false);
                requests = getGattCallback().initGatt(gatt);
                nextRequest(gatt);
            } else {
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                // disconnect() sets userDisconnected, so this rejection is not reported as link
                // loss.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            getGattCallback().onCharacteristicRead(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            getGattCallback().onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is ignored: a failed write still advances to the next request.
            nextRequest(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A characteristic that allows both notify and indicate is treated as notified.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                getGattCallback().onCharacteristicNotified(gatt, characteristic);
            } else {
                getGattCallback().onCharacteristicIndicated(gatt, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mCallbacks.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            getGattCallback().onMtuChanged(mtu);
        }
    };

    /**
     * 子类提供的 GATT 处理
     */
    protected static abstract class BleManagerGattCallback {

        /** 设备是否有所需的服务, 没有则断开 */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /** 就绪前要执行的操作, null 为没有 */
        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        protected abstract void onDeviceDisconnected();

        protected void onDeviceReady() {
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onMtuChanged(int mtu) {
        }
    }
}
