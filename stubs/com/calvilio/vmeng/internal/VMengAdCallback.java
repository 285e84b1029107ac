package com.calvilio.vmeng.internal;

/**
 * Stand-in for the ad SDK's callback (no registry serves the SDK).
 */
public abstract class VMengAdCallback {

    /**
     * @param status 1 when the ad shows, 2 when it is over
     */
    public abstract void onStatus(int status);

    public abstract void onError(int errorCode, String msg);
}
