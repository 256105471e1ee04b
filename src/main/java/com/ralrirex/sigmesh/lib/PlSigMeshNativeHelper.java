/*
 * Wraps a native library behind a single shared instance: loading the library and creating the
 * instance happen in the static initializer. Java code calls the native methods for provisioning,
 * proxy setup, key loading and sending. The two static Process methods carry data the other way,
 * routing GATT packets and events to the MeshProxyManager singleton by their type or event code.
 */
package com.ralrirex.sigmesh.lib;

public class PlSigMeshNativeHelper {

    private static final String TAG = "PlSigMeshNativeHelper";

    private static final byte GATT_TYPE_NETWORK_PDU = 0x00;
    private static final byte GATT_TYPE_MESH_BEACON = 0x01;
    private static final byte GATT_TYPE_PROVISION = 0x03;
    private static PlSigMeshNativeHelper instance;

    static {
        // Runs on first use of the class; if the library cannot be loaded, loadLibrary throws and
        // class initialization fails, so getInstance is never reached.
        System.loadLibrary("native-lib");
        instance = new PlSigMeshNativeHelper();
    }

    static public PlSigMeshNativeHelper getInstance() {
        return instance;
    }

    public native void ProvisionHandle(byte[] data, int length);

    public native void ProvisionStart(byte[] netkey, short key_index, byte flags, int iv_index, short primary_addr);

    public native byte[] ProxyInit(byte[] netkey, int iv_index, int seq, byte element_count, short primary_addr);

    public native void AddAppKey(byte[] appkey, int key_index);

    /**
     * Static natives, unlike most here, and callable without getInstance.
     */
    public static native void SetDevKey(byte[] devkey);

    public native void ProxySend(byte[] data, int length, short dst_addr, int key_index);

    public native void ProxyRecv(byte[] data, int length);

    public native int CheckNodeIdentity(short primary_addr, byte[] identity);

    public native void ConfigStart(short primary_addr);

    public static native void ProxySendUserData(int netkey_index, byte[] ackedlist, int ack_interval, short dst_addr, int leginlen);

    public native void SetMtu(short mtu);

    public native void SetIvIndex(int iv_index);

    public native byte[] GenAdvProvisionData(byte[] data, byte[] key);

    /**
     * Type 0x00 (network PDU) and 0x01 (beacon) both go to sendProxy, 0x03 to sendProvision, and
     * any other value, 0x02 included, is only logged.
     */
    static void ProcessGattPacket(byte type, byte[] data, int length) {

        switch (type) {
            case GATT_TYPE_NETWORK_PDU:
            case GATT_TYPE_MESH_BEACON:
                MeshProxyManager.getInstance().sendProxy(data);
            break;
            case GATT_TYPE_PROVISION:
                MeshProxyManager.getInstance().sendProvision(data);
            break;
            default:
                Util.pl_log(TAG, "ProcessGattPacket type error "+type);
             break;
        }
    }

    static void ProcessEvent(short event, byte[] data, int length) {
        // Logged before the switch, so events with no handler still appear in the log with their
        // first length bytes in hex.
        Util.pl_log(TAG, "ProcessEvent "+event+" "+Util.byte2HexStr(data, 0, length));
        // Four provisioning codes go to onProvisionEvent, four proxy codes to onProxyEvent, and
        // any other code is dropped after the log line.
        switch (event) {
        // provisioning events
        case Util.MESH_EVT_PROVISON_CAPABITIES:
        case Util.MESH_EVT_PROVISON_DEV_KEY:
        case Util.MESH_EVT_PROVISON_COMPLETE:
        case Util.MESH_EVT_PROVISON_FAIL:
            MeshProxyManager.getInstance().onProvisionEvent(event, data, length);
        break;

        // proxy events
        case Util.MESH_EVT_CONFIG_OK:
        case Util.MESH_EVT_CONFIG_FAIL:
        case Util.MESH_EVT_PROXY_ACCESS_PAYLOAD:
        case Util.MESH_EVT_COMPOS_DATA_GET:
            MeshProxyManager.getInstance().onProxyEvent(event, data, length);
        break;

        default:
        break;
        }
    }

}
