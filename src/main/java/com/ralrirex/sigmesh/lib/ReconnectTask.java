package com.ralrirex.sigmesh.lib;

final class ReconnectTask implements Runnable {
    private ProvisionGattCallback outer;

    ReconnectTask(ProvisionGattCallback outer) {
        this.outer = outer;
    }

    /**
     * Reads targetDevice when it runs, not when it is scheduled.
     */
    public final void run() {
        outer.provisioner.connect(outer.provisioner.targetDevice);
    }
}
