package com.dormerio.edifierdances.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the speaker, on Robolectric's Bluetooth shadows: connected for audio (A2DP),
 * advertising over LE (its classic MAC as maker data, product M1's search UUID), serving product M1's
 * GATT service, and answering the app's frames (AA group cmd len payload crc) from its own state with
 * BB frames on the read characteristic. With encryption it advertises flags 00 10 and XORs every
 * payload byte with 0xA5 both ways. State is in public fields; received request frames (decrypted)
 * are kept in {@link #received}. Everything runs on the main looper: idle it to let answers arrive.
 */
public class Speaker {
    public static final UUID SEARCH = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final boolean encrypted;

    public String name = "Speaker";
    public String firmwareVersion = "V1.0.2";
    /** Answer to AA 00 A1 (the layout DeviceDynamicInfo.setDynamicInfo reads); index 49 = TWS capable. */
    public final byte[] capabilities = bytes(1, 1, 1, 1, 10, 0x80, 0x78, 0, 0x78, 1, 0, 10, 0x80, 0x78, 0, 0x78, 1, 0,
            1, 1, 1, 100, 100, 100, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0xF0, 100, 0);
    public int instrumentVol, recordVol, monitorVol, musicVol, micVol, micReverb, micDelay, micHigh, micMid, micLow;
    public boolean underSong, micFirst, micMute, accompanyMute, denoise, liveMute;
    /** 1 Bluetooth, 2 TF card, 3 line-in, 4 USB. */
    public int input;
    /** Index = input; false: that input cannot be chosen. */
    public final boolean[] inputAvailable = {false, true, true, true, true};
    public int micEffect, battery, eq, slaveMusicVol, slaveMicVol, slaveBattery;
    /** 1 playing, 0 paused. */
    public int playState;
    public boolean twsPaired;
    public int track;
    public String album = "", singer = "", lyric = "";
    /** Gains in dB of the nine bands (62 Hz … 16 kHz). */
    public final int[] musicEq = new int[9], micEq = new int[9];
    /** Last built-in ambient sound asked for (0: none), last phone-audio notice (-1: none). */
    public int ambient, phoneAudio;
    public boolean pairingCleared;
    public int factoryResets;
    /** Firmware update: refused (status 1) below this battery %, chunk size asked for. */
    public int otaMinBattery = 20, otaChunk = 128;
    /** The last firmware file received completely. */
    public byte[] firmware;
    public final List<byte[]> received = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic readChar = new BluetoothGattCharacteristic(READ,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothA2dp a2dp;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private byte[] ota;
    private int otaNext;

    /** Plain (6-byte maker data), MAC 5C:C6:E9:12:34:56. */
    public Speaker() {
        this("5C:C6:E9:12:34:56", false);
    }

    public Speaker(boolean encrypted) {
        this("5C:C6:E9:12:34:56", encrypted);
    }

    public Speaker(String mac, boolean encrypted) {
        this.mac = mac;
        this.encrypted = encrypted;
        readChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(readChar);
        defaults();
    }

    private void defaults() {
        instrumentVol = recordVol = monitorVol = micReverb = micHigh = micMid = micLow = 0;
        underSong = micFirst = micMute = accompanyMute = denoise = liveMute = false;
        musicVol = 50;
        micVol = 60;
        micDelay = 30;
        input = 1;
        micEffect = 3;
        battery = 80;
        playState = 1;
        eq = 8;
        slaveMusicVol = slaveMicVol = slaveBattery = 0;
        ambient = 0;
        phoneAudio = -1;
        Arrays.fill(musicEq, 0);
        Arrays.fill(micEq, 0);
    }

    /** Turns Bluetooth on, connects the speaker for audio and starts advertising. Call before App.onCreate. */
    public void place(Context context) {
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                SystemClock.elapsedRealtimeNanos()));
    }

    /** Flags, complete name, the search UUID, maker data (company 0xFFFF) = MAC [+ 00 10]. */
    private byte[] advertisement() {
        // With the default name this advertisement is 40 bytes (flags 3, name 2+7, UUID 2+16,
        // maker data 4+6), or 42 when encrypted. That is more than the 31 bytes one legacy BLE
        // advertisement can carry on Android hardware, but ScanRecord.parseFromBytes here reads
        // the whole array, so the app still sees every field.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        out.write(17);
        out.write(0x07);
        for (int i = 0; i < 8; i++) out.write((int) (SEARCH.getLeastSignificantBits() >>> (8 * i)));
        for (int i = 0; i < 8; i++) out.write((int) (SEARCH.getMostSignificantBits() >>> (8 * i)));
        byte[] m = macBytes();
        out.write(3 + m.length + (encrypted ? 2 : 0));
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(m, 0, m.length);
        if (encrypted) {
            out.write(0x00);
            out.write(0x10);
        }
        return out.toByteArray();
    }

    private byte[] macBytes() {
        String[] parts = mac.split(":");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    /** A GATT client connects: offer the service, watch its writes, accept the link shortly after. */
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(readChar);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(g, appCallback));
        handler.post(() -> {
            gatt = g;
            app = appCallback;
            notifying = false;
            rx.reset();
            shadow.notifyConnection(mac);
        });
    }

    public boolean isLinked() {
        return gatt != null;
    }

    public boolean isNotifying() {
        return gatt != null && notifying;
    }

    /** The speaker ends the LE link; the app sees it lost. */
    public void dropLink() {
        BluetoothGatt g = gatt;
        if (g != null) ((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(mac);
        linkDown();
    }

    /** Disconnects from the phone: the LE link and the audio link. */
    private void leave() {
        dropLink();
        disconnectA2dp();
    }

    private void linkDown() {
        gatt = null;
        app = null;
        notifying = false;
        rx.reset();
    }

    /** true: the link refuses the app's writes (the app's write fails to start). */
    public void rejectWrites(boolean reject) {
        if (gatt != null) ((ShadowBluetoothGatt) Shadow.extract(gatt)).setWriteCharacteristicResult(reject ? BluetoothGatt.GATT_FAILURE : 0);
    }

    /** The phone connects (pairs again if needed) for audio. */
    public void connectA2dp() {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        a2dpChanged(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED);
    }

    public void disconnectA2dp() {
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).removeDevice(device);
        a2dpChanged(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void a2dpChanged(int from, int to) {
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setProfileConnectionState(BluetoothProfile.A2DP, to);
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, from)
                .putExtra(BluetoothProfile.EXTRA_STATE, to)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** A card or stick goes in or out: announced with BB 09 A2. */
    public void setInputAvailable(int src, boolean available) {
        inputAvailable[src] = available;
        send(0x09, 0xA2, src, available ? 1 : 0);
    }

    public void setBattery(int percent) {
        battery = percent;
        sendBattery();
    }

    private void sendBattery() {
        if (twsPaired) send(0x05, 0xA9, battery, slaveBattery);
        else send(0x05, 0xA9, battery);
    }

    public void sendSongInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : new String[] {album, singer, lyric}) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        send(0x09, 0xA1, out.toByteArray());
    }

    public void send(int group, int cmd, int... payload) {
        send(group, cmd, bytes(payload));
    }

    /** Sends BB group cmd len payload crc (payload encrypted if the speaker is) as one notification. */
    public void send(int group, int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xBB;
        f[1] = (byte) group;
        f[2] = (byte) cmd;
        f[3] = (byte) (payload.length >> 8);
        f[4] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[5 + i] = (byte) (payload[i] ^ key());
        f[f.length - 1] = sum(f);
        handler.post(() -> notifyApp(f));
    }

    private void notifyApp(byte[] frame) {
        if (gatt == null || !notifying) return;
        readChar.setValue(frame);
        // The app's callback runs here on the main looper thread, through the handler that posted
        // it. On Android, GATT callbacks come on a Binder thread unless the app gave connectGatt
        // its own handler.
        if (Build.VERSION.SDK_INT >= 33) app.onCharacteristicChanged(gatt, readChar, frame);
        else app.onCharacteristicChanged(gatt, readChar);
    }

    private int key() {
        return encrypted ? 0xA5 : 0;
    }

    private static byte sum(byte[] f) {
        int s = 0;
        for (int i = 0; i < f.length - 1; i++) s += f[i] & 0xFF;
        return (byte) s;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** Collects written pieces; each whole frame (by its length field) is handled. */
    private void written(byte[] piece) {
        rx.write(piece, 0, piece.length);
        while (true) {
            byte[] buf = rx.toByteArray();
            if (buf.length > 0 && (buf[0] & 0xFF) != 0xAA) {
                rx.reset();
                return;
            }
            if (buf.length < 5) return;
            int total = 6 + (((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF));
            if (buf.length < total) return;
            rx.reset();
            rx.write(buf, total, buf.length - total);
            byte[] frame = Arrays.copyOf(buf, total);
            if (sum(frame) == frame[total - 1]) {
                for (int i = 5; i < total - 1; i++) frame[i] ^= key();
                received.add(frame);
                handle(frame[1] & 0xFF, frame[2] & 0xFF, Arrays.copyOfRange(frame, 5, total - 1));
            }
        }
    }

    private void handle(int group, int cmd, byte[] p) {
        int v = p.length > 0 ? p[0] & 0xFF : 0;
        int w = p.length > 1 ? p[1] & 0xFF : 0;
        switch (group << 8 | cmd) {
            case 0x00A1: send(0x00, 0xA1, capabilities); break;
            case 0x0BA1: send(0x0B, 0xA1, currentValues()); break;
            case 0x05A2: send(0x05, 0xA2, firmwareVersion.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x04A4: send(0x04, 0xA4, name.getBytes(StandardCharsets.UTF_8)); break;
            case 0x04A5:
                boolean ok = p.length > 0 && p.length <= 16;
                if (ok) {
                    name = new String(p, StandardCharsets.UTF_8);
                    ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
                }
                send(0x04, 0xA5, ok ? 1 : 0);
                break;
            case 0x05A1: defaults(); factoryResets++; break;
            case 0x04A2:
                pairingCleared = true;
                ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_NONE);
                handler.post(this::leave);
                break;
            case 0x04A6: handler.post(this::leave); break;
            case 0x01A1:
                if (p.length == 2 && v == 2) {
                    musicVol = w;
                    send(0x01, 0xA1, 2, musicVol);
                } else if (v <= 1) {
                    playState = v;
                    send(0x01, 0xA1, 1, playState);
                } else if (v == 3 || v == 4) {
                    track += v == 4 ? 1 : -1;
                    playState = 1;
                    send(0x01, 0xA1, 1, playState);
                    sendSongInfo();
                }
                break;
            case 0x0AA4: micVol = v; send(0x0A, 0xA4, v); break;
            case 0x0AA6: micDelay = v; send(0x0A, 0xA6, v); break;
            case 0x0AAB:
                if (v == 1) slaveMicVol = w;
                else micVol = w;
                send(0x0A, 0xAB, v, w);
                break;
            case 0x05AA:
                if (v >= 1 && v <= 4 && inputAvailable[v]) input = v;
                send(0x05, 0xAA, input);
                break;
            case 0x05AB: twsPaired = false; send(0x09, 0xA3, 0); break;
            case 0x05A9: sendBattery(); break;
            case 0x03A1: eq = v; send(0x03, 0xA1, v); break;
            case 0x03A8: micEffect = v; send(0x03, 0xA8, v); break;
            case 0x03A9: underSong = v != 0; send(0x03, 0xA9, v); break;
            case 0x03AA: micFirst = v != 0; send(0x03, 0xAA, v); break;
            case 0x03AB: micMute = v != 0; send(0x03, 0xAB, v); break;
            case 0x03AC: accompanyMute = v != 0; send(0x03, 0xAC, v); break;
            case 0x03A7: denoise = v != 0; send(0x03, 0xA7, v); break;
            case 0x03A5: ambient = v; break;
            case 0x03AF: phoneAudio = v; break;
            case 0x03AE:
                if ((v & 1) != 0) Arrays.fill(musicEq, 0);
                if ((v & 2) != 0) Arrays.fill(micEq, 0);
                send(0x03, 0xAE, 1);
                break;
            case 0x03A3: setEq(p); break;
            case 0xAAA1: otaStart(p); break;
            case 0xAAA2: otaChunk(p); break;
            default: break;
        }
    }

    private byte[] currentValues() {
        return bytes(instrumentVol, recordVol, monitorVol, musicVol, micVol, micReverb, micDelay, micHigh, micMid, micLow,
                flag(underSong), flag(micFirst), flag(micMute), flag(accompanyMute), flag(denoise), flag(liveMute),
                input, micEffect, battery, playState, eq, slaveMusicVol, slaveMicVol, flag(twsPaired), slaveBattery);
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    /** t (1 music, 2 mic), n, then n records [band 01 fHi fLo gHi gLo 00]; gain tenths of dB, bit 15 = minus. */
    private void setEq(byte[] p) {
        if (p.length < 2) return;
        int[] bands = p[0] == 1 ? musicEq : micEq;
        for (int i = 0; i < (p[1] & 0xFF) && 2 + 7 * i + 6 < p.length; i++) {
            int at = 2 + 7 * i;
            int band = p[at] & 0xFF;
            int raw = u16(p, at + 4);
            if (band >= 1 && band <= 9) bands[band - 1] = ((raw & 0x8000) != 0 ? -(raw & 0x7FFF) : raw) / 10;
        }
    }

    private static int u16(byte[] p, int at) {
        return ((p[at] & 0xFF) << 8) | (p[at + 1] & 0xFF);
    }

    private void otaStart(byte[] p) {
        if (p.length < 4) return;
        int size = u16(p, 0) << 16 | u16(p, 2);
        if (battery < otaMinBattery) {
            send(0xAA, 0xA1, 1, 0, 0, 0, 0, 0, 0);
            return;
        }
        ota = new byte[size];
        otaNext = 0;
        int n = Math.min(otaChunk, size);
        send(0xAA, 0xA1, 0, 0, 0, 0, 0, n >> 8, n);
    }

    /** addr(4) n(2) data(n): must be the chunk asked for; asks for the next or reports the result. */
    private void otaChunk(byte[] p) {
        if (p.length < 6) return;
        int addr = u16(p, 0) << 16 | u16(p, 2);
        int n = u16(p, 4);
        if (ota == null || addr != otaNext || p.length != 6 + n || addr + n > ota.length) {
            ota = null;
            send(0xAA, 0xA3, 2);
            return;
        }
        System.arraycopy(p, 6, ota, addr, n);
        otaNext = addr + n;
        if (otaNext < ota.length) {
            int next = Math.min(otaChunk, ota.length - otaNext);
            send(0xAA, 0xA2, otaNext >>> 24, otaNext >> 16, otaNext >> 8, otaNext, next >> 8, next);
        } else {
            firmware = ota;
            ota = null;
            send(0xAA, 0xA3, 0);
        }
    }

    /** Forwards the app's GATT callbacks the library uses, seeing the CCCD and each write first. */
    private class Link extends BluetoothGattCallback {
        /**
         * Only the four overrides below reach the app through this wrapper. Any other callback
         * that the shadow sends to it falls to BluetoothGattCallback's empty default and is
         * dropped, such as onMtuChanged, onCharacteristicRead, onDescriptorRead or
         * onReadRemoteRssi. A real connection would deliver those to the app. Notifications bypass
         * the wrapper, because notifyApp calls the app's callback directly.
         */
        private final BluetoothGatt g;
        private final BluetoothGattCallback appCallback;

        Link(BluetoothGatt g, BluetoothGattCallback appCallback) {
            this.g = g;
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == Speaker.this.gatt && newState == BluetoothProfile.STATE_DISCONNECTED) linkDown();
            appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (g == Speaker.this.gatt && CCCD.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            appCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // The app hears that its write completed before the speaker has handled the frame. On
            // Android, onCharacteristicWrite comes only after the remote side has accepted the
            // value. The answers are still posted to the handler, so the app sees them only when
            // the main looper is idled.
            appCallback.onCharacteristicWrite(gatt, characteristic, status);
            if (g == Speaker.this.gatt && characteristic == writeChar && value != null) written(value.clone());
        }
    }
}
