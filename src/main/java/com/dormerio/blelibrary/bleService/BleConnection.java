/*
 * Drives one BLE device link from the first connectGatt through service discovery to its end, and
 * serializes notify-enable and write requests on it. BleManager creates it, keeps it under the
 * device's MAC and supplies the handler, context, retry count and timeouts. Every method here
 * other than isConnected and requestConnectionPriority is meant to run on that handler's main
 * thread. A link counts as connected only after its services are discovered. A lost link, a spent
 * retry budget or close() sets closed, after which pending retries and late callbacks do nothing.
 * Each attempt gets a fresh GattCallback, and events are checked against the current gatt, so ones
 * from a released attempt are dropped.
 */
package com.dormerio.blelibrary.bleService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import com.dormerio.blelibrary.bleService.callback.BleGattCallback;
import com.dormerio.blelibrary.bleService.callback.BleNotifyCallback;
import com.dormerio.blelibrary.bleService.callback.BleWriteCallback;
import com.dormerio.blelibrary.bleService.data.BleDevice;
import com.dormerio.blelibrary.bleService.exception.BleException;
import com.dormerio.blelibrary.bleService.utils.BleLog;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link. Platform callbacks (binder threads) are handed to the main thread; there the link
 * runs one GATT operation at a time from a queue (a notify's descriptor write, a write's pieces).
 */
class BleConnection {
    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what asks the
     * device to start sending notifications or indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bytes per write piece; a 45-byte write goes out as 20, 20 and 5 bytes.
     */
    private static final int PACKET = 20;
    /**
     * Milliseconds one attempt may take to connect and discover services before it counts as
     * failed and the retry logic runs.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    final BleDevice device;
    private final BleManager manager;
    private final BleGattCallback callback;
    /**
     * Value callbacks by characteristic UUID, so a second notify on the same characteristic
     * replaces the first; cleared when the link ends.
     */
    private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    /**
     * Pending ops; current is the one whose GATT operation is outstanding, and at most one is
     * outstanding at a time.
     */
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    /**
     * Kept as fields so the same instance that was posted can later be removed with
     * removeCallbacks.
     */
    private final Runnable connectTimeout = () -> attemptFailed(new BleException(BleException.TIMEOUT, "connect timeout"));
    private final Runnable operationTimeout = () -> finishOp(new BleException(BleException.TIMEOUT, "operation timeout"));
    private BluetoothGatt gatt;
    private Op current;
    /**
     * Retries remaining, starting at the manager's count, so a count of 2 allows up to three
     * attempts.
     */
    private int retriesLeft;
    /**
     * Volatile because BleManager reads it through isConnected from any thread.
     */
    private volatile boolean connected;
    /**
     * Passed to onDisConnected to tell a requested disconnect from a lost link.
     */
    private boolean activeDisconnect;
    /**
     * Once true the connection is finished: attempts, retries and stale callbacks stop.
     */
    private boolean closed;

    BleConnection(BleManager manager, BleDevice device, BleGattCallback callback) {
        this.manager = manager;
        this.device = device;
        this.callback = callback;
        retriesLeft = manager.reConnectCount;
    }

    boolean isConnected() {
        return connected;
    }

    void connect() {
        callback.onStartConnect();
        attempt();
    }

    private void attempt() {
        // A retry posted earlier still runs after close or final failure, so this check is what
        // stops it.
        if (closed) return;
        BluetoothDevice d = device.getDevice();
        GattCallback cb = new GattCallback();
        try {
            // On API 23 and later the LE transport is requested explicitly; autoConnect false asks
            // for a direct connection attempt.
            gatt = Build.VERSION.SDK_INT >= 23
                    ? d.connectGatt(manager.context, false, cb, BluetoothDevice.TRANSPORT_LE)
                    : d.connectGatt(manager.context, false, cb);
        } catch (SecurityException e) {
            // A missing Bluetooth permission is treated like a null result: this attempt fails and
            // may be retried.
            gatt = null;
        }
        if (gatt == null) {
            attemptFailed(new BleException(BleException.OTHER, "connectGatt failed"));
        } else {
            // The timeout is removed only when services are discovered or the attempt fails, so it
            // bounds connection and discovery together.
            manager.handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        }
    }

    /** The attempt in progress failed: retry after the interval, or report the failure. */
    private void attemptFailed(BleException e) {
        manager.handler.removeCallbacks(connectTimeout);
        // Releasing the gatt makes any later callback of this attempt fail the g != gatt check.
        releaseGatt();
        if (closed) return;
        BleLog.w("connect " + device.getMac() + ": " + e);
        // Post-decrement: with retriesLeft 1 this retries once and leaves 0, and the next failure
        // reports onConnectFail.
        if (retriesLeft-- > 0) {
            manager.handler.postDelayed(this::attempt, manager.reConnectInterval);
        } else {
            closed = true;
            // On final failure the manager forgets this connection before the app is told.
            manager.remove(this);
            callback.onConnectFail(device, e);
        }
    }

    private void releaseGatt() {
        if (gatt == null) return;
        try {
            // Disconnect, then close, so the link ends and the client is freed; permission errors
            // are ignored because the reference is dropped either way.
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException ignored) {
        }
        gatt = null;
    }

    private void onState(BluetoothGatt g, int status, int newState) {
        // Events from a released gatt or after the end are ignored.
        if (g != gatt || closed) return;
        // A second connected report on a link that is already connected is ignored; otherwise
        // discovery starts and its result arrives in onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!connected && !g.discoverServices()) {
                attemptFailed(new BleException(BleException.GATT, "discoverServices refused"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Before discovery finished this is a failed attempt and may be retried; after it, the
            // link is lost and that is final.
            if (!connected) {
                attemptFailed(new BleException(BleException.GATT, "connection failed, status " + status));
                return;
            }
            lost(g, status);
        }
    }

    /** The link is gone (asked for or not): drop the queue and tell the app. */
    private void lost(BluetoothGatt g, int status) {
        connected = false;
        closed = true;
        manager.remove(this);
        BleException e = new BleException(BleException.OTHER, "device disconnected");
        // The current op and every queued one fail with the same exception before the app hears of
        // the disconnect.
        Op op = current;
        current = null;
        manager.handler.removeCallbacks(operationTimeout);
        if (op != null) op.failed(e);
        while (!queue.isEmpty()) queue.poll().failed(e);
        notifyCallbacks.clear();
        try {
            // Only close here; the link is already down.
            g.close();
        } catch (SecurityException ignored) {
        }
        gatt = null;
        callback.onDisConnected(activeDisconnect, device, g, status);
    }

    private void onServicesDiscovered(BluetoothGatt g, int status) {
        // The connected check keeps a second discovery result from reporting success twice.
        if (g != gatt || closed || connected) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            attemptFailed(new BleException(BleException.GATT, "service discovery failed, status " + status));
            return;
        }
        manager.handler.removeCallbacks(connectTimeout);
        connected = true;
        callback.onConnectSuccess(device, g, status);
    }

    void disconnect() {
        if (connected && gatt != null) {
            activeDisconnect = true;
            // lost sets gatt to null, so the disconnected event the stack may still post
            // afterwards fails the g != gatt check in onState and is not reported twice.
            BluetoothGatt g = gatt;
            try {
                g.disconnect();
            } catch (SecurityException ignored) {
            }
            // The stack may not report the end of a link it was asked to end; report it here.
            if (connected && gatt == g) lost(g, BluetoothGatt.GATT_SUCCESS);
        } else {
            // Not connected yet (an attempt or retry pending): end quietly, with neither
            // onDisConnected nor onConnectFail.
            close();
        }
    }

    /** Ends the link and all pending work without callbacks. */
    void close() {
        closed = true;
        connected = false;
        manager.remove(this);
        manager.handler.removeCallbacks(connectTimeout);
        manager.handler.removeCallbacks(operationTimeout);
        queue.clear();
        current = null;
        notifyCallbacks.clear();
        releaseGatt();
    }

    boolean requestConnectionPriority(int priority) {
        // Read once, since this may run on another thread while the main thread clears gatt.
        BluetoothGatt g = gatt;
        try {
            return g != null && g.requestConnectionPriority(priority);
        } catch (SecurityException e) {
            return false;
        }
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String uuid) {
        // null when there is no gatt, no such service or no such characteristic; UUID.fromString
        // throws on a malformed string.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    void notify(String serviceUuid, String uuid, BleNotifyCallback cb) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, uuid);
        if (c == null) {
            cb.onNotifyFailure(new BleException(BleException.OTHER, "no characteristic " + uuid));
            return;
        }
        enqueue(new NotifyOp(c, cb));
    }

    void write(String serviceUuid, String uuid, byte[] data, BleWriteCallback cb) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, uuid);
        if (c == null) {
            cb.onWriteFailure(new BleException(BleException.OTHER, "no characteristic " + uuid));
            return;
        }
        enqueue(new WriteOp(c, data, cb));
    }

    private void enqueue(Op op) {
        queue.add(op);
        // Starts at once only when nothing is outstanding; otherwise finishOp reaches this op
        // through next().
        if (current == null) next();
    }

    private void next() {
        // Loops because step may refuse an op synchronously and clear current, and then the next
        // op is tried straight away.
        while (current == null && !queue.isEmpty() && connected) {
            current = queue.poll();
            step();
        }
    }

    /** Starts the current op's next GATT operation; a refusal ends the op with code 102. */
    private void step() {
        boolean started;
        try {
            started = current.step(gatt);
        } catch (SecurityException e) {
            started = false;
        }
        if (started) {
            // Each GATT operation, each write piece included, gets its own timeout.
            manager.handler.postDelayed(operationTimeout, manager.operateTimeout);
        } else {
            Op op = current;
            current = null;
            // The refused op is reported, and the loop in next() moves on to the queue.
            op.failed(new BleException(BleException.OTHER, op.refusal()));
        }
    }

    /** The answer to the current GATT operation (null = success). */
    private void finishOp(BleException e) {
        // Removed first so it cannot fire against the following operation.
        manager.handler.removeCallbacks(operationTimeout);
        Op op = current;
        // A timeout or answer arriving after the op already ended finds no current and does
        // nothing.
        if (op == null) return;
        // Success with more steps issues the next one; if that is refused, step has already failed
        // the op and the queue continues. A 3-piece write gets succeeded true, true, then false.
        if (e == null && op.succeeded()) {
            step();
            if (current != null) return;
        } else if (e != null) {
            current = null;
            op.failed(e);
        } else {
            current = null;
        }
        next();
    }

    private abstract static class Op {
        /** Issues the next GATT operation; false if the stack refused it. */
        abstract boolean step(BluetoothGatt gatt);

        /** The last operation succeeded; true if another step follows. */
        abstract boolean succeeded();

        abstract void failed(BleException e);

        abstract String refusal();
    }

    /**
     * Not static because it registers its callback in the connection's notifyCallbacks.
     */
    private class NotifyOp extends Op {
        private final BluetoothGattCharacteristic characteristic;
        private final BleNotifyCallback cb;

        NotifyOp(BluetoothGattCharacteristic characteristic, BleNotifyCallback cb) {
            this.characteristic = characteristic;
            this.cb = cb;
        }

        @Override
        @SuppressWarnings("deprecation")
        boolean step(BluetoothGatt gatt) {
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
            // Enables local delivery for this characteristic; without the descriptor the op is
            // refused.
            if (cccd == null || !gatt.setCharacteristicNotification(characteristic, true)) return false;
            // Notify is chosen when the characteristic supports it; otherwise indication is
            // requested.
            boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            cccd.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Registered before the descriptor write so values arriving before its answer are not
            // dropped.
            notifyCallbacks.put(characteristic.getUuid(), cb);
            return gatt.writeDescriptor(cccd);
        }

        @Override
        boolean succeeded() {
            // One descriptor write is the whole op.
            cb.onNotifySuccess();
            return false;
        }

        @Override
        void failed(BleException e) {
            // Removes the registration only if it is still this op's, so a later notify on the
            // same characteristic is not undone.
            if (notifyCallbacks.get(characteristic.getUuid()) == cb) notifyCallbacks.remove(characteristic.getUuid());
            cb.onNotifyFailure(e);
        }

        @Override
        String refusal() {
            return "enabling notification refused";
        }
    }

    private static class WriteOp extends Op {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] data;
        private final BleWriteCallback cb;
        private final int total;
        private int index;

        WriteOp(BluetoothGattCharacteristic characteristic, byte[] data, BleWriteCallback cb) {
            this.characteristic = characteristic;
            this.data = data;
            this.cb = cb;
            // Ceiling division, at least 1: 45 bytes give (45 + 19) / 20 = 3 pieces; empty data
            // gives one empty piece.
            total = Math.max(1, (data.length + PACKET - 1) / PACKET);
        }

        private byte[] piece() {
            // Bytes index*20 up to min(length, (index+1)*20); index 2 of a 45-byte write is bytes
            // 40 to 45.
            return Arrays.copyOfRange(data, index * PACKET, Math.min(data.length, (index + 1) * PACKET));
        }

        @Override
        @SuppressWarnings("deprecation")
        boolean step(BluetoothGatt gatt) {
            characteristic.setValue(piece());
            return gatt.writeCharacteristic(characteristic);
        }

        @Override
        boolean succeeded() {
            // Reports the piece just acknowledged, 1-based, before index moves on.
            cb.onWriteSuccess(index + 1, total, piece());
            return ++index < total;
        }

        @Override
        void failed(BleException e) {
            cb.onWriteFailure(e);
        }

        @Override
        String refusal() {
            return "writeCharacteristic refused";
        }
    }

    /** Platform callbacks, handed to the main thread. */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Platform callbacks arrive on binder threads; posting puts every state change on the
            // main thread in arrival order.
            manager.handler.post(() -> onState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            manager.handler.post(() -> BleConnection.this.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            manager.handler.post(() -> answer(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            manager.handler.post(() -> answer(g, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(g, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(g, characteristic.getUuid(), value);
        }

        private void answer(BluetoothGatt g, int status) {
            // Answers for a released gatt, or with no op outstanding, are ignored.
            if (g != gatt || current == null) return;
            finishOp(status == BluetoothGatt.GATT_SUCCESS ? null : new BleException(BleException.GATT, "gatt status " + status));
        }

        private void changed(BluetoothGatt g, UUID uuid, byte[] value) {
            if (value == null) return;
            // Copied before posting, so the callback holds its own array, unaffected by later
            // changes to the one passed in.
            byte[] copy = value.clone();
            manager.handler.post(() -> {
                // Looked up when the post runs on the main thread; a link ended or replaced in
                // between delivers nothing.
                BleNotifyCallback cb = g == gatt ? notifyCallbacks.get(uuid) : null;
                if (cb != null) cb.onCharacteristicChanged(copy);
            });
        }
    }
}
