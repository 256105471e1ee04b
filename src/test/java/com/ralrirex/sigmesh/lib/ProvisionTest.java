/*
 * Runs provisioning and the configuration after it on both of MeshProxyManager's paths.
 * Configuration either runs on the link used for provisioning or reconnects to the node found by
 * its node identity. provision chooses a network, scans, lets a two-element StubLight advertise,
 * provisions it and returns the provisioned callback. assertConfigured checks the configured
 * callback and the light's own keys and bindings. Failure tests set the light up so that the
 * confirmation or the bind fails.
 */
package com.ralrirex.sigmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrirex.sigmesh.stub.LightNode;
import com.ralrirex.sigmesh.stub.StubLight;

import java.util.Arrays;

import org.junit.Test;

/** Provisioning and configuration, on both of MeshProxyManager's paths. */
public class ProvisionTest extends MeshTestBase {
    MeshNetInfo net;
    StubLight light;

    /** Finds an unprovisioned light of two elements and provisions it. */
    Object[] provision(boolean proxyBeforeProvisioning) {
        net = chooseNet();
        light = new StubLight("C0:00:00:00:02:01", new LightNode(Util.hexStringToBytes(ScanTest.UUID), 2));
        light.proxyBeforeProvisioning = proxyBeforeProvisioning;
        service.scanDevice(true, Util.SCAN_TYPE_PROVISION);
        light.advertise();
        service.startProvision(light.device(), (byte) 2);
        return await("provisioned");
    }

    void assertConfigured(Object[] configured) {
        // Status 0 is success; the failing cases below report 1 or 2.
        assertEquals(0, configured[1]);
        MeshNetInfo.MeshNodeInfo node = (MeshNetInfo.MeshNodeInfo) configured[2];
        assertEquals("1465_1_2", node.version);
        assertTrue(node.configed);
        assertTrue(node.element_list.get(0).models.containsAll(Arrays.asList("00001000", "05b90000")));
        assertTrue(node.element_list.get(1).models.contains("00001002"));
        assertArrayEquals(Util.hexStringToBytes(APPKEY), light.node.appKey);
        // Element 3 is the light's second element, 2 + 1.
        assertTrue(light.node.boundModels.contains(new LightNode.ModelRef(3, 0x1002)));
    }

    @Test
    public void provisionsAndConfiguresOnTheSameLink() {
        Object[] done = provision(true);
        assertEquals(0, done[1]);
        MeshNetInfo.MeshNodeInfo node = (MeshNetInfo.MeshNodeInfo) done[2];
        assertEquals(2, node.primary_addr);
        assertEquals(2, node.element_list.size());
        assertArrayEquals(Util.hexStringToBytes(node.devkey), light.node.devKey);
        assertArrayEquals(Util.hexStringToBytes(NETKEY), light.node.netKey);
        assertEquals(2, light.node.address);
        assertEquals(net.iv_index, light.node.ivIndex);
        // 2 plus the light's two elements.
        assertEquals(4, net.node_next_addr);
        // The network is saved to preferences under meshinfo_0, already holding the new device
        // key.
        String saved = service.getSharedPreferences("pl_sig_mesh", Context.MODE_PRIVATE).getString("meshinfo_0", "");
        assertTrue(saved.contains(node.devkey));

        assertConfigured(await("configured"));
        assertEquals(0, await("meshStatus")[1]);
    }

    @Test
    public void reconnectsByNodeIdentityToConfigure() {
        assertEquals(0, provision(false)[1]);
        // The light must keep advertising its node identity while the service reconnects, so await
        // advertises it.
        assertConfigured(await("configured", light));
    }

    @Test
    public void configuresAKnownNodeFoundByItsIdentity() {
        net = chooseNet();
        light = ScanTest.lightIn("C0:00:00:00:02:04", NETKEY, 2);
        MeshNetInfo.MeshNodeInfo node = new MeshNetInfo.MeshNodeInfo();
        node.uuid = "";
        node.primary_addr = 2;
        node.devkey = MessageTest.DEVKEY;
        node.element_list.add(new MeshNetInfo.MeshNodeInfo.MeshElementInfo());
        net.nodes.add(node);
        // Called on MeshProxyManager directly, with the node record rather than an address.
        MeshProxyManager.getInstance().configNode(node);
        Object[] configured = await("configured", light);
        assertEquals(0, configured[1]);
        assertEquals("1465_1_2", ((MeshNetInfo.MeshNodeInfo) configured[2]).version);
    }

    @Test
    public void wrongConfirmationFails() {
        net = chooseNet();
        light = new StubLight("C0:00:00:00:02:02", new LightNode(Util.hexStringToBytes(ScanTest.UUID), 1));
        light.node.wrongConfirmation = true;
        service.startProvision(light.device(), (byte) 1);
        Object[] failed = await("provisioned");
        // Status 1 and no node, and nothing is added to the network.
        assertEquals(1, failed[1]);
        assertNull(failed[2]);
        assertEquals(0, net.nodes.size());
    }

    @Test
    public void failedBindFailsTheConfiguration() {
        net = chooseNet();
        light = new StubLight("C0:00:00:00:02:03", new LightNode(Util.hexStringToBytes(ScanTest.UUID), 1));
        light.proxyBeforeProvisioning = true;
        // The bind answers status 2, which the configured callback passes on with no node.
        light.node.bindStatus = 2;
        service.startProvision(light.device(), (byte) 1);
        assertEquals(0, await("provisioned")[1]);
        Object[] configured = await("configured");
        assertEquals(2, configured[1]);
        assertNull(configured[2]);
    }

    @Test
    public void nodeIdentityOfAnotherNodeIsRefused() {
        chooseNet();
        LightNode node = new LightNode(Util.hexStringToBytes(ScanTest.UUID), 1);
        node.join(Util.hexStringToBytes(NETKEY), Util.hexStringToBytes(APPKEY), 0, 5, Util.hexStringToBytes(MessageTest.DEVKEY));
        // Bytes 1 to 16 of the identity service data, 16 bytes, the part checked against an
        // address.
        byte[] identity = Arrays.copyOfRange(node.nodeIdentityServiceData(), 1, 17);
        assertEquals(0, PlSigMeshNativeHelper.getInstance().CheckNodeIdentity((short) 5, identity));
        // The identity checks out only for the address it was made for, 5, and not for 6.
        assertNotEquals(0, PlSigMeshNativeHelper.getInstance().CheckNodeIdentity((short) 6, identity));
    }
}
