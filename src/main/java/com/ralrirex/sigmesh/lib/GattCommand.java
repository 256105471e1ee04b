/*
 * Base GATT command whose provisioning and proxy write hooks do nothing until a subclass overrides
 * them.
 */
package com.ralrirex.sigmesh.lib;

import android.bluetooth.BluetoothGatt;

abstract class GattCommand {
    public void executeProvision(BluetoothGatt gatt) {
    }

    public void executeProxy(BluetoothGatt gatt) {
    }
}
