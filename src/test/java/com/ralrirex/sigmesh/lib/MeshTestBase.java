/*
 * Gives each test a freshly started PlSigMeshService, set up as an app would. The library's static
 * state is cleared, Bluetooth is turned on, and the service is created, bound and initialised with
 * provisioning and proxy callbacks registered. Every callback is stored as an Object array, name
 * first, in one shared list. await walks that list with a cursor and runs the main looper between
 * looks, so tests consume callbacks strictly in order. newNet and chooseNet build and select a
 * network whose admin is this service's own id.
 */
package com.ralrirex.sigmesh.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.ralrirex.sigmesh.stub.StubLight;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the library as an app does (create, bind, init, callbacks) and records every callback. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeshTestBase {
    /**
     * Shared by the tests and the StubLight nodes they join, so both sides use the same keys.
     */
    static final String NETKEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    static final String APPKEY = "32a2f808ea956aec1d6567f00430de28";

    PlSigMeshService service;
    final List<Object[]> events = new ArrayList<>();
    /**
     * Index just past the last callback that await returned; callbacks before it, of any name, are
     * never matched again.
     */
    private int seen = 0;

    @Before
    public void freshProcess() throws Exception {
        // Robolectric makes a new Bluetooth adapter per test: the library's singletons start anew too
        set(MeshProxyManager.class, "instance", new MeshProxyManager());
        set(MeshProxyManager.class, "leScanner", null);
        set(PlSigMeshService.class, "currentNet", null);
        // The reliable-packet list is static as well, so it is emptied to keep one test's pending
        // packets out of the next.
        PlSigMeshService.reliable_packet_list.clear();
        StubLight.reset();
        // Enabled before startService, because init returns false without Bluetooth, as
        // ServiceTest checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = startService();
    }

    /**
     * Writes a static field, private or not; a wrong name throws NoSuchFieldException and fails
     * the setup.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    PlSigMeshService startService() {
        PlSigMeshService created = Robolectric.buildService(PlSigMeshService.class).create().get();
        PlSigMeshService s = ((PlSigMeshService.LocalBinder) created.onBind(new Intent())).getService();
        // When init fails, no callbacks are registered and the service is still returned, so any
        // await on it runs out of time.
        if (!s.init(s, false, Util.DBG_LEVEL_NONE)) return s;
        s.registerProvisionCb(new PlSigMeshProvisionCallback() {
            @Override public void onDeviceFoundUnprovisioned(BluetoothDevice d, int rssi, String uuid) { record("found", d, uuid); }
            @Override public void onProvisionComplete(int r, MeshNetInfo.MeshNodeInfo n, MeshNetInfo net) { record("provisioned", r, n, net); }
            @Override public void onAdvProvisionComplete(MeshNetInfo net) { record("advProvisioned", net); }
        });
        s.registerProxyCb(new PlSigMeshProxyCallback() {
            @Override public void onMeshStatus(int st, String addr) { record("meshStatus", st, addr); }
            @Override public void onDeviceFoundProxy(BluetoothDevice d, int rssi, int n) { record("proxy", d, n); }
            @Override public void onDataReceived(short src, int op, byte[] d, int len) { record("data", src, op, d, len); }
            @Override public void onVersionGet(short a, String v) { record("version", a, v); }
            @Override public void onConfigComplete(int st, MeshNetInfo.MeshNodeInfo n, MeshNetInfo net) { record("configured", st, n, net); }
            @Override public void onOnOffChanged(short a, boolean on) { record("onoff", a, on); }
            @Override public void onLevelChanged(short a, short l) { record("level", a, l); }
            @Override public void onPowerLevelChanged(short a, short l) { record("power", a, l); }
            @Override public void onSubsChanged(short a, int st, short e, short s, short v, short m) { record("subs", a, st, e, s, v, m); }
            @Override public void onPubsChanged(short a, int st, short e, short p, short v, short m) { record("pubs", a, st, e, p, v, m); }
            @Override public void onSceneStoreChanged(short a, int st, short cur, List<Short> l) { record("sceneStore", a, st, cur, l); }
            @Override public void onSceneChanged(short a, int st, short cur) { record("scene", a, st, cur); }
            @Override public void onVendorBtFuncStatus(short a, int st, byte[] mac) { record("func", a, st, mac); }
            @Override public void onNodeResetStatus(short a) { record("reset", a); }
            @Override public void onReliablePacketTimeout(String op, short dst) { record("timeout", op, dst); }
            @Override public void onJiechangConfigStatus(short a, byte[] m, int len) { record("config", a, m, len); }
            @Override public void onVendorUartData(short a, byte[] m) { record("uart", a, m); }
            @Override public void onCTLStatus(short a, int l, int t) { record("ctl", a, l, t); }
            @Override public void onHSLStatus(short a, int l, int h, int sat) { record("hsl", a, l, h, sat); }
        });
        return s;
    }

    /**
     * Synchronized because callbacks may arrive on other threads; await and next read the list
     * under the same lock.
     */
    synchronized void record(Object... e) {
        events.add(e);
    }

    /** The next callback of that name, waiting for it while the main looper runs. */
    Object[] await(String name) {
        return await(name, null);
    }

    /** The same while a light advertises, as lights do, every 100 ms. */
    Object[] await(String name, StubLight advertising) {
        // Up to 2000 rounds of a looper idle plus a 5 ms sleep, so at least about 10 s before
        // failing. A given light advertises every 20th round, that is every 100 ms of sleep.
        for (int t = 0; t < 2000; t++) {
            if (advertising != null && t % 20 == 0) advertising.advertise();
            synchronized (this) {
                int i = next(name);
                if (i >= 0) {
                    // Moves the cursor past the match, so a later await of the same name needs a
                    // newer callback, and skipped earlier callbacks are gone for good.
                    seen = i + 1;
                    return events.get(i);
                }
            }
            // Callbacks posted to the main looper run only when it is idled here; sleeping alone
            // would never deliver them.
            shadowOf(Looper.getMainLooper()).idle();
            Util.sleep(5);
        }
        // The failure message lists every callback name recorded so far, showing what came
        // instead.
        throw new AssertionError("no " + name + " in " + names());
    }

    /** The index of the next callback of that name not yet awaited, or -1. */
    private synchronized int next(String name) {
        for (int i = seen; i < events.size(); i++) if (events.get(i)[0].equals(name)) return i;
        return -1;
    }

    /**
     * Looks past the cursor without moving it.
     */
    synchronized boolean happened(String name) {
        return next(name) >= 0;
    }

    synchronized List<Object> names() {
        List<Object> l = new ArrayList<>();
        for (Object[] e : events) l.add(e[0]);
        return l;
    }

    /** A network as an app makes it: keys, IV index, own admin address 1, nodes from 2. */
    MeshNetInfo newNet(String netkey) {
        MeshNetInfo net = new MeshNetInfo();
        net.netkey = netkey;
        net.appkey = APPKEY;
        net.iv_index = 0x12345678;
        net.seq = 100;
        // Address 1 is the admin's, so the first provisioned node gets 2.
        net.node_next_addr = 2;
        net.name = "home";
        // Reads the service's admin id, so this needs the service that freshProcess started.
        net.current_admin = service.current_admin;
        MeshNetInfo.AdminNodeInfo admin = new MeshNetInfo.AdminNodeInfo();
        admin.uuid = service.current_admin;
        admin.addr = 1;
        net.admin_nodes.add(admin);
        return net;
    }

    /** Adds and chooses a network. */
    MeshNetInfo chooseNet() {
        assertTrue(service.addMeshNet(newNet(NETKEY)) == Util.PL_OK);
        // The network just added is last in the list, so it is the one chosen.
        MeshNetInfo net = service.chooseMeshNet(service.getMeshList().size() - 1);
        assertNotNull(net);
        return net;
    }
}
