package com.dormerio.blelibrary.bleService.callback;

import com.dormerio.blelibrary.bleService.data.BleDevice;
import java.util.List;

/** Scan events, all on the main thread. */
public abstract class BleScanCallback {
    /** success is false when no scan could start (one already runs, Bluetooth off, no LE scanner). */
    public void onScanStarted(boolean success) {
    }

    /** Every advertisement received. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** The first advertisement of each device in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan ran out its time (or was cancelled with strikeFinished); every device it found. */
    public void onScanFinished(List<BleDevice> scanResultList) {
    }
}
