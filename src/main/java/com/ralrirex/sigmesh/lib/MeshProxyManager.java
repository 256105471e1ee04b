/*
 * Connects an Android device to a Bluetooth mesh network over BLE GATT. It scans for unprovisioned
 * devices or for proxies of the current network, connects, negotiates the MTU, enables
 * notifications, and then either provisions a new node, configures a node, or relays proxy
 * traffic. Outgoing PDUs enter through sendProvision or sendProxy and are queued on a
 * single-thread executor, which writes one at a time under a one-permit semaphore that the write
 * callback releases. Notifications are passed to PlSigMeshNativeHelper, and onProvisionEvent and
 * onProxyEvent route decoded events to the registered callbacks. The flags provisioning,
 * configuring, joining and pendingProvisionReconnect decide what every GATT callback, and
 * especially the disconnect handler, does next.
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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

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

public class MeshProxyManager
{
    private final static String TAG = MeshProxyManager.class.getSimpleName();

    private Context context = null;
    /**
     * Created eagerly when the class loads, so every getInstance call returns this one object;
     * init must still be called before any GATT or service call, because context and meshService
     * stay null until then.
     */
    private static MeshProxyManager instance = new MeshProxyManager();

    static MeshProxyManager getInstance()
    {
        return instance;
    }

    private BluetoothManager mBTManager = null;
    private BluetoothAdapter mBTAdapter = null;
    /**
     * Static, so once a scanner has been obtained it is reused by every later scanDevices call
     * instead of being fetched from the adapter again.
     */
    private static BluetoothLeScanner leScanner = null;
    public BluetoothGatt gatt = null;
    private BluetoothDevice device = null;
    private BluetoothGattService proxyService = null;
    private BluetoothGattCharacteristic proxyDataInCharacteristic = null;
    private BluetoothGattCharacteristic proxyDataOutCharacteristic = null;

    private BluetoothGattService provisionService = null;
    private BluetoothGattCharacteristic provisionDataInCharacteristic = null;
    private BluetoothGattCharacteristic provisionDataOutCharacteristic = null;


    PlSigMeshProxyCallback proxyCallback = null;
    PlSigMeshProvisionCallback provisionCallback = null;

    private PlSigMeshService meshService = null;

    public MeshNetInfo netInfo;
    /**
     * Holds the 8-byte network identifier returned by ProxyInit in initNetwork; matchNetworkId
     * compares advertisements against it, so proxy scans match nothing useful until initNetwork
     * has run.
     */
    private byte[] networkId = new byte[8];
    /**
     * Node being configured. The scan callback uses its primary address and stored address string
     * to find it, and onDescriptorWrite uses it to start configuration once notifications are on.
     */
    MeshNetInfo.MeshNodeInfo configTarget = null;
    private MeshNetInfo.MeshNodeInfo provisioningNode; // 当前正在添加的设备，

    /**
     * Connection phases tracked by this class. There is no value 3, and STATE_READY is only
     * assigned in onDescriptorWrite, after the data-out notification has been enabled; sendProxy
     * refuses to send in any other state.
     */
    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;
    private final static int STATE_READY = 4; // 可用状态，提供业务服务

    private int connectionState = STATE_DISCONNECTED;
    boolean provisioning = false;

    /**
     * Set during service discovery when the proxy service exists alongside the provisioning
     * service. When it is set, provisioning completes without reconnecting and configuration runs
     * on the same link.
     */
    public static boolean proxyServiceFound = false;

    /**
     * Read and cleared by the disconnect handler, which then reports provision success to the
     * service and calls configNode, so the newly provisioned node is found again by its node
     * identity advertisement.
     */
    private boolean pendingProvisionReconnect = false; // 标记 提供设备完成 重新连接的过程，优先级最高
    private boolean configuring = false;
    /**
     * When set, the first advertisement that matches the network id is connected at once instead
     * of being added to foundProxies. connectDevice clears it, so only one such connection is
     * attempted.
     */
    private boolean connectOnScanFound = false;
    /**
     * While true, an unexpected disconnect is retried instead of being reported as PL_MESH_EXIT.
     * Failure paths clear it before calling disconnect so that they do not loop.
     */
    private boolean joining = false;

    /**
     * Gates the scan callback, so results that arrive after scanDevices(false, ...) are ignored.
     * scanRunning, by contrast, tracks whether the platform scan was actually started.
     */
    private boolean scanning = false;
    private int scanCount = 0;
    private int scanType = Util.SCAN_TYPE_PROXY;
    /**
     * Distinct proxies of the current network seen while scanning without connectOnScanFound.
     * joinMesh and the join retry pick a random entry. initNetwork and exitMesh empty it.
     */
    public List<BluetoothDevice> foundProxies = new ArrayList<BluetoothDevice>();
    private boolean scanRunning = false;

    /**
     * Counts join reconnects, capped by PL_PROXY_CONNECT_RETRY_MAX_TIME. configRetryCount does the
     * same for configuration and provisioning reconnects, capped by
     * PL_CONFIG_CONNECT_RETRY_MAX_TIME.
     */
    private int retryCount = 0;
    private int configRetryCount = 0;


    /**
     * Binds the manager to the hosting service and looks up the Bluetooth manager and adapter
     * once. It returns false without changing the cached objects if either lookup yields null, and
     * in that case callers should not scan or connect.
     */
    public final boolean init(Context ctx)
    {
        Util.pl_log(TAG, "init");

        context = ctx;

        // The context passed in must be the PlSigMeshService itself; any other Context type throws
        // ClassCastException here.
        meshService = (PlSigMeshService) context;

        configuring = false;
        connectionState = STATE_DISCONNECTED;

        if (mBTManager == null)
        {
            mBTManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBTManager == null)
            {
                Util.pl_log(TAG, "Bluetooth Manager is null");
                return false;
            }
        }
        if (mBTAdapter == null)
        {
            mBTAdapter = mBTManager.getAdapter();
            if (mBTAdapter == null)
            {
                Util.pl_log(TAG, "Bluetooth Adapter is null");
                return false;
            }
        }

        // Only the reference is dropped. No disconnect or close is issued here, so an earlier
        // connection is not torn down by init.
        gatt = null;

        return true;
    }

    /**
     * Loads a network into the native layer and resets proxy discovery for it. Any live connection
     * is dropped first, because it belongs to the previous network's keys.
     */
    public final void initNetwork(MeshNetInfo net)
    {
        netInfo = net;

        if (gatt != null)
        {
            if (connectionState != STATE_DISCONNECTED)
            {
                gatt.disconnect();
            }
        }

        // Uses the address of the admin entry whose uuid equals current_admin as the local source
        // address. If no entry matches, 0 is passed on.
        short own_addr = 0;
        for (int i = 0; i < netInfo.admin_nodes.size(); i++)
        {
            if (netInfo.admin_nodes.get(i).uuid.equals(netInfo.current_admin))
            {
                own_addr = (short) netInfo.admin_nodes.get(i).addr;
                break;
            }
        }

        // The returned bytes become networkId, which every later proxy scan compares against. The
        // (byte) 4 argument is passed through unchanged.
        networkId = PlSigMeshNativeHelper.getInstance().ProxyInit(Util.hexStringToBytes(netInfo.netkey), netInfo.iv_index, netInfo.seq, (byte) 4, own_addr);

        PlSigMeshNativeHelper.getInstance().AddAppKey(Util.hexStringToBytes(netInfo.appkey), Util.PL_DEFAULT_APP_KEY_INDEX);
        // Proxies from an earlier network would fail the new network-id match, so the list is
        // rebuilt by the next scan.
        foundProxies.clear();

        Util.pl_log(TAG, "initMesh " + Util.byte2Btaddr(networkId));
    }

    public final void setProxyCallback(PlSigMeshProxyCallback cb)
    {
        proxyCallback = cb;
    }

    public final void setProvisionCallback(PlSigMeshProvisionCallback cb)
    {
        provisionCallback = cb;
    }

    /**
     * Decodes SIG-model status payloads by opcode and forwards typed values to proxyCallback. msg
     * is the fixed 380-byte buffer from onProxyEvent, so only msgLen bytes are meaningful. Unknown
     * opcodes reach onDataReceived raw.
     */
    private void dispatchGenericMessage(short src_addr, short op, byte[] msg, short msgLen)
    {
        switch (op)
        {
        case Util.PL_OP_SIG_GENERIC_ONOFF_STATUS:
        {
            // Any non-zero first byte counts as on.
            boolean onoff = (msg[0] != 0);
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onOnOffChanged " + src_addr + " "
                + msg[0]);
                PlLog.w("onOnOffChanged " + src_addr + " " + msg[0]);
                proxyCallback.onOnOffChanged(src_addr, onoff);
            }
        }
        break;

        case Util.PL_OP_SIG_GENERIC_LEVEL_STATUS:
        {
            short level = Util.byte2short(msg, 0);
            PlLog.w("onLevelChanged "+src_addr+" "+level);
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onLevelChanged " + src_addr + " "
                + level);
                proxyCallback.onLevelChanged(src_addr, level);
            }
        }
        break;

        case Util.PL_OP_SIG_LIGHT_CTL_STATUS:
        {
            PlLog.w("onCTLStatus " + src_addr + " " +
            Util.byte2short(msg, 0) + " " + Util.byte2short(msg, 2));
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onCTLStatus " + src_addr + ", data:"+Util.byte2HexStr(msg,0,4));
                // Masking turns the signed short into an unsigned int; for example, a raw value
                // that byte2short returns as -1 is reported as 65535.
                proxyCallback
                .onCTLStatus(src_addr, Util.byte2short(msg, 0) & 0xffff, Util.byte2short(msg, 2) & 0xffff);
            }
        }
        break;

        case Util.PL_OP_SIG_SCENE_STATUS:
        {
            PlLog.w("onSceneChanged "+src_addr+" "+msg[0]+" "+ Util.byte2short(msg,1));
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onSceneChanged " + src_addr + " "
                + msg[0] + " " + Util.byte2short(msg, 1));
                proxyCallback.onSceneChanged(src_addr, msg[0], Util.byte2short(msg, 1));
            }
        }
        break;

        case Util.PL_OP_SIG_SCENE_REG_STATUS:
        {
            List<Short> scene_list = new ArrayList<Short>();
            // Scene numbers start at offset 3 in 2-byte steps and are read only when the length is
            // odd. For example, msgLen 7 yields entries at offsets 3 and 5, giving two scenes,
            // while an even length or a length of 3 or less gives an empty list.
            if (msgLen > 3 && ((msgLen % 2) == 1))
            {
                for (int k = 3; k < msgLen; k += 2)
                {
                    scene_list.add(Util.byte2short(msg, k));
                }
            }

            // This status clears the service's reliable list and removes its pending reliable
            // runnable, and it does so even when no proxyCallback is registered.
            meshService.clearReliableList();
            meshService.removeReliableRunnable();

            PlLog.w("onSceneStoreChanged "+src_addr+" "+msg[0]+" "+scene_list.size());
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onSceneStoreChanged " + src_addr + " "
                + msg[0] + " " + Util.byte2short(msg, 1));

                proxyCallback.onSceneStoreChanged(src_addr, msg[0],
                    Util.byte2short(msg, 1), scene_list);
            }
        }
        break;

        case Util.PL_OP_SIG_PUB_STATUS:
        {
            byte status = msg[0];
            short ele_addr = Util.byte2short(msg, 1);
            short pub_addr = Util.byte2short(msg, 3);

            short model_vid = 0;
            short model_id = 0;

            // The model id sits after a fixed 10-byte header. A length of 12 carries a 2-byte SIG
            // model id, a length of 14 carries a vendor id followed by a model id, and any other
            // length reports both as 0.
            if (msgLen == 12)
            {
                model_id = Util.byte2short(msg, 10);
            } else if (msgLen == 14)
            {
                model_vid = Util.byte2short(msg, 10);
                model_id = Util.byte2short(msg, 12);
            }

            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onPubsChanged " + src_addr + " "
                + status + " " + ele_addr + " " + pub_addr + " "
                + model_vid + " " + model_id);
                proxyCallback.onPubsChanged(src_addr, status, ele_addr, pub_addr, model_vid, model_id);
            }
        }
        break;

        case Util.PL_OP_SIG_SUBS_STATUS:
        {
            byte status = msg[0];
            short ele_addr = Util.byte2short(msg, 1);
            short subs_addr = Util.byte2short(msg, 3);
            short model_vid = 0;
            short model_id = 0;

            // Same scheme as publication status, but the model fields start at offset 5: a length
            // of 7 gives a SIG model and a length of 9 gives vendor and model ids.
            if (msgLen == 7)
            {
                model_id = Util.byte2short(msg, 5);
            } else if (msgLen == 9)
            {
                model_vid = Util.byte2short(msg, 5);
                model_id = Util.byte2short(msg, 7);
            }

            Util.pl_log(TAG, "subs status:" + status + ",ele:" + Integer.toHexString(ele_addr & 0xffff)
			+ ",subs:" + Integer.toHexString(subs_addr - Util.PL_GROUP_BASE & 0xffff) + ",vendor:" + Integer.toHexString(model_vid & 0xffff) + ",model:" + Integer.toHexString(model_id & 0xffff));

            // As with scene register status, a subscription status clears the service's reliable
            // list and pending runnable before the callback runs.
            meshService.clearReliableList();
            meshService.removeReliableRunnable();

            PlLog.w("onSubsChanged " + src_addr + " " + status + " "
			+ ele_addr + " " + Integer.toHexString(subs_addr - Util.PL_GROUP_BASE & 0xffff) + " " + model_vid + " "
			+ model_id);

            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onSubsChanged " + src_addr + " "
				+ status + " " + ele_addr + " " + Integer.toHexString(subs_addr - Util.PL_GROUP_BASE & 0xffff) + " "
				+ model_vid + " " + model_id);
                proxyCallback.onSubsChanged(src_addr, status, ele_addr, subs_addr, model_vid, model_id);
            }
        }
        break;

        case Util.PL_OP_SIG_GENERIC_PWRLEVEL_STATUS:
        {
            PlLog.w("onPowerLevelChanged "+src_addr+" "+ Util.byte2short(msg,0));
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onPowerLevelChanged " + src_addr + " "
                + Util.byte2short(msg, 0));
                proxyCallback.onPowerLevelChanged(src_addr, Util.byte2short(msg, 0));
            }
        }
        break;

        case Util.PL_OP_SIG_NODE_RESET_STATUS:
        {
            PlLog.e("onNodeResetStatus "+src_addr);
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onNodeResetStatus " + src_addr
                + " ");
                proxyCallback.onNodeResetStatus(src_addr);
            }
        }
        break;

        case Util.PL_OP_SIG_LIGHT_HSL_STATUS:
        {
            PlLog.w("onHSLStatus "+src_addr+" "+Util.byte2short(msg,0)+" "+Util.byte2short(msg,2)+" "+Util.byte2short(msg,4));
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onHSLStatus from:"+src_addr+", data:"+Util.byte2HexStr(msg,0,6));
                proxyCallback.onHSLStatus(src_addr, Util.byte2short(msg, 0) & 0xffff,
			Util.byte2short(msg, 2) & 0xffff, Util.byte2short(msg, 4) & 0xffff);
            }

        }
        break;

        // The full opcode and the raw buffer are passed on with msgLen, so the receiver must read
        // no further than msgLen.
        default:
            PlLog.w("onDataReceived "+src_addr+", op:"+Integer.toHexString(op & 0xffff)+" "+Util.byte2HexStr(msg,0,msgLen));

            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onDataReceived " + src_addr + " "
                + Integer.toHexString(op & 0xffff) + " " + msgLen);
                proxyCallback.onDataReceived(src_addr, op, msg, msgLen);
            }
            break;
        }
    }

    /**
     * Handles vendor-model messages. Anything from a company id other than PL_COMPANY_ID is logged
     * and dropped. op has already been reduced to its low six bits by dispatchIncomingMessage.
     */
    private void dispatchVendorMessage(short src_addr, short company, short op, byte[] msg, short msgLen)
    {
        if (Util.PL_COMPANY_ID != company)
        {
            Util.pl_log(TAG, "vendor model company err " + company + " 1465");
            return;
        }

        switch (op)
        {

        case Util.PL_OP_VENDOR_UART_DATA:
        {
            Util.pl_log_e(TAG,
			"recv vendor uart "
            + Integer.toHexString(op & 0xffff) + " data: "
            + Util.byte2HexStr(msg, 0, msgLen));

            // Copies exactly msgLen bytes, so the callback gets an array of the real size instead
            // of the 380-byte receive buffer.
            byte[] btVendorUartData = new byte[msgLen];
            System.arraycopy(msg, 0, btVendorUartData, 0, msgLen);

            if (proxyCallback != null) proxyCallback.onVendorUartData(src_addr, btVendorUartData);
        }
        break;

        case Util.PL_OP_VENDOR_FUNC_STATUS:
        {
            // A one-byte reply is a bare status reported with null data. Any other length is
            // reported with status 0 and the whole receive buffer.
            if (1 == msgLen)
            {
                Util.pl_log_e(TAG, "PL_OP_VENDOR_FUNC_STATUS status "
				+ msg[0]);
                if (proxyCallback != null) proxyCallback.onVendorBtFuncStatus(src_addr, msg[0], null);
            } else
            {
                Util.pl_log_e(TAG, "PL_OP_VENDOR_FUNC_STATUS "
				+ Util.byte2HexStr(msg));

                if (proxyCallback != null) proxyCallback.onVendorBtFuncStatus(src_addr, 0, msg);
            }
        }
        break;

        case Util.PL_OP_VENDOR_COMMON_VER_STATUS:
        {
            if (proxyCallback != null)
            {
                // Builds "1465_a_b" from two shorts. A fifth byte adds a mode letter: "G" when it
                // is 0x01, otherwise "N". Other lengths produce no callback.
                if (4 == msgLen)
                {
                    Util.pl_log_e(TAG, "onVersionGet " + src_addr
					+ " 1465" + "_"
					+ Util.byte2short(msg, 0) + "_"
					+ Util.byte2short(msg, 2));
                    proxyCallback.onVersionGet(src_addr, "1465_"
                            + Util.byte2short(msg, 0) + "_"
                            + Util.byte2short(msg, 2));
                } else if (5 == msgLen)
                {
                    String mode = "N";
                    if (msg[4] == 0x01)
                    {
                        mode = "G";
                    }

                    Util.pl_log_e(TAG, "onVersionGet " + src_addr
					+ " 1465" + "_"
					+ Util.byte2short(msg, 0) + "_"
					+ Util.byte2short(msg, 2) + "_" + mode);
                    proxyCallback.onVersionGet(src_addr, "1465_"
					+ Util.byte2short(msg, 0) + "_"
					+ Util.byte2short(msg, 2) + "_" + mode);
                }
            }
        }
        break;

        case Util.PL_OP_VENDOR_JIECHANG_CONFIG_STATUS:
        {
            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "JIECHANG_CONFIG_STATUS "
				+ src_addr + " "
                + Util.byte2HexStr(msg, 0, msgLen));

                proxyCallback.onJiechangConfigStatus(src_addr, msg, msgLen);
            }
        }
        break;

        default:
            Util.pl_log_e(TAG,
                    "recv vendor op " + Integer.toHexString(op & 0xffff)
			+ " data: " + Util.byte2HexStr(msg));
            break;
        }
    }

    /**
     * Routes by company id. Only the SIG company id goes to the generic dispatcher, and every
     * other id is treated as vendor.
     */
    private void dispatchIncomingMessage(short src_addr, short company, short op, byte[] msg, short msgLen)
    {
        if (company == Util.MESH_COMPANY_ID_BT_SIG)
        {
            dispatchGenericMessage(src_addr, op, msg, msgLen);
        } else
        {
            // vendor opcodes carry the opcode in the low 6 bits
            op &= 0x3f;
            dispatchVendorMessage(src_addr, company, op, msg,
                msgLen);
        }
    }

    /**
     * Handles provisioning events for provisioningNode. That node is created in onDescriptorWrite
     * just before ProvisionStart, so these events are only valid after that point.
     */
    public final void onProvisionEvent(short evt, byte[] data, int dataLen)
    {
        Util.pl_log(TAG, "ProcessEventProvision " + evt + " "
                + Util.byte2HexStr(data, 0, dataLen));

        switch (evt)
        {
        case Util.MESH_EVT_PROVISON_CAPABITIES: // element count reported
        {
            // data[0] is the element count, and element addresses follow on consecutively from the
            // primary address. For example, primary 0x0005 with 3 elements gives 0x0005, 0x0006
            // and 0x0007.
            provisioningNode.element_list.clear();
            for (int i = 0; i < data[0]; i++)
            {
                MeshNetInfo.MeshNodeInfo.MeshElementInfo ele = new MeshNetInfo.MeshNodeInfo.MeshElementInfo();
                ele.element_addr = (short) (provisioningNode.primary_addr + i);
                provisioningNode.element_list.add(ele);
            }
        }
        break;

        case Util.MESH_EVT_PROVISON_DEV_KEY:
        {
            // The first 16 bytes are stored as hex text. configNode's scan later passes them to
            // SetDevKey before connecting.
            provisioningNode.devkey = Util.byte2HexStr(data, 0, 16);
        }
        break;

        case Util.MESH_EVT_PROVISON_COMPLETE:
        {
            netInfo.nodes.add(provisioningNode);
            // Reserves every element address the node uses. For example, if node_next_addr is 5
            // and the node has 3 elements, the next node starts at 8.
            netInfo.node_next_addr += provisioningNode.element_list.size();
            pendingProvisionReconnect = false;

            provisioning = false;

            if (meshService != null) meshService.saveMeshNet();

            { // 提供成功，直接开始配置设备
                // When the proxy service was found on this link, configuration starts on it
                // straight away. Otherwise the link is dropped, and the disconnect handler
                // reconnects through configNode.
                if (proxyServiceFound == true)
                {
                    meshService.configNode(provisioningNode.primary_addr);
                } else
                {
                    pendingProvisionReconnect = true;
                    // 提供完成后此时是配置服务的接口，断开后再连proxy
                    disconnectDevice();
                }
            }

            if (provisionCallback != null)
            {
                Util.pl_log_e(TAG, "onProvisionComplete PL_EVT_PROVISON_SUCCESS "+ provisioningNode.uuid);
                provisionCallback.onProvisionComplete(Util.PL_EVT_PROVISON_SUCCESS, provisioningNode, netInfo);
            }
        }
        break;

        case Util.MESH_EVT_PROVISON_FAIL:
        {
            provisioning = false;
            // Clears provisioning before disconnecting. Because joining is still true, the
            // disconnect handler then takes its retry branch, which reconnects to the same device
            // while configRetryCount allows.
            disconnectDevice();

            if (provisionCallback != null)
            {
                Util.pl_log_e(TAG, "onProvisionComplete PL_EVT_PROVISON_SUCCESS"+ provisioningNode.uuid);
                provisionCallback.onProvisionComplete(Util.PL_EVT_PROVISON_FAIL, null, netInfo);
            }
        }
        break;
        default:
            break;
        }

    }

    /**
     * Handles proxy-side events from the native layer: configuration result, access messages, and
     * composition data for one element.
     */
    public final void onProxyEvent(short evt, byte data[], int dataLen)
    {
        Util.pl_log(TAG, "ProcessEventProxy " + evt + " "
                + Util.byte2HexStr(data, 0, dataLen));
        PlLog.d("ProcessEventProxy " + evt + " " + Util.byte2HexStr(data, 0, dataLen));

        switch (evt)
        {
        case Util.MESH_EVT_CONFIG_OK:
        {
            // Layout: company, product, version, features and primary address, each read by
            // Util.byte2short at offsets 0, 2, 4, 6 and 8.
            short cid = Util.byte2short(data, 0);
            short pid = Util.byte2short(data, 2);
            short vid = Util.byte2short(data, 4);
            short feature = Util.byte2short(data, 6);

            short primary_addr = Util.byte2short(data, 8);

            MeshNetInfo.MeshNodeInfo node = meshService.getNodeByAddr(netInfo, primary_addr);
            configuring = false;

            if (node != null)
            {
                // The version is stored as decimal shorts joined by underscores; for example, cid
                // 1, pid 2 and vid 3 give "1_2_3".
                node.version = "" + cid + "_" + pid + "_" + vid;
                node.feature = feature;
                node.configed = true;

                PlLog.w("config success "+node.uuid+" "+node.primary_addr);

                if (meshService != null) meshService.process_event(Util.PL_EVT_PROXY_TO_SERVICE_CONFIG_OK, 0, null);

                if (proxyCallback != null)
                {
                    Util.pl_log_e(TAG, "onConfigComplete PL_EVT_CONFIG_SUCCESS "
                    + node.uuid + " " + node.primary_addr);
                    proxyCallback.onConfigComplete(Util.PL_EVT_CONFIG_SUCCESS, node, netInfo);
                }
            }

            {
              // In one-by-one provision-and-config mode, the proxy is also reported ready after
              // configuration. This check runs even when the node lookup failed.
              if (proxyCallback != null && meshService.get_config_mode() == Util.CONFIG_MODE_PROVISION_CONFIG_ONE_BY_ONE)
              {
                  Util.pl_log_e(TAG, "++onMeshStatus PL_MESH_READY " + device.getAddress());
                  proxyCallback.onMeshStatus(Util.PL_MESH_READY, device.getAddress());
              }
            }
        }
        break;

        case Util.MESH_EVT_CONFIG_FAIL:
        {
            configuring = false;

            if (meshService != null) meshService.process_event(Util.PL_EVT_PROXY_TO_SERVICE_CONFIG_FAIL, 0, null);

            if (proxyCallback != null)
            {
                Util.pl_log_e(TAG, "onConfigComplete MESH_EVT_CONFIG_FAIL "+data[0]);
                // On failure, data[0] is passed as the result code, and exitMesh then clears the
                // join state and drops the link so no reconnect follows.
                proxyCallback.onConfigComplete(data[0], null, netInfo);
            }

            exitMesh();
        }
        break;

        case Util.MESH_EVT_PROXY_ACCESS_PAYLOAD:
        {
            // Needs at least 6 header bytes, no more than the array holds, and at most 380 payload
            // bytes, because rxData is fixed at 380. For example, dataLen 10 gives a 4-byte
            // payload.
            if (data == null || dataLen < 6 || dataLen > data.length || dataLen - 6 > 380)
            {
                Util.pl_log(TAG, "proxy msg length err " + dataLen);
                break;
            }
            // The source address and company id are assembled big-endian by hand, so bytes 00 05
            // give source 0x0005. The opcode is read with Util.byte2short.
            short src_addr = (short) ((data[0] & 0xff) << 8 | data[1] & 0xff);
            short vendor_id = (short) ((data[2] & 0xff) << 8 | data[3] & 0xff);
            short op = Util.byte2short(data, 4);
            byte[] rxData = new byte[380];
            short rxLen = (short) (dataLen - 6);
            System.arraycopy(data, 6, rxData, 0, rxLen);
            dispatchIncomingMessage(src_addr, vendor_id, op, rxData, rxLen);
        }
        break;

        case Util.MESH_EVT_COMPOS_DATA_GET: // models of one element
        {
            short ele_addr = Util.byte2short(data, 0);
            boolean new_model = false;

            MeshNetInfo.MeshNodeInfo.MeshElementInfo ele = meshService.getElementByAddr(netInfo, ele_addr);
            if (ele != null)
            {
                // After a 2-byte element address, the data holds 4-byte model ids. For example,
                // dataLen 10 gives (10-2)/4 = 2 models, and dataLen 11 also gives 2 because
                // trailing bytes are dropped.
                for (int i = 0; i < (dataLen - 2) / 4; i++)
                {
                    int model = Util.byte2int(data, 2 + (i << 2));

                    String model_str = Util.addZero(Integer.toHexString(model), true, 8);

                    if (ele.models.contains(model_str) == false)
                    {
                        new_model = true;
                        ele.models.add(model_str);
                    }
                }

                // The network is saved only when at least one model was new, so repeated
                // composition reports do not rewrite storage.
                if (new_model == true && meshService != null) meshService.saveMeshNet();
            }
        }
        break;

        default:
            break;
        }
    }

    /**
     * Starts joining the network through any proxy. It returns PL_OK as soon as a connection or
     * scan is started, and the outcome arrives later through onMeshStatus.
     */
    final public int joinMesh()
    {
        Util.pl_log(TAG, "joinMesh");

        if (connectionState != STATE_DISCONNECTED)
        {
            Util.pl_log(TAG, "joinMesh con state:"+connectionState);
            return Util.PL_MESH_NET_JOIN_STATE_ERR;
        }
        configuring = false;
        provisioning = false;
        joining = true;
        retryCount = 0;

        // Reuses proxies gathered by an earlier scan. The scan is stopped first, and one proxy is
        // chosen at random. For example, with 3 proxies, nextInt(3) picks index 0, 1 or 2.
        if (foundProxies.size() > 0) // 从已搜索到的proxy中随机取一个连接
        {
            scanDevices(false, scanType);
            Random rand = new Random();
            int rand_i = rand.nextInt(foundProxies.size());
            Util.pl_log(TAG, "connectDev index "+rand_i+", addr: "+foundProxies.get(rand_i).getAddress());
            connectDevice(foundProxies.get(rand_i));
        } else
        {
            // With no known proxy, the first advertisement that matches the network id is
            // connected by the scan callback.
            connectOnScanFound = true;
            scanDevices(true, Util.SCAN_TYPE_PROXY);
        }

        return Util.PL_OK;
    }

    final public int exitMesh()
    {
        Util.pl_log(TAG, "exitMesh");

        // joining is cleared before the disconnect, so the disconnect callback reports
        // PL_MESH_EXIT instead of retrying.
        joining = false;
        retryCount = 0;
        configuring = false;
        connectOnScanFound = false;
        connectionState = STATE_DISCONNECTED;

        disconnectDevice();
        scanDevices(false, scanType);

        foundProxies.clear();

        return 0;
    }

    /**
     * Connects to an unprovisioned device. provisioning makes service discovery require the
     * provisioning service, and joining makes a dropped link retry through the config retry branch
     * using configRetryCount.
     */
    final public int provisionDevice(BluetoothDevice dev)
    {
        if (dev != null && connectionState == STATE_DISCONNECTED)
        {
            configuring = false;
            provisioning = true;
            joining = true;
            configRetryCount = 0;

            connectDevice(dev);

            return Util.PL_OK;
        } else
        {
            Util.pl_log(TAG, "joinMesh con state:"+connectionState);
            return Util.PL_MESH_NET_JOIN_STATE_ERR;
        }
    }

    /**
     * Starts configuring a node by scanning for its proxy advertisement. The connection itself
     * happens in the scan callback, once a node identity matches configTarget or the device
     * address equals its stored uuid.
     */
    final public int configNode(MeshNetInfo.MeshNodeInfo node)
    {
        PlLog.w(node.uuid);

        configuring = true;
        configTarget = node;
        configRetryCount = 0;

        Util.pl_log(TAG, "startConfig " + configTarget.uuid);

        scanDevices(true, Util.SCAN_TYPE_PROXY);

        return Util.PL_OK;
    }

    final public int scanDevices(boolean enable, int type)
    {
        Util.pl_log(TAG, "scanDevices " + enable);

        // scanning, scanType and scanCount are updated even when stopping, and callers that stop
        // pass the current type so filtering is unchanged.
        scanning = enable;
        scanType = type;
        scanCount = 0;

        if (mBTAdapter == null)
        {
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBTAdapter == null)
            {
                Util.pl_log_e(TAG, "scan adapter fail");
                return Util.PL_BT_ERR;
            }
        }

        if (leScanner == null)
        {
            leScanner = mBTAdapter.getBluetoothLeScanner();
            if (leScanner == null)
            {
                Util.pl_log_e(TAG, "scan scanner fail");
                return Util.PL_BT_ERR;
            }
        }

        if (enable == false)
        {
            scanRunning = enable;
            leScanner.stopScan(scanCallback);
            return Util.PL_OK;
        }

        // A running scan is stopped and given 50 ms before restarting with the same callback
        // object, so the new settings take effect on a fresh scan.
        if (scanRunning == true)
        {
            leScanner.stopScan(scanCallback);
            Util.sleep(50);
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // No filters are set, so every advertisement is delivered and the callback does all the
        // filtering by scan type.
        leScanner.startScan(null, settings, scanCallback);
        scanRunning = enable;

        Util.pl_log_e(TAG, "startScan**");

        return Util.PL_OK;
    }

    /**
     * Filters advertisements by scanType. Provision scans report unprovisioned devices. Proxy
     * scans either look for configTarget while configuring or look for proxies of the current
     * network.
     */
    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Results still queued after scanDevices(false, ...) are dropped here.
            if (scanning == false) return;

            scanCount++;
            if (1 == scanCount) Util.pl_log(TAG, "#scaned sth");
            if (scanCount % 50 == 0) Util.pl_log(TAG, "##scaned sth");

            // Util.isUnprovisionedDevice returns the device uuid for a matching record, or null
            // for any other record.
            if (Util.SCAN_TYPE_PROVISION == scanType)
            {
                byte[] pData = result.getScanRecord().getBytes();
                String uuid = Util.isUnprovisionedDevice(pData);
                if (uuid == null) return;

                if (null != provisionCallback)
                provisionCallback.onDeviceFoundUnprovisioned(result.getDevice(), result.getRssi(), uuid);
            } else if (Util.SCAN_TYPE_PROXY == scanType)
            {
                if (configuring)
                {
                    if (null != configTarget)
                    {
                        int matched_t = matchNodeIdentity(configTarget.primary_addr, result.getScanRecord().getBytes());
                        // Matches on a node identity hash for the target's primary address, or on
                        // a device address equal to the target's stored uuid string.
                        if (matched_t == 1 || (configTarget.uuid.equals(result.getDevice().getAddress())))
                        {
                            scanDevices(false, scanType);

                            // The device key is loaded into the native layer before connecting, so
                            // configuration messages are built with this node's key.
                            PlSigMeshNativeHelper.getInstance().SetDevKey(Util.hexStringToBytes(configTarget.devkey));

                            Util.pl_log(TAG, "config connectdev " + result.getDevice().getAddress());
                            connectDevice(result.getDevice());

                            // Stores the connected device address as the node uuid, so a later
                            // configNode can also match this node by its address.
                            configTarget.uuid = result.getDevice().getAddress();
                        }
                    }
                } else
                {
                    int matched_t = matchNetworkId(result.getScanRecord().getBytes());
                    if (matched_t == 1)
                    {

                        // Each device is added to foundProxies once, and the callback receives the
                        // running count of distinct proxies.
                        if (connectOnScanFound)
                        {
                            Util.pl_log(TAG, "scan connectDev ");
                            scanDevices(false, scanType);
                            connectDevice(result.getDevice());
                        } else if (foundProxies.contains(result.getDevice()) == false)
                        {
                            foundProxies.add(result.getDevice());

                            if (null != proxyCallback)
                            proxyCallback.onDeviceFoundProxy(result.getDevice(), result.getRssi(), foundProxies.size());
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Util.pl_log(TAG, "onScanFailed " + errorCode);
            PlLog.e("onScanFailed "+errorCode);

            // Only the callback that matches the active scan type is told about the failure.
            if (null != proxyCallback && Util.SCAN_TYPE_PROXY == scanType)
            {
                Util.pl_log_e(TAG, "onMeshStatus onScanFailed " + errorCode);

                proxyCallback.onMeshStatus(Util.PL_MESH_BT_SCAN_ERR, "");
            }

            if (null != provisionCallback && Util.SCAN_TYPE_PROVISION == scanType)
            {
                Util.pl_log_e(TAG, "onMeshStatus onScanFailed " + errorCode);

                provisionCallback.onProvisionComplete(Util.PL_EVT_PROVISON_SCAN_FAIL, null, netInfo);
            }
        }

    };

    /**
     * Starts an asynchronous GATT connection. If a previous link is still up, it only disconnects
     * and returns false, and the caller must try again after the disconnect callback.
     */
    final boolean connectDevice(BluetoothDevice dev)
    {
        Util.pl_log(TAG, " ,connectDev "
                + dev.getAddress());
        PlLog.w("connectDev "+dev.getAddress());

        connectOnScanFound = false;
        // Cleared for a provisioning attempt so that a value left from an earlier link cannot skip
        // enabling the proxy notification.
        if (provisioning) proxyServiceFound = false;
        if (gatt != null)
        {
            // The retry paths reach this point with gatt still set but the state already
            // DISCONNECTED, so they pass this check.
            if (connectionState != STATE_DISCONNECTED)
            {
                Util.pl_log(TAG, "connectDev busy, state :" + connectionState);
                disconnectDevice();
                return false;
            }
        }

        device = dev;
        // From API level 23, the LE transport is requested explicitly. Older versions use the
        // overload without a transport argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            gatt = dev.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            Util.pl_log(TAG, "connectDev type TRANSPORT_LE");
        } else
        {
            gatt = dev.connectGatt(context, false, gattCallback);
            Util.pl_log(TAG, "connectDev type auto " + Build.VERSION.SDK_INT);
        }

        connectionState = STATE_CONNECTING;

        if (gatt != null) return true;

        Util.pl_log(TAG, "connectDev: Failed to connectDev device " + dev);
        return false;
    }

    /**
     * Besides disconnecting, this clears pending writes and frees the send permit when it is
     * taken, so a CommandRunnable blocked on the semaphore does not wait for a write callback that
     * will never come.
     */
    private void disconnectDevice()
    {
        if (gatt != null)
        {
            Util.pl_log(TAG, "disconnectDev");
            gatt.disconnect();
        }

        synchronized (commandQueue) { commandQueue.clear(); }
        if (sendPermit.availablePermits() == 0) sendPermit.release();
    }

    /**
     * Drives the connection sequence: connected, request MTU, discover services, enable
     * notifications, then ready. Each step is started from the previous step's callback.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
        {
            Util.pl_log(TAG, "connection change: status = " + status + ", newState = "
			+ newState + ", " + gatt.getDevice().getAddress());

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                PlLog.w("proxy connected");

                // MTU negotiation comes first, and service discovery is started from onMtuChanged.
                gatt.requestMtu(Util.MTU_SIZE_GATT);
                connectionState = STATE_CONNECTED;

                {
                    Util.pl_log(TAG, gatt.getDevice().getAddress());
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                PlLog.w("proxy disconnected");

                connectionState = STATE_DISCONNECTED;
                // The service's refresh is given this class's gatt field, which at this point
                // still refers to the link that has just closed.
                meshService.refreshDeviceCache(MeshProxyManager.this.gatt);

                {
                    proxyService = null;
                    proxyDataInCharacteristic = null;
                    proxyDataOutCharacteristic = null;

                    provisionService = null;
                    provisionDataInCharacteristic = null;
                    provisionDataOutCharacteristic = null;

                    // The closed link's service and characteristic references are cleared and the
                    // GATT client is closed, so the next connectDevice starts from a fresh object.
                    gatt.close();
                }

                if (pendingProvisionReconnect == true)
                {
                    pendingProvisionReconnect = false;
                    meshService.process_event(Util.PL_EVT_PROVISON_TO_SERVICE_PROVISION_OK, 0, null);
                    configNode(provisioningNode);
                } else if (joining == true)
                {
                    // Plain joins retry through a random known proxy, or the last device if none
                    // is known. Provisioning and configuring links reconnect only to the same
                    // device.
                    if (configuring == false && provisioning == false)
                    {
                        if (retryCount < Util.PL_PROXY_CONNECT_RETRY_MAX_TIME)
                        {
                            retryCount++;

                            // The 300 ms pause runs on the Bluetooth callback thread before each
                            // reconnect attempt.
                            Util.sleep(300);

                            if (foundProxies.size() > 0)
                            {
                                Random rand = new Random();
                                int rand_i = rand.nextInt(foundProxies.size());

                                Util.pl_log(TAG, "proxy join, re connectDev index "+rand_i+", addr: "+foundProxies.get(rand_i).getAddress());
                                PlLog.w("proxy random select retry connectDev");

                                connectDevice(foundProxies.get(rand_i));
                            } else
                            {
                                PlLog.w("proxy retry connectDev");

                                Util.pl_log(TAG, "proxy join, re connectDev " + device.getAddress());
                                connectDevice(device);
                            }
                        } else
                        {
                            joining = false;

                            if (null != proxyCallback)
                            {
                                Util.pl_log_e(TAG, "onMeshStatus PL_MESH_JOIN_FAIL ");
                                PlLog.e("PL_MESH_JOIN_FAIL");

                                proxyCallback.onMeshStatus(Util.PL_MESH_JOIN_FAIL, "");
                            }
                        }
                    } else
                    {// 配置网络
                        // For example, with a cap of 3, the first three drops reconnect, and the
                        // fourth reports PL_EVT_CONFIG_ERR_CONNECTION.
                        if (configRetryCount < Util.PL_CONFIG_CONNECT_RETRY_MAX_TIME)
                        {
                            configRetryCount++;

                            Util.sleep(300);

                            Util.pl_log(TAG, "proxy config, re connectDev " + device.getAddress());
                            PlLog.w( "proxy config, re connectDev "+device.getAddress());

                            connectDevice(device);
                        } else
                        {
                            if (null != proxyCallback)
                            {
                                Util.pl_log_e(TAG, "onConfigComplete PL_EVT_CONFIG_ERR_CONNECTION ");
                                PlLog.w( "onConfigComplete PL_EVT_CONFIG_ERR_CONNECTION ");

                                proxyCallback.onConfigComplete(Util.PL_EVT_CONFIG_ERR_CONNECTION, null, netInfo);
                            }
                        }
                    }
                } else
                {
                    // A disconnect that is neither a pending provision reconnect nor part of a
                    // join is reported as an exit.
                    if (null != proxyCallback)
                    {
                        Util.pl_log_e(TAG, "onMeshStatus PL_MESH_EXIT ");
                        PlLog.d( "onMeshStatus PL_MESH_EXIT");

                        proxyCallback.onMeshStatus(Util.PL_MESH_EXIT, "");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            Util.pl_log(TAG, "onServicesDiscovered: status = " + status);

            // joining is cleared before disconnecting, so a failed discovery ends the attempt
            // instead of triggering a retry.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                joining = false;
                MeshProxyManager.this.gatt.disconnect();
                return;
            }

            proxyService = gatt.getService(Util.UUID_SERVICE_MESH_PROXY);
            if (proxyService == null)
            {
		        // The proxy service is mandatory only outside provisioning. A device being
		        // provisioned may expose only the provisioning service, and in that case
		        // proxyServiceFound stays false.
		        if (provisioning == false)
		        {
		            Util.pl_log(TAG, "onServicesDiscovered: SIG Mesh Service ("+Util.UUID_SERVICE_MESH_PROXY+") not found");
                    PlLog.e("service proxy not found");

                    joining = false;
                    configuring = false;

                    MeshProxyManager.this.gatt.disconnect();
                    return;
		        } else
		        {
		            proxyServiceFound = false;
		        }
            } else
            {
                proxyServiceFound = true;
                proxyDataInCharacteristic = proxyService.getCharacteristic(Util.UUID_CHAR_PROXY_DATA_IN);
		        if (proxyDataInCharacteristic == null)
		        {
                    // While provisioning, a missing proxy characteristic is tolerated, but the
                    // reference stays null, and onDescriptorWrite later uses it whenever
                    // proxyServiceFound is true.
                    if (provisioning == false)
                    {
                        Util.pl_log(TAG,  "onServicesDiscovered: SIG MESH Characteristic ("+Util.UUID_CHAR_PROXY_DATA_IN+") not found");
                        PlLog.e( "char proxy in not found");

                        joining = false;
                        configuring = false;

                        MeshProxyManager.this.gatt.disconnect();
                        return;
                    }
                }

                proxyDataOutCharacteristic = proxyService.getCharacteristic(Util.UUID_CHAR_PROXY_DATA_OUT);
                if (proxyDataOutCharacteristic == null)
		        {
                    if (provisioning == false)
                    {
                        Util.pl_log(TAG,  "onServicesDiscovered: SIG MESH Characteristic notify ("+Util.UUID_CHAR_PROXY_DATA_OUT+") not found");
                        PlLog.e( "char proxy out not found");

                        joining = false;
                        configuring = false;

                        MeshProxyManager.this.gatt.disconnect();
                        return;
                    }
                }
            }

            // Provisioning needs the provisioning service and both of its characteristics; if any
            // is missing, the link is dropped without a retry.
            if (provisioning == true)
            {
                provisionService = gatt.getService(Util.UUID_SERVICE_MESH_PROVISIONING);
                if (provisionService == null)
                {
                    Util.pl_log(TAG, "onServicesDiscovered: SIG Mesh Service ("+Util.UUID_SERVICE_MESH_PROVISIONING+") not found");
                    PlLog.e("service provision not found");

                    joining = false;
                    configuring = false;

                    MeshProxyManager.this.gatt.disconnect();
                    return;
                }

                provisionDataInCharacteristic = provisionService.getCharacteristic(Util.UUID_CHAR_PROVISION_DATA_IN);
                if (provisionDataInCharacteristic == null)
                {
                    Util.pl_log(TAG,  "onServicesDiscovered: SIG MESH Characteristic ("+Util.UUID_CHAR_PROVISION_DATA_IN+") not found");
                    PlLog.e( "char provision in not found");

                    joining = false;
                    configuring = false;

                    MeshProxyManager.this.gatt.disconnect();
                    return;
                }

                provisionDataOutCharacteristic = provisionService.getCharacteristic(Util.UUID_CHAR_PROVISION_DATA_OUT);
                if (provisionDataOutCharacteristic == null)
                {
                    Util.pl_log(TAG,  "onServicesDiscovered: SIG MESH Characteristic notify ("+Util.UUID_CHAR_PROVISION_DATA_OUT+") not found");
                    PlLog.e( "char provision out not found");

                    joining = false;
                    configuring = false;

                    MeshProxyManager.this.gatt.disconnect();
                    return;
                }
            }

            BluetoothGattDescriptor descriptor = null;
            // Only one notification is enabled here. When the proxy service exists during
            // provisioning, its notification is enabled later from onDescriptorWrite, because an
            // Android GATT client accepts only one outstanding operation at a time.
            if (provisioning == true)
            {
                gatt.setCharacteristicNotification(provisionDataOutCharacteristic, true);
                descriptor = provisionDataOutCharacteristic.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else
            {
                gatt.setCharacteristicNotification(proxyDataOutCharacteristic, true);
                descriptor = proxyDataOutCharacteristic.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            // Waits 100 ms on the callback thread between enabling the notification locally and
            // writing the descriptor.
            Util.sleep(100);

            boolean writeRet = gatt.writeDescriptor(descriptor);

            if (writeRet)
            {
                Util.pl_log(TAG, "write true");
            } else
            {
                Util.pl_log(TAG, "write false");
            }

        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            UUID char_uuid = characteristic.getUuid();
            Util.pl_log(TAG, "onCharacteristicChanged "+char_uuid.toString());

            // Proxy notifications go to ProxyRecv and also call the service's recv_sth.
            // Provisioning notifications go to ProvisionHandle. Notifications from other
            // characteristics are ignored.
            if (char_uuid.toString().equals(Util.UUID_CHAR_PROXY_DATA_OUT
                    .toString()))
            {
                Util.pl_log(TAG,  "recv proxy" + Util.byte2HexStr(characteristic.getValue()));
                PlLog.w( "recv proxy "+Util.byte2HexStr(characteristic.getValue()));

                PlSigMeshNativeHelper.getInstance().ProxyRecv(characteristic.getValue(), characteristic.getValue().length);

                meshService.recv_sth();
            } else if (char_uuid.toString().equals(
                    Util.UUID_CHAR_PROVISION_DATA_OUT.toString()))
            {
                Util.pl_log(TAG,  "recv provision" + Util.byte2HexStr(characteristic.getValue()));
                PlLog.w( "recv provision"+ Util.byte2HexStr(characteristic.getValue()));

                PlSigMeshNativeHelper.getInstance().ProvisionHandle(characteristic.getValue(), characteristic.getValue().length);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
        {
            Util.pl_log(TAG, "onCharacteristicWrite "+status);

            // A completed write removes the head command and frees the permit, which lets the
            // executor thread send the next queued write.
            synchronized (commandQueue) { if (commandQueue.size() > 0) commandQueue.pop(); }

            sendPermit.release();
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status)
        {
            Util.pl_log(TAG, "onMtuChanged "+mtu);

            {
                // Service discovery is started here whatever the MTU result, so the sequence
                // continues even if negotiation failed.
                MeshProxyManager.this.gatt.discoverServices();
            }
            // Subtracts the 3-byte ATT header, so an MTU of 69 gives the native layer 66 bytes per
            // packet. Values of 20 or less leave the native setting unchanged.
            if (mtu > 20)
            {
                PlSigMeshNativeHelper.getInstance().SetMtu((short) (mtu - 3));
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status)
        {
            // A failed descriptor write clears joining and drops the link, so nothing retries.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Util.pl_log(TAG, "onDescriptorWrite fail " + status);
                joining = false;

                if (null != MeshProxyManager.this.gatt)
                {
                    MeshProxyManager.this.gatt.disconnect();
                }

                return;
            }

            Util.pl_log(TAG, configuring +", "+provisioning+" "+proxyServiceFound+",onDescriptorWrite " + descriptor.getCharacteristic().getUuid().toString());

            // Provisioning with the proxy service takes two descriptor writes: provision-out
            // first, then proxy-out. Provisioning starts only after the second write completes.
            // Without the proxy service, provisioning starts after the first.
            if (provisioning == true)
            {
                if (proxyServiceFound)
                {
                    if (descriptor.getCharacteristic().getUuid().toString().equals(Util.UUID_CHAR_PROVISION_DATA_OUT.toString()))
                    {
                        Util.pl_log(TAG, "try enable proxy");
                        boolean notiRet = MeshProxyManager.this.gatt.setCharacteristicNotification(proxyDataOutCharacteristic, true);
                        Util.pl_log(TAG, "result " +notiRet);
                        if (notiRet)
                        {
                            BluetoothGattDescriptor descriptor2 = proxyDataOutCharacteristic
                            .getDescriptor(Util.UUID_CLIENT_CONFIGURATION);

                            Util.pl_log(TAG, "clientConfig " + descriptor2);
                            if (descriptor2 != null)
                            {
			                    boolean b = descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                if (b && MeshProxyManager.this.gatt != null)
                                {
                                    MeshProxyManager.this.gatt.writeDescriptor(descriptor2);
			                    }
			                }
                        }
                    } else if (descriptor.getCharacteristic().getUuid().toString().equals(Util.UUID_CHAR_PROXY_DATA_OUT.toString()))
                    {
                        // The new node takes the next free address and uses the device's Bluetooth
                        // address as its uuid. ProvisionStart begins the exchange, and its PDUs go
                        // out through sendProvision.
                        connectionState = STATE_READY;
                        provisioningNode = new MeshNetInfo.MeshNodeInfo();
                        provisioningNode.version = "";
                        provisioningNode.primary_addr = netInfo.node_next_addr;
                        provisioningNode.uuid = gatt.getDevice().getAddress();

                        PlSigMeshNativeHelper.getInstance().ProvisionStart(Util.hexStringToBytes(netInfo.netkey), (short) 0, Util.PROVISOIN_FLAG_NONE, netInfo.iv_index, provisioningNode.primary_addr);
                    }
                } else
                {
                    { // 开始提供入网
                        connectionState = STATE_READY;
                        provisioningNode = new MeshNetInfo.MeshNodeInfo();
                        provisioningNode.version = "";
                        provisioningNode.primary_addr = netInfo.node_next_addr;
                        provisioningNode.uuid = gatt.getDevice().getAddress();

                        PlSigMeshNativeHelper.getInstance().ProvisionStart(Util.hexStringToBytes(netInfo.netkey), (short) 0, Util.PROVISOIN_FLAG_NONE, netInfo.iv_index, provisioningNode.primary_addr);
                    }
                }
            } else
            {
                // Once notifications are on, a configuring link hands the target's primary address
                // to the service to run configuration. A plain join reports PL_MESH_READY with the
                // connected device's address.
                if (configuring == true)
                {
                    connectionState = STATE_READY;
                    meshService.configNode(configTarget.primary_addr);
                } else
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        connectionState = STATE_READY;

                        Util.pl_log_e(TAG, "--onMeshStatus PL_MESH_READY "+device.getAddress());
                        PlLog.w("proxy ready");

                        if (null != proxyCallback) proxyCallback.onMeshStatus(Util.PL_MESH_READY, device.getAddress());
                    }
                }
            }
        }
    };

    /**
     * Queues a provisioning PDU. Unlike sendProxy, it checks only that gatt exists and that the
     * provisioning service is present, not the connection state.
     */
    public final int sendProvision(byte[] data)
    {
        if (gatt == null)
        {
            Util.pl_log(TAG, "lost connection");
            return Util.PL_SEND_LOST_CONNECTION;
        } else
        {
            Util.pl_log(TAG, "send provision " + Util.byte2HexStr_haspace(data));
            PlLog.w( Util.byte2HexStr_haspace(data));

            BluetoothGattService provisionService = gatt.getService(Util.UUID_SERVICE_MESH_PROVISIONING);
            if (provisionService == null)
            {
                Util.pl_log(TAG, "service not found!");
                return Util.PL_SEND_NO_SERVICE;
            } else
            {
                enqueueWrite(data, Util.UUID_SERVICE_MESH_PROVISIONING, Util.UUID_CHAR_PROVISION_DATA_IN);
            }
        }

        return Util.PL_OK;
    }

    public final int sendProxy(byte[] data)
    {
        // Proxy PDUs are refused unless the link is READY, which means notifications have been
        // enabled on the proxy data-out characteristic.
        if (gatt == null || connectionState != STATE_READY)
        {
            Util.pl_log(TAG, ((gatt == null) ? "gatt null" : "") + ", con state:"+connectionState);
            return Util.PL_SEND_LOST_CONNECTION;
        } else
        {
            Util.pl_log(TAG, netInfo.seq + " send proxy " + Util.byte2HexStr_haspace(data));
            PlLog.w(Util.byte2HexStr_haspace(data));

            BluetoothGattService proxyService = gatt.getService(Util.UUID_SERVICE_MESH_PROXY);
            if (proxyService == null)
            {
                Util.pl_log(TAG, "service not found!");
                return Util.PL_SEND_NO_SERVICE;
            } else
            {
                { // 序列号只每发送若干次才保存一次

                    // Each accepted send advances netInfo.seq, but the network is saved only when
                    // sentCount passes 10, that is on every 11th send, and then the counter
                    // restarts at 0.
                    netInfo.seq++;
                    sentCount++;

                    if (sentCount > 10)
                    {
              			if (meshService != null) meshService.saveMeshNet();

                        sentCount = 0;
                    }
                }

                enqueueWrite(data, Util.UUID_SERVICE_MESH_PROXY, Util.UUID_CHAR_PROXY_DATA_IN);
            }
        }

        return Util.PL_OK;
   }

    private int sentCount = 0;

    /**
     * Walks advertising records laid out as length, type and data. It returns 1 only when the
     * first service-data record with length 12 holds the expected header and an 8-byte id equal to
     * networkId, and 0 in every other case.
     */
    private int matchNetworkId(byte[] adv_data)
    {
        ByteBuffer buffer = ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN);

        while (buffer.remaining() > 2)
        {
            byte length = buffer.get();
            if (length == 0)
            {
                break;
            }

            byte type = buffer.get();

            // A length of 12 includes the type byte, leaving 11 data bytes: a 3-byte header
            // followed by the 8-byte network id at offset 3.
            if (type == 0x16 && length == 12)
            { // service data: network id
                final byte[] data = new byte[11];
                buffer.get(data, 0, 11);

                if (data[0] == 0x28 && data[1] == 0x18 && data[2] == 0 && Util.byte_equal(networkId, data, 3, 8))
                    return 1;
                else return 0;
            }

            // the length byte also counts the type byte
            length = (byte) (length - 1);
            // Skips the data of any other record. For example, the record 02 01 06 has length 2,
            // type 01, and one data byte is skipped.
            if (length > 0)
            {
                buffer.position(buffer.position() + length);
            }
        }

        return 0;
    }

    /**
     * Looks for a 20-byte service-data record, made of the type byte plus 19 data bytes: a 3-byte
     * header with third byte 1, followed by 16 bytes that the native CheckNodeIdentity tests
     * against addr. A check result of 0 means the advertisement comes from that node.
     */
    private static int matchNodeIdentity(short addr, byte[] adv_data)
    {
        ByteBuffer buffer = ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN);

        while (buffer.remaining() > 2)
        {
            byte length = buffer.get();
            if (length == 0)
            {
                break;
            }

            byte type = buffer.get();

            if (type == 0x16 && length == 20)
            { // service data: node identity
                final byte[] data = new byte[19];
                buffer.get(data, 0, 19);

                if (data[0] == 0x28 && data[1] == 0x18 && data[2] == 1)
                {
                    byte random[] = new byte[16];

                    System.arraycopy(data, 3, random, 0, 16);

                    int checkHash = PlSigMeshNativeHelper.getInstance().CheckNodeIdentity(addr, random);
                    if (checkHash == 0)
                    {
                        Util.pl_log(TAG, "node find " + addr);
                        return 1;
                    }
                }
                // Only the first record of this type and length decides the result, and any later
                // records are not examined.
                return 0;
            }

            // the length byte also counts the type byte
            length = (byte) (length - 1);
            if (length > 0)
            {
                buffer.position(buffer.position() + length);
            }
        }

        return 0;
    }

    /**
     * Returns the text of the first type 0x09 advertising record, decoded as ISO-8859-1. It
     * returns an empty string when no such record exists or decoding throws.
     */
    private static String parseLocalName(byte[] adv_data)
    {
        String localName = "";
        ByteBuffer buffer = ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN);

        while (buffer.remaining() > 2)
        {
            byte length = buffer.get();
            if (length == 0)
            {
                break;
            }

            byte type = buffer.get();

            if (type == 0x09)
            {
                final byte[] data = new byte[length];
                buffer.get(data, 0, length);

                try
                {
	                localName = new String(data, "ISO8859-1");
                } catch (UnsupportedEncodingException e)
                {}
                return localName;
            }

            length = (byte) (length - 1);
            if (length > 0)
            {
                buffer.position(buffer.position() + length);
            }
        }

        return "";
    }

    /**
     * Wraps the payload in a write command that carries the current device, the service's
     * proxy_send_delay, and the target service and characteristic UUIDs.
     */
    private void enqueueWrite(byte[] value, UUID service_uuid, UUID char_uuid)
    {

        GattCommand cmd = new GattWriteCommand(value, device, meshService.proxy_send_delay, service_uuid, char_uuid);

        enqueueCommand(cmd);
    }

    /**
     * Commands waiting for or in flight on the link, in order. The head is removed when a write
     * completes, and disconnectDevice empties the whole queue.
     */
    LinkedList<GattCommand> commandQueue = new LinkedList<GattCommand>();

    /**
     * The command is queued and its runnable submitted under the same lock, so queue order and
     * executor order stay the same.
     */
    private void enqueueCommand(GattCommand newCommand)
    {

        synchronized (commandQueue)
        {
            commandQueue.add(newCommand);
            Runnable command = new CommandRunnable(newCommand);
            executor.execute(command);
        }
    }

    /**
     * Another way to finish the head command: it removes it and frees the permit, just as the
     * write callback does.
     */
    protected final void onCommandDone()
    {

        if (commandQueue.size() > 0) commandQueue.pop();
        sendPermit.release();
    }

    /**
     * A single worker thread and a one-permit fair semaphore together allow at most one GATT write
     * to be outstanding. Each runnable blocks until the previous write's callback, onCommandDone
     * or disconnectDevice releases the permit.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    Semaphore sendPermit = new Semaphore(1, true);

    final class CommandRunnable implements Runnable
    {

        private GattCommand command;
        private MeshProxyManager manager;

        public CommandRunnable(GattCommand c)
        {
            manager = MeshProxyManager.this;
            command = c;
        }

        @Override
        public final void run()
        {
            // Blocks the executor thread until the previous write is finished. The command then
            // runs against whatever gatt is current at that moment.
            manager.sendPermit.acquireUninterruptibly();
            command.executeProxy(manager.gatt);
        }
    }

    // ************************************************************** 广播部分

    private ByteBuffer scratchBuffer = ByteBuffer.allocate(32);

    /**
     * Puts the whole payload into the manufacturer-specific data under PL_COMPANY_ID.
     */
    private static AdvertiseData buildAdvertiseData(byte[] data){
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        Util.pl_log(TAG, "adv data "+Util.byte2HexStr(data));
        builder.addManufacturerData(Util.PL_COMPANY_ID, data);
        return builder.build();
    }

    private static AdvertiseSettings buildAdvertiseSettings(){
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(false);

        // The timeout is in milliseconds, so each advertisement stops by itself after 900 ms.
        // Advertising is non-connectable and uses low-latency mode with high transmit power.
        settingsBuilder.setTimeout(900);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        return settingsBuilder.build();
    }

    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback()
    {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            Util.pl_log(TAG, "AdvertiseCallback onStartSuccess");
            // Marks the entry selected by PlSigMeshService.adv_provision_idx as successfully
            // started.
            PlSigMeshService.adv_provision_list.get(PlSigMeshService.adv_provision_idx).adv_start_ok = true;
        }

        @Override
        public void onStartFailure(int errorCode)
        {
            Util.pl_log(TAG, "AdvertiseCallback onStartFailure errorCode=" + errorCode);
        }
    };

    /**
     * Replaces the current advertisement with one carrying data. It does nothing when there is no
     * adapter or when Bluetooth is off.
     */
    public final void startAdvertising(byte[] data)
    {
        if (mBTAdapter == null)
        {
            Util.pl_log(TAG, "mBTAdapter is null.");
            return;
        }
        if (advertiser == null)
        {
            advertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (!mBTAdapter.isEnabled())
        {
            PlLog.e("mBTAdapter disabled.");
            Util.pl_log(TAG, "mBTAdapter disabled.");
            return;
        }

        if (null != advertiser)
        {
            // The earlier advertisement tied to this callback is stopped first, with a 100 ms
            // pause, because Android does not start a second advertisement with a callback that is
            // already in use.
            advertiser.stopAdvertising(advertiseCallback);
            Util.sleep(100);
            advertiser.startAdvertising(buildAdvertiseSettings(), buildAdvertiseData(data), advertiseCallback);
        } else
        {
            PlLog.e("mBTAdvertiser = null.");
            Util.pl_log(TAG, "mBTAdvertiser = null.");
        }
    }

    /**
     * Stops the advertisement tied to advertiseCallback. Nothing is done if no advertiser was
     * obtained or Bluetooth is off.
     */
    public final void stopAdvertising()
    {
        if (advertiser != null && mBTAdapter.isEnabled())
        {
            Util.pl_log(TAG, "stopAdvertise");

            advertiser.stopAdvertising(advertiseCallback);
        }
    }
}
