package com.dormerio.blelibrary.bleService.callback;

import android.bluetooth.BluetoothGatt;
import com.dormerio.blelibrary.bleService.data.BleDevice;
import com.dormerio.blelibrary.bleService.exception.BleException;

/** Connection events, all on the main thread. */
public abstract class BleGattCallback {
    public abstract void onStartConnect();

    /** Every attempt (the first and the retries) failed. */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** Connected and its services discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** isActiveDisConnected: this side asked for it (disconnect); false when the link was lost. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
