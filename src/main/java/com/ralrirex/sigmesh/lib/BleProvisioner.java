/*
 * Drives SIG Mesh provisioning of one BLE device at a time over GATT, keeping its state in a
 * single shared instance. A scan reports advertisers that carry provisioning data through the
 * provision callback. connect then builds a fresh node record from netInfo and opens GATT, and
 * ProvisionGattCallback carries the link through MTU exchange, service discovery and notification
 * setup. Outgoing packets from sendPacket are queued and run on one executor thread, and a
 * one-permit semaphore keeps a single GATT write in flight until completeCommand releases it.
 * Events passed to ProcessEvent fill in the node, and on completion add it to netInfo, advance the
 * next free address and disconnect.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class BleProvisioner {

    static final String TAG = BleProvisioner.class.getSimpleName();

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Static, so every instance shares it; scanForDevices creates it on first use.
     */
    private static BluetoothLeScanner leScanner = null;
    BluetoothDevice targetDevice = null;
    BluetoothGatt gatt = null;
    BluetoothGattService provisionService = null;
    BluetoothGattCharacteristic provisionDataInChar = null;
    BluetoothGattCharacteristic provisionDataOutChar = null;
    BluetoothGattService controlService = null;
    BluetoothGattCharacteristic controlDataInChar = null;
    BluetoothGattCharacteristic controlDataOutChar = null;

    private Context context = null;
    PlSigMeshProvisionCallback provisionCallback = null;
    PlSigMeshService meshService = null;
    public MeshNetInfo netInfo;
    MeshNetInfo.MeshNodeInfo nodeInfo;
    /**
     * Set when provisioning completes; the disconnect handler reads it once to notify the mesh
     * service, then resets it.
     */
    boolean provisioned = false;
    /**
     * While true, a disconnect of the target device schedules a reconnect after 200 ms; it is
     * cleared on completion, on failure and when the provisioning service or its characteristics
     * are missing.
     */
    boolean autoReconnect = true;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, and delayed
     * retries run there.
     */
    static Handler mHandler = new Handler();

    private static BleProvisioner instance = new BleProvisioner();

    private static BleProvisioner getInstance() { return instance; }

    /**
     * Caches the context and casts it to PlSigMeshService, so the context must be that service.
     * The manager and adapter are fetched only if still null. Returns false if either cannot be
     * obtained, and clears any previous gatt reference.
     */
    private boolean initialize(Context context) {
        Util.pl_log(TAG, "init");
        this.context = context;
        this.meshService = ((PlSigMeshService)context);
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Util.pl_log(TAG, "Bluetooth Manager is null");
                return false;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Util.pl_log(TAG,"Bluetooth Adapter is null");
                return false;
            }
        }

        gatt = null;

        return true;
    }

    private void setNetInfo(MeshNetInfo info) {
        this.netInfo = info;

        // Drops any live link so the next connect builds its node from the new network.
        disconnect();
    }

    private void ProcessEvent(short cmd, byte[] data, int len) {
        Util.pl_log(TAG, "ProcessEvent " + cmd + " " + Util.byte2HexStr(data,0,len));
        switch (cmd) {
            case Util.MESH_EVT_PROVISON_CAPABITIES:
                // data[0] is the element count, and elements take consecutive unicast addresses
                // from the primary one; e.g. primary 0x0010 with 3 elements gives 0x0010, 0x0011,
                // 0x0012.
                nodeInfo.element_list.clear();
                for (int i = 0; i < data[0]; i++) {
                    MeshNetInfo.MeshNodeInfo.MeshElementInfo tmp = new MeshNetInfo.MeshNodeInfo.MeshElementInfo();
                    tmp.element_addr = (short)(nodeInfo.primary_addr + i);

                    nodeInfo.element_list.add(tmp);
                }
                break;
            case Util.MESH_EVT_PROVISON_DEV_KEY:
                // The device key is kept as a hex string of the first 16 bytes.
                nodeInfo.devkey = Util.byte2HexStr(data, 0, 16);
                break;
            case Util.MESH_EVT_PROVISON_COMPLETE:
                // Advancing node_next_addr by the element count reserves every element address;
                // e.g. 0x0010 plus 3 makes the next node start at 0x0013.
                netInfo.nodes.add(nodeInfo);
                netInfo.node_next_addr += nodeInfo.element_list.size();
                // Both flags are set before disconnect() because the disconnect callback reads
                // them: provisioned triggers the service notification, and clearing autoReconnect
                // stops a retry.
                provisioned = true;
                autoReconnect = false;
                disconnect();
                if (provisionCallback != null) {
                    Util.pl_log_e(TAG, "onProvisionComplete PL_EVT_PROVISON_SUCCESS " + nodeInfo.uuid);
                    provisionCallback.onProvisionComplete(Util.PL_EVT_PROVISON_SUCCESS, nodeInfo,netInfo);
                }
                break;
            case Util.MESH_EVT_PROVISON_FAIL:
                autoReconnect = false;
                disconnect();
                if (provisionCallback != null) {
                    Util.pl_log_e(TAG, "onProvisionComplete PL_EVT_PROVISON_SUCCESS" + nodeInfo.uuid);
                    // A failure passes no node, only the network info.
                    provisionCallback.onProvisionComplete(Util.PL_EVT_PROVISON_FAIL, null,netInfo);
                }
                break;
        }
    }

    private void setCallback(PlSigMeshProvisionCallback callback) {
        this.provisionCallback = callback;
    }

    /**
     * Lets onScanResult drop results that arrive after a stop was requested.
     */
    private boolean scanning = false;

    /**
     * Returns PL_BT_ERR when no adapter or LE scanner is available, and falls back to the default
     * adapter if initialize never ran. The scanning flag is set before these checks, so it follows
     * the request even when an error is returned.
     */
    private int scanForDevices(boolean enable) {
        Util.pl_log(TAG, "scan provision " + enable);

        scanning = enable;

        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (this.bluetoothAdapter == null) {
                Util.pl_log_e(TAG, "scan provision adapter fail");
                return Util.PL_BT_ERR;
            }
        }

        if (this.leScanner == null) {
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            if (this.leScanner == null) {
                Util.pl_log_e(TAG, "scan provision scanner fail");
                return Util.PL_BT_ERR;
            }
        }

        if (!enable) {
            this.leScanner.stopScan(scanCallback);
            return Util.PL_OK;
        } else {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings scanSettings = builder.build();
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Util.UUID_SERVICE_MESH_PROVISIONING)).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);

            // No filter list is passed, so every advertiser is reported and isUnprovisionedDevice
            // does the selection.
            this.leScanner.startScan(null, scanSettings, scanCallback);
            Util.pl_log_e(TAG, "startScan##");

            return Util.PL_OK;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Util.pl_log(TAG, "scan cb " + result.getDevice().getAddress() + ", " +
                    Util.byte2HexStr_haspace(result.getScanRecord().getBytes()));

            if (!scanning) {
                return;
            }

            // null means not unprovisioned. An empty string means only the provisioning service
            // UUID was seen, and that still reaches the callback.
            String uuid = isUnprovisionedDevice(result.getScanRecord().getBytes());
            if (uuid == null) {
                Util.pl_log(TAG, "check isUnprovisionedDevice fail");
                return;
            }

            if (null != provisionCallback) {
                provisionCallback.onDeviceFoundUnprovisioned(result.getDevice(), result.getRssi(), uuid);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Util.pl_log(TAG, "onScanFailed " + errorCode);

            if (null != provisionCallback) {
                Util.pl_log_e(TAG, "onProvisionComplete PL_EVT_PROVISON_SCAN_FAIL" + errorCode);
                // A scan failure is reported through the same completion callback as success and
                // failure.
                provisionCallback.onProvisionComplete(Util.PL_EVT_PROVISON_SCAN_FAIL, null, netInfo);
            }
        }
    };

    /**
     * Compared byte for byte with 16-bit UUID entries as they appear in advertising data.
     */
    private byte[] provisioningServiceId = {(byte) 0x27, (byte) 0x18};

    // Walks the advertising data: returns the device UUID if found, "" if only the
    // provisioning service UUID is advertised, otherwise null.
    private String isUnprovisionedDevice(byte[] scanRecord) {
        String deviceUuid = null;
        byte advertisingLength;
        byte advertisingDataType;

        // Each AD structure is a length byte that counts the type plus payload, then a type byte,
        // then the payload. The loop stops on a zero length or on a structure longer than the
        // bytes left.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            advertisingLength = buffer.get();
            if (advertisingLength == (byte) 0) {
                break;
            }
            advertisingDataType = buffer.get();
            if (advertisingLength - 1 > buffer.remaining()) {
                break;
            }
            // A one-entry 16-bit UUID list. Its two bytes are read, then the position is rewound
            // so the common skip below steps over them.
            if ((advertisingDataType == 0x03 || advertisingDataType == 0x02) && advertisingLength == 3) {
                byte[] serviceUuid = new byte[2];
                buffer.get(serviceUuid, 0, 2);
                if (Util.byte_equal(serviceUuid, provisioningServiceId, 0, 2)) {
                    deviceUuid = "";
                }
                buffer.position(buffer.position()- 2);
            }
            // Service data of 21 bytes returns at once, as hex of the payload past its leading
            // 2-byte UUID.
            if (advertisingDataType == 0x16 && advertisingLength == 21) {
                byte[] serviceUuid = new byte[18];
                buffer.get(serviceUuid, 0, 18);
                return Util.byte2HexStr(serviceUuid,2,18);
            }
            if (advertisingDataType == (byte) 0x2B && advertisingLength == 20) {
                byte[] serviceData = new byte[19];
                buffer.get(serviceData, 0, 19);
                // A first payload byte of 0 makes this structure the UUID source; otherwise the
                // read is undone and the structure is skipped normally.
                if (serviceData[0] == 0) {
                    return Util.byte2HexStr(serviceData, 1,17);
                } else {
                    buffer.position(buffer.position() - 19);
                }
            }

            // The type byte is already consumed, so one less is skipped; e.g. length 3 skips 2
            // payload bytes.
            advertisingLength--;
            if (advertisingLength > 0) {
                buffer.position(buffer.position()+ advertisingLength);
            }
        }

        return deviceUuid;
    }

    final boolean connect(BluetoothDevice device) {
        PlLog.w(device.getAddress());
        // Each attempt starts a new node whose primary address is the next free one and whose uuid
        // is the device MAC address; ProcessEvent fills it in later.
        this.nodeInfo = new MeshNetInfo.MeshNodeInfo();
        this.nodeInfo.version = "";
        this.nodeInfo.primary_addr = this.netInfo.node_next_addr;
        this.nodeInfo.uuid = device.getAddress();
        this.provisioned = false;

        this.targetDevice = device;
        this.autoReconnect = true;
        if (gatt != null) {
            // If a previous link is still up, it is torn down, connected is cleared and connect is
            // retried after 200 ms with targetDevice, returning false now. Because connected is
            // already false, the retry goes ahead.
            if (connected) {
                connected = false;
                Util.pl_log(TAG, "connect: GATT is busy...");
                disconnect();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect(targetDevice);
                    }
                }, 200);
                return false;
            }
        }

        Util.pl_log(TAG, "try connect " + device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, LE transport is forced instead of letting the stack pick.
            gatt = device.connectGatt(this.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this.context, false, gattCallback);
        }

        if(gatt == null) {
            Util.pl_log(TAG, "connect: Failed to connect device " + device);
            return false;
        }

        return true;
    }

    /**
     * gatt.disconnect() is asynchronous; the GATT reference and characteristics are cleared later
     * in onConnectionStateChange.
     */
    public final void disconnect() {
        if(gatt != null){
            Util.pl_log(TAG, "disconnect");
            gatt.disconnect();
        }

        // Pending commands are dropped, and the permit is released only when none is free, so the
        // count never goes above one and a runner waiting on it is not left blocked.
        synchronized (commandQueue) { commandQueue.clear(); }
        if (writeSemaphore.availablePermits() == 0) writeSemaphore.release();
    }

    /**
     * Set true on STATE_CONNECTED and false on disconnect; connect reads it to decide whether to
     * tear down first.
     */
    public boolean connected = false;
    private final BluetoothGattCallback gattCallback = new ProvisionGattCallback(this);

    /**
     * Returns PL_SEND_LOST_CONNECTION with no GATT and PL_SEND_NO_SERVICE if discovery has not
     * found the provisioning service; PL_OK only means the write was queued.
     */
    private int sendPacket(byte[] data) {
        if (this.gatt == null) {
            Util.pl_log(TAG, "lost connection");
            return Util.PL_SEND_LOST_CONNECTION;
        }

        Util.pl_log(TAG, "send provision " + Util.byte2HexStr_haspace(data));
        PlLog.w(Util.byte2HexStr_haspace(data));

        BluetoothGattService sig_mesh_data_service = this.gatt.getService(Util.UUID_SERVICE_MESH_PROVISIONING);
        if (sig_mesh_data_service == null) {
            Util.pl_log(TAG, "service not found!");
            return Util.PL_SEND_NO_SERVICE;
        }

        writeProvisionData(data);

        return Util.PL_OK;
    }

    private void writeProvisionData(byte[] value) {
        GattCommand command = new GattWriteCommand(
                value,
                targetDevice,
                Util.SEND_DEFAULT_DELAY,
                Util.UUID_SERVICE_MESH_PROVISIONING,
                Util.UUID_CHAR_PROVISION_DATA_IN);
        enqueueCommand(command);
    }

    /**
     * The queue is guarded by its own monitor and popped in FIFO order by completeCommand.
     */
    LinkedList<GattCommand> commandQueue = new LinkedList<>();
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Fair, single permit: one GATT write in flight at a time.
     */
    Semaphore writeSemaphore = new Semaphore(1, true);

    private void enqueueCommand(GattCommand command) {
        // Adding and submitting under one lock keeps queue order equal to executor order, which
        // completeCommand's pop from the head relies on.
        synchronized (commandQueue) {
            commandQueue.add(command);
            CommandRunner runnable = new CommandRunner(command);
            executor.execute(runnable);
        }
    }

    final class CommandRunner implements Runnable {
        private GattCommand command;

        public CommandRunner(GattCommand cmd) {
            this.command = cmd;
        }

        @Override
        public final void run() {
            // Blocks the executor thread until the previous write completes or disconnect releases
            // the permit.
            writeSemaphore.acquireUninterruptibly();

            // gatt is read when the command runs, not when it was queued.
            command.executeProvision(gatt);
        }
    }

    /**
     * Called from onCharacteristicWrite whatever the status; it pops the head, assuming
     * completions arrive in submit order, then lets the next runner proceed.
     */
    protected final void completeCommand() {
        synchronized (commandQueue) { if (commandQueue.size() > 0) commandQueue.pop(); }
        writeSemaphore.release();
    }
}
