/*
 * Writes one stored payload to a GATT characteristic without waiting for a response, through
 * either the provisioning or the proxy entry point inherited from GattCommand. Both paths log the
 * payload as spaced hex and return quietly when the connection object or the service is missing.
 * They optionally sleep for the stored delay on the calling thread, then start a
 * write-without-response.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

class GattWriteCommand extends GattCommand {
    private static final String TAG = GattWriteCommand.class.getSimpleName();
    private byte[] data;
    private BluetoothDevice device;
    /**
     * Milliseconds, because it reaches Thread.sleep through Util.sleep; zero or a negative value
     * means no pause.
     */
    private int delay = 0;
    private UUID characteristicUuid;
    private UUID serviceUuid;

    /**
     * Stores the given array reference itself, and its content is only read when a write runs, so
     * changes the caller makes to the array before then show up in the written value.
     */
    public GattWriteCommand(byte[] data, BluetoothDevice device, int delay, UUID serviceUuid, UUID characteristicUuid) {
        this.data = data;
        this.device = device;
        this.delay = delay;
        this.characteristicUuid = characteristicUuid;
        this.serviceUuid = serviceUuid;
    }

    @Override
    public final void executeProvision(BluetoothGatt gatt) {
        Util.pl_log(TAG, delay + "executeProvisionCommand " + Util.byte2HexStr_haspace(data));

        if (gatt == null) {
            Util.pl_log(TAG, "lost connection");
            return;
        }

        BluetoothGattService provService = gatt.getService(serviceUuid);
        if (provService == null) {
            Util.pl_log(TAG, "service not found!");
            return;
        }

        BluetoothGattCharacteristic provInChar = provService.getCharacteristic(characteristicUuid);
        // The value is set before the pause here, while executeProxy pauses before looking up the
        // characteristic; on both paths the write request is issued only after the delay.
        provInChar.setValue(data);
        if (delay > 0) {
            Util.sleep(delay);

        }

        // Write-without-response: writeCharacteristic only hands the request to the stack, and
        // this method neither waits for completion nor uses the returned boolean.
        provInChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(provInChar);
    }

    @Override
    public final void executeProxy(BluetoothGatt gatt) {
        Util.pl_log(TAG, delay + "executeProxyCommand " + Util.byte2HexStr_haspace(data));

        if (gatt == null) {
            Util.pl_log(TAG, "lost connection");
            return;
        }

        BluetoothGattService proxyService = gatt.getService(serviceUuid);
        if (proxyService == null) {
            Util.pl_log(TAG, "service not found!");
            return;
        }

        // The pause blocks whatever thread calls executeProxy for the whole delay.
        if (delay > 0) {
            Util.sleep(delay);
        }

        BluetoothGattCharacteristic proxyInChar = proxyService.getCharacteristic(characteristicUuid);
        proxyInChar.setValue(data);
        proxyInChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(proxyInChar);
    }
}
