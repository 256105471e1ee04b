/*
 * Abstract listener whose methods all have empty bodies, so a subclass overrides only the
 * provisioning notifications it needs.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothDevice;

public abstract class PlSigMeshProvisionCallback {

    public  void onDeviceFoundUnprovisioned(BluetoothDevice device, int rssi, String uuid) {
    }

    public  void onProvisionComplete(int result, MeshNetInfo.MeshNodeInfo provision_node, MeshNetInfo mesh_net) {
    }

    public  void onAdvProvisionComplete(MeshNetInfo mesh_net) {
    }

}
