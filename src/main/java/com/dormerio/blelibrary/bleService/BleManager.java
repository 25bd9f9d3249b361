/*
 * Holds the process-wide state of the BLE library: the adapter and context from init, retry and
 * timeout settings, the running scan and one BleConnection per MAC. Public calls move to the main
 * thread through runOnMain and hand their work to the inner Scan or to the device's BleConnection.
 * That connection reads reConnectCount, reConnectInterval, operateTimeout, context and handler
 * from here. The connections map is the only state under a lock, since getAllConnectedDevice and
 * requestConnectionPriority can run on other threads. Scan reports onScanStarted(false) until init
 * has supplied an enabled adapter.
 */
package com.dormerio.blelibrary.bleService;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.dormerio.blelibrary.bleService.callback.BleGattCallback;
import com.dormerio.blelibrary.bleService.callback.BleNotifyCallback;
import com.dormerio.blelibrary.bleService.callback.BleScanCallback;
import com.dormerio.blelibrary.bleService.callback.BleWriteCallback;
import com.dormerio.blelibrary.bleService.data.BleDevice;
import com.dormerio.blelibrary.bleService.data.BleScanState;
import com.dormerio.blelibrary.bleService.exception.BleException;
import com.dormerio.blelibrary.bleService.scan.BleScanRuleConfig;
import com.dormerio.blelibrary.bleService.utils.BleLog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth LE central on the platform API: scan, connect, notify, write. Calls may come from any
 * thread; the work and every callback run on the main thread. One connection per device (by MAC).
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    /**
     * Main-thread handler: every posted task, timeout and callback of the library runs on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Context context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    /**
     * Both 0 until setReConnectCount, so a failed attempt is reported without retry.
     */
    int reConnectCount;
    long reConnectInterval;
    /**
     * Read when each operation starts, so a change applies to later operations.
     */
    int operateTimeout = 5000;
    /**
     * Volatile since getScanSate may be called off the main thread.
     */
    private volatile BleScanState scanState = BleScanState.STATE_IDLE;
    private Scan scan;
    /**
     * Keyed by MAC; LinkedHashMap keeps connect order for getAllConnectedDevice.
     */
    final Map<String, BleConnection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Takes the adapter; drops whatever a previous init left. */
    public void init(Application app) {
        runOnMain(() -> {
            // Runs inline, since this lambda is already on the main thread, so the old scan and
            // links end before the new adapter is taken.
            destroy();
            context = app;
            BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            // null when the service or adapter is absent.
            adapter = manager == null ? null : manager.getAdapter();
        });
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /** A failed connection attempt is retried count times, intervalMillis apart. */
    public BleManager setReConnectCount(int count, long intervalMillis) {
        // Negative values are clamped to 0.
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, intervalMillis);
        return this;
    }

    /** A notify or write step with no answer within this many ms fails with code 100. */
    public BleManager setOperateTimeout(int millis) {
        operateTimeout = millis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /** Devices connected with their services discovered. */
    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        synchronized (connections) {
            for (BleConnection c : connections.values()) {
                if (c.isConnected()) list.add(c.device);
            }
        }
        return list;
    }

    public void scan(BleScanCallback callback) {
        runOnMain(() -> {
            BluetoothLeScanner scanner = null;
            try {
                if (adapter != null && adapter.isEnabled()) scanner = adapter.getBluetoothLeScanner();
            } catch (SecurityException e) {
                BleLog.e(e.toString());
            }
            // One scan at a time: a second call gets onScanStarted(false) and the running scan
            // goes on.
            if (scanState == BleScanState.STATE_SCANNING || scanner == null) {
                callback.onScanStarted(false);
                return;
            }
            scan = new Scan(scanner, callback);
            // State is set before onScanStarted(true), so the app sees SCANNING inside that
            // callback.
            scanState = BleScanState.STATE_SCANNING;
            callback.onScanStarted(true);
            scan.start(scanRule.getScanTimeOut());
        });
    }

    /** Stops the scan; onScanFinished follows only when strikeFinished is true. */
    public void cancelScan(boolean strikeFinished) {
        runOnMain(() -> {
            if (scan != null) scan.stop(strikeFinished);
        });
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        runOnMain(() -> {
            BleConnection old = connection(device);
            // An existing link to the same MAC is closed without callbacks and replaced.
            if (old != null) old.close();
            BleConnection c = new BleConnection(this, device, callback);
            synchronized (connections) {
                connections.put(device.getMac(), c);
            }
            c.connect();
        });
    }

    /** Enables notifications (CCCD write) on the characteristic; each value then reaches callback. */
    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        runOnMain(() -> {
            BleConnection c = connection(device);
            if (c == null || !c.isConnected()) {
                callback.onNotifyFailure(new BleException(BleException.OTHER, "device not connected"));
            } else {
                c.notify(serviceUuid, notifyUuid, callback);
            }
        });
    }

    /** Writes data in 20-byte pieces, each after the previous one is acknowledged; writes queue up. */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        // Copied on the caller's thread, so changes to data after this call do not alter what is
        // sent.
        byte[] copy = data.clone();
        runOnMain(() -> {
            BleConnection c = connection(device);
            if (c == null || !c.isConnected()) {
                callback.onWriteFailure(new BleException(BleException.OTHER, "device not connected"));
            } else {
                c.write(serviceUuid, writeUuid, copy, callback);
            }
        });
    }

    public boolean requestConnectionPriority(BleDevice device, int priority) {
        // Not posted: it answers synchronously on the calling thread, false when there is no
        // connection or no gatt.
        BleConnection c = connection(device);
        return c != null && c.requestConnectionPriority(priority);
    }

    /** Closes the link; onDisConnected(true, …) follows. */
    public void disconnect(BleDevice device) {
        runOnMain(() -> {
            BleConnection c = connection(device);
            if (c != null) c.disconnect();
        });
    }

    public void disconnectAllDevice() {
        runOnMain(() -> {
            // Iterates a copy, since disconnect removes entries from connections.
            for (BleConnection c : connectionList()) c.disconnect();
        });
    }

    /** Stops the scan and closes every connection without further callbacks; scan/connect work again after. */
    public void destroy() {
        runOnMain(() -> {
            if (scan != null) scan.stop(false);
            // A copy again, because close removes each connection from the map.
            for (BleConnection c : connectionList()) c.close();
        });
    }

    BleConnection connection(BleDevice device) {
        synchronized (connections) {
            return device == null ? null : connections.get(device.getMac());
        }
    }

    void remove(BleConnection c) {
        synchronized (connections) {
            // Removes only if the entry is still this connection, so an old one ending does not
            // evict the one that replaced it under the same MAC.
            if (connections.get(c.device.getMac()) == c) connections.remove(c.device.getMac());
        }
    }

    private List<BleConnection> connectionList() {
        synchronized (connections) {
            return new ArrayList<>(connections.values());
        }
    }

    void runOnMain(Runnable r) {
        // Already on main: run inline, so callbacks can fire before the public call returns;
        // otherwise posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    /** One scan: results are handed to the app on the main thread until it stops. */
    private class Scan extends ScanCallback {
        private final BluetoothLeScanner scanner;
        private final BleScanCallback callback;
        private final List<BleDevice> found = new ArrayList<>();
        private final Set<String> seen = new HashSet<>();
        /**
         * Ends the scan with onScanFinished after the rule's timeout.
         */
        private final Runnable timeout = () -> stop(true);
        private boolean active = true;

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        void start(long timeoutMillis) {
            // No timeout when 0 or less: the scan runs until cancelScan or destroy.
            if (timeoutMillis > 0) handler.postDelayed(timeout, timeoutMillis);
            try {
                // No filters, so every advertisement is reported.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(null, settings, this);
            } catch (RuntimeException e) {
                BleLog.e("scan: " + e);
                // A scan that cannot start still ends through stop(true), with onScanFinished on a
                // later main-thread turn.
                handler.post(() -> stop(true));
            }
        }

        void stop(boolean report) {
            // Reached from the timeout, cancelScan, destroy and scan failure; only the first call
            // acts.
            if (!active) return;
            active = false;
            handler.removeCallbacks(timeout);
            try {
                scanner.stopScan(this);
            } catch (RuntimeException e) {
                BleLog.e("stop scan: " + e);
            }
            scan = null;
            scanState = BleScanState.STATE_IDLE;
            // The app gets its own copy of the list.
            if (report) callback.onScanFinished(new ArrayList<>(found));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> {
                // Results posted before stop still run; they are dropped here.
                if (!active) return;
                BleDevice device = new BleDevice(result);
                callback.onLeScan(device);
                // active is checked again because onLeScan may have cancelled the scan; seen makes
                // onScanning fire once per MAC.
                if (active && seen.add(device.getMac())) {
                    found.add(device);
                    callback.onScanning(device);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("scan failed: " + errorCode);
            // Posted, since this may run off the main thread.
            handler.post(() -> stop(true));
        }
    }
}
