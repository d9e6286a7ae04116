/*
 * Keeps a set of connected BLE devices that follows the adapter's bonded-device list. An update
 * pass runs under `lock`: it drops connected devices that are no longer bonded, releases pending
 * connectors, and starts a `BLEDeviceConnector` for each bonded device not yet connected. It then
 * posts a timeout on the `Handler`. Connectors report back through `connectorCallback`, which
 * moves successful devices into `connectedDevices` and notifies `BLEDeviceManagerCallback`. A
 * broadcast receiver registered by the constructor starts a new pass when Bluetooth turns on or
 * bond/ACL state changes, and calls `release` when Bluetooth turns off. `isFinding` lets only one
 * pass run at a time.
 */
package com.garrolor.blemctrl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BLEDeviceManagerを使用することにより、スマートフォンやタブレットとペアリング済みのBLE接続するデバイスを簡単に操作することができます。
 */
public class BLEDeviceManager {
    public static final double VERSION_NUMBER = 1.0;
    public static final String VERSION_STRING = "1.0.0";

    private Context context = null;
    private Handler handler = null;
    /**
     * May be null; every notification below checks it first.
     */
    protected BLEDeviceManagerCallback callback = null;

    /**
     * タイムアウトまでの時間を指定します
     */
    public long defaultTimeout = 15000; // ミリ秒

    /**
     * Devices whose GATT connection succeeded; `getDevices` hands out only copies.
     */
    private Set<BLEDevice> connectedDevices = new HashSet<BLEDevice>();
    /**
     * Connectors started by the current or an earlier pass and not yet finished; a connector
     * leaves the set on completion, on cancel, on release or at the start of the next pass.
     */
    private Set<BLEDeviceConnector> connectors = new HashSet<BLEDeviceConnector>();
    /**
     * Single monitor guarding `connectedDevices`, `connectors`, `isFinding` and
     * `postTimeoutCallback`; callbacks run while it is held, and because Java monitors are
     * reentrant, a callback may call back into this manager on the same thread.
     */
    private Object lock = new Object();
    /**
     * True from the start of a pass until the timeout runnable or `cancelUpdating` clears it;
     * while it is true, `updatePrivate` returns false without doing anything.
     */
    private boolean isFinding = false;

    private BLEDeviceConnectorCallback connectorCallback = new BLEDeviceConnectorCallback() {
        @Override
        public void onConnectGattCompletion(BLEDeviceConnector connector, boolean succeeded) {
            Log.d("BLEmctrl", "onConnectGattCompletion: " + String.valueOf(succeeded));
            // Lock
            synchronized (BLEDeviceManager.this.lock) {
                // The connector is dropped from the pending set whether the connection succeeded
                // or not.
                BLEDeviceManager.this.connectors.remove(connector);
                BLEDevice device = connector.getBLEDevice();
                // A success that yields a null device is handled like a failure.
                if (succeeded && device != null) {
                    // `Set.add` returns false for a device already present, so `onConnectDevice`
                    // fires once per device until it is removed again.
                    if (BLEDeviceManager.this.connectedDevices.add(device)) {
                        Log.d("BLEmctrl", "add: " + device.getName());
                        if (BLEDeviceManager.this.callback != null) {
                            BLEDeviceManager.this.callback.onConnectDevice(BLEDeviceManager.this, device);
                        }
                    }
                } else {
                    // 接続に失敗したら、Gattを解放
                    connector.disconnectGatt();
                }
            }
        }

        // Either argument may be null; the device's GATT is released even when it is not in the
        // connected set, but `onDisconnectDevice` fires only when it was removed from that set.
        @Override
        public void onDisconnectGatt(BLEDeviceConnector connector, BLEDevice device) {
            // Lock
            synchronized (BLEDeviceManager.this.lock) {
                if (connector != null) {
                    BLEDeviceManager.this.connectors.remove(connector);
                }
                if (device != null) {
                    // Gattを解放
                    device.disconnectGatt();
                    if (BLEDeviceManager.this.connectedDevices.remove(device)) {
                        if (BLEDeviceManager.this.callback != null) {
                            Log.d("BLEmctrl", "remove: " + device.getName());
                            BLEDeviceManager.this.callback.onDisconnectDevice(BLEDeviceManager.this, device);
                        }
                    }
                }
            }
        }
    };

    /**
     * Set per pass: `update` passes true and receiver-started passes pass false, so
     * `onTimeoutDeviceUpdate` is reported only for caller-requested updates.
     */
    private boolean postTimeoutCallback = true;
    /**
     * Ends a pass by clearing `isFinding`; connectors still pending are left in the set and are
     * released by the next pass or by `release`.
     */
    private final Runnable updateTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Lock
            synchronized (BLEDeviceManager.this.lock) {
                BLEDeviceManager.this.isFinding = false;
                if (BLEDeviceManager.this.callback != null) {
                    if (BLEDeviceManager.this.postTimeoutCallback) {
                        BLEDeviceManager.this.callback.onTimeoutDeviceUpdate(BLEDeviceManager.this);
                    }
                }
            }
        }
    };

    /**
     * Adapter and connection-state broadcasts take the first branch and are followed by
     * `onUpdateState`; bond and ACL broadcasts take the second and never report `onUpdateState`.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BLEmctrl", "BroadcastReceiver: " + intent.getAction() + ", BLE state: " + BluetoothAdapter.getDefaultAdapter().getState());
            // On STATE_ON any running pass is cancelled and a fresh one starts; on STATE_OFF
            // everything is released. Other states, such as turning on, only trigger
            // `onUpdateState`.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
             || intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // Bluetoothの状態が変化した
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                    // Bluetoothが有効になったら、デバイスリストを更新する
                    BLEDeviceManager.this.cancelUpdating();
                    // 少し待つ
                    try {
                        // This 300 ms pause, plus the 200 ms in `updatePrivate`, runs on the
                        // thread delivering the broadcast, so about half a second passes before
                        // new connectors start.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BLEDeviceManager.this.updatePrivate(BLEDeviceManager.this.defaultTimeout, false);
                } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                    // Bluetoothが無効になったら、デバイスリストを解放する
                    BLEDeviceManager.this.release();
                }
                if (BLEDeviceManager.this.callback != null) {
                    BLEDeviceManager.this.callback.onUpdateState(BLEDeviceManager.this);
                }
            } else {
                // Only a bond change cancels the running pass; for ACL events `updatePrivate`
                // returns false if a pass is already running, so they start a pass only when none
                // is in progress.
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                    // Bluetoothが有効なら、デバイスリストを更新する
                    if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        // 現在の更新をキャンセル
                        BLEDeviceManager.this.cancelUpdating();
                    }
                    // 少し待つ
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BLEDeviceManager.this.updatePrivate(BLEDeviceManager.this.defaultTimeout, false);
                } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                    // Bluetoothが無効になったら、デバイスリストを解放する
                    BLEDeviceManager.this.release();
                }
            }
        }
    };

    /**
     * コンストラクター
     * @param context
     * @param callback
     */
    public BLEDeviceManager(Context context, BLEDeviceManagerCallback callback) {
        super();
        this.context = context;
        // `new Handler()` binds to the constructing thread's `Looper`, so the manager must be
        // created on a `Looper` thread and the timeout runnable runs there.
        this.handler = new Handler();
        this.callback = callback;

        // Broadcasts can arrive as soon as the constructor returns; `disableReceiver` is the
        // matching unregister call.
        this.enableReceiver();
    }

    /**
     * 接続中のBLEdeviceを取得する
     * @return デバイスセット（Set<BLEDevice>）
     */
    public Set<BLEDevice> getDevices() {
        // Lock
        synchronized (this.lock) {
            // A copy, so callers can iterate it while connector callbacks change the live set.
            return new HashSet<BLEDevice>(connectedDevices);
        }
    }

    /**
     * デバイスリストを更新する。
     * @param timeout タイムアウトの時間を指定します。単位はミリ秒です。
     * @return 成否（現在、更新中で再度更新ができないとき、falseを返す。）
     */
    public boolean update(long timeout) {
        // `timeout` is in milliseconds; for example, `update(5000)` returns true and reports
        // `onTimeoutDeviceUpdate` about 5 s later unless the pass is cancelled, or returns false
        // if a pass is already running.
        return this.updatePrivate(timeout, true);
    }

    /**
     * Starts one pass under the lock, in this order: prune unbonded devices, release old
     * connectors, start new connectors, schedule the timeout.
     */
    private boolean updatePrivate(long timeout, boolean postTimeoutCallback) {
        // 少し待つ
        try {
            // This sleep happens before the lock is taken and on every call, including calls that
            // then return false.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Lock
        synchronized (this.lock) {
            if (!this.isFinding) {
                this.isFinding = true;

                // connectedDeviceから、ペアリング解除されたデバイスを削除する
                List<BLEDevice> list = new ArrayList<BLEDevice>();
                // Unbonded devices are collected first and removed afterwards, because removing
                // from a `HashSet` while iterating it with for-each throws
                // `ConcurrentModificationException`.
                for (BLEDevice device : this.connectedDevices) {
                    if (!this.containsInBoundedDevicesWithAddress(device.getAddress())) {
                        list.add(device);
                    }
                }
                this.connectedDevices.removeAll(list);
                // コールバック
                for (BLEDevice device : list) {
                    if (this.callback != null) {
                        Log.d("BLEmctrl", "remove: " + device.getName());
                        this.callback.onDisconnectDevice(this, device);
                    }
                }

                // コネクターを解放する
                for (BLEDeviceConnector connector : new ArrayList<BLEDeviceConnector>(this.connectors)) {
                    // Connectors left over from an earlier timed-out pass are released here, since
                    // the timeout runnable leaves them in place.
                    connector.disconnectGatt();
                }
                this.connectors.clear();

                // コネクターを設定
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Bonded devices already in `connectedDevices`, matched by address, are skipped,
                // so only newly bonded or dropped devices get a connector, each wired to
                // `connectorCallback`.
                for (BluetoothDevice bondedDevice : adapter.getBondedDevices()) {
                    // connectedDevicesに含まれていない
                    if (!this.containsInDevicesWithAddress(bondedDevice.getAddress())) {
                        // connectorを作成して、接続実行
                        BLEDeviceConnector connector = new BLEDeviceConnector(this.context, bondedDevice, this.connectorCallback);
                        if (this.connectors.add(connector)) {
                            connector.connectGatt();
                        }
                    }
                }
                this.postTimeoutCallback = postTimeoutCallback;
                // The same runnable instance is posted every pass, which lets `cancelUpdating`
                // remove it with `removeCallbacks`.
                this.handler.postDelayed(this.updateTimeoutRunnable, timeout);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Queries the adapter's bonded set afresh on each call, and matches by exact address string.
     */
    private boolean containsInBoundedDevicesWithAddress(String checkAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(checkAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads `connectedDevices` without locking; it is only called from inside `updatePrivate`'s
     * synchronized block.
     */
    private boolean containsInDevicesWithAddress(String checkAddress) {
        for (BLEDevice device : this.connectedDevices) {
            if (device.getAddress().equals(checkAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * デバイスリストを解放します。
     */
    public void release() {
        // Cancels any pass first, then clears both sets under a separate lock; no
        // `onDisconnectDevice` is reported for devices cleared here.
        this.cancelUpdating();

        // Lock
        synchronized (this.lock) {
            // 接続済みデバイス
            for (BLEDevice device : this.connectedDevices) {
                device.disconnectGatt();
            }
            this.connectedDevices.clear();
            // コネクタ
            for (BLEDeviceConnector connector : new ArrayList<BLEDeviceConnector>(this.connectors)) {
                connector.disconnectGatt();
            }
            this.connectors.clear();
        }
    }

    /**
     * 現在、更新中の場合は、その更新をキャンセルします。
     */
    public void cancelUpdating() {
        // Lock
        synchronized (BLEDeviceManager.this.lock) {
            // No-op when no pass is running, so connectors from a pass that already timed out stay
            // until the next pass or `release`.
            if (this.isFinding) {
                this.handler.removeCallbacks(this.updateTimeoutRunnable);
                // A copy is walked, since each disconnect removes its connector from the set.
                for (BLEDeviceConnector connector : new ArrayList<BLEDeviceConnector>(this.connectors)) {
                    connector.disconnectGatt();
                }
                this.connectors.clear();
                this.isFinding  = false;
            }
        }
    }

    /**
     * Bluetoothの状態を取得します（STATE_OFF, STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF）
     * @return 状態の整数値
     */
    public int getState() {
        // Returns the raw `BluetoothAdapter` state constant.
        return BluetoothAdapter.getDefaultAdapter().getState();
    }

    /**
     * Three device actions (bond, ACL connected, ACL disconnected) and two adapter actions are
     * registered; the receiver handles the adapter actions in its first branch and the device
     * actions in its else branch.
     */
    void enableReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        this.context.registerReceiver(this.broadcastReceiver, intentFilter);
    }

    void disableReceiver() {
        // Android throws `IllegalArgumentException` if the receiver is not registered, so a second
        // call without re-registering fails.
        this.context.unregisterReceiver(this.broadcastReceiver);
    }
}
