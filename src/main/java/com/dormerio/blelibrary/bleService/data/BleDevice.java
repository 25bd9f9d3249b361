package com.dormerio.blelibrary.bleService.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/** A device seen in an LE scan, with the advertisement it was seen with. */
public class BleDevice {
    private final ScanResult scanResult;

    public BleDevice(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public BluetoothDevice getDevice() {
        return scanResult.getDevice();
    }

    public String getMac() {
        return getDevice().getAddress();
    }

    /** The device's name, or the one in its advertisement; null when neither is known. */
    public String getName() {
        String name = null;
        try {
            name = getDevice().getName();
        } catch (SecurityException ignored) {
            // no BLUETOOTH_CONNECT: fall back to the advertisement
        }
        ScanRecord record = scanResult.getScanRecord();
        return name != null || record == null ? name : record.getDeviceName();
    }

    /** The platform scan result (advertisement, RSSI) this device was found with. */
    public ScanResult getScanResultResult() {
        return scanResult;
    }

    @Override
    public String toString() {
        return "BleDevice{" + getMac() + "}";
    }
}
