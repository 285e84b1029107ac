package com.wxw.android.vsp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the virtual-space SDK, a host program that no registry serves. Its service is up at
 * once; an install records the APK's package in this process; a started app is only logged and
 * kept in {@link #startedPackage}, since no plugin can run here.
 */
public class VspSDK {

    private static final Set<String> installed = new HashSet<>();

    private static VspInitedCallBack callBack;

    /** The package that startApp was last asked to run. */
    public static volatile String startedPackage;

    public static void setVspServiceInitedCallBack(VspInitedCallBack initedCallBack) {
        callBack = initedCallBack;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.vspInited();
                }
            }
        });
    }

    public static void unregisterCallBack() {
        callBack = null;
    }

    /**
     * @return false when the file does not parse as a package
     */
    public static boolean installPlugin(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return false;
        }
        synchronized (installed) {
            installed.add(info.packageName);
        }
        Log.d("VspSDK", "installed " + info.packageName);
        return true;
    }

    public static boolean isPluginInstalled(String packageName) {
        synchronized (installed) {
            return installed.contains(packageName);
        }
    }

    public static void startApp(Context context, String packageName) {
        Log.d("VspSDK", "starting " + packageName);
        startedPackage = packageName;
    }
}
