/*
 * Reconnects the provisioner to its current target device; posted after a target disconnect while
 * auto-reconnect is on.
 */
package com.ralrirex.sigmesh.lib;

final class ReconnectTask implements Runnable {
    private ProvisionGattCallback callback;

    ReconnectTask(ProvisionGattCallback callback) {
        this.callback = callback;
    }

    public final void run() {
        callback.provisioner.connect(callback.provisioner.targetDevice);
    }
}
