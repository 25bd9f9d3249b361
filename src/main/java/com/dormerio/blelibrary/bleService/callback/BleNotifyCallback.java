package com.dormerio.blelibrary.bleService.callback;

import com.dormerio.blelibrary.bleService.exception.BleException;

/** Notification events, all on the main thread. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One notification's value (a copy). */
    public abstract void onCharacteristicChanged(byte[] data);
}
