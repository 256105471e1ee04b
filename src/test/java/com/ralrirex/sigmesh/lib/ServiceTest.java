/*
 * Checks the service itself. init keeps the admin id stored in preferences and fails without
 * Bluetooth. Networks survive a new service, bad indexes give empty results, and the file log is
 * written only at a level above none. Each test works on the service that freshProcess started.
 */
package com.ralrirex.sigmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Start, networks kept, file log. */
public class ServiceTest extends MeshTestBase {

    @Test
    public void initKeepsAdminIdAndNeedsBluetooth() {
        String admin = service.getSharedPreferences("pl_sig_mesh", Context.MODE_PRIVATE)
                .getString("pl_sig_mesh_phone_uuid", "");
        // The admin id is 14 characters long, and a later init keeps the same one.
        assertEquals(14, admin.length());
        assertEquals(admin, service.current_admin);
        assertTrue(startService().init(service, false, 3));
        assertEquals(admin, service.current_admin);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, init returns false.
        assertFalse(startService().init(service, false, 3));
    }

    @Test
    public void networksSurviveANewService() {
        MeshNetInfo net = newNet(NETKEY);
        service.addMeshNet(net);
        // Exporting network 0 as JSON and importing it adds a copy, hence two networks.
        service.addJsonStrMeshNet(service.getJsonStrMeshNet(0));
        assertEquals(2, service.getMeshList().size());
        MeshNetInfo chosen = service.chooseMeshNet(1);
        assertEquals(Util.PL_OK, service.deleteMeshNet(0));
        chosen.seq = 500;
        // Saved with seq 500, and a new service reads it back from the same preferences.
        service.saveMeshNet();

        PlSigMeshService again = startService();
        assertEquals(1, again.getMeshList().size());
        MeshNetInfo read = again.getMeshNet(0);
        assertEquals(NETKEY, read.netkey);
        // The reloaded seq is 10 above the 500 saved.
        assertEquals(510, read.seq);
        assertEquals(1, read.admin_nodes.get(0).addr);

        Util.DEBUG_LOG_TO_CONSOLE = true;
        again.init(again, true, Util.DBG_LEVEL_NONE);
        again.chooseMeshNet(0);
        again.getJsonStrMeshNet(0);
        Util.DEBUG_LOG_TO_CONSOLE = false;
        // With console logging on, no log line may contain the network key.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(NETKEY));
    }

    @Test
    public void badNetworkIndexes() {
        service.addMeshNet(newNet(NETKEY));
        // Index 1 is past the only network: each accessor gives its empty result, and the list
        // stays at one.
        assertEquals(Util.PL_INPUT_PARA, service.deleteMeshNet(1));
        assertNull(service.getMeshNet(1));
        assertNull(service.chooseMeshNet(1));
        assertEquals("", service.getJsonStrMeshNet(1));
        assertEquals(1, service.getMeshList().size());
    }

    @Test
    public void fileLogFollowsItsLevel() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ralrirex/log");
        PlSigMeshService.set_filelog_level(Util.DBG_LEVEL_NONE);
        service.scanDevice(true, Util.SCAN_TYPE_PROXY);
        // At level none, even a scan creates no log directory.
        assertFalse(dir.exists());

        PlSigMeshService.set_filelog_level(Util.DBG_LEVEL_ERR);
        service.init(service, false, Util.DBG_LEVEL_ERR);
        PlSigMeshService.set_filelog_level(Util.DBG_LEVEL_NONE);
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        // A single file is written at level ERR, named pl_ plus 14 digits.
        assertTrue(logs[0].getName().matches("pl_\\d{14}\\.log"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("v0.0.10"));
    }
}
