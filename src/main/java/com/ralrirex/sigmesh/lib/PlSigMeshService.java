/*
 * Runs an Android bound service that keeps a list of mesh networks in SharedPreferences as Gson
 * JSON and turns app calls into mesh messages for the one network made current by chooseMeshNet. A
 * client binds, calls init to load the stored networks and the admin id, and then chooses a
 * network. Configuration-style methods resolve an element address to its node, load that node's
 * device key into the native helper and send to the node's primary address; model commands pass
 * the address straight to MeshModelSender. Static state ties the calls together: currentNet, the
 * network list, the preferences editor and one Handler. Three Handler runnables drive the timed
 * work: resending one reliable packet, repeating node configuration until the proxy reports a
 * result, and provisioning a queue of devices one at a time by advertising.
 */
package com.ralrirex.sigmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PlSigMeshService extends Service {

    private final static String TAG = "PlSigMeshService";
    public static final String pl_sigmesh_lib_version = "v0.0.10";
    private final IBinder binder = new LocalBinder();
    /**
     * Shared by the service methods and the runnables and set in onCreate, so any method that
     * dereferences it needs onCreate to have run first.
     */
    private static MeshProxyManager controller = null;
    /**
     * Network that sending, provisioning and node lookups act on. It is null until chooseMeshNet
     * succeeds, and it is the same object held in mesh_net_list, so edits made through it are what
     * save_mesh_info later serializes at currentNetIndex.
     */
    private static MeshNetInfo currentNet;//current using mesh network

    // provisioning & sending
    static PlSigMeshNativeHelper nativeHelper = null;

    private MeshModelSender meshMessenger = null;

    // storage
    private SharedPreferences prefs;
    /**
     * Static editor created in init and reused for every save; a save attempted before a
     * successful init finds it null.
     */
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Fourteen-digit timestamp string generated on the first init and read back from preferences
     * on every later init.
     */
    public String current_admin = "";

    /**
     * Only stored and returned through set_config_mode and get_config_mode; nothing in this class
     * branches on it.
     */
    private int configMode = Util.CONFIG_MODE_PROVISION_CONFIG_ONE_BY_ONE;

    /**
     * configNode switches this to Util.SEND_CONFIG_DELAY, and a config result or a network choice
     * puts it back to the default. recv_sth treats the config value as the sign that a
     * configuration is in progress.
     */
    public int proxy_send_delay = Util.SEND_DEFAULT_DELAY;

    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that initializes
     * the class; all three timer runnables run there and share it.
     */
    private static Handler mHandler = new Handler();

    private static PlSigMeshService instance = null;

    /**
     * Position in this list matches the meshinfo_<i> preference key, and currentNetIndex points
     * into it.
     */
    public static List<MeshNetInfo> mesh_net_list = new ArrayList<MeshNetInfo>();
    /**
     * Queue walked by advProvisionRunnable through adv_provision_idx; advMultiProvision replaces
     * it wholesale.
     */
    public static List<Util.AdvProvision> adv_provision_list = new ArrayList<Util.AdvProvision>();


    /**
     * When true, findAvailableAddr searches for the lowest free address range; when false,
     * node_next_addr is left as stored.
     */
    public static boolean reuse_deleted_addr = false;

    private Gson gson;

    //file log
    public static int g_dbg_level = Log.DEBUG;
    /**
     * Index of currentNet in mesh_net_list, used to save only that entry; deleteMeshNet shifts it
     * down when an earlier entry is removed.
     */
    private int currentNetIndex = 0;

    public int get_config_mode() {
        return configMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Util.pl_log_e(TAG, "onBind intent:" + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Util.pl_log_e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }


    /**
     * Order matters here: the proxy manager is initialized with this service, and the messenger is
     * handed the native helper it sends through. serializeNulls makes Gson write null fields, so
     * stored JSON keeps every key.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        controller = MeshProxyManager.getInstance();
        controller.init(this);
        nativeHelper = PlSigMeshNativeHelper.getInstance();
        meshMessenger = MeshModelSender.getInstance();
        meshMessenger.setMeshHelper(nativeHelper);
        gson = new GsonBuilder().serializeNulls().create();
    }

    @Override
    public void onDestroy() {
        // proxyExit also saves the current network; the timers are cancelled afterwards so no
        // runnable touches the network once the service is gone.
        proxyExit();
        mHandler.removeCallbacks(configTimeout);
        mHandler.removeCallbacks(advProvisionRunnable);
        mHandler.removeCallbacks(reliablePacketTimeout);
        Log.e(TAG, "service onDestroy");
    }

    public static void set_filelog_level(int dbg_level) {
        g_dbg_level = dbg_level;
    }

    public static int get_filelog_level() {
        return g_dbg_level;
    }

    /**
     * Rebuilds mesh_net_list from the keys save_mesh_info writes: it reads net_num, then
     * meshinfo_0 through meshinfo_<net_num-1>. With net_num 0 the list ends up empty.
     */
    public void get_mesh_net(SharedPreferences mPrefer) {
        String meshinfo;
        int net_num = mPrefer.getInt("net_num", 0);
        mesh_net_list.clear();
        Util.pl_log(TAG, "get_mesh_net size" + net_num);
        for (int i = 0; i < net_num; i++) {
            meshinfo = mPrefer.getString("meshinfo_" + i, "");
            Util.pl_log(TAG, "mesh " + i);
            mesh_net_list.add(gson.fromJson(meshinfo, MeshNetInfo.class));
            // Each loaded network's seq is moved forward by Util.PL_SEQ_UPDATE, so sending resumes
            // above the value last written rather than at it.
            mesh_net_list.get(i).seq += Util.PL_SEQ_UPDATE;
        }
    }

    /**
     * Writes every network and then the count. Keys at or beyond the new net_num can remain from
     * earlier saves; for example, after deleting one of three networks, meshinfo_2 is still
     * stored, but get_mesh_net never reads it because it stops at net_num.
     */
    public void save_mesh_info(SharedPreferences.Editor mEditor) {
        Util.pl_log(TAG, "***save mesh info");
        for (int i = 0; i < mesh_net_list.size(); i++) {
            mEditor.putString("meshinfo_" + i, gson.toJson(mesh_net_list.get(i), MeshNetInfo.class));
            mEditor.commit();
        }
        mEditor.putInt("net_num", mesh_net_list.size());
        mEditor.commit();
    }

    /**
     * Saves a single network without touching net_num, so it only refreshes an entry that the full
     * save has already counted; an index past the end of the list is ignored.
     */
    public void save_mesh_info(SharedPreferences.Editor mEditor, int index) {
        if (mesh_net_list.size() <= index) {
            return;
        }

        Util.pl_log(TAG, "***save mesh info_" + index);
        mEditor.putString("meshinfo_" + index, gson.toJson(mesh_net_list.get(index), MeshNetInfo.class));
        mEditor.commit();
    }

    /**
     * Must succeed before anything that saves, because prefs and prefsEditor are created only
     * here. It returns false when there is no adapter or Bluetooth is off, and then leaves both
     * unset.
     */
    public boolean init(Context ctx, boolean log2console, int log_level) {
        Util.pl_log_e(TAG, "service init");
        if (null == BluetoothAdapter.getDefaultAdapter()
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Util.pl_log(TAG, "init fail");
            return false;
        }
        prefs = getSharedPreferences("pl_sig_mesh", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        current_admin = prefs.getString("pl_sig_mesh_phone_uuid", "");
        // An empty stored id means first run: a yyyyMMddHHmmss timestamp of the current time
        // becomes the admin id and is committed, so later inits reuse it.
        if (current_admin.length() == 0) {
            // 整个mesh管理APP只获取一次uuid，不能重启改
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());
            current_admin = formatter.format(curDate);
            prefsEditor.putString("pl_sig_mesh_phone_uuid", current_admin);
            prefsEditor.commit();
        }
        Util.pl_log(TAG, "current_admin: " + current_admin);

        // Loading replaces whatever mesh_net_list held, including networks added before init.
        get_mesh_net(prefs);
        Util.DEBUG_LOG_TO_CONSOLE = log2console;
        g_dbg_level = log_level;

        Log.e(TAG, "service onCreate v0.0.10 " + reuse_deleted_addr);
        PlLog.e("v0.0.10 " + reuse_deleted_addr);

        return true;
    }

    /* get node and ele addr *********************************************************************************/
    public MeshNetInfo.MeshNodeInfo getNodeByAddr(MeshNetInfo net, short addr) {
        // Matches the primary address only, so a secondary element address returns null; the first
        // match wins.
        for (int i = 0; i < net.nodes.size(); i++) {
            if (net.nodes.get(i).primary_addr == addr) {
                return net.nodes.get(i);
            }
        }

        return null;
    }

    /**
     * Searches every element of every node in net for an exact element address and returns null
     * when none matches.
     */
    public MeshNetInfo.MeshNodeInfo.MeshElementInfo getElementByAddr(MeshNetInfo net, short addr) {
        for (int i = 0; i < net.nodes.size(); i++) {
            for (int j = 0; j < net.nodes.get(i).element_list.size(); j++) {
                if (net.nodes.get(i).element_list.get(j).element_addr == addr) {
                    return net.nodes.get(i).element_list.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Returns the index in currentNet.nodes of the node whose range primary_addr to primary_addr +
     * element count - 1 contains addr. For example, a node at 0x0010 with 3 elements covers 0x0010
     * to 0x0012, so addr 0x0012 yields its index. The test runs inside the element loop, so a node
     * with no elements never matches. -1 means no node matched, and currentNet must be set.
     */
    public int get_node_from_eleaddr(short addr) {
        for (int i = 0; i < currentNet.nodes.size(); i++) {
            for (int j = 0; j < currentNet.nodes.get(i).element_list.size(); j++) {
                if ((currentNet.nodes.get(i).primary_addr <= addr)
                        && (currentNet.nodes.get(i).primary_addr + currentNet.nodes.get(i).element_list.size() - 1 >= addr)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /* callback and private function *********************************************************************************/
    public void process_event(int ev_type, int ev_value_len, byte[] ev_value) {
        // Provision success saves the current network with its new node. A config result restores
        // the normal send delay and stops configTimeout, which also ends recv_sth rescheduling;
        // only success saves.
        Util.pl_log(TAG, "process_event " + ev_type);
        switch (ev_type) {
            case Util.PL_EVT_PROVISON_TO_SERVICE_PROVISION_OK:
                save_mesh_info(prefsEditor, currentNetIndex);
                break;
            case Util.PL_EVT_PROXY_TO_SERVICE_CONFIG_OK:
                proxy_send_delay = Util.SEND_DEFAULT_DELAY;
                mHandler.removeCallbacks(configTimeout);
                save_mesh_info(prefsEditor, currentNetIndex);
                break;
            case Util.PL_EVT_PROXY_TO_SERVICE_CONFIG_FAIL:
                proxy_send_delay = Util.SEND_DEFAULT_DELAY;
                mHandler.removeCallbacks(configTimeout);
                break;
            default:
                break;
        }
    }

    /* mesh service internal api *********************************************************************************/
    public static PlSigMeshService getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    /**
     * Saves only the current network entry and always returns PL_OK.
     */
    public int saveMeshNet() {
        Util.pl_log(TAG, "saveMeshNet");
        save_mesh_info(prefsEditor, currentNetIndex);
        return Util.PL_OK;
    }

    /**
     * Returns the live static list, so changes a caller makes are what the next save writes.
     */
    public List<MeshNetInfo> getMeshList() {
        Util.pl_log_e(TAG, "getMeshList");
        return mesh_net_list;
    }

    /**
     * Appends the network and rewrites all entries plus net_num, so the new network takes index
     * size-1.
     */
    public int addMeshNet(MeshNetInfo mesh_net) {
        Util.pl_log_e(TAG, "addMeshNet");
        mesh_net_list.add(mesh_net);
        save_mesh_info(prefsEditor);
        return Util.PL_OK;
    }

    /**
     * The index must be non-negative; only the upper bound is tested here. Removing an entry
     * before the current one shifts currentNetIndex so it still names the same network: current 2,
     * delete 0, current becomes 1.
     */
    public int deleteMeshNet(int index) {
        Util.pl_log_e(TAG, "deleteMeshNet " + index);
        if (index >= mesh_net_list.size()) {
            Util.pl_log_e(TAG, "deleteMeshNet fail" + index + " " + mesh_net_list.size());
            return Util.PL_INPUT_PARA;
        }

        mesh_net_list.remove(index);
        if (index < currentNetIndex) currentNetIndex--;
        save_mesh_info(prefsEditor);
        return Util.PL_OK;
    }

    /**
     * Makes the network at index current. It sets currentNet and currentNetIndex, lets the proxy
     * manager load the network, resets the send delay and saves. An out-of-range index returns
     * null and leaves the previous choice in place.
     */
    public MeshNetInfo chooseMeshNet(int index) {
        Util.pl_log_e(TAG, "chooseMeshNet " + index);
        if (index >= mesh_net_list.size()) {
            Util.pl_log_e(TAG, "chooseMeshNet fail " + index + " " + mesh_net_list.size());
            return null;
        }
        currentNet = mesh_net_list.get(index);
        currentNetIndex = index;
        controller.initNetwork(currentNet);
        proxy_send_delay = Util.SEND_DEFAULT_DELAY;

        saveMeshNet();
        Util.pl_log_e(TAG, "chooseMeshNet " + currentNet.name);
        return currentNet;
    }

    /**
     * Plain lookup; it does not change the current network.
     */
    public MeshNetInfo getMeshNet(int index) {
        Util.pl_log_e(TAG, "getMeshNet " + index);
        if (index >= mesh_net_list.size()) {
            Util.pl_log_e(TAG, "getMeshNet fail " + index + " " + mesh_net_list.size());
            return null;
        }

        return mesh_net_list.get(index);
    }

    /**
     * Accepts any element address of a node and removes that whole node from the current network,
     * then saves. The device itself gets no message here; resetNode is the method that sends one.
     */
    public int delMeshNode(short addr) {
        if (currentNet == null) {
            Util.pl_log_e(TAG, "delMeshNode fail mesh_net null");
            return Util.PL_INPUT_PARA;
        }

        MeshNetInfo mesh_net = currentNet;

        int node_index = get_node_from_eleaddr(addr);
        if (-1 != node_index) {
            mesh_net.nodes.remove(node_index);
            save_mesh_info(prefsEditor, currentNetIndex);
            return Util.PL_OK;
        }

        Util.pl_log_e(TAG, "delMeshNode fail PL_NODE_NOT_FOUND");
        return Util.PL_INPUT_PARA;
    }

    /**
     * Returns the same JSON that save_mesh_info stores, or an empty string for an out-of-range
     * index.
     */
    public String getJsonStrMeshNet(int index) {
        Util.pl_log_e(TAG, "getJsonStrMeshNet " + index);
        if (index >= mesh_net_list.size()) {
            Util.pl_log_e(TAG, "getJsonStrMeshNet fail " + index + " " + mesh_net_list.size());
            return "";
        }

        String ret = gson.toJson(mesh_net_list.get(index), MeshNetInfo.class);
        Util.pl_log_e(TAG, "getJsonStrMeshNet " + mesh_net_list.get(index).name);
        return ret;
    }

    /**
     * Parses the string into a new network appended at the end and rewrites all entries; the input
     * is expected in the form getJsonStrMeshNet produces.
     */
    public int addJsonStrMeshNet(String meshinfo) {
        Util.pl_log(TAG, "addJsonStrMeshNet ");
        mesh_net_list.add(gson.fromJson(meshinfo, MeshNetInfo.class));
        save_mesh_info(prefsEditor);
        return Util.PL_OK;
    }

    public void update_iv_index() {
        // currentNet must be set for this log line; the native helper is then given an IV index of
        // 1.
        Util.pl_log(TAG, "update_iv_index " + currentNet.iv_index);
        PlSigMeshNativeHelper.getInstance().SetIvIndex(1);
    }


    // provision & proxy service ************************************************************************************************************************

    public void registerProvisionCb(PlSigMeshProvisionCallback cb) {
        // Both callbacks live on the proxy manager. The runnables below read them there when
        // reporting a reliable-packet timeout or the end of advertising provisioning.
        Util.pl_log_e(TAG, "register_cb provision");
        if (controller != null) {
            controller.provisionCallback = cb;
        } else {
            Util.pl_log_e(TAG, "registerProvisionCb fail ");
        }
    }

    public void registerProxyCb(PlSigMeshProxyCallback cb) {
        Util.pl_log_e(TAG, "register_cb proxy");
        if (controller != null) {
            controller.proxyCallback = cb;
        } else {
            Util.pl_log_e(TAG, "registerProxyCb fail ");
        }
    }

    /**
     * Needs a current network; otherwise the request goes to the proxy manager and its result code
     * is returned.
     */
    public int scanDevice(boolean enable, int type) {
        Util.pl_log_e(TAG, "scanDevice " + type + " " + enable);
        PlLog.d("enable:"+enable+", type:"+type);


        if (currentNet == null) {
            Util.pl_log_e(TAG, "scanDevice proxy fail PL_MESH_NET_NULL");
            return Util.PL_MESH_NET_NULL;
        }
        return controller.scanDevices(enable, type);
    }

    /**
     * Does nothing unless reuse_deleted_addr is set. Otherwise it collects every address in use
     * (primary_addr + j for each element) and picks the lowest start, from 2 up to below 0x3fff,
     * whose ele_num consecutive addresses are all free, then stores it in node_next_addr. Example:
     * nodes use 2-3 and 6 and ele_num is 2; starts 2 and 3 clash, 4 leaves 4 and 5 free, so the
     * result is 4. If no start fits, node_next_addr is unchanged.
     */
    private static void findAvailableAddr(byte ele_num) {
        if (reuse_deleted_addr) {
            int addr;
            ArrayList<Integer> addr_used = new ArrayList<>();
            addr_used.clear();
            for (int i = 0; i < currentNet.nodes.size(); i++) {
                addr = currentNet.nodes.get(i).primary_addr;
                for (int j = 0; j < currentNet.nodes.get(i).element_list.size(); j++) {
                    addr_used.add(addr + j);
                }
            }

            Collections.sort(addr_used); //从小到大排序

            boolean is_available;
            for (int i = 2; i < 0x3fff; i++) {
                Util.pl_log_e(TAG, "try addr " + i);
                is_available = true;
                for (int j = 0; j < ele_num; j++) {
                    if (addr_used.contains(i + j)) {
                        is_available = false;
                        Util.pl_log_e(TAG, "addr " + i + ", fail " + i + " " + j);
                        break;
                    }
                }

                if (is_available) {
                    currentNet.node_next_addr = (short) i;
                    Util.pl_log_e(TAG, "found addr " + currentNet.node_next_addr);
                    break;
                }
            }
        }
    }

    /**
     * dev must be non-null because its address is logged first. The address search runs before the
     * proxy manager starts provisioning the device.
     */
    public int startProvision(BluetoothDevice dev, byte ele_num) {
        Util.pl_log_e(TAG, "startProvision " + dev.getAddress());
        PlLog.w("dev:"+dev.getAddress()+", ele_num:"+ele_num);

        if (currentNet == null) {
            Util.pl_log_e(TAG, "startProvision PL_MESH_NET_NULL");
            return Util.PL_MESH_NET_NULL;
        }
        findAvailableAddr(ele_num);
        controller.provisionDevice(dev);
        return Util.PL_OK;
    }

    /**
     * Requires a chosen network and returns the proxy manager's result code.
     */
    public int proxyJoin() {
        Util.pl_log_e(TAG, "proxyJoin");
        PlLog.w("");


        if (currentNet == null) {
            Util.pl_log_e(TAG, "proxyJoin PL_MESH_NET_NULL");
            return Util.PL_MESH_NET_NULL;
        }
        return controller.joinMesh();
    }

    /**
     * Also used by onDestroy. It stops the config and reliable-packet timers, saves the current
     * network entry and always returns 0.
     */
    public int proxyExit() {
        PlLog.d("");
        Util.pl_log_e(TAG, "proxyExit");

        controller.exitMesh();
        mHandler.removeCallbacks(configTimeout);
        mHandler.removeCallbacks(reliablePacketTimeout);
        save_mesh_info(prefsEditor, currentNetIndex);

        return 0;
    }




    /* model config api  *********************************************************************************/

    public int addSubs(short dst, short subs_addr, short company, short model) {
        // dst is an element address. The node that owns it is found so the message can go to the
        // node's primary address under its device key, with dst named as the element whose model
        // changes. PL_OK is returned even when no node owns dst; only the log records the miss.
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+Integer.toHexString(subs_addr & 0xffff)+" "+Integer.toHexString(company & 0xffff)+" "+Integer.toHexString(model & 0xffff));

        Util.pl_log_e(TAG, "addSubs " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(subs_addr & 0xffff)
                + " " + Integer.toHexString(company & 0xffff)
                + " " + Integer.toHexString(model & 0xffff));

        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            meshMessenger.addModelSubscription(Util.PL_OP_SIG_SUBS_ADD, currentNet.nodes.get(node_index).primary_addr, dst, company, model, subs_addr,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
        } else {
            Util.pl_log_e(TAG, "addSubs fail" + dst);
        }

        return Util.PL_OK;
    }

    /**
     * Same lookup and routing as addSubs, using the delete opcode.
     */
    public int delSubs(short dst, short subs_addr, short company, short model) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+Integer.toHexString(subs_addr & 0xffff)+" "+Integer.toHexString(company & 0xffff)+" "+Integer.toHexString(model & 0xffff));

        Util.pl_log_e(TAG, "delSubs " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(subs_addr & 0xffff)
                + " " + Integer.toHexString(company & 0xffff)
                + " " + Integer.toHexString(model & 0xffff));

        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            meshMessenger.addModelSubscription(Util.PL_OP_SIG_SUBS_DEL, currentNet.nodes.get(node_index).primary_addr, dst, company, model, subs_addr,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
        } else {
            Util.pl_log_e(TAG, "delSubs fail" + dst);
        }

        return Util.PL_OK;
    }

    /**
     * A reliable packet is resent at most this many times.
     */
    public static final int RELIABLE_PACKET_RETRY_TIMES = 3;
    /**
     * Milliseconds before the first check and between each later resend.
     */
    public static final int RELIABLE_PACKET_RETRY_DURTION = 1500;
    /**
     * Holds at most one pending packet: the reliable senders refuse to add while it is non-empty,
     * and reliablePacketTimeout only looks at entry 0.
     */
    public static List<Util.ReliablePacket> reliable_packet_list = new ArrayList<>();

    /**
     * Each run handles entry 0. While retries remain it decrements the count, reloads the device
     * key for device-key packets, resends and reschedules itself. With 3 retries at 1500 ms
     * spacing, resends happen at 1.5, 3 and 4.5 s and the timeout report at 6 s. Nothing here
     * notices a reply; the chain stops when the retries run out or when clearReliableList and
     * removeReliableRunnable are called.
     */
    Runnable reliablePacketTimeout = new Runnable() {
        public void run() {
            Util.pl_log(TAG, "reliable_packet_timeout "+reliable_packet_list.size());
            if (reliable_packet_list.size() > 0) {
                if (reliable_packet_list.get(0).retries > 0) {
                    reliable_packet_list.get(0).retries--;
                    // Only the default device-key and app-key indices are resent. Any other index
                    // is logged, and the chain stops with the packet still queued.
                    if ((Util.PL_DEFAULT_DEV_KEY_INDEX == reliable_packet_list.get(0).keyIndex) || (Util.PL_DEFAULT_APP_KEY_INDEX == reliable_packet_list.get(0).keyIndex)) {
                        if (Util.PL_DEFAULT_DEV_KEY_INDEX == reliable_packet_list.get(0).keyIndex) {
                            PlSigMeshNativeHelper.SetDevKey(reliable_packet_list.get(0).devKey);
                        }
                        nativeHelper.ProxySend(reliable_packet_list.get(0).data, reliable_packet_list.get(0).data.length, reliable_packet_list.get(0).dst, reliable_packet_list.get(0).keyIndex);
                        mHandler.postDelayed(reliablePacketTimeout, RELIABLE_PACKET_RETRY_DURTION);
                    } else {
                        Util.pl_log_e(TAG, "key index error "+reliable_packet_list.get(0).keyIndex);
                    }
                } else if ((reliable_packet_list.get(0).retries == 0) && (null != controller) && (null != controller.proxyCallback)) {
                    // The first two payload bytes are read as a big-endian opcode to name the
                    // failed operation; bytes 0x12 0x34 give 0x1234.
                    short op = (short) ((reliable_packet_list.get(0).data[0] & 0xff)<<8 | (reliable_packet_list.get(0).data[1] & 0xff));
                    String str_op;
                    if (Util.PL_OP_SIG_SUBS_ADD == op) {
                        str_op = "addSubs";
                    } else if (Util.PL_OP_SIG_SUBS_DEL == op) {
                        str_op = "delSubs";
                    } else if (Util.PL_OP_SIG_SCENE_STORE == op) {
                        str_op = "addScene";
                    } else if (Util.PL_OP_SIG_SCENE_DEL == op) {
                        str_op = "delScene";
                    } else {
                        str_op = "unknown "+Integer.toHexString(op&0xffff);
                    }

                    controller.proxyCallback.onReliablePacketTimeout(str_op, reliable_packet_list.get(0).dst);
                    reliable_packet_list.clear();
                } else {
                    Util.pl_log(TAG, "else "+reliable_packet_list.get(0).retries);
                }
            }
        }
    };

    /**
     * Empties the pending slot so another reliable send is accepted. The timer keeps running
     * unless removeReliableRunnable is also called, and a run that finds the list empty does
     * nothing.
     */
    public void clearReliableList() {
        reliable_packet_list.clear();
    }
    public void removeReliableRunnable() {
        mHandler.removeCallbacks(reliablePacketTimeout);
    }

    /**
     * Sends the subscription-add through the messenger and keeps the returned bytes as the packet
     * to resend. It returns PL_RELIABLE_LIST_NOT_NULL while another packet is pending.
     */
    public int addSubsReliable(short dst, short subs_addr, short company, short model) {
        Util.pl_log_e(TAG, "addSubsReliable " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(subs_addr & 0xffff)
                + " " + Integer.toHexString(company & 0xffff)
                + " " + Integer.toHexString(model & 0xffff));

        if (reliable_packet_list.size() > 0) {
            Util.pl_log_e(TAG, "addSubsReliable size fail"+reliable_packet_list.size());
            return Util.PL_RELIABLE_LIST_NOT_NULL;
        }
        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            Util.ReliablePacket packet = new Util.ReliablePacket();
            packet.data = meshMessenger.addModelSubscription(Util.PL_OP_SIG_SUBS_ADD, currentNet.nodes.get(node_index).primary_addr, dst, company, model, subs_addr,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
            packet.retries = RELIABLE_PACKET_RETRY_TIMES;
            packet.dst = dst;
            // Copies 16 bytes of the node's device key into the packet so retries can reload it.
            // The stored hex key must decode to at least 16 bytes, or arraycopy throws.
            System.arraycopy(Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey), 0, packet.devKey, 0, 16);
            packet.keyIndex = Util.PL_DEFAULT_DEV_KEY_INDEX;
            reliable_packet_list.add(packet);

            // The first check runs RELIABLE_PACKET_RETRY_DURTION after the initial send made
            // through the messenger.
            mHandler.postDelayed(reliablePacketTimeout, RELIABLE_PACKET_RETRY_DURTION);
        } else {
            Util.pl_log_e(TAG, "addSubs fail" + dst);
        }

        return Util.PL_OK;
    }

    /**
     * Delete counterpart of addSubsReliable, with the same one-packet rule and device-key retries.
     */
    public int delSubsReliable(short dst, short subs_addr, short company, short model) {
        Util.pl_log_e(TAG, "delSubsReliable " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(subs_addr & 0xffff)
                + " " + Integer.toHexString(company & 0xffff)
                + " " + Integer.toHexString(model & 0xffff));

        if (reliable_packet_list.size() > 0) {
            Util.pl_log_e(TAG, "delSubsReliable size fail"+reliable_packet_list.size());
            return Util.PL_RELIABLE_LIST_NOT_NULL;
        }
        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            Util.ReliablePacket packet = new Util.ReliablePacket();
            packet.data = meshMessenger.addModelSubscription(Util.PL_OP_SIG_SUBS_DEL, currentNet.nodes.get(node_index).primary_addr, dst, company, model, subs_addr,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
            packet.retries = RELIABLE_PACKET_RETRY_TIMES;
            packet.dst = dst;
            System.arraycopy(Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey), 0, packet.devKey, 0, 16);
            packet.keyIndex = Util.PL_DEFAULT_DEV_KEY_INDEX;
            reliable_packet_list.add(packet);

            mHandler.postDelayed(reliablePacketTimeout, RELIABLE_PACKET_RETRY_DURTION);
        } else {
            Util.pl_log_e(TAG, "delSubs fail" + dst);
        }

        return Util.PL_OK;
    }

    /**
     * Builds the publication-set message by hand: opcode, element address dst, publish address,
     * five fixed bytes, then the model id. len counts the bytes written; with a two-byte opcode
     * and company 0 it is 2 + 2 + 2 + 5 + 2 = 13.
     */
    public int setPubs(short dst, short pubs_addr, short company, short model) {
        Util.pl_log_e(TAG, "setPubs " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(pubs_addr & 0xffff)
                + " " + Integer.toHexString(company & 0xffff)
                + " " + Integer.toHexString(model & 0xffff));

        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            short primary_addr = currentNet.nodes.get(node_index).primary_addr;
            byte[] devkey = Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey);
            byte[] buf = new byte[50];
            int len = MeshModelSender.writeOpcode(buf, Util.PL_OP_SIG_PUB_SET);
            Util.short2byte(dst, buf, len);
            len += 2;
            Util.short2byte(pubs_addr, buf, len);
            len += 2;
            // app key index (2 bytes), publish ttl, period, retransmit
            buf[len++] = 0;
            buf[len++] = 0;
            buf[len++] = 4;
            buf[len++] = 0;
            buf[len++] = 73;
            // A zero company is treated as a model with a 2-byte id. Otherwise the company id is
            // written before the model id, giving a 4-byte model id.
            if (company != 0) {
                Util.short2byte(company, buf, len);
                len += 2;
            }
            Util.short2byte(model, buf, len);
            len += 2;
            // The node's device key is loaded into the native helper first. ProxySend then sends
            // to the node's primary address under PL_DEFAULT_DEV_KEY_INDEX.
            PlSigMeshNativeHelper.SetDevKey(devkey);
            meshMessenger.meshHelper.ProxySend(buf, len, primary_addr, Util.PL_DEFAULT_DEV_KEY_INDEX);
        } else {
            Util.pl_log_e(TAG, "setPubs fail" + dst);
        }

        return Util.PL_OK;
    }

    /**
     * Publication-get: opcode, element address, then the model id, using the same company rule as
     * setPubs.
     */
    public int getPubs(short dst, short company, short model) {
        Util.pl_log_e(TAG, "getPubs " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(company & 0xffff)
                + " " + Integer.toHexString(model & 0xffff));

        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            short primary_addr = currentNet.nodes.get(node_index).primary_addr;
            byte[] devkey = Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey);
            byte[] buf = new byte[50];
            int len = MeshModelSender.writeOpcode(buf, Util.PL_OP_SIG_PUB_GET);
            Util.short2byte(dst, buf, len);
            len += 2;
            if (company != 0) {
                Util.short2byte(company, buf, len);
                len += 2;
            }
            Util.short2byte(model, buf, len);
            len += 2;
            PlSigMeshNativeHelper.SetDevKey(devkey);
            meshMessenger.meshHelper.ProxySend(buf, len, primary_addr, Util.PL_DEFAULT_DEV_KEY_INDEX);
        } else {
            Util.pl_log_e(TAG, "getPubs fail" + dst);
        }

        return Util.PL_OK;
    }

    // ********* generic ******************************
    public int getOnoff(short dst, int key_index) {
        // This and the model commands below pass dst to the messenger without looking up a node,
        // so no device key is loaded, and they return PL_OK regardless of outcome.
        Util.pl_log(TAG, "getOnoff " + Integer.toHexString(dst & 0xffff));
        meshMessenger.onOffGet(dst, key_index);
        return Util.PL_OK;
    }

    public int setOnoff(short dst, byte onoff, byte transitiontime, byte delay, int key_index, boolean ack) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+onoff+" "+ack);

        Util.pl_log_e(TAG, "setOnoff " + Integer.toHexString(dst & 0xffff)
                + " " + onoff);

        meshMessenger.onOffSet(dst, onoff, transitiontime, delay, key_index, ack);
        return Util.PL_OK;
    }

    public int getLevel(short dst, int appkeyidx) {
        Util.pl_log(TAG, "getOnoff " + Integer.toHexString(dst & 0xffff));
        meshMessenger.levelGet(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int setLevel(short dst, short level, byte transitionTime, byte delay, int appkeyidx, boolean ack) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+Integer.toHexString(level & 0xffff)+" "+ack);
        Util.pl_log_e(TAG, "setLevel " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(level & 0xffff));

        meshMessenger.levelSet(dst, level, transitionTime, delay, appkeyidx, ack);
        return Util.PL_OK;
    }

    public int setLevelDelta(short dst, int delta, byte transitiontime, byte delay, int key_index, boolean ack) {
        Util.pl_log_e(TAG, "setLevelDelta " + Integer.toHexString(dst & 0xffff)
                + " " + delta);

        meshMessenger.levelSetDelta(dst, delta, transitiontime, delay, key_index, ack);
        return Util.PL_OK;
    }

    public int setPowerLevel(short dst, short level, byte transitionTime, byte delay, int appkeyidx, boolean ack) {
        Util.pl_log_e(TAG, "setPowerLevel " + Integer.toHexString(dst & 0xffff)
                + " " + Integer.toHexString(level & 0xffff));

        meshMessenger.powerLevelSet(dst, level, transitionTime, delay, appkeyidx, ack);
        return Util.PL_OK;
    }
    // ********* CTL ******************************
    public int getLightCTLTempearture(short dst, int appkeyidx) {
        Util.pl_log(TAG, "getLightCTLTempearture " + Integer.toHexString(dst & 0xffff));
        meshMessenger.ctlGetTemp(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int getLightCTL(short dst, int appkeyidx) {
        PlLog.w(Integer.toHexString(dst & 0xffff));

        Util.pl_log(TAG, "getLightCTL " + Integer.toHexString(dst & 0xffff));
        meshMessenger.ctlGet(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int setLightCTL(short dst, short lightness, short temperature, short delta_uv, byte transitionTime,
                           byte delay, int appkeyidx, boolean ack) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+",lightness:"+ (lightness & 0xffff)+" ,temperature:"+ (temperature & 0xffff)
        +" ,delta_uv:"+ (delta_uv & 0xffff)+" "+ack);

        Util.pl_log_e(TAG, "setLightCTL " + Integer.toHexString(dst & 0xffff)
                + " ,lightness:" + (lightness & 0xffff)
                + " ,temperature:" + (temperature & 0xffff)
                + " ,delta_uv:" + (delta_uv & 0xffff));

        // A temperature outside Util.PL_LIGHT_CTL_TEMPERATURE_MIN..MAX is rejected with
        // PL_INPUT_PARA before anything is sent; the comparison uses the signed short value.
        if ((temperature > Util.PL_LIGHT_CTL_TEMPERATURE_MAX) || (temperature < Util.PL_LIGHT_CTL_TEMPERATURE_MIN)) {
            Util.pl_log_e(TAG, "setLightCTL err temperature: " + temperature);
            return Util.PL_INPUT_PARA;
        }
        meshMessenger.ctlSet(dst, lightness, temperature, delta_uv, appkeyidx, ack);
        return Util.PL_OK;
    }

    // ********* HSL ******************************
    public int getLightHSL(short dst, int appkeyidx) {
        PlLog.w(Integer.toHexString(dst & 0xffff));

        Util.pl_log(TAG, "getLightHSL " + Integer.toHexString(dst & 0xffff));
        meshMessenger.hslGet(dst, appkeyidx);

        return Util.PL_OK;
    }

    public int setLightHSL(short dst, short lightness, short hue, short saturation, byte transitionTime,
                           byte delay, int appkeyidx, boolean ack) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+",lightness:"+ (lightness & 0xffff)+" ,hue:"+ (hue & 0xffff)
                +" ,saturation:"+ (saturation & 0xffff)+" "+ack);

        Util.pl_log_e(TAG, "setLightHSL " + Integer.toHexString(dst & 0xffff)
                + " ,lightness:" + (lightness & 0xffff)
                + " ,hue:" + (hue & 0xffff)
                + " ,saturation:" + (saturation & 0xffff));

        // No range checks here; all values reach the messenger as given.
        meshMessenger.hslSet(dst, lightness, hue, saturation, transitionTime, delay, appkeyidx, ack);

        return Util.PL_OK;
    }

    // ********* Scene ******************************
    public int addScene(short dst, short scene_number, int appkeyidx) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+scene_number);
        Util.pl_log_e(TAG, "addScene " + Integer.toHexString(dst & 0xffff)
                + " " + scene_number);
        meshMessenger.sceneStore(dst, scene_number, appkeyidx);
        return Util.PL_OK;
    }

    public int delScene(short dst, short scene_number, int appkeyidx) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+scene_number);
        Util.pl_log_e(TAG, "delScene " + Integer.toHexString(dst & 0xffff)
                + " " + scene_number);
        meshMessenger.sceneDelete(dst, scene_number, appkeyidx);
        return Util.PL_OK;
    }

    /**
     * Shares the one-slot list with the subscription senders, so a pending subscription blocks a
     * scene store and the reverse. There is no node lookup or device key: retries resend under
     * PL_DEFAULT_APP_KEY_INDEX.
     */
    public int addSceneReliable(short dst, short scene_number, int appkeyidx) {
        Util.pl_log_e(TAG, "addScene " + Integer.toHexString(dst & 0xffff)
                + " " + scene_number);

        if (reliable_packet_list.size() > 0) {
            Util.pl_log_e(TAG, "delSubsReliable size fail"+reliable_packet_list.size());
            return Util.PL_RELIABLE_LIST_NOT_NULL;
        }

        Util.ReliablePacket packet = new Util.ReliablePacket();
        packet.data = meshMessenger.sceneStore(dst, scene_number, appkeyidx);
        packet.retries = RELIABLE_PACKET_RETRY_TIMES;
        packet.dst = dst;
        packet.keyIndex = Util.PL_DEFAULT_APP_KEY_INDEX;
        reliable_packet_list.add(packet);

        mHandler.postDelayed(reliablePacketTimeout, RELIABLE_PACKET_RETRY_DURTION);

        return Util.PL_OK;
    }

    /**
     * Scene-delete counterpart of addSceneReliable, with the same one-slot rule.
     */
    public int delSceneReliable(short dst, short scene_number, int appkeyidx) {
        Util.pl_log_e(TAG, "delScene " + Integer.toHexString(dst & 0xffff)
                + " " + scene_number);

        if (reliable_packet_list.size() > 0) {
            Util.pl_log_e(TAG, "delSubsReliable size fail"+reliable_packet_list.size());
            return Util.PL_RELIABLE_LIST_NOT_NULL;
        }

        Util.ReliablePacket packet = new Util.ReliablePacket();
        packet.data = meshMessenger.sceneDelete(dst, scene_number, appkeyidx);
        packet.retries = RELIABLE_PACKET_RETRY_TIMES;
        packet.dst = dst;
        packet.keyIndex = Util.PL_DEFAULT_APP_KEY_INDEX;
        reliable_packet_list.add(packet);

        mHandler.postDelayed(reliablePacketTimeout, RELIABLE_PACKET_RETRY_DURTION);

        return Util.PL_OK;
    }


    public int recallScene(short dst, short scene_number, byte transitiontime, byte delay, int appkeyidx, boolean ack) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+scene_number);
        Util.pl_log_e(TAG, "recallScene " + Integer.toHexString(dst & 0xffff)
                + " " + scene_number);

        meshMessenger.sceneRecall(dst, scene_number, transitiontime, delay, appkeyidx, ack);
        return Util.PL_OK;
    }

    public int getSceneList(short dst, int appkeyidx) {
        Util.pl_log(TAG, "getSceneList " + Integer.toHexString(dst & 0xffff));
        meshMessenger.sceneRegGet(dst, appkeyidx);
        return Util.PL_OK;
    }

    // ********* Time ******************************
    public int setTime(short dst, long seconde, int appkeyidx) {
        Util.pl_log(TAG, "setTime " + Integer.toHexString(dst & 0xffff));
        meshMessenger.timeSet(dst, seconde, appkeyidx);
        return Util.PL_OK;
    }

    public int getTime(short dst, int appkeyidx) {
        Util.pl_log(TAG, "getTime " + Integer.toHexString(dst & 0xffff));
        meshMessenger.timeGet(dst, appkeyidx);
        return Util.PL_OK;
    }

    // ********* Demo ******************************

    public int getVendorVersionCommon(short dst, int appkeyidx) {
        Util.pl_log(TAG, "getVendorVersionCommon " + Integer.toHexString(dst & 0xffff));
        meshMessenger.vendorGetVersion(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int enableVendorDemoCounter(short dst, byte enable, int appkeyidx) {
        Util.pl_log(TAG, "enableVendorDemoCounter " + Integer.toHexString(dst & 0xffff));
        meshMessenger.vendorEnableCounter(dst, enable, appkeyidx);
        return Util.PL_OK;
    }

    public int getVendorDemoCounter(short dst, int appkeyidx) {
        Util.pl_log(TAG, "getVendorDemoCounter " + Integer.toHexString(dst & 0xffff));
        meshMessenger.vendorGetCounter(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int toggleVendorOnoff(short dst, int appkeyidx, boolean ack) {
        Util.pl_log_e(TAG, "toggleVendorOnoff " + Integer.toHexString(dst & 0xffff));
        meshMessenger.onOffToggle(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int toggleVendorLevel(short dst, int delta, int appkeyidx, boolean ack) {
        Util.pl_log(TAG, "toggleVendorLevel " + Integer.toHexString(dst & 0xffff));
        meshMessenger.levelToggle(dst, delta, appkeyidx);
        return Util.PL_OK;
    }

    public int setVendorFunc(short dst, short target_addr, byte index, byte func, int para, int appkeyidx) {
        Util.pl_log(TAG, "setVendorFunc " + Integer.toHexString(dst & 0xffff)
                        + ", tar_addr:" + Integer.toHexString(target_addr & 0xffff)
                        + ", index:" + index
                        + ", func:" + func
                        + ", para:" + para
        );
        meshMessenger.funcSet(dst, target_addr, index, func,para, appkeyidx);
        return Util.PL_OK;
    }

    // 窗帘
    public int stopCurtain(short dst, int appkeyidx) {
        Util.pl_log(TAG, "stopCurtain " + Integer.toHexString(dst & 0xffff));
        meshMessenger.curtainStop(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int changeCurtainDirection(short dst, int appkeyidx) {
        Util.pl_log(TAG, "changeCurtainDirection " + Integer.toHexString(dst & 0xffff));
        meshMessenger.curtainChangeDir(dst, appkeyidx);
        return Util.PL_OK;
    }

    public int vendorLevelDelta(short dst, short delta, int appkeyidx) {
        Util.pl_log(TAG, "vendorLevelDelta " + Integer.toHexString(dst & 0xffff)+ delta);
        meshMessenger.levelDelta(dst, delta, appkeyidx);
        return Util.PL_OK;
    }

    public int vendorUartSend(short dst, byte[] data, int appkeyidx) {
        PlLog.w(Integer.toHexString(dst & 0xffff)+" "+Util.byte2HexStr(data));
        Util.pl_log(TAG, "vendorUartSend " + Integer.toHexString(dst & 0xffff)+" "+Util.byte2HexStr(data));
        meshMessenger.uartSend(dst, data, appkeyidx);
        return Util.PL_OK;
    }

    public int vendorJiechangConfigSet(short dst, byte enable, short total_addr, int node_interval, int round_interval, int appkeyidx) {
        Util.pl_log(TAG, "vendorJiechangConfig " + Integer.toHexString(dst & 0xffff)
                +" "+enable+" "+total_addr+" "+node_interval+" "+round_interval);
        meshMessenger.pollingConfig(dst, enable, total_addr, node_interval, round_interval, appkeyidx);
        return Util.PL_OK;
    }

    public int vendorJiechangConfigGet(short dst, int appkeyidx) {
        Util.pl_log(TAG, "vendorJiechangConfigGet " + Integer.toHexString(dst & 0xffff));
        meshMessenger.pollingConfigGet(dst, appkeyidx);
        return Util.PL_OK;
    }

    // ********* config service api ******************************
    public int setRelay(short dst, byte enable, byte retransmit) {
        Util.pl_log(TAG, "setRelay " + Integer.toHexString(dst & 0xffff)
                + " " + enable);


        // Relay and proxy settings need the node's primary address and device key, so dst is
        // resolved to its node first; an unmatched address is only logged.
        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            meshMessenger.relaySet(currentNet.nodes.get(node_index).primary_addr, enable, retransmit,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
        } else {
            Util.pl_log_e(TAG, "setRelay fail" + dst);
        }

        return Util.PL_OK;
    }

    public int getRelay(short dst) {
        Util.pl_log(TAG, "getRelay " + Integer.toHexString(dst & 0xffff));

        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            meshMessenger.relayGet(currentNet.nodes.get(node_index).primary_addr,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
        } else {
            Util.pl_log_e(TAG, "getRelay fail" + dst);
        }

        return Util.PL_OK;
    }

    /**
     * Sends a bare node-reset opcode with no parameters under the node's device key. The node
     * entry stays in currentNet; delMeshNode removes it.
     */
    public int resetNode(short dst) {
        PlLog.w(Integer.toHexString(dst & 0xffff));
        Util.pl_log(TAG, "resetNode " + Integer.toHexString(dst & 0xffff) + " ");


        int node_index = get_node_from_eleaddr(dst);

        if (-1 != node_index) {
            short primary_addr = currentNet.nodes.get(node_index).primary_addr;
            byte[] devkey = Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey);
            byte[] buf = new byte[50];
            int len = MeshModelSender.writeOpcode(buf, Util.PL_OP_SIG_NODE_RESET);
            PlSigMeshNativeHelper.SetDevKey(devkey);
            meshMessenger.meshHelper.ProxySend(buf, len, primary_addr, Util.PL_DEFAULT_DEV_KEY_INDEX);
        } else {
            Util.pl_log_e(TAG, "resetNode fail" + dst);
        }

        return Util.PL_OK;
    }

    public int setProxy(short dst, byte enable) {
        Util.pl_log(TAG, "setProxy " + Integer.toHexString(dst & 0xffff)
                + " " + enable);

        int node_index = get_node_from_eleaddr(dst);
        if (-1 != node_index) {
            meshMessenger.proxySet(currentNet.nodes.get(node_index).primary_addr, enable,
                    Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
        } else {
            Util.pl_log_e(TAG, "setProxy fail" + dst);
        }

        return Util.PL_OK;
    }

    public void set_config_mode(int mode) {
        configMode = mode;
    }


    /* timers & tasks  *********************************************************************************/

    int configNodeIndex = -1;

    /**
     * Each call made while configuring restarts the 3 s wait, so configTimeout fires only after 3
     * s pass without a call here.
     */
    public void recv_sth() {
        if (proxy_send_delay == Util.SEND_CONFIG_DELAY) {
            mHandler.removeCallbacks(configTimeout);
            mHandler.postDelayed(configTimeout, 3000);
        }
    }

    /**
     * Starts native configuration of the node that owns dst. It remembers the node index, switches
     * proxy_send_delay to config mode, loads the device key, calls ConfigStart with the primary
     * address and arms configTimeout. A miss or a missing native helper sets configNodeIndex to
     * -1, which keeps configTimeout from restarting. PL_OK is returned in both cases.
     */
    public int configNode(short dst) {
        PlLog.w(Integer.toHexString(dst & 0xffff));
        Util.pl_log_e(TAG, "configNode " + Integer.toHexString(dst & 0xffff));

        int node_index = get_node_from_eleaddr(dst);

        if (-1 != node_index && nativeHelper != null) {
            configNodeIndex = node_index;

            proxy_send_delay = Util.SEND_CONFIG_DELAY;

            Util.pl_log(TAG, "configNode " + currentNet.nodes.get(node_index).uuid);


            PlSigMeshNativeHelper.SetDevKey(Util.hexStringToBytes(currentNet.nodes.get(node_index).devkey));
            nativeHelper.ConfigStart(currentNet.nodes.get(node_index).primary_addr);
            mHandler.postDelayed(configTimeout, 3000);
        } else {
            Util.pl_log_e(TAG, "configNode fail node not found " + Integer.toHexString(dst & 0xffff));
            configNodeIndex = -1;
        }

        return Util.PL_OK;
    }

    /**
     * Every 3 s it restarts configuration of the remembered node and reschedules itself. The loop
     * ends when process_event, proxyExit or onDestroy removes it, or when configNodeIndex is -1.
     * The index must still be valid in currentNet.nodes when the runnable fires.
     */
    Runnable configTimeout = new Runnable() {
        public void run() {
            Util.pl_log(TAG, "config_timeout");
            if (-1 != configNodeIndex) {
                PlSigMeshNativeHelper.SetDevKey(Util.hexStringToBytes(currentNet.nodes.get(configNodeIndex).devkey));
                nativeHelper.ConfigStart(currentNet.nodes.get(configNodeIndex).primary_addr);

                mHandler.postDelayed(configTimeout, 3000);
            }
        }
    };

    /* proxy provision and config  *********************************************************************************/
    byte advProvisionSeq = 0;
    /**
     * Position in adv_provision_list of the device being advertised, or about to be.
     */
    public static int adv_provision_idx = 0;
    /**
     * How long the advertisement for one device runs before the runnable stops it.
     */
    public final static int ADV_PROVISION_DURTION = 1500;

    /**
     * Calls BluetoothGatt's non-public refresh method through reflection and returns its result.
     * getMethod throws instead of returning null when the method is absent, so that case and any
     * invoke failure reach the catch and return false. A null gatt also returns false.
     */
    public boolean refreshDeviceCache(final BluetoothGatt mGatt) {

        if (mGatt != null) {
            try {
                final Method localMethod;
                if ((localMethod = mGatt.getClass().getMethod("refresh")) != null) {
                    return (Boolean) localMethod.invoke(mGatt);
                } else {
                    return false;
                }

            } catch (final Exception localException) {
                Util.pl_log(TAG, "An exception occured while refreshing device");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * false while an advertisement is running and its result is pending; true when the next
     * device's advertisement should start.
     */
    boolean advProvisionWaiting = true;

    /**
     * Alternates two phases on the handler. With advProvisionWaiting false, it stops the current
     * advertisement, records the device as a node if it succeeded, and then either schedules the
     * next device after 500 ms or reports completion. With advProvisionWaiting true, it advertises
     * the next device for ADV_PROVISION_DURTION. Each device therefore takes about 1.5 s plus a
     * 0.5 s gap.
     */
    Runnable advProvisionRunnable = new Runnable() {
        public void run() {
            Util.pl_log(TAG, "adv_provision_runnable " + advProvisionWaiting + " " + adv_provision_idx + "/" + adv_provision_list.size());
            if (advProvisionWaiting == false) {
                controller.stopAdvertising();

                Util.pl_log(TAG, "adv_provision_idx "+adv_provision_list.get(adv_provision_idx).adv_start_ok);
                // Only a device whose adv_start_ok flag is true becomes a node. A false flag still
                // leaves its addresses consumed, because node_next_addr was advanced when the
                // device was advertised.
                if (adv_provision_list.get(adv_provision_idx).adv_start_ok) {
                    MeshNetInfo.MeshNodeInfo provision_node_info = new MeshNetInfo.MeshNodeInfo();
                    provision_node_info.version = "1465_" + adv_provision_list.get(adv_provision_idx).pid + "_" + adv_provision_list.get(adv_provision_idx).vid;
                    provision_node_info.primary_addr = adv_provision_list.get(adv_provision_idx).first_ele_addr;
                    provision_node_info.uuid = adv_provision_list.get(adv_provision_idx).btaddr;
                    provision_node_info.devkey = adv_provision_list.get(adv_provision_idx).key;
                    provision_node_info.configed = true;
                    for (int j = 0; j < adv_provision_list.get(adv_provision_idx).ele_num; j++) {
                        MeshNetInfo.MeshNodeInfo.MeshElementInfo tmp = new MeshNetInfo.MeshNodeInfo.MeshElementInfo();
                        tmp.element_addr = (short)(provision_node_info.primary_addr + j);
                        provision_node_info.element_list.add(tmp);
                    }
                    // The node joins currentNet directly, so the save that follows writes it into
                    // the entry at currentNetIndex.
                    currentNet.nodes.add(provision_node_info);

                    save_mesh_info(prefsEditor, currentNetIndex);
                }

                // Completion is reported with currentNet after the last index is handled, and only
                // if a provision callback is registered.
                if (adv_provision_idx < adv_provision_list.size()-1) {
                    adv_provision_idx++;
                    advProvisionWaiting = true;
                    mHandler.postDelayed(advProvisionRunnable, 500);
                } else {
                    Util.pl_log(TAG, "adv_provision_runnable over");
                    if ((null != controller) && (null != controller.provisionCallback)) {
                        Util.pl_log_e(TAG, "onAdvProvisionComplete");
                        controller.provisionCallback.onAdvProvisionComplete(currentNet);
                    }
                }
            } else {

                // Same address step as advMultiProvision: choose a start, advertise with it,
                // record it as first_ele_addr and move node_next_addr past this device's elements.
                // With node_next_addr 7 and ele_num 2, the device gets 7 and 8 and node_next_addr
                // becomes 9.
                findAvailableAddr(adv_provision_list.get(adv_provision_idx).ele_num);
                startAdvProvision(currentNet.node_next_addr, adv_provision_list.get(adv_provision_idx).btaddr, advProvisionSeq, adv_provision_list.get(adv_provision_idx).key);
                adv_provision_list.get(adv_provision_idx).first_ele_addr = currentNet.node_next_addr;
                currentNet.node_next_addr+= adv_provision_list.get(adv_provision_idx).ele_num;
                advProvisionWaiting = false;
                mHandler.postDelayed(advProvisionRunnable, ADV_PROVISION_DURTION);
            }
        }
    };

    /**
     * Builds a 19-byte advertisement with this layout: two fixed leading bytes, the 6-byte
     * Bluetooth address at 2..7, the primary address at 8..9, the first 4 bytes of the net key at
     * 10..13, the first 4 bytes of the app key at 14..17, and seq last. Bytes 2..9 and 10..17 are
     * each passed with key through the native GenAdvProvisionData, and the first 8 output bytes
     * replace them, leaving the header and seq as they were. The proxy manager then advertises the
     * result.
     */
    private static void startAdvProvision(short primary_addr, String remote_addr, byte seq, String key) {
        Util.pl_log(TAG, "start_adv_provision " + remote_addr + ",mesh addr " + primary_addr + " uuid:"+key);
        byte[] data = {(byte)0xc5, (byte)0xd2, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0, seq,};

        // An address written as AA:BB:CC:DD:EE:FF becomes 12 hex digits, which decode to the 6
        // bytes copied here.
        System.arraycopy(Util.hexStringToBytes(remote_addr.replace(":", "")), 0, data, 2, 6);

        Util.short2byte(primary_addr, data, 8);

        System.arraycopy(Util.hexStringToBytes(currentNet.netkey), 0, data, 10, 4);
        System.arraycopy(Util.hexStringToBytes(currentNet.appkey), 0, data, 14, 4);

        byte[] input_data = new byte[8];
        byte[] final_data= new byte[16];

        // input_data is reused for both halves; each half overwrites all 8 of its bytes before the
        // native call.
        System.arraycopy(data, 2, input_data, 0, 8);
        byte[] part1 = nativeHelper.GenAdvProvisionData(input_data, Util.hexStringToBytes(key));
        System.arraycopy(part1, 0, final_data, 0, 8);

        System.arraycopy(data, 10, input_data, 0, 8);
        byte[] part2 = nativeHelper.GenAdvProvisionData(input_data, Util.hexStringToBytes(key));
        System.arraycopy(part2, 0, final_data, 8, 8);

        System.arraycopy(final_data, 0, data, 2, 16);

        controller.startAdvertising(data);
    }

    /**
     * Replaces the queue with provision_list, restarts at index 0 and bumps advProvisionSeq, which
     * goes into every advertisement of this batch. A pending run of the runnable is cancelled so
     * an older batch cannot continue. The first device is advertised right away and the runnable
     * handles the rest. The list must be non-empty and a network chosen, since entry 0 and
     * currentNet are used without checks.
     */
    public int advMultiProvision(List<Util.AdvProvision> provision_list) {
        for (int i = 0; i < provision_list.size(); i++) {
            Util.pl_log(TAG, "adv add, idx " + i + ", ele_num " + provision_list.get(i).ele_num + ", addr " + provision_list.get(i).btaddr);
            PlLog.w("ele_num " + provision_list.get(i).ele_num + ", addr " + provision_list.get(i).btaddr+" "+provision_list.get(i).pid+"_"+provision_list.get(i).vid);
        }

        adv_provision_list.clear();
        adv_provision_list.addAll(provision_list);
        adv_provision_idx = 0;
        // As a byte it wraps from 127 to -128.
        advProvisionSeq++;

        mHandler.removeCallbacks(advProvisionRunnable);

        findAvailableAddr(adv_provision_list.get(adv_provision_idx).ele_num);
        startAdvProvision(currentNet.node_next_addr, adv_provision_list.get(adv_provision_idx).btaddr, advProvisionSeq, adv_provision_list.get(adv_provision_idx).key);
        adv_provision_list.get(adv_provision_idx).first_ele_addr = currentNet.node_next_addr;
        currentNet.node_next_addr+= adv_provision_list.get(adv_provision_idx).ele_num;
        advProvisionWaiting = false;

        mHandler.postDelayed(advProvisionRunnable, ADV_PROVISION_DURTION);

        return Util.PL_OK;
    }

    /**
     * Returned from onBind; a bound client in the same process calls getService to reach this
     * service instance directly.
     */
    public class LocalBinder extends Binder {
        private PlSigMeshService service = PlSigMeshService.this;

        public PlSigMeshService getService() {
            return service;
        }
    }
}
