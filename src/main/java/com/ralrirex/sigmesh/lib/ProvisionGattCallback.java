/*
 * Turns GATT events for the provisioner into the next provisioning step, working directly on the
 * provisioner's package fields. On connection it requests an MTU. The MTU reply starts service
 * discovery and passes the payload size to the native helper. Discovery locates the provisioning
 * service and enables notifications on its data-out characteristic, and that descriptor write's
 * reply starts native provisioning. Notifications go to the native ProvisionHandle, write
 * completions free the provisioner's write queue, and a disconnect clears the link state, may
 * schedule a reconnect and reports a finished provisioning to the service.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

final class ProvisionGattCallback extends BluetoothGattCallback {
    final BleProvisioner provisioner;

    ProvisionGattCallback(BleProvisioner provisioner) { this.provisioner = provisioner; }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Util.pl_log(BleProvisioner.TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState + ", " +
                gatt.getDevice().getAddress());
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Uses the provisioner's current gatt, not the callback's argument.
            provisioner.gatt.requestMtu(Util.MTU_SIZE_GATT);

            provisioner.connected = true;

            PlLog.w("provision connected");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            PlLog.w("provision disconnected " + provisioner.provisioned);

            // A disconnect from any device other than the current link, such as one replaced by
            // connect, only closes that handle so it cannot wipe the current state.
            if (!gatt.getDevice().getAddress().equals(provisioner.gatt.getDevice().getAddress())) {
                gatt.close();
                return;
            }

            provisioner.connected = false;
            // The device cache is refreshed before close so the next connection rediscovers
            // services.
            provisioner.meshService.refreshDeviceCache(provisioner.gatt);
            gatt.close();
            provisioner.gatt = null;
            provisioner.provisionService = null;
            provisioner.provisionDataInChar = null;
            provisioner.provisionDataOutChar = null;
            provisioner.controlService = null;
            provisioner.controlDataInChar = null;
            provisioner.controlDataOutChar = null;

            if (provisioner.autoReconnect) {
                // Reconnects only when the dropped link was the target, using ReconnectTask after
                // 200 ms.
                if (gatt.getDevice().getAddress().equals(provisioner.targetDevice.getAddress())) {
                    PlLog.w("provision disconnected, retry connect");
                    BleProvisioner.mHandler.postDelayed(new ReconnectTask(this), 200);
                }
            }

            if (provisioner.provisioned) {
                // Cleared first so the service is told only once per provisioning.
                provisioner.provisioned = false;
                provisioner.meshService. process_event(Util.PL_EVT_PROVISON_TO_SERVICE_PROVISION_OK, 0,null);
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Util.pl_log(BleProvisioner.TAG, "onServicesDiscovered: status = " + status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Discovery failure leaves autoReconnect as it is, so the disconnect may be followed
            // by a retry.
            provisioner.gatt.disconnect();
            return;
        }

        provisioner.provisionService = gatt.getService(Util.UUID_SERVICE_MESH_PROVISIONING);
        if (provisioner.provisionService == null) {
            Util.pl_log(BleProvisioner.TAG, "onServicesDiscovered: SIG Mesh Service (" + Util.UUID_SERVICE_MESH_PROVISIONING + ") not found");
            PlLog.e("service provision data in not found");

            // With the service absent a retry cannot help, so reconnect is turned off before
            // disconnecting; the two characteristic checks below do the same.
            provisioner.autoReconnect = false;
            provisioner.gatt.disconnect();
            return;
        }

        provisioner.provisionDataInChar = provisioner.provisionService.getCharacteristic(Util.UUID_CHAR_PROVISION_DATA_IN);
        if (provisioner.provisionDataInChar == null) {
            Util.pl_log(BleProvisioner.TAG, "onServicesDiscovered: SIG MESH Characteristic (" + Util.UUID_CHAR_PROVISION_DATA_IN + ") not found");
            PlLog.e("Characteristic provision data in not found");

            provisioner.autoReconnect = false;
            provisioner.gatt.disconnect();
            return;
        }

        provisioner.provisionDataOutChar = provisioner.provisionService.getCharacteristic(Util.UUID_CHAR_PROVISION_DATA_OUT);
        if (provisioner.provisionDataOutChar == null) {
            Util.pl_log(BleProvisioner.TAG, "onServicesDiscovered: SIG MESH Characteristic notify (" + Util.UUID_CHAR_PROVISION_DATA_OUT + ") not found");
            PlLog.e("Characteristic provision data out not found");

            provisioner.autoReconnect = false;
            provisioner.gatt.disconnect();
            return;
        }

        // The local flag and the client configuration descriptor write are both needed for the
        // device to send notifications.
        gatt.setCharacteristicNotification(provisioner.provisionDataOutChar, true);

        BluetoothGattDescriptor gattDescriptor;
        gattDescriptor = provisioner.provisionDataOutChar.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Waits 100 ms on the callback thread before the descriptor write.
        Util.sleep(100);

        // The result is only logged; the next step is driven by onDescriptorWrite.
        boolean result = gatt.writeDescriptor(gattDescriptor);
        if (result) {
            Util.pl_log(BleProvisioner.TAG, "write true");
        } else {
            Util.pl_log(BleProvisioner.TAG, "write false");
        }

        // The single-control service is optional; if it is absent only a log line records it.
        provisioner.controlService = gatt.getService(Util.UUID_SERVICE_SINGLE_CONTROL);
        if (provisioner.controlService != null) {
            provisioner.controlDataInChar = provisioner.controlService.getCharacteristic(Util.UUID_CHAR_SINGLE_CONTROL_DATA_IN);
            if (provisioner.controlDataInChar != null) {
                provisioner.controlDataOutChar = provisioner.controlService.getCharacteristic(Util.UUID_CHAR_SINGLE_CONTROL_DATA_OUT);

                Util.pl_log(BleProvisioner.TAG, "find single control data ok");

                return;
            } else {
                Util.pl_log(BleProvisioner.TAG, "find single control data in fail");
            }
        } else {
            Util.pl_log(BleProvisioner.TAG, "find single control service fail");
        }

    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();

        // UUIDs are compared in string form.
        if (uuid.toString().equals(Util.UUID_CHAR_PROVISION_DATA_OUT.toString()))
        {
            Util.pl_log(BleProvisioner.TAG, "recv provision" + Util.byte2HexStr(characteristic.getValue()));
            PlLog.w("recv provision" + Util.byte2HexStr(characteristic.getValue()));

            // The full notified value and its length go to the native provisioning handler.
            PlSigMeshNativeHelper.getInstance().ProvisionHandle(characteristic.getValue(), characteristic.getValue().length);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        Util.pl_log(BleProvisioner.TAG, "onCharacteristicWrite(), uuid = " + uuid + ", status = " + status);
        // Frees the write slot whatever the status.
        provisioner.completeCommand();
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Util.pl_log(BleProvisioner.TAG, "onMtuChanged " + mtu);

        // Discovery starts after the MTU exchange whatever its status.
        provisioner.gatt.discoverServices();

        if (mtu > 20) {
            // Subtracts the 3-byte ATT header; e.g. MTU 69 gives a 66-byte payload.
            PlSigMeshNativeHelper.getInstance().SetMtu((short)(mtu-3));
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Util.pl_log(BleProvisioner.TAG, "onDescriptorWrite " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            PlLog.w("ProvisionStart");
            // Starts native provisioning with the network key, key index 0, IV index and the
            // primary address chosen in connect.
            PlSigMeshNativeHelper.getInstance().ProvisionStart(Util.hexStringToBytes(provisioner.netInfo.netkey), (short)0, Util.PROVISOIN_FLAG_NONE, provisioner.netInfo.iv_index,
                    provisioner.nodeInfo.primary_addr);
        } else {
            // autoReconnect stays set, so this disconnect leads to a reconnect.
            provisioner.disconnect();
        }
    }
}
