/*
 * Checks what scanning reports and how advertising provisioning runs. A scan reports unprovisioned
 * lights and only the proxies of the chosen network. Advertising provisioning handles several
 * lights one after another. lightIn builds a one-element light already joined to a given network
 * key with the shared app key, device key and IV index, so it advertises as a proxy of that
 * network.
 */
package com.ralrirex.sigmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrirex.sigmesh.stub.LightNode;
import com.ralrirex.sigmesh.stub.StubLight;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Choosing a network, unprovisioned lights, proxies of the chosen net, advertising provisioning. */
public class ScanTest extends MeshTestBase {
    static final String UUID = "00112233445566778899AABBCCDDEEFF";

    static StubLight lightIn(String mac, String netkey, int addr) {
        LightNode node = new LightNode(Util.hexStringToBytes(UUID), 1);
        node.join(Util.hexStringToBytes(netkey), Util.hexStringToBytes(APPKEY), 0x12345678, addr,
                Util.hexStringToBytes(MessageTest.DEVKEY));
        return new StubLight(mac, node);
    }

    @Test
    public void findsUnprovisionedLights() {
        StubLight light = new StubLight("C0:00:00:00:00:01", new LightNode(Util.hexStringToBytes(UUID), 2));
        // Scanning needs a chosen network and fails with PL_MESH_NET_NULL before one exists.
        assertEquals(Util.PL_MESH_NET_NULL, service.scanDevice(true, Util.SCAN_TYPE_PROVISION));
        chooseNet();
        assertEquals(Util.PL_OK, service.scanDevice(true, Util.SCAN_TYPE_PROVISION));
        light.advertise();
        Object[] found = await("found");
        assertEquals(light.device(), found[1]);
        assertEquals(UUID, found[2]);
    }

    @Test
    public void findsProxiesOfTheChosenNetOnly() {
        chooseNet();
        StubLight mine = lightIn("C0:00:00:00:00:02", NETKEY, 2);
        // Same address and keys but another network key, so its advertisement must be ignored.
        StubLight other = lightIn("C0:00:00:00:00:03", "00112233445566778899aabbccddeeff", 2);
        service.scanDevice(true, Util.SCAN_TYPE_PROXY);
        other.advertise();
        mine.advertise();
        Object[] found = await("proxy");
        assertEquals(mine.device(), found[1]);
        assertEquals(1, found[2]);
        // Advertising again after the first match gives no new proxy callback.
        other.advertise();
        assertFalse(happened("proxy"));
    }

    @Test
    public void advertisingProvisionsEachLight() {
        MeshNetInfo net = chooseNet();
        List<Util.AdvProvision> list = new ArrayList<>();
        String[] macs = {"C0:00:00:00:00:04", "C0:00:00:00:00:05"};
        String[] keys = {"0f0e0d0c0b0a09080706050403020100", "101112131415161718191a1b1c1d1e1f"};
        for (int i = 0; i < 2; i++) {
            Util.AdvProvision p = new Util.AdvProvision();
            p.btaddr = macs[i];
            p.key = keys[i];
            p.ele_num = (byte) (i + 2);
            p.pid = 7;
            p.vid = 1;
            list.add(p);
        }
        StubLight first = new StubLight(macs[0], new LightNode(Util.hexStringToBytes(UUID), 2));
        StubLight second = new StubLight(macs[1], new LightNode(Util.hexStringToBytes(UUID), 3));

        service.advMultiProvision(list);
        // Only the first light gets the first key; the second light is not offered it.
        assertTrue(first.readAdvProvision(keys[0]));
        assertFalse(second.readAdvProvision(keys[0]));
        assertEquals(2, first.advAddress);
        // Only the first 4 bytes (8 hex digits) of each key are compared here.
        assertArrayEquals(Util.hexStringToBytes(NETKEY.substring(0, 8)), first.advNetKey4);
        assertArrayEquals(Util.hexStringToBytes(APPKEY.substring(0, 8)), first.advAppKey4);
        // After 2000 ms of looper time, the second light is offered its own key and gets address
        // 4, after the first light's 2 and 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(second.readAdvProvision(keys[1]));
        assertEquals(4, second.advAddress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // After another 1500 ms the batch reports once, with the chosen network.
        assertEquals(net, await("advProvisioned")[1]);
        assertEquals(2, net.nodes.size());
        assertEquals(4, net.nodes.get(1).primary_addr);
        assertEquals(3, net.nodes.get(1).element_list.size());
        // The version carries the pid 7 and vid 1 given.
        assertEquals("1465_7_1", net.nodes.get(0).version);
        assertEquals(keys[1], net.nodes.get(1).devkey);
        // 4 plus the second light's three elements.
        assertEquals(7, net.node_next_addr);
    }
}
