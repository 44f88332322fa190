/*
 * Adapter check, scan stop, connecting by IMEI and disconnecting, plus device commands (switches,
 * finding the car, sounds, status, restart, shutdown) that take a BleCallback for the result.
 */
package com.cyvivan.sdk.listeners;

/**
 * SDK 对外接口
 */
public interface IDrataliaBleApi {
    boolean isBluetoothAdapterOn();

    void stopScan();

    void connectToIMEI(String imei);

    void disConnect();

    void setAcc(boolean open, BleCallback bleCallback);

    void setDefend(boolean open, BleCallback bleCallback);

    void setSaddle(boolean open, BleCallback bleCallback);

    void setBackWheel(boolean open, BleCallback bleCallback);

    void findCar(BleCallback bleCallback);

    void playSound(int index, BleCallback bleCallback);

    void getStatus(BleCallback bleCallback);

    void restart(BleCallback bleCallback);

    void shutdown(BleCallback bleCallback);
}
