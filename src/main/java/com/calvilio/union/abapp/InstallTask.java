/*
 * Installs the plugin copy in the cache directory through VspSDK and reports the outcome as one of
 * two broadcasts, so it can run on its own thread while a receiver elsewhere reacts.
 */
package com.calvilio.union.abapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wxw.android.vsp.VspSDK;

import java.io.File;

/**
 * 安装插件，结果通过广播通知 MainActivity 的 InstallReceiver
 */
public class InstallTask implements Runnable {

    private final Context context;

    public InstallTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // preparePlugin copied the plugin here.
        File file = new File(context.getCacheDir(), "plugin.apk");

        // The boolean alone picks the broadcast; a copy that does not parse as a package reports
        // installFailed, as installTaskReportsFailureForACopyThatDoesNotParse checks.
        boolean success = VspSDK.installPlugin(context, file.getAbsolutePath());
        Log.d("InstallTask", "插件安装结果：" + success);

        if (success) {
            context.sendBroadcast(new Intent("com.calvilio.union.abapp.plugin.installSuccess"));
        } else {
            context.sendBroadcast(new Intent("com.calvilio.union.abapp.plugin.installFailed"));
        }
    }
}
