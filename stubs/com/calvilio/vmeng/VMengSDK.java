package com.calvilio.vmeng;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvilio.vmeng.internal.VMengAdCallback;

/**
 * Stand-in for the ad SDK, which no registry serves. It shows no ad: a splash ad reports that it
 * shows, then that it is over after its display time, on the main thread.
 */
public class VMengSDK {

    /** How long the splash ad is shown. */
    private static final long SPLASH_DURATION_MS = 3000;

    public static void startLSAd(Context context, String adId) {
        Log.d("VMengSDK", "lock-screen ad requested: " + adId);
    }

    public static void splashAd(Activity activity, boolean fullScreen, final VMengAdCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStatus(1);
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onStatus(2);
            }
        }, SPLASH_DURATION_MS);
    }
}
