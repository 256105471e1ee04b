/*
 * Checks the messages the service sends, and the callbacks it reports, once joined to a network
 * through a proxy. Most tests start with join. It builds a network holding one configured
 * two-element light at address 2 and starts a StubLight joined with the same keys and IV index. It
 * then waits for the proxy link. A test then calls a service method and either awaits the matching
 * callback or, for messages that get no answer, polls the light's own state with until. The
 * light's received list shows which messages reached it.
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
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Joining and leaving, the messages, the IV index update and other messages, through a joined proxy. */
public class MessageTest extends MeshTestBase {
    static final String DEVKEY = "000102030405060708090a0b0c0d0e0f";
    static final short ADDR = 2;

    StubLight light;
    MeshNetInfo net;

    /** A configured light of two elements of the network, and its node in the network. */
    StubLight light(String mac, int addr, String devkey, int ivIndex) {
        MeshNetInfo.MeshNodeInfo node = new MeshNetInfo.MeshNodeInfo();
        node.uuid = mac;
        node.primary_addr = (short) addr;
        node.devkey = devkey;
        node.configed = true;
        for (int i = 0; i < 2; i++) {
            MeshNetInfo.MeshNodeInfo.MeshElementInfo e = new MeshNetInfo.MeshNodeInfo.MeshElementInfo();
            e.element_addr = (short) (addr + i);
            node.element_list.add(e);
        }
        net.nodes.add(node);
        LightNode n = new LightNode(Util.hexStringToBytes(ScanTest.UUID), 2);
        n.join(Util.hexStringToBytes(NETKEY), Util.hexStringToBytes(APPKEY), ivIndex, addr, Util.hexStringToBytes(devkey));
        return new StubLight(mac, n);
    }

    /** A network holding one configured light of two elements at address 2, joined through it. */
    void join(int ivIndex) {
        net = newNet(NETKEY);
        net.iv_index = ivIndex;
        light = light("C0:00:00:00:01:02", ADDR, DEVKEY, ivIndex);
        // The light's two elements take 2 and 3, so the next free address is 4.
        net.node_next_addr = 4;
        service.addMeshNet(net);
        // Index 0, because freshProcess leaves the service with no other network.
        service.chooseMeshNet(0);

        // The join is requested before the light advertises, and the link is made once the
        // advertisement is seen.
        assertEquals(Util.PL_OK, service.proxyJoin());
        light.advertise();
        Object[] status = await("meshStatus");
        // Status 0 with the light's MAC marks a joined proxy; leaving reports 2 and a failed join
        // reports 1.
        assertEquals(0, status[1]);
        assertEquals(light.mac, status[2]);
    }

    void join() {
        join(0x12345678);
    }

    /** Waits up to 2 s for a light's state, which no callback reports. */
    static void until(BooleanSupplier done) {
        // 400 rounds of 5 ms, about 2 s. It returns early once done holds and never fails by
        // itself, so callers assert afterwards.
        for (int t = 0; t < 400 && !done.getAsBoolean(); t++) Util.sleep(5);
    }

    LightNode.Access last() {
        List<LightNode.Access> r = light.node.received;
        // If nothing arrives within 2 s, the get below fails with an index exception.
        until(() -> !r.isEmpty());
        return r.get(r.size() - 1);
    }

    @Test
    public void joinsAndLeaves() {
        join();
        service.proxyExit();
        assertEquals(2, await("meshStatus")[1]);
        // Leaving must give back the single send permit.
        assertEquals(1, MeshProxyManager.getInstance().sendPermit.availablePermits());
    }

    @Test
    public void joinFailsAfterTheRetries() {
        chooseNet();
        light = ScanTest.lightIn("C0:00:00:00:01:03", NETKEY, 2);
        service.scanDevice(true, Util.SCAN_TYPE_PROXY);
        light.advertise();
        await("proxy");
        // The light goes out of range after being found, so the join's attempts fail and status 1
        // is reported.
        light.outOfRange = true;
        service.proxyJoin();
        assertEquals(1, await("meshStatus")[1]);
    }

    @Test
    public void onOff() {
        join();
        service.setOnoff(ADDR, (byte) 1, (byte) 0, (byte) 0, 0, true);
        Object[] on = await("onoff");
        assertEquals(ADDR, on[1]);
        assertEquals(true, on[2]);
        assertTrue(light.node.onOff);
        int before = light.node.received.size();
        // Last argument false: no onoff callback comes, so the test polls the light and checks
        // that exactly one more message reached it.
        service.setOnoff(ADDR, (byte) 0, (byte) 0, (byte) 0, 0, false);
        until(() -> !light.node.onOff);
        assertFalse(light.node.onOff);
        assertEquals(before + 1, light.node.received.size());
        service.getOnoff(ADDR, 0);
        assertEquals(false, await("onoff")[2]);
        // The get is expected without the devKey flag, unlike the configuration message in
        // nodeConfiguration.
        assertFalse(last().devKey);
    }

    @Test
    public void aLightInRangeAnswersThroughTheProxy() {
        join();
        // The second light never advertises and answers through the first light's proxy; its
        // elements are 4 and 5.
        StubLight second = light("C0:00:00:00:01:04", 4, "f0e0d0c0b0a090807060504030201000", 0x12345678);
        service.setOnoff((short) 4, (byte) 1, (byte) 0, (byte) 0, 0, true);
        assertEquals((short) 4, await("onoff")[1]);
        assertTrue(second.node.onOff);
        assertFalse(light.node.onOff);
        // Element 5 is the second light's second element, and the subscription is stored under
        // that element and model.
        service.addSubs((short) 5, (short) 0xC001, (short) 0, (short) 0x1000);
        Object[] subs = await("subs");
        assertEquals(0, subs[2]);
        assertEquals((short) 5, subs[3]);
        assertTrue(second.node.subscriptions.get(new LightNode.ModelRef(5, 0x1000)).contains(0xC001));
    }

    @Test
    public void levelAndPower() {
        join();
        service.setLevel(ADDR, (short) 1000, (byte) 0, (byte) 0, 0, true);
        assertEquals((short) 1000, await("level")[2]);
        service.setLevelDelta(ADDR, -300, (byte) 0, (byte) 0, 0, true);
        // Delta -300 applied to 1000 gives 700.
        assertEquals((short) 700, await("level")[2]);
        service.getLevel(ADDR, 0);
        assertEquals((short) 700, await("level")[2]);
        service.setPowerLevel(ADDR, (short) 0x4000, (byte) 0, (byte) 0, 0, true);
        assertEquals((short) 0x4000, await("power")[2]);
    }

    @Test
    public void colourTemperature() {
        join();
        // Temperature 500 is refused with PL_INPUT_PARA and nothing is sent, which the count of 1
        // below confirms.
        assertEquals(Util.PL_INPUT_PARA, service.setLightCTL(ADDR, (short) 100, (short) 500, (short) 0, (byte) 0, (byte) 0, 0, true));
        assertEquals(Util.PL_OK, service.setLightCTL(ADDR, (short) 100, (short) 5000, (short) 0, (byte) 0, (byte) 0, 0, true));
        Object[] ctl = await("ctl");
        assertEquals(100, ctl[2]);
        assertEquals(5000, ctl[3]);
        assertEquals(1, light.node.received.size());
        service.getLightCTL(ADDR, 0);
        assertEquals(5000, await("ctl")[3]);
        // This get has its own opcode and no dedicated callback, so it arrives as raw data; the
        // first two parameter bytes decode to the 5000 set above.
        service.getLightCTLTempearture(ADDR, 0);
        Object[] other = await("data");
        assertEquals(0x8266, ((Integer) other[2]) & 0xffff);
        assertEquals(5000, Util.byte2short((byte[]) other[3], 0));
    }

    @Test
    public void colour() {
        join();
        service.setLightHSL(ADDR, (short) 300, (short) 0x5555, (short) 0x7fff, (byte) 0, (byte) 0, 0, true);
        Object[] hsl = await("hsl");
        assertEquals(300, hsl[2]);
        assertEquals(0x5555, hsl[3]);
        assertEquals(0x7fff, hsl[4]);
        service.getLightHSL(ADDR, 0);
        assertEquals(0x5555, await("hsl")[3]);
    }

    @Test
    public void scenes() {
        join();
        service.addScene(ADDR, (short) 5, 0);
        Object[] store = await("sceneStore");
        assertEquals(Arrays.asList((short) 5), store[4]);
        service.addScene(ADDR, (short) 6, 0);
        await("sceneStore");
        service.delScene(ADDR, (short) 5, 0);
        assertEquals(Arrays.asList((short) 6), await("sceneStore")[4]);
        service.recallScene(ADDR, (short) 6, (byte) 0, (byte) 0, 0, true);
        assertEquals((short) 6, await("scene")[3]);
        service.getSceneList(ADDR, 0);
        assertEquals(Arrays.asList((short) 6), await("sceneStore")[4]);

        // Reliable variants return PL_OK once queued and report through the same sceneStore
        // callback.
        assertEquals(Util.PL_OK, service.addSceneReliable(ADDR, (short) 7, 0));
        assertEquals(Arrays.asList((short) 6, (short) 7), await("sceneStore")[4]);
        assertEquals(Util.PL_OK, service.delSceneReliable(ADDR, (short) 7, 0));
        await("sceneStore");
    }

    @Test
    public void reliablePacketsAreResentThenTimeOut() {
        join();
        short nobody = 0x0100;
        // No light answers at 0x0100, so this packet stays pending.
        assertEquals(Util.PL_OK, service.addSceneReliable(nobody, (short) 9, 0));
        // A second reliable packet is refused while one is pending.
        assertEquals(Util.PL_RELIABLE_LIST_NOT_NULL, service.addSubsReliable(ADDR, (short) 0xC001, (short) 0, (short) 0x1000));
        int seq = net.seq;
        // Each 1500 ms of looper time resends once and raises net.seq by one, so after three
        // rounds seq is seq + 3 and no timeout has come yet.
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(seq + i, net.seq); // sent again
            assertFalse(happened("timeout"));
        }
        // The fourth interval gives up and reports the op name and the destination.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Object[] timeout = await("timeout");
        assertEquals("addScene", timeout[1]);
        assertEquals(nobody, timeout[2]);
        // With the pending packet gone, a new reliable call is accepted.
        assertEquals(Util.PL_OK, service.addSubsReliable(ADDR, (short) 0xC001, (short) 0, (short) 0x1000));
        assertEquals(0, await("subs")[2]);
    }

    @Test
    public void time() {
        join();
        service.setTime(ADDR, 0x0102030405L, 0);
        // The five low bytes of 0x0102030405 come first, least significant first: 5, 4, 3, 2, 1.
        byte[] sent = {5, 4, 3, 2, 1, 0, 0, (byte) 0x80, 0, 0};
        until(() -> light.node.time != null);
        assertArrayEquals(sent, light.node.time);
        service.getTime(ADDR, 0);
        Object[] status = await("data");
        assertEquals(0x5d, status[2]);
    }

    @Test
    public void vendorMessages() {
        join();
        service.getVendorVersionCommon(ADDR, 0);
        assertEquals("1465_1_2", await("version")[2]);
        service.setVendorFunc(ADDR, (short) 3, (byte) 1, (byte) 1, 0, 0);
        assertEquals(0, await("func")[2]);
        // 40 bytes, 0 to 39, which must come back unchanged in the uart callback and be kept by
        // the light.
        byte[] uart = new byte[40];
        for (int i = 0; i < uart.length; i++) uart[i] = (byte) i;
        service.vendorUartSend(ADDR, uart, 0);
        assertArrayEquals(uart, (byte[]) await("uart")[2]);
        assertArrayEquals(uart, light.node.uart);
        service.vendorJiechangConfigSet(ADDR, (byte) 1, (short) 8, 100, 2000, 0);
        service.vendorJiechangConfigGet(ADDR, 0);
        Object[] config = await("config");
        // The config status is 11 bytes long and holds the 2000 set above as an int at offset 7.
        assertEquals(11, config[3]);
        assertEquals(2000, Util.byte2int((byte[]) config[2], 7));
        service.toggleVendorOnoff(ADDR, 0, false);
        // The toggle gets no callback, so the test polls until the light is on.
        until(() -> light.node.onOff);
        assertTrue(light.node.onOff);
    }

    @Test
    public void nodeConfiguration() {
        join();
        int before = light.node.received.size();
        // No node sits at 0x0050, so only the call to ADDR reaches the light, as the count below
        // shows.
        service.addSubs((short) 0x0050, (short) 0xC001, (short) 0, (short) 0x1000);
        service.addSubs(ADDR, (short) 0xC001, (short) 0, (short) 0x1000);
        Object[] subs = await("subs");
        assertEquals(0, subs[2]);
        assertEquals((short) 0xC001, subs[4]);
        assertEquals(before + 1, light.node.received.size());
        assertTrue(last().devKey);
        service.delSubs(ADDR, (short) 0xC001, (short) 0, (short) 0x1000);
        await("subs");
        service.setPubs(ADDR, (short) 0xC002, (short) 0, (short) 0x1000);
        assertEquals((short) 0xC002, await("pubs")[4]);
        service.getPubs(ADDR, (short) 0, (short) 0x1000);
        assertEquals((short) 0xC002, await("pubs")[4]);
        service.setRelay(ADDR, (byte) 0, (byte) 0);
        assertEquals(0x8028, ((Integer) await("data")[2]) & 0xffff);
        assertEquals(0, light.node.relay);
        service.setProxy(ADDR, (byte) 1);
        assertEquals(0x8014, ((Integer) await("data")[2]) & 0xffff);
        service.resetNode(ADDR);
        assertEquals(ADDR, await("reset")[1]);
        // Deleting by the node's second element address, 3, removes the whole node.
        assertEquals(Util.PL_OK, service.delMeshNode((short) (ADDR + 1)));
        assertEquals(0, net.nodes.size());
    }

    @Test
    public void configuresAJoinedNode() {
        join();
        service.configNode(ADDR);
        Object[] configured = await("configured");
        assertEquals(0, configured[1]);
        assertEquals("1465_1_2", ((MeshNetInfo.MeshNodeInfo) configured[2]).version);
        assertTrue(net.nodes.get(0).element_list.get(1).models.contains("00001002"));
    }

    @Test
    public void ivIndexUpdate() {
        // Starting at IV index 0 makes the update to 1 visible in the next message the light
        // receives.
        join(0);
        service.update_iv_index();
        service.getOnoff(ADDR, 0);
        await("onoff");
        assertEquals(1, last().ivIndex);
    }

    @Test
    public void anotherNetworksPduIsDropped() {
        join();
        // A node with the same address and keys but another network key.
        LightNode other = new LightNode(Util.hexStringToBytes(ScanTest.UUID), 1);
        other.join(Util.hexStringToBytes("00112233445566778899aabbccddeeff"), Util.hexStringToBytes(APPKEY), 0x12345678, ADDR,
                Util.hexStringToBytes(DEVKEY));
        // The foreign PDU goes first; the awaited data must come from the second PDU, and no onoff
        // callback may appear.
        light.notifyProxy(other.publish(0x8204, new byte[] {1}, 1));
        light.notifyProxy(light.node.publish(0x8233, new byte[] {7}, 1));
        Object[] data = await("data");
        assertEquals(0x8233, ((Integer) data[2]) & 0xffff);
        assertFalse(names().contains("onoff"));
    }
}
