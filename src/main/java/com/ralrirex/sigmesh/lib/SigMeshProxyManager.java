/*
 * Runs the phone side of a Bluetooth LE mesh proxy link: it scans advertisements for a proxy of
 * the current network or for a node being configured, connects over GATT and sets the link up,
 * then forwards traffic both ways. Setup is a fixed callback chain: connect, request the MTU,
 * discover services, enable notifications, and finally mark the link ready. Incoming proxy
 * notifications go to PlSigMeshNativeHelper, while decoded events arrive in ProcessEvent and are
 * routed to PlSigMeshProxyCallback. Outgoing packets become GattCommands run one at a time on a
 * single-thread executor, each holding a one-permit semaphore until the write callback releases
 * it. init must run before anything else, and initMesh must run before scanning, because the
 * callbacks use meshService, netInfo and networkId without null checks.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class SigMeshProxyManager {
    private static final String TAG = SigMeshProxyManager.class.getSimpleName();
	/**
	 * Created eagerly and returned by getInstance, so the connection, flags, queue and retry
	 * counters all live on this one object.
	 */
	private static SigMeshProxyManager instance = new SigMeshProxyManager();
	private Context context = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Static and fetched lazily by scanDevices, then kept for every later start and stop of the
     * scan.
     */
    private static BluetoothLeScanner leScanner = null;

	/**
	 * Every event is delivered here, and each call site checks for null, so events are dropped
	 * while no callback is set.
	 */
	PlSigMeshProxyCallback proxyCallback = null;
	/**
	 * Set by init from the Context. The GATT callbacks call it directly, so init must have run
	 * before any connection event arrives.
	 */
	private PlSigMeshService meshService = null;
	
	// the primary service for sig mesh
    private BluetoothGattService proxyService = null;
    /**
     * Proxy Data In is the characteristic that gets written, and Data Out is the one that
     * notifies. Both are filled in by onServicesDiscovered and cleared on disconnect.
     */
    private BluetoothGattCharacteristic proxyDataIn = null;
    private BluetoothGattCharacteristic proxyDataOut = null;

	/**
	 * This service is optional and may be absent. Its two characteristics are looked up only when
	 * the service itself was found.
	 */
	private BluetoothGattService singleControlService = null;
	private BluetoothGattCharacteristic singleControlDataIn = null;
	private BluetoothGattCharacteristic singleControlDataOut = null;

	/**
	 * Set only when the service and both characteristics all exist. onDescriptorWrite clears it
	 * before it enables the second notification, so the setup of that second notification runs
	 * only once per connection.
	 */
	private boolean singleControlReady = false;
    public  BluetoothGatt gatt = null;
    private BluetoothDevice device = null;

	/**
	 * Assigned by initMesh. sendProxyPacket raises its seq by one for each proxy packet it queues.
	 */
	public MeshNetInfo netInfo;
	/**
	 * Holds the 8 bytes that ProxyInit returns in initMesh. matchNetworkId compares these with
	 * bytes 3 to 10 of a network-id advertisement.
	 */
	private byte[] networkId = new byte[8];

    /**
     * The node that startConfig is configuring. Once a scan matches it, its uuid is overwritten
     * with the device MAC address, so later scans can also match it by address.
     */
    MeshNetInfo.MeshNodeInfo targetNode = null;

    /**
     * States move in this order: connect sets CONNECTING, the GATT callback sets CONNECTED, and
     * the first descriptor write sets READY. Sends are accepted only in READY, and every
     * disconnect drops the state back to DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_READY = 3;
    private int connState = STATE_DISCONNECTED;

    private int connCount = 0;
	/**
	 * These flags choose how a disconnect is handled: configuring takes precedence over joining,
	 * and with neither set the disconnect is reported as an exit. Each retry counter is capped by
	 * its own Util limit.
	 */
	private boolean configuring = false;
    private boolean connectOnFound = false;
	private boolean joining = false;
	private int joinRetries = 0;
	private int configRetries = 0;
    private boolean scanning = false;
    /**
     * Rebuilt from scratch by checkUnconfiguredNodes.
     */
    private List<MeshNetInfo.MeshNodeInfo> unconfiguredNodes = new ArrayList<MeshNetInfo.MeshNodeInfo>();
    /**
     * Holds proxies of this network that turned up while connectOnFound was false. joinMesh and
     * the join retry path pick one of them at random.
     */
    public List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    /**
     * Tracks whether a scan is actually running, so it can be stopped before a restart. The
     * separate scanning flag only decides whether results are processed.
     */
    private boolean scanActive = false;
    /**
     * Handles each scan result. Configuring a node is checked first, then proxies of the current
     * network.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            // Results that are still delivered after scanDevices(false) are ignored.
            if(!scanning)
                return;


            parseLocalName(result.getScanRecord().getBytes());

            // A node being configured matches in one of two ways: its node-identity advertisement
            // checks out for its primary address, or its MAC equals the uuid stored by an earlier
            // match. The scan is stopped and the node's device key is given to the native helper
            // before the connection starts.
            if(configuring && null != targetNode &&
                    (findNodeByIdentity(targetNode.primary_addr, result.getScanRecord().getBytes()) == 1 || targetNode.uuid.equals(result.getDevice().getAddress()))){
                scanDevices(false);
                PlSigMeshNativeHelper.getInstance().SetDevKey(Util.hexStringToBytes(targetNode.devkey));
                Util.pl_log(TAG, "config connectdev "+ result.getDevice().getAddress());
                connect(result.getDevice());
                targetNode.uuid = result.getDevice().getAddress();
                return;
            }

            // The network-id match is the only test that can succeed here, because
            // matchDeviceAddress returns 0.
            if(matchNetworkId(result.getScanRecord().getBytes()) == 1 ||
                    matchDeviceAddress(result.getDevice().getAddress()) == 1){

                // joinMesh sets connectOnFound when it has no cached proxies, so the first
                // matching proxy is connected straight away. connect clears the flag again.
                if (connectOnFound) {
                    Util.pl_log(TAG,"scan connect ");
                    scanDevices(false);
                    connect(result.getDevice());
                }else {
                    // BluetoothDevice equality compares addresses, so repeated advertisements from
                    // one proxy are reported only once. The callback receives the running count,
                    // for example 3 after the third distinct proxy.
                    if(!foundDevices.contains(result.getDevice())){
                        foundDevices.add(result.getDevice());
                        if(null != proxyCallback){
                            proxyCallback.onDeviceFoundProxy(result.getDevice(), result.getRssi(), foundDevices.size());
                        }
                    }
                }
            }
        }

        // The failure is reported as PL_MESH_BT_SCAN_ERR. The scanning and scanActive flags stay
        // as they were.
        public final void onScanFailed(int errorCode) {
            Util.pl_log(TAG, "onScanFailed " +  errorCode);
            PlLog.e("onScanFailed " + errorCode);
            if(null != proxyCallback){
                Util.pl_log_e(TAG, "onMeshStatus onScanFailed " + errorCode);
                proxyCallback.onMeshStatus(Util.PL_MESH_BT_SCAN_ERR, "");
            }
        }
    };

    /**
     * Counts proxy packets since the last save. sendProxyPacket saves once the count passes 10 and
     * then resets it, so the network is saved on every 11th packet.
     */
    private int sendCount = 0;
    /**
     * Carries the setup chain: STATE_CONNECTED triggers requestMtu, onMtuChanged starts
     * discoverServices, onServicesDiscovered writes the notification descriptor, and
     * onDescriptorWrite marks the link READY. Each step starts only from the callback of the step
     * before it.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Util.pl_log(TAG, "connection change: status = " + status + ", newState = " + newState+", "+gatt.getDevice().getAddress());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                PlLog.w("proxy connected");
                // Service discovery is started only from onMtuChanged, so the rest of the setup
                // waits for this MTU exchange to finish.
                gatt.requestMtu(Util.MTU_SIZE_GATT);
                connState = STATE_CONNECTED;
                connCount++;

                Util.pl_log(TAG, gatt.getDevice().getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                PlLog.w("proxy disconnected");
                //do not reset msg sequence
                connCount--;

                // Dropping the characteristic references and the state here makes sends return
                // PL_SEND_LOST_CONNECTION until a new link becomes READY.
                connState = STATE_DISCONNECTED;
                meshService.refreshDeviceCache(SigMeshProxyManager.this.gatt);
                proxyService = null;
                proxyDataIn = null;
                proxyDataOut = null;

				singleControlService = null;
				singleControlDataIn = null;
				singleControlDataOut = null;
				singleControlReady = false;

                // Closes this connection's handle. A reconnect goes through connect, which creates
                // a new BluetoothGatt.
                gatt.close();

                // Config retries reconnect to the same device stored by connect. configRetries is
                // reset only in startConfig, so the limit applies across the whole configuration
                // attempt.
                if(configuring) {
                    if(configRetries < Util.PL_CONFIG_CONNECT_RETRY_MAX_TIME) {
                        Util.sleep(300);
                        configRetries++;
                        Util.pl_log(TAG, "proxy config, re connect " + device.getAddress());
                        PlLog.w("proxy config, re connect " + device.getAddress());
                        connect(device);
                    }else {
                        if(null != proxyCallback){
                            Util.pl_log_e(TAG, "onConfigComplete PL_EVT_CONFIG_ERR_CONNECTION ");
                            PlLog.w("onConfigComplete PL_EVT_CONFIG_ERR_CONNECTION ");
                            proxyCallback.onConfigComplete(Util.PL_EVT_CONFIG_ERR_CONNECTION, null, netInfo);
                        }
                    }
                }else if (joining) {
                    if(joinRetries < Util.PL_PROXY_CONNECT_RETRY_MAX_TIME) {
                        joinRetries++;
                        Util.sleep(300);

                        // Picking at random spreads retries across the known proxies. For example,
                        // with 3 found, nextInt(3) picks index 0, 1 or 2. Without cached proxies,
                        // the last device is retried.
                        if(foundDevices.size() > 0){
                            int i;
                            Random r = new Random();
                            i = r.nextInt(foundDevices.size());
                            Util.pl_log(TAG, "proxy join, re connect index " + i + ", addr: "+ foundDevices.get(i).getAddress());
                            PlLog.w("proxy random select retry connect");
                            connect(foundDevices.get(i));
                        }else {
                            PlLog.w("proxy retry connect");
                            Util.pl_log(TAG, "proxy join, re connect " + device.getAddress());
                            connect(device);
                        }
                    }else {
                        // Clearing joining means any later disconnect falls through to the
                        // PL_MESH_EXIT branch.
                        joining = false;
                        if(null != proxyCallback){
                            Util.pl_log_e(TAG, "onMeshStatus PL_MESH_JOIN_FAIL ");
                            PlLog.e("PL_MESH_JOIN_FAIL");
                            proxyCallback.onMeshStatus(Util.PL_MESH_JOIN_FAIL, "");
                        }
                    }
                } else {
                    // This branch is reached whenever neither flag is set. That includes
                    // disconnects caused by exitMesh, or by a config failure, since both clear the
                    // flags first.
                    if(null != proxyCallback){
                        Util.pl_log_e(TAG, "onMeshStatus PL_MESH_EXIT ");
                        PlLog.d("onMeshStatus PL_MESH_EXIT");
                        proxyCallback.onMeshStatus(Util.PL_MESH_EXIT, "");
                    }
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Util.pl_log(TAG, "onServicesDiscovered: status = " + status);
            // Only joining is cleared here. The disconnect that follows still retries if
            // configuring is set, and otherwise reports PL_MESH_EXIT.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                joining = false;
                SigMeshProxyManager.this.gatt.disconnect();
                return;
            }

            // A missing proxy service or characteristic clears both flags, so the disconnect that
            // follows ends with PL_MESH_EXIT instead of retrying.
            proxyService = gatt.getService(Util.UUID_SERVICE_MESH_PROXY);
            if (proxyService == null) {
                Util.pl_log(TAG, "onServicesDiscovered: SIG Mesh Service (" + Util.UUID_SERVICE_MESH_PROXY + ") not found");
                PlLog.e("service proxy not found");
                joining = false;
                configuring = false;
                SigMeshProxyManager.this.gatt.disconnect();
                return;
            }

            proxyDataIn = proxyService.getCharacteristic(Util.UUID_CHAR_PROXY_DATA_IN);
            if (proxyDataIn == null) {
                Util.pl_log(TAG, "onServicesDiscovered: SIG MESH Characteristic (" + Util.UUID_CHAR_PROXY_DATA_IN + ") not found");
                PlLog.e("char proxy in not found");
                joining = false;
                configuring = false;
                SigMeshProxyManager.this.gatt.disconnect();
                return;
            }

            proxyDataOut = proxyService.getCharacteristic(Util.UUID_CHAR_PROXY_DATA_OUT);
            if (proxyDataOut == null) {
                Util.pl_log(TAG, "onServicesDiscovered: SIG MESH Characteristic notify (" + Util.UUID_CHAR_PROXY_DATA_OUT + ") not found");
                PlLog.e("char proxy out not found");
                joining = false;
                configuring = false;
                SigMeshProxyManager.this.gatt.disconnect();
                return;
            }

            // The connection goes on even when this service is missing. singleControlReady just
            // stays false.
            singleControlService = gatt.getService(Util.UUID_SERVICE_SINGLE_CONTROL);
            if(singleControlService != null){
                singleControlDataIn = singleControlService.getCharacteristic(Util.UUID_CHAR_SINGLE_CONTROL_DATA_IN);
                if (singleControlDataIn != null) {
                    singleControlDataOut = singleControlService.getCharacteristic(Util.UUID_CHAR_SINGLE_CONTROL_DATA_OUT);
                    if(null != singleControlDataOut){
                        singleControlReady = true;
                    }
                }
            }

            // Notifications are enabled locally, then the client configuration descriptor is
            // written. The next setup step happens in onDescriptorWrite once that write completes.
            gatt.setCharacteristicNotification(proxyDataOut, true);
            BluetoothGattDescriptor descriptor = proxyDataOut.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Util.sleep(100);
            if(gatt.writeDescriptor(descriptor)){
                Util.pl_log(TAG, "write true");
            }else {
                Util.pl_log(TAG, "write false");
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            // UUIDs are compared by their string form. Proxy data is passed whole to the native
            // helper together with its length, and meshService is then told that something was
            // received. Single control data is only logged.
            if (uuid.toString().equals(Util.UUID_CHAR_PROXY_DATA_OUT.toString())) {
                Util.pl_log(TAG, "recv proxy" + Util.byte2HexStr(characteristic.getValue()));
                PlLog.w("recv proxy " + Util.byte2HexStr(characteristic.getValue()));
                PlSigMeshNativeHelper.getInstance().ProxyRecv(characteristic.getValue(), characteristic.getValue().length);
                meshService.recv_sth();
            }else if(uuid.toString().equals(Util.UUID_CHAR_SINGLE_CONTROL_DATA_OUT.toString())){
                PlLog.w("recv single " + Util.byte2HexStr(characteristic.getValue()));
                Util.pl_log(TAG, "recv single control data " + Util.byte2HexStr(characteristic.getValue()));
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Util.pl_log(TAG, "onCharacteristicWrite " + status);
            // A completed write removes the head of the queue and returns the permit, so the
            // executor thread can start the next command. The status is not checked, so a failed
            // write also moves the queue forward.
            synchronized (pendingCommands) {
                if(pendingCommands.size() > 0){
                    pendingCommands.pop();
                }
            }
            writeLock.release();
        }
        
        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Util.pl_log(TAG, "onMtuChanged " + mtu);
            SigMeshProxyManager.this.gatt.discoverServices();
            // The native helper is given the payload size, which is the MTU minus the 3-byte ATT
            // header. For example, an MTU of 185 gives 182. Discovery starts whatever the MTU is.
            if (mtu > 20) {
                PlSigMeshNativeHelper.getInstance().SetMtu((short)(mtu - 3));
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // READY is set on every descriptor write, whatever its status. This includes the
            // second write for the single control service.
            connState = STATE_READY;

            // Configuration starts here only when the single control service was found, so the
            // first write leads to configNode. Otherwise a successful write reports PL_MESH_READY,
            // but only when no second notification is still to be enabled.
            if(configuring && singleControlReady && singleControlDataOut != null){
                PlLog.w("proxy_configNode");
                meshService.configNode(targetNode.primary_addr);
            }else {
                if(status == BluetoothGatt.GATT_SUCCESS){
                    if(!singleControlReady && null != proxyCallback){
                        Util.pl_log_e(TAG, "onMeshStatus PL_MESH_READY " + device.getAddress());
                        PlLog.w("proxy ready");
                        proxyCallback.onMeshStatus(Util.PL_MESH_READY, device.getAddress());
                    }
                }
                Util.pl_log(TAG, "current dev" + device.getAddress());
            }

            // This is the second stage of setup. The flag is cleared first, so the descriptor
            // write started here comes back through the ready-reporting branch. Traced: the first
            // write enables the second notification, and the second write reports PL_MESH_READY.
            if (status == BluetoothGatt.GATT_SUCCESS && singleControlReady && singleControlDataOut != null) {
				singleControlReady = false;
				boolean result = SigMeshProxyManager.this.gatt.setCharacteristicNotification(singleControlDataOut, true);
				Util.pl_log(TAG, "result " + result);
				if(result){
					BluetoothGattDescriptor clientConfig = singleControlDataOut.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
					Util.pl_log(TAG, "clientConfig " + clientConfig);
					if (clientConfig != null && clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
						if (SigMeshProxyManager.this.gatt != null) {
							SigMeshProxyManager.this.gatt.writeDescriptor(clientConfig);
						}
					}
				}
			}
        }
    };

    // command
    LinkedList<GattCommand> pendingCommands = new LinkedList<>();
    /**
     * Being single-threaded, the executor runs CommandRunners one after another in the order they
     * were submitted. Each of them blocks on writeLock.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The fair semaphore has one permit, so at most one GATT write is in flight. It is released by
     * onCharacteristicWrite, by onCommandComplete, or by disconnect if it is held.
     */
    Semaphore writeLock = new Semaphore(1, true);
    private ByteBuffer scratchBuffer = ByteBuffer.allocate(32);

    private static SigMeshProxyManager getInstance() {
		return instance;
	}

    /***
     *
     * @param ctx the PlSigMeshService instance
     * @return false if Bluetooth is unavailable
     */
    private boolean init(Context ctx) {
        Util.pl_log(TAG, "init");
        context = ctx;
        meshService = (PlSigMeshService)ctx;
        configuring = false;
        connState = STATE_DISCONNECTED;
        connCount = 0;

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Util.pl_log(TAG, "Bluetooth Manager is null");
                return false;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Util.pl_log(TAG, "Bluetooth Adapter is null");
                return false;
            }
        }

        gatt = null;
        return true;
    }

    /***
     * initial net info
     * @param net the unique mesh net.
     */
    private void initMesh(MeshNetInfo net) {
        netInfo = net;
        if(null != gatt && connState != STATE_DISCONNECTED){
            gatt.disconnect();
        }

        short own_addr = 0;
        for(int i = 0; i < netInfo.admin_nodes.size(); i++){
            if(netInfo.admin_nodes.get(i).uuid.equals(netInfo.current_admin)){
                own_addr = (short)netInfo.admin_nodes.get(i).addr;
                break;
            }
        }

        networkId = PlSigMeshNativeHelper.getInstance().ProxyInit(Util.hexStringToBytes(netInfo.netkey),
                netInfo.iv_index, netInfo.seq, (byte) 4, own_addr);
        PlSigMeshNativeHelper.getInstance().AddAppKey(Util.hexStringToBytes(netInfo.appkey), Util.PL_DEFAULT_APP_KEY_INDEX);
        foundDevices.clear();
        Util.pl_log(TAG, "initMesh " + Util.byte2Btaddr(networkId));
    }

    private void setCallback(PlSigMeshProxyCallback cb){
        proxyCallback = cb;
    }

    /**
     * Resets the retry count and starts scanning. The connection itself is made in the scan
     * callback once the target node is matched.
     */
    private void startConfig(MeshNetInfo.MeshNodeInfo node){
        PlLog.w(node.uuid);
        configuring = true;
        configRetries = 0;
        targetNode = node;
        Util.pl_log(TAG, "startConfig " + targetNode.uuid);
        scanDevices(true);
    }

    private MeshNetInfo.MeshNodeInfo getTargetNode() {
        return targetNode;
    }

    //dispatch mesh access message
    private void dispatchMessage(short src, short opcode, byte[] msg, short msg_len) {
        switch (opcode) {
            case Util.PL_OP_SIG_GENERIC_ONOFF_STATUS:
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onOnOffChanged " + src + " " + msg[0]);
                    PlLog.w("onOnOffChanged " + src + " " + msg[0]);
                    proxyCallback.onOnOffChanged(src, msg[0] != 0);
                }
                return;
            case Util.PL_OP_SIG_GENERIC_LEVEL_STATUS:
                PlLog.w("onLevelChanged " + src + " " + Util.byte2short(msg, 0));
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onLevelChanged " + src + " " + Util.byte2short(msg, 0));
                    proxyCallback.onLevelChanged(src, Util.byte2short(msg, 0));
                }
                return;
            case Util.PL_OP_SIG_GENERIC_PWRLEVEL_STATUS:
                PlLog.w("onPowerLevelChanged " + src + " " + Util.byte2short(msg, 0));
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onPowerLevelChanged " + src + " " + Util.byte2short(msg, 0));
                    proxyCallback.onPowerLevelChanged(src, Util.byte2short(msg, 0));
                }
                return;
            // The 0xffff masks turn the shorts into unsigned ints from 0 to 65535, so a raw short
            // of -1 arrives as 65535. Level and power level are passed without the mask and can be
            // negative.
            case Util.PL_OP_SIG_LIGHT_CTL_STATUS:
                PlLog.w("onCTLStatus " + src + " " + Util.byte2short(msg, 0) + " " + Util.byte2short(msg, 2));
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onCTLStatus " + src + ", data:" + Util.byte2HexStr(msg, 0, 4));
                    proxyCallback.onCTLStatus(src, (Util.byte2short(msg, 0)&0xffff), (Util.byte2short(msg, 2)&0xffff));
                }
                return;
            case Util.PL_OP_SIG_LIGHT_HSL_STATUS:
                PlLog.w("onHSLStatus " + src + " " + Util.byte2short(msg, 0) + " " + Util.byte2short(msg, 2) + " " + Util.byte2short(msg,4));
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onHSLStatus from:" + src + ", data:" + Util.byte2HexStr(msg, 0, 6));
                    proxyCallback.onHSLStatus(src, (Util.byte2short(msg, 0)&0xffff), (Util.byte2short(msg, 2)&0xffff), (Util.byte2short(msg, 4)&0xffff));
                }
                return;
            case Util.PL_OP_SIG_SCENE_STATUS:
                PlLog.w("onSceneChanged " + src + " " + msg[0] + " " + Util.byte2short(msg,1));
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onSceneChanged " + src + " " + msg[0] + " " + Util.byte2short(msg,1));
                    proxyCallback.onSceneChanged(src, msg[0], Util.byte2short(msg, 1));
                }
                return;
            case Util.PL_OP_SIG_NODE_RESET_STATUS:
                PlLog.e("onNodeResetStatus " + src);
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onNodeResetStatus " + src + " ");
                    proxyCallback.onNodeResetStatus(src);
                }
                return;
            // The layout depends on length. A 12-byte status holds a 2-byte model id at offset 10;
            // a 14-byte one has a company id at 10 and a model id at 12. With any other length
            // both stay 0.
            case Util.PL_OP_SIG_PUB_STATUS: {
                byte status = msg[0];
                short element_addr = Util.byte2short(msg, 1);
                short company_id = 0;
                short model_id = 0;
                short publish_addr = Util.byte2short(msg, 3);
                if(msg_len == 12){
                    model_id = Util.byte2short(msg, 10);
                }else if(msg_len == 14){
                    company_id = Util.byte2short(msg, 10);
                    model_id = Util.byte2short(msg, 12);    
                }

                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onPubsChanged " + src + " " + status + " " + element_addr + " "
                            + publish_addr + " " + company_id + " " + model_id);
                    proxyCallback.onPubsChanged(src, status, element_addr, publish_addr, company_id, model_id);
                }
                return;
            }
            // Same pattern as the publication status, with the model fields starting at offset 5.
            // A 7-byte message carries only a model id; a 9-byte one carries company then model.
            case Util.PL_OP_SIG_SUBS_STATUS: {
                byte status = msg[0];
                short element_addr = Util.byte2short(msg, 1);
                short subs_addr = Util.byte2short(msg, 3);
                short model_id = 0;
                short company_id = 0;
                if (msg_len == 7) {
                    model_id = Util.byte2short(msg, 5);
                } else if (msg_len == 9) {
                    company_id = Util.byte2short(msg, 5);
                    model_id = Util.byte2short(msg, 7);
                }
                Util.pl_log(TAG, "subs status:" + status + ",ele:" + Integer.toHexString(element_addr&0xffff)
                        + ",subs:" + Integer.toHexString(subs_addr - Util.PL_GROUP_BASE&0xffff) + ",vendor:" +
                        Integer.toHexString(company_id&0xffff) + ",model:" + Integer.toHexString(model_id&0xffff));
                // When this status arrives, meshService's list of reliable messages is cleared and
                // its pending runnable is removed. The scene register status does the same.
                meshService.clearReliableList();    
                meshService.removeReliableRunnable();
                PlLog.w("onSubsChanged " + src + " " + status + " " + element_addr + " "
                        + Integer.toHexString(subs_addr - Util.PL_GROUP_BASE&0xffff) + " " + company_id + " " + model_id);
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onSubsChanged " + src + " " + status + " " + element_addr + " "
                            + Integer.toHexString(subs_addr - Util.PL_GROUP_BASE&0xffff) + " " + company_id + " " + model_id);
                    proxyCallback.onSubsChanged(src, status, element_addr, subs_addr, company_id, model_id);
                }
                return;
            }
            // The layout is a status byte, a 2-byte current scene, then 2-byte scene numbers from
            // index 3. Scene numbers are read only when the length is odd and greater than 3. For
            // example, msg_len 7 gives scenes at offsets 3 and 5, while an even length gives an
            // empty list.
            case Util.PL_OP_SIG_SCENE_REG_STATUS: {
                ArrayList<Short> scenes = new ArrayList<>();
                if(msg_len > 3 && msg_len % 2 == 1){
                    for(int i = 3; i < msg_len; i+=2){
                        scenes.add(Util.byte2short(msg, i));
                    }
                }
                meshService.clearReliableList();    
                meshService.removeReliableRunnable();
                PlLog.w("onSceneStoreChanged " + src + " " + msg[0] + " " +scenes.size());
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onSceneStoreChanged " + src + " " + msg[0] + " " + Util.byte2short(msg,1));
                    proxyCallback.onSceneStoreChanged(src, msg[0], Util.byte2short(msg,1), scenes);
                }
                return;
            }
            // Any other opcode is passed raw, together with its length.
            default:
                PlLog.w("onDataReceived " + src + ", op:" + Integer.toHexString(opcode&0xffff) + " " + Util.byte2HexStr(msg,0,msg_len));
                if (null != proxyCallback) {
                    Util.pl_log_e(TAG, "onDataReceived " + src + " " +  Integer.toHexString(opcode&0xffff) + " " + msg_len);
                    proxyCallback.onDataReceived(src, opcode, msg, msg_len);
                }
                return;
        }
    }

    //dispatch vendor access message
    private void dispatchVendorMessage(short src, short company, short op, byte[] msg, short msg_len) {
        if(Util.PL_COMPANY_ID != company){
            Util.pl_log(TAG, "vendor model company err " + company + " 1465");
            return;
        }
        switch (op){
            case Util.PL_OP_VENDOR_UART_DATA:{
                Util.pl_log_e(TAG, "recv vendor uart " + Integer.toHexString(op&0xffff) + " data: " + Util.byte2HexStr(msg, 0, msg_len));
                // The copy is cut to msg_len, so the callback gets an array of exactly the payload
                // length.
                byte[] data = new byte[msg_len];
                System.arraycopy(msg, 0, data, 0, msg_len);
                if(proxyCallback != null) proxyCallback.onVendorUartData(src, data);
                break;
            }
            case Util.PL_OP_VENDOR_COMMON_VER_STATUS:{
                if(proxyCallback != null) {
                    // A 4-byte status gives two shorts joined into the version string. A 5-byte
                    // status adds the suffix "G" when byte 4 is 0x01, and "N" otherwise. Any other
                    // length sends no callback.
                    if(4 == msg_len){
                        Util.pl_log_e(TAG, "onVersionGet " + src + " 1465_"
                                + (Util.byte2short(msg, 0)) + "_" + (Util.byte2short(msg, 2)));
                        proxyCallback.onVersionGet(src, "1465_"
                                + (Util.byte2short(msg, 0)) + "_" + (Util.byte2short(msg, 2)));
                    }else if(5 == msg_len){
                        String line = msg[4] == 0x01 ? "G" : "N";
                        Util.pl_log_e(TAG, "onVersionGet " + src + " 1465_"
                                + (Util.byte2short(msg, 0)) + "_" + (Util.byte2short(msg, 2)) + "_" + line);
                        proxyCallback.onVersionGet(src, "1465_"
                                + (Util.byte2short(msg, 0)) + "_" + (Util.byte2short(msg, 2)) + "_" + line);
                    }
                }
                break;
            }
            case Util.PL_OP_VENDOR_FUNC_STATUS:{
                // A single byte is passed as a status with no data. Any other length passes the
                // array as data, with status 0.
                if(1 == msg_len){
                    Util.pl_log_e(TAG, "PL_OP_VENDOR_FUNC_STATUS status " + msg[0]);
                    if(proxyCallback != null) proxyCallback.onVendorBtFuncStatus(src, msg[0], null);
                }else {
                    Util.pl_log_e(TAG, "PL_OP_VENDOR_FUNC_STATUS " + Util.byte2HexStr(msg));
                    if(proxyCallback != null) proxyCallback.onVendorBtFuncStatus(src, 0, msg);
                }

                break;
            }
            case Util.PL_OP_VENDOR_JIECHANG_CONFIG_STATUS:{
                if(null != proxyCallback){
                    Util.pl_log_e(TAG, "CUSTOM_CONFIG_STATUS " + src + " " + Util.byte2HexStr(msg, 0, msg_len));
                    proxyCallback.onJiechangConfigStatus(src, msg, msg_len);
                }
                break;
            }
            default:{
                Util.pl_log_e(TAG, "recv vendor op " + Integer.toHexString(op&0xffff) + " data: " + Util.byte2HexStr(msg));
                break;
            }
        }
    }

    ///dispatch addressed message
    private void dispatchAddressedMessage(short src, short company, short op, byte[] msg, short msg_len){
        if(Util.MESH_COMPANY_ID_BT_SIG == company){//sigmodel
            dispatchMessage(src, op, msg, msg_len);
        }else {
            op = (short)(op & 0x3f);
            dispatchVendorMessage(src, company, op, msg, msg_len);
        }
    }

    /***
     *
     * @param payload in byte array
     * @param payload_len the unit of len is byte
     */
    private void ProcessEvent(short evt_code, byte[] payload, int payload_len) { //in java function, if param is array, it can be changed.

        Util.pl_log(TAG, "ProcessEvent " + evt_code + " " + Util.byte2HexStr(payload, 0, payload_len));
        PlLog.d("ProcessEvent " + evt_code + " " + Util.byte2HexStr(payload, 0, payload_len));
        switch (evt_code) {
            // The payload holds five 2-byte fields at offsets 0, 2, 4, 6 and 8: cid, pid, vid,
            // feature and primary address. For example, cid 1, pid 2, vid 3 becomes the version
            // "1_2_3". If no node has that address, nothing is marked.
            case Util.MESH_EVT_CONFIG_OK: {
                MeshNetInfo.MeshNodeInfo node;
                short cid = Util.byte2short(payload, 0);
                short pid = Util.byte2short(payload, 2);
                short vid = Util.byte2short(payload, 4);
                short feature = Util.byte2short(payload, 6);
                short primary_addr = Util.byte2short(payload, 8);
                node = meshService.getNodeByAddr(netInfo, primary_addr);
                if (node != null) {
                    node.version = cid + "_" + pid + "_" + vid;
                    node.feature = feature;
                    node.configed = true;
                    PlLog.w("config success " + node.uuid + " " + node.primary_addr);
                    if(meshService != null){
                        meshService.process_event(Util.PL_EVT_PROXY_TO_SERVICE_CONFIG_OK, 0, null);
                    }
                    if (proxyCallback != null) {
                        Util.pl_log_e(TAG, "onConfigComplete PL_EVT_CONFIG_SUCCESS " + node.uuid + " " + node.primary_addr);
                        proxyCallback.onConfigComplete(Util.PL_EVT_CONFIG_SUCCESS, node, netInfo);
                    }
                }
                // In one-by-one config mode, PL_MESH_READY follows every config-OK event, even
                // when the node was not found.
                if(proxyCallback != null && meshService.get_config_mode() == Util.CONFIG_MODE_PROVISION_CONFIG_ONE_BY_ONE) {
                    Util.pl_log_e(TAG, "onMeshStatus PL_MESH_READY " + device.getAddress());
                    proxyCallback.onMeshStatus(Util.PL_MESH_READY, device.getAddress());
                }
                break;
            }
            // The failure code is byte 0 of the payload. Then the same teardown as exitMesh runs,
            // so the disconnect that follows reports PL_MESH_EXIT.
            case Util.MESH_EVT_CONFIG_FAIL: {
                if(meshService != null){
                    meshService.process_event(Util.PL_EVT_PROXY_TO_SERVICE_CONFIG_FAIL, 0, null);
                }
                if (proxyCallback != null) {
                    Util.pl_log_e(TAG, "onConfigComplete MESH_EVT_CONFIG_FAIL " + payload[0]);
                    proxyCallback.onConfigComplete(payload[0], null, netInfo);
                }

                Util.pl_log(TAG, "exitMesh");
                joining = false;
                joinRetries = 0;
                configuring = false;
                connectOnFound = false;
                connState = STATE_DISCONNECTED;
                disconnect();
                scanDevices(false);
                foundDevices.clear();
                break;
            }
            case Util.MESH_EVT_PROXY_ACCESS_PAYLOAD: {
                // The source and company fields are put together byte by byte, high byte first.
                // The opcode is read by Util.byte2short at offset 4, and everything from offset 6
                // on is the message. For example, payload_len 9 gives a 3-byte message. The
                // message has to fit in the 380-byte buffer.
                short src = (short)(payload[0]&0xff);
                src = (short)((src<<8)|(payload[1]&0xff));
                short company_id = (short)(payload[2]&0xff);
                company_id = (short)((company_id<<8)|(payload[3]&0xff));
                short op = Util.byte2short(payload, 4);
                byte[] data = new byte[380];
                short data_len = (short)(payload_len - 6);
                System.arraycopy(payload, 6, data, 0, data_len);

                dispatchAddressedMessage(src, company_id, op, data, data_len);
                break;
            }
            // Bytes 0 and 1 give the element address, followed by 4-byte model ids. (payload_len -
            // 2) / 4 of them are read, so payload_len 14 gives 3 models, at offsets 2, 6 and 10.
            // The network is saved only when at least one model is new to the element.
            case Util.MESH_EVT_COMPOS_DATA_GET: {
                boolean report = false;
                MeshNetInfo.MeshNodeInfo.MeshElementInfo ele;

                ele = meshService.getElementByAddr(netInfo, Util.byte2short(payload, 0));
                if (ele != null) {
                    for(int i = 0; i < (payload_len - 2)/4; i++){
                        String model = Util.addZero(Integer.toHexString(Util.byte2int(payload, 2+(i<<2))), true, 8);
                        if (!ele.models.contains(model)) {
                            report = true;
                            ele.models.add(model);
                        }
                    }
                    if(report && meshService != null){
                        meshService.saveMeshNet();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /***
     * check unconfigured nodes
     */
    private void checkUnconfiguredNodes() {
        unconfiguredNodes.clear();
        for (int i = 0; i < netInfo.nodes.size(); i++) {
            if (!netInfo.nodes.get(i).configed) {
                unconfiguredNodes.add(netInfo.nodes.get(i));
            }
        }
        Util.pl_log(TAG, "check_unconfig_nodes " + unconfiguredNodes.size());
    }

    /***
     * call join sig mesh net.
     * @return 0 or other error code.
     */
	private int joinMesh() {
		Util.pl_log(TAG, "joinMesh");
		if (connState != STATE_DISCONNECTED) {
            Util.pl_log(TAG, "joinMesh con state:" + connState);
			return Util.PL_MESH_NET_JOIN_STATE_ERR;
		}
        joinRetries = 0;
        joining = true;
		
		if(foundDevices.size() > 0){
            scanDevices(false);
            int i;
            Random r = new Random();
            i = r.nextInt(foundDevices.size());
            Util.pl_log(TAG, "connect index " + i+", addr: "+foundDevices.get(i).getAddress());
            connect(foundDevices.get(i));
        }else {
            connectOnFound = true;
            scanDevices(true);
        }

		return Util.PL_OK;
	}


    /***
     * Exit current mesh net.
     */
	private int exitMesh() {
        Util.pl_log(TAG, "exitMesh");
        joining = false;
        joinRetries = 0;
        configuring = false;
        connectOnFound = false;
        connState = STATE_DISCONNECTED;
        disconnect();
        scanDevices(false);
        foundDevices.clear();
		return 0;
    }

    /***
     *
     * @return PL_BT_ERR or PL_OK
     */
    public final int scanDevices(boolean enable) {
        Util.pl_log(TAG, "scanDevices " + enable);
        scanning = enable;
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Util.pl_log_e(TAG, "scan proxy adapter fail");
                return Util.PL_BT_ERR;
            }
        }

        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                Util.pl_log_e(TAG, "scan proxy scanner fail");
                return Util.PL_BT_ERR;
            }
        }

        if(!enable) {
            scanActive = enable;
            leScanner.stopScan(scanCallback);
            return Util.PL_OK;
        }

        if (scanActive) {
            leScanner.stopScan(scanCallback);
            Util.sleep(50);
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Util.UUID_SERVICE_MESH_PROXY)).build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);

        leScanner.startScan(null, settings, scanCallback);
        scanActive = enable;
        Util.pl_log_e(TAG, "startScan**");

        return Util.PL_OK;
    }

    /**
     * If a link is open or being opened, this only starts a disconnect and returns false, and the
     * caller has to try again later. On API 23 and up the LE transport is forced, and autoConnect
     * is false. The device is kept for retries and ready reports. The state becomes CONNECTING
     * even when connectGatt returns null.
     */
    final boolean connect(BluetoothDevice device) {

        Util.pl_log(TAG, "connect " + device.getAddress());
        PlLog.w("connect " + device.getAddress());
        connectOnFound = false;
        if (gatt != null && connState != STATE_DISCONNECTED) {
            // A connection to the device is already open
            Util.pl_log(TAG, "connect busy, state :"+connState);
            disconnect();
            return false;
        } else {
            this.device = device;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                Util.pl_log(TAG, "connect type TRANSPORT_LE");
            } else {
                gatt = device.connectGatt(context, false, gattCallback);
                Util.pl_log(TAG, "connect type auto "+ Build.VERSION.SDK_INT);
            }
            connState = STATE_CONNECTING;
            if(null != gatt) {
                return true;
            }else {
                Util.pl_log(TAG, "connect: Failed to connect device "+ device);
                return false;
            }
        }
    }

    /**
     * Empties the queue and returns the permit if it is held, so the executor is not left blocked.
     * CommandRunners already handed to the executor still run and take the permit.
     */
    private void disconnect() {
        if (gatt != null) {
            Util.pl_log(TAG, "disconnect");
            gatt.disconnect();
        }
        synchronized (pendingCommands) { pendingCommands.clear(); }
        if (writeLock.availablePermits() == 0) writeLock.release();
    }

	/**
	 * Needs the READY state and the proxy service. netInfo.seq is raised for each packet accepted
	 * here. PL_OK means the packet was queued, not that it was written.
	 */
	private int sendProxyPacket(byte[] data) {
        if(gatt == null || connState != STATE_READY){
            Util.pl_log(TAG, (gatt == null ? "gatt null" : "") + ", con state:" + connState);
            return Util.PL_SEND_LOST_CONNECTION;
        }

        Util.pl_log(TAG, netInfo.seq+" send proxy " + Util.byte2HexStr_haspace(data));
        PlLog.w(Util.byte2HexStr_haspace(data));
        BluetoothGattService service = gatt.getService(Util.UUID_SERVICE_MESH_PROXY);

        if (service == null) {
            Util.pl_log(TAG, "service not found!");
            return Util.PL_SEND_NO_SERVICE;
        }

        netInfo.seq++;
        sendCount++;

        if(sendCount > 10 && meshService != null){ //定期保存网络信息。
            meshService.saveMeshNet();
            sendCount = 0;
        }

        sendGattWrite(data, Util.UUID_SERVICE_MESH_PROXY, Util.UUID_CHAR_PROXY_DATA_IN);
        return Util.PL_OK;
	}

    /**
     * Same checks as sendProxyPacket, but for the single control characteristic. It does not
     * change netInfo.seq or sendCount.
     */
    private int sendSingleControlPacket(byte[] data){
		Util.pl_log(TAG, "sendSingleControlPacket"+Util.byte2HexStr_haspace(data));
		if(gatt == null || connState != STATE_READY){
			Util.pl_log(TAG, (gatt == null ? "gatt null" : "") + ", con state:" + connState);
			return Util.PL_SEND_LOST_CONNECTION;
		}

		BluetoothGattService service = gatt.getService(Util.UUID_SERVICE_SINGLE_CONTROL);
		if (service == null) {
			Util.pl_log(TAG, "service not found!");
			return Util.PL_SEND_NO_SERVICE;
		}

		sendGattWrite(data, Util.UUID_SERVICE_SINGLE_CONTROL, Util.UUID_CHAR_SINGLE_CONTROL_DATA_IN);
        return Util.PL_OK;
    }

	// returns 1 if the advertisement carries this mesh's network id, else 0
	private int matchNetworkId(byte[] scanRecordBytes) {
		ByteBuffer buffer = ByteBuffer.wrap(scanRecordBytes).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.remaining() > 2) {
			byte length = buffer.get();
			if (length == 0) break;

			byte type = buffer.get();
			if (type == 0x16 && length == 12) {//service data
				if (buffer.remaining() < length - 1) {
					break;
				}
				byte data[] = new byte[19];
				buffer.get(data, 0, length - 1);
				if(data[0] != 0x28 || data[1] != 0x18 || data[2] != 0x00){
					return 0;
				} else if(Util.byte_equal(networkId, data, 3, 8)) {//network id
					return 1;
				} else {
					return 0;
				}

			} else {
				byte skip = (byte) (length - 1);
				if (skip > 0) {
					if (skip > buffer.remaining()) {
						break;
					}
					buffer.position(buffer.position() + skip);
				}
			}
		}
		return 0;
	}

	/**
	 * Like matchNetworkId, but for length-20 service data with type byte 0x01. The 16 bytes after
	 * that are the identity, and the native helper checks them against addr. A return of 0 from
	 * CheckNodeIdentity counts as a match.
	 */
	private static int findNodeByIdentity(short addr, byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.remaining() > 2) {
			byte length = buffer.get();
			if (length == 0) break;

			byte type = buffer.get();
			if (type == 0x16 && length == 20) {//service data
				if (buffer.remaining() < 19) {
					break;
				}
				byte payload[] = new byte[19];
				buffer.get(payload, 0, 19);
				if(payload[0] != 0x28 || payload[1] != 0x18 || payload[2] != 0x01){
					return 0;
				} else {
					byte[] identity = new byte[16];
					System.arraycopy(payload, 3, identity, 0, 16);
                    if(0 == PlSigMeshNativeHelper.getInstance().CheckNodeIdentity(addr, identity)) {
                        Util.pl_log(TAG, "node find " + addr);
                        return 1;
                    }
                    return 0;
				}
			} else {
				byte skip = (byte) (length - 1);
				if (skip > 0) {
					if (skip > buffer.remaining()) {
						break;
					}
					buffer.position(buffer.position() + skip);
				}
			}
		}
		return 0;
	}

    /**
     * Type 0x09 is the Complete Local Name advertisement type. The name is decoded as ISO-8859-1,
     * and "" is returned when it is absent or its length runs past the record.
     */
    private static String parseLocalName(byte[] data) {
        String localName = "";
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            if (length == 0) break;
            byte type = buffer.get();
            if(type == 0x09){
                int nameLength = length - 1;
                if (nameLength < 0 || nameLength > buffer.remaining()) {
                    break;
                }
                final byte[] nameBytes = new byte[nameLength];
                buffer.get(nameBytes, 0, nameLength);

                try {
                    localName = new String(nameBytes, "ISO8859-1");
                } catch (UnsupportedEncodingException e) {}
                return localName;
            }
            else {
                byte skip = (byte) (length - 1);
                if (skip > 0) {
                    if (skip > buffer.remaining()) {
                        break;
                    }
                    buffer.position(buffer.position() + skip);
                }
            }
        }
        return "";
    }

	private static int getDefaultStatus() {
		return 0;
	}

	// address based matching is not used; never reports a match
	private int matchDeviceAddress(String address) {
		return 0;
	}

    /**
     * Each write is wrapped with the current device and meshService.proxy_send_delay, then queued.
     */
    private void sendGattWrite(byte[] data,UUID serviceId, UUID charId) {
        GattCommand command = new GattWriteCommand(data, device, meshService.proxy_send_delay, serviceId, charId);
        enqueueCommand(command);
    }

    /**
     * Adding to the queue and submitting happen under the same lock, so the queue order matches
     * the order in which the executor runs the commands.
     */
    private void enqueueCommand(final GattCommand command){
        synchronized (pendingCommands){

            pendingCommands.add(command);

            executor.execute(new CommandRunner(command));
        }

    }

    /**
     * Runs on the executor thread. It takes the permit and keeps it after executeProxy returns;
     * the permit is freed only by the write callback, onCommandComplete or disconnect, so writes
     * never overlap.
     */
    final class CommandRunner implements Runnable {
        private GattCommand command;
        public CommandRunner(GattCommand command){
            this.command = command;
        }
        @Override
        public final void run() {

            writeLock.acquireUninterruptibly();

            command.executeProxy(gatt);

        }
    }

    /**
     * Does the same pop of the queue head and permit release as onCharacteristicWrite.
     */
    protected final void onCommandComplete() {
        if(pendingCommands.size() > 0){
            pendingCommands.pop();
        }
        writeLock.release();
    }

    /**
     * The payload is carried as manufacturer-specific data under PL_COMPANY_ID.
     */
    private static AdvertiseData buildAdvertiseData(byte[] data) {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        Util.pl_log(TAG, "adv data " + Util.byte2HexStr(data));
        dataBuilder.addManufacturerData(Util.PL_COMPANY_ID, data);

        return dataBuilder.build();
    }

    /**
     * The timeout is in milliseconds, so the non-connectable advertisement stops by itself after
     * 900 ms.
     */
    private static AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(false);
        settingsBuilder.setTimeout(900);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        return settingsBuilder.build();
    }
    private BluetoothLeAdvertiser advertiser;

    /**
     * On success, the entry at adv_provision_idx in PlSigMeshService's provisioning list is marked
     * as started. Failures are only logged.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback(){
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Util.pl_log(TAG, "AdvertiseCallback onStartSuccess");
            PlSigMeshService.adv_provision_list.get(PlSigMeshService.adv_provision_idx).adv_start_ok = true;
        }

        @Override
        public void onStartFailure(int errorCode) {
            Util.pl_log(TAG, "AdvertiseCallback onStartFailure errorCode=" + errorCode);
        }
    };

    /**
     * The advertiser is fetched once and kept. A running advertisement is stopped first and the
     * new one starts 100 ms later, so repeated calls replace the payload. Nothing happens while
     * the adapter is disabled.
     */
    private void startAdvertising(byte[] data){
        if(null == bluetoothAdapter){
            Util.pl_log(TAG, "mBTAdapter is null.");
            return;
        }
        if(null == advertiser){
            advertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        if (!bluetoothAdapter.isEnabled()){
            PlLog.e("mBTAdapter disabled.");
            Util.pl_log(TAG, "mBTAdapter disabled.");
            return;
        }
        if(null != advertiser){
            advertiser.stopAdvertising(advertiseCallback);
            Util.sleep(100);
            advertiser.startAdvertising(buildAdvertiseSettings(), buildAdvertiseData(data), advertiseCallback);
        }else {
            PlLog.e("mBTAdvertiser = null.");
            Util.pl_log(TAG, "mBTAdvertiser = null.");
        }
    }

    /**
     * Stops only when an advertiser exists and the adapter is enabled. Otherwise it does nothing.
     */
    private void stopAdvertising(){
        if(null != advertiser && bluetoothAdapter.isEnabled()){
            Util.pl_log(TAG, "stopAdvertise");
            advertiser.stopAdvertising(advertiseCallback);
        }
    }
} // end of class.
