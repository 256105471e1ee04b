/*
 * Runs the whole app-side sequence once against a single StubLight and prints every callback on
 * the way. It provisions the light and configures it on the provisioning link, then leaves that
 * link. It then finds the light again as a proxy, joins through it and switches it on. Each await
 * consumes callbacks in order, so the steps must run in the order shown.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothDevice;

import com.ralrirex.sigmesh.stub.LightNode;
import com.ralrirex.sigmesh.stub.StubLight;

import org.junit.Test;

/**
 * The start (README): the library as an app drives it, with a stand-in light in range: scan,
 * provision the light found, configure it, find it as a proxy, join, switch it on.
 */
public class MeshStart extends MeshTestBase {

    @Override
    synchronized void record(Object... e) {
        // Devices are printed by address, and networks and nodes by a short label; the raw
        // arguments still go to super.record for await.
        StringBuilder line = new StringBuilder("callback " + e[0]);
        for (int i = 1; i < e.length; i++) {
            Object o = e[i];
            if (o instanceof BluetoothDevice) o = ((BluetoothDevice) o).getAddress();
            if (o instanceof MeshNetInfo) o = "net " + ((MeshNetInfo) o).name;
            if (o instanceof MeshNetInfo.MeshNodeInfo) o = "node " + ((MeshNetInfo.MeshNodeInfo) o).primary_addr
                    + " " + ((MeshNetInfo.MeshNodeInfo) o).version;
            line.append(' ').append(o);
        }
        System.out.println(line);
        super.record(e);
    }

    @Test
    public void start() {
        chooseNet();
        StubLight light = new StubLight("C0:FF:EE:00:00:01", new LightNode(Util.hexStringToBytes(ScanTest.UUID), 2));
        light.proxyBeforeProvisioning = true;
        service.scanDevice(true, Util.SCAN_TYPE_PROVISION);
        light.advertise();
        // Index 1 of the found callback is the BluetoothDevice the light advertised from.
        service.startProvision((BluetoothDevice) await("found")[1], (byte) 2);
        await("configured");
        await("meshStatus");
        service.proxyExit();
        await("meshStatus");

        service.scanDevice(true, Util.SCAN_TYPE_PROXY);
        light.advertise();
        await("proxy");
        service.proxyJoin();
        await("meshStatus");
        // Address 2 is the light's primary address, the first one the network hands out after the
        // admin's 1.
        service.setOnoff((short) 2, Util.PL_SIG_ONOFF_SET_ON, (byte) 0, (byte) 0, 0, true);
        await("onoff");
        System.out.println("light on: " + light.node.onOff);
    }
}
