/*
 * Abstract listener for proxy-side mesh activity whose methods all have empty bodies, so a
 * subclass overrides only what it needs and the rest do nothing. Node and element addresses arrive
 * as shorts, so values above 0x7FFF read negative unless masked with 0xFFFF.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public abstract class PlSigMeshProxyCallback {

    /**
     * Unlike the other methods, the address here is a String rather than a short node address.
     */
    public void onMeshStatus(int status, String addr) {
    }

    public void onDeviceFoundProxy(BluetoothDevice device, int rssi, int dev_list_size) {
    }

    /**
     * Carries the opcode as an int and the payload with its length.
     */
    public void onDataReceived(short src_addr, int op, byte[] data, int length ) {
    }

    public void onVersionGet(short node_addr, String version) {
    }

    /**
     * Passes the configured node record and the whole network object, matching onProvisionComplete
     * in the provisioning callback.
     */
    public void onConfigComplete(int status, MeshNetInfo.MeshNodeInfo config_node, MeshNetInfo mesh_net) {
    }

    public void onOnOffChanged(short node_addr, boolean turn_on) {
    }

    public void onLevelChanged(short node_addr, short new_level) {
    }

    public void onPowerLevelChanged(short node_addr, short new_level) {
    }

    public void onSubsChanged(short node_addr, int status, short ele_addr,short subs_addr, short vendor, short model) {
    }

    public void onPubsChanged(short node_addr, int status, short ele_addr,short pubs_addr, short vendor, short model) {
    }

    /**
     * Scene numbers come as boxed Short values in a list, alongside the current scene.
     */
    public void onSceneStoreChanged(short node_addr, int status, short current_scene, List<Short> scene_list) {
    }

    public  void onSceneChanged(short node_addr, int status, short current_scene) {
    }

    public void onVendorBtFuncStatus(short node_addr, int status, byte[] bt_mac_byte) {
    }

    public void onTestCounterGet(short node_addr, int counter) {
    }

    public void onNodeResetStatus(short node_addr) {
    }

    /**
     * The opcode is a String here, while onDataReceived carries it as an int.
     */
    public void onReliablePacketTimeout(String op, short dst) {
    }

    public void onJiechangConfigStatus(short node_addr, byte[]msg, int msg_len) {
    }

    public void  onVendorUartData(short node_addr, byte[]msg) {
    }

    public void  onCTLStatus(short node_addr, int light, int temp)
    {
    }

    public void  onHSLStatus(short node_addr, int light, int hue, int sat)
    {
    }


}
