package com.wxw.android.vsp;

/**
 * Stand-in for the virtual-space SDK's init callback (no registry serves the SDK).
 */
public interface VspInitedCallBack {

    void vspInited();

    void vspInitFailed();
}
