package com.calvilio.union.abapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.Bow3.TheClaw.R;
import com.calvilio.vmeng.VMengSDK;
import com.calvilio.vmeng.internal.VMengAdCallback;
import com.umeng.analytics.MobclickAgent;
import com.wxw.android.vsp.VspInitedCallBack;
import com.wxw.android.vsp.VspSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Launcher screen. It keeps a bottom overlay (icon, name, progress) over the splash ad, copies and
 * installs the bundled plugin through VspSDK, and starts it once every condition in
 * tryLaunchPlugin holds.
 */
public class MainActivity extends Activity implements VspInitedCallBack {

    private FrameLayout overlayView;
    private SlideProgressBar progressBar;
    private TextView progressText;

    private String pluginPackageName;
    private boolean pluginInstalled;

    /**
     * Set by the ad callback and read in tryLaunchPlugin. Volatile so a write from any thread is
     * seen by the next read.
     */
    private volatile boolean adFinished;

    private InstallReceiver installReceiver;

    private Handler handler;

    //设计稿尺寸
    private final int designWidth = 720;
    private final int designHeight = 1280;

    //两种布局方案
    public final int STYLE_NARROW = 0x1;
    public final int STYLE_WIDE = 0x2;

    private int layoutStyle = STYLE_WIDE;//当前布局方案

    //当前屏幕宽高
    private int screenWidth = 1;
    private int screenHeight = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this,"abapp_start");

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);

        if (metric != null) {
            screenWidth = metric.widthPixels;
            screenHeight = metric.heightPixels;
            // The design ratio is 1280/720 ≈ 1.78. A 1080x1920 screen (1.78) gets the narrow
            // style; a 1080x2160 screen (2.0) gets the wide style.
            float ratio = screenHeight * 1.0f / screenWidth;
            if (ratio >= 1.8f) {
                //当前屏幕比例 比设计稿还要长
                layoutStyle = STYLE_WIDE;
            } else {
                layoutStyle = STYLE_NARROW;
            }
        }

        // Shows icon and name only. The handler is not needed yet, but it must exist before the ad
        // reports status 1, which calls updateOverlay(true).
        updateOverlay(false);
        handler = new ProgressHandler();

        //监听service初始化
        VspSDK.setVspServiceInitedCallBack(this);

        //安装结果广播监听
        installReceiver = new InstallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilio.union.abapp.plugin.installSuccess");
        filter.addAction("com.calvilio.union.abapp.plugin.installFailed");
        // Unregistered in onDestroy.
        registerReceiver(installReceiver, filter);

        //开始请求广告
        VMengSDK.startLSAd(getApplicationContext(), "7");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Set once the plugin has been started, so coming back to this screen closes it.
        if (exiting) {
            finish();
        }
    }

    private boolean exiting = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While exiting, every touch is consumed and none reaches the views.
        return exiting || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void vspInited() {
        //请求闪屏广告
        VMengSDK.splashAd(MainActivity.this, false, new AdCallback());

        Log.d("MainActivity", "VSP初始化完成");
        // Stops further init events, so the ad and plugin setup run once.
        VspSDK.unregisterCallBack();

        //显示图标和名称
        updateOverlay(false);
        //安装插件
        preparePlugin();
    }

    @Override
    public void vspInitFailed() {
        Log.d("MainActivity", "VSP初始化失败");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus, for example after the ad screen closes, is another chance to
            // launch.
            tryLaunchPlugin();
        }
    }

    /**
     * 更新遮罩布局
     *
     * @param initProgress true为初始化进度条，false为显示apk图标和名称
     */
    private void updateOverlay(boolean initProgress) {
        if (overlayView == null) {
            overlayView = new FrameLayout(MainActivity.this);

            overlayView.setBackgroundColor(Color.WHITE);


            // Sizes are design pixels scaled by screen width. On a 1080 px wide screen: 60/720
            // gives 90 px, and the 198 margin gives 297 px.
            int icon_width = (int) (screenWidth * (60 / (float) designWidth));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(icon_width, icon_width);
            p.gravity = Gravity.LEFT;
            p.leftMargin = (int) (screenWidth * (198 / (float) designWidth));
            p.topMargin = (int) (screenWidth * (28 / (float) designWidth));

            ImageView icon = new ImageView(MainActivity.this);
            icon.setLayoutParams(p);
            icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));

            overlayView.addView(icon);


            p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.LEFT;
            p.topMargin = (int) (screenHeight * (26 / (float) designHeight));
            p.leftMargin = (int) (screenWidth * (280 / (float) designWidth));

            TextView gameName = new TextView(MainActivity.this);
            gameName.setLayoutParams(p);
            gameName.setPadding(0, 0, 0, 0);
            gameName.setTextColor(Color.parseColor("#FF222222"));
            // Text size is in raw pixels scaled by height: 28/1280 on a 1920 px tall screen gives
            // 42 px.
            gameName.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * (28 / (float) designHeight));
            gameName.setText(getApplicationInfo().loadLabel(getPackageManager()));

            overlayView.addView(gameName);
        } else {
            // Calling this again detaches the overlay first so it can be added back below.
            ViewParent parent = overlayView.getParent();
            if (parent != null) {
                //已经添加到界面上了
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(overlayView);
            }
        }


        // The overlay band is 160/1280 of the height, 240 px on a 1920 px tall screen, pinned to
        // the bottom.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * (160 / (float) designHeight)));
        p.gravity = Gravity.BOTTOM;

        overlayView.setLayoutParams(p);
        addContentView(overlayView, p);

        if (initProgress) {
            if (layoutStyle == STYLE_WIDE) {
                //宽布局
                int bar_width = (int) (screenWidth * (240 / (float) designWidth));
                int bar_height = (int) (screenHeight * (8 / (float) designHeight));

                p = new FrameLayout.LayoutParams(bar_width, bar_height);
                p.topMargin = (int) (screenHeight * (74 / (float) designHeight));
                p.leftMargin = (int) (screenWidth * (282 / (float) designWidth));
                progressBar = new SlideProgressBar(MainActivity.this);
                progressBar.setLayoutParams(p);
                progressBar.setSlideRailColor(Color.parseColor("#FFDCDCDC"));
                progressBar.setThumbColor(Color.parseColor("#FF6271F7"));
                progressBar.setMax(100);
                progressBar.setProgress(0);

                overlayView.addView(progressBar);

                p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                p.bottomMargin = (int) (screenHeight * (27 / (float) designHeight));

                progressText = new TextView(MainActivity.this);
                progressText.setLayoutParams(p);
                progressText.setPadding(0, 0, 0, 0);
                progressText.setTextColor(Color.parseColor("#FF999999"));
                progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * (22 / (float) designHeight));
                progressText.setText("正在加载升级中，0%");

                overlayView.addView(progressText);


                // Clears any earlier ticks so only one progress chain runs. The first tick comes
                // after 100 ms.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(1, 100);
            } else {
                //窄布局
                Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.translate_out_bottom);
                a.setStartOffset(1000L);
                a.setDuration(500L);
                a.setFillAfter(true);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        p.gravity = Gravity.BOTTOM;


                        FrameLayout barArea = new FrameLayout(MainActivity.this);
                        barArea.setLayoutParams(p);
                        barArea.setBackgroundColor(0);

                        addContentView(barArea, p);


                        // 6/1280 of the height: 9 px on a 1920 px tall screen.
                        int bar_height = (int) (screenHeight * (6 / (float) designHeight));

                        p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bar_height);
                        p.gravity = Gravity.BOTTOM;

                        progressBar = new SlideProgressBar(MainActivity.this);
                        progressBar.setLayoutParams(p);
                        progressBar.setSlideRailColor(Color.BLACK);
                        progressBar.setThumbColor(Color.parseColor("#FF6271F7"));
                        progressBar.setRoundRect(false);
                        progressBar.setMax(100);
                        progressBar.setProgress(0);

                        barArea.addView(progressBar);


                        int label_width = (int) (screenWidth * (100 / (float) designWidth));

                        p = new FrameLayout.LayoutParams(label_width, FrameLayout.LayoutParams.WRAP_CONTENT);
                        p.gravity = Gravity.LEFT | Gravity.BOTTOM;
                        p.bottomMargin = (int) (screenHeight * (10 / (float) designHeight));

                        progressText = new TextView(MainActivity.this);
                        progressText.setLayoutParams(p);
                        progressText.setBackgroundResource(R.mipmap.progress_bg);
                        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * (22 / (float) designHeight));
                        progressText.setTextColor(Color.WHITE);
                        // Progress is still 0 here. Ticks later move this label along the bar.
                        progressText.setText(progressBar.getProgress() + "%");
                        progressText.setGravity(Gravity.CENTER);

                        barArea.addView(progressText);


                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(1, 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                overlayView.startAnimation(a);
            }
        }
    }

    private class AdCallback extends VMengAdCallback {


        @Override
        public void onStatus(int status) {
            // Status 1 starts the progress UI and 2 marks the ad as done. Other status values are
            // ignored.
            switch (status) {
                case 1:
                    //广告开始展示
                    Log.d("MainActivity", "闪屏广告开始展示");
                    updateOverlay(true);
                    break;
                case 2:
                    //广告结束展示
                    Log.d("MainActivity", "闪屏广告结束展示");

                    adFinished = true;
                    tryLaunchPlugin();
                    break;
            }
        }

        @Override
        public void onError(int errorCode, String msg) {
            //广告异常
            Log.d("MainActivity", "闪屏广告异常 " + msg);

            // A failed ad counts as finished, so the launch does not wait on it.
            adFinished = true;
            tryLaunchPlugin();
        }
    }

    /**
     * 如果条件允许  就启动插件
     */
    private void tryLaunchPlugin() {
        // Called from ad, install, focus and tick events. It returns early until the package name
        // is known, the plugin is installed and the ad is done. If a progress bar exists, it must
        // also have reached 98.
        Log.d("MainActivity", "尝试启动插件：" + pluginPackageName + " 插件是否安装：" + pluginInstalled + " 广告是否显示完成：" + adFinished);
        if (!TextUtils.isEmpty(pluginPackageName)
                && pluginInstalled
                && adFinished) {
            if (progressBar != null) {
                if (progressBar.getProgress() < 98) {
                    //进度条还未达到98%
                    return;
                }
            }
        } else {
            return;
        }

        //判断当前是否在前台
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

        boolean inForeground = false;

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo != null) {
                // contains() also matches this app's extra processes named "package:suffix".
                if (processInfo.processName.contains(getPackageName())) {
                    //进程是当前进程
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        //进程在前台
                        inForeground = true;
                        break;
                    }
                }
            }
        }

        Log.d("MainActivity", "当前是否在前台：" + inForeground);

        // Launch is deferred by message 2. A repeat call within 500 ms only restarts that delay,
        // and once exiting is set no new launch is scheduled.
        if (inForeground && !exiting) {
            if (progressBar != null) {
                progressBar.setProgress(100);
            }
            if (progressText != null) {
                if (layoutStyle == STYLE_WIDE) {
                    progressText.setText("正在加载升级中，100%");
                } else {
                    progressText.setText("100%");

                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) progressText.getLayoutParams();
                    param.leftMargin = 0;
                    param.gravity = Gravity.RIGHT | Gravity.BOTTOM;

                    progressText.setLayoutParams(param);
                }
            }

            handler.removeCallbacksAndMessages(null);
            // The 500 ms lets 100% show before the plugin starts.
            handler.sendEmptyMessageDelayed(2, 500);
        }
    }

    /**
     * 准备插件
     */
    private void preparePlugin() {
        // The copy in the cache dir is reused while it parses as a package. Otherwise it is
        // deleted and copied again from assets.
        File file = new File(getCacheDir(), "plugin.apk");

        if (file.exists()) {
            PackageInfo pInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (pInfo != null) {
                pluginPackageName = pInfo.packageName;

                if (VspSDK.isPluginInstalled(pInfo.packageName)) {
                    pluginInstalled = true;

                    tryLaunchPlugin();
                } else {
                    installPlugin();
                }

                return;
            } else {
                file.delete();
            }
        }

        InputStream is = null;
        FileOutputStream os = null;

        try {
            is = getAssets().open("plugin.apk");
            os = new FileOutputStream(file, true);

            byte[] bytes = new byte[1024];

            // Copies in 1 KB chunks until read returns -1.
            int length = is.read(bytes);
            while (length > 0) {
                os.write(bytes, 0, length);

                length = is.read(bytes);
            }
            os.flush();

            // Closed before parsing so the package manager reads the complete file. The finally
            // block closes them again.
            is.close();
            os.close();

            Log.d("MainActivity", "copy asset plugin file");

            PackageInfo pInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (pInfo != null) {
                pluginPackageName = pInfo.packageName;

                installPlugin();
            } else {
                file.delete();
                onInstallFailed();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            onInstallFailed();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 插件安装结果广播接收器
     */
    private class InstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two registered actions arrive, so anything but success is treated as
            // failure.
            if ("com.calvilio.union.abapp.plugin.installSuccess".equals(intent.getAction())) {
                pluginInstalled = true;

                tryLaunchPlugin();
            } else {
                onInstallFailed();
            }
        }
    }

    private void installPlugin() {
        Log.d("MainActivity", "开始安装游戏插件");

        // Installs off the main thread. The result comes back through InstallReceiver.
        new Thread(new InstallTask(getApplicationContext())).start();
    }

    private void onInstallFailed() {
        //安装失败
        finish();
    }

    @Override
    public void onBackPressed() {
        //屏蔽back键
    }


    /**
     * what 1 advances the progress bar, 2 starts the plugin, 3 opens InsertAdActivity and closes
     * this screen.
     */
    private class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    int progress = progressBar.getProgress();
                    // Progress climbs 0, 4, …, 80 (20 ticks), then 82, …, 98 (9 ticks), about 6 s
                    // at 200 ms per tick. At 98 the chain stops and tryLaunchPlugin takes over; it
                    // sets 100 when it launches.
                    if (progress >= 98) {
                        tryLaunchPlugin();
                        return;
                    }

                    if (progress < 80) {
                        progress += 4;
                    } else {
                        progress += 2;
                    }

                    progressBar.setProgress(progress);

                    if (progressText != null) {
                        if (layoutStyle == STYLE_WIDE) {
                            progressText.setText(String.format("正在加载升级中，%d%%", progress));
                        } else {
                            progressText.setText(progress + "%");

                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) progressText.getLayoutParams();
                            // Centers the label over the thumb. At progress 50 on a 1080 px screen
                            // with a 150 px label: 540 − 75 = 465. Past either edge it is pinned
                            // to that edge.
                            param.leftMargin = (int) ((progress * 1.0f / progressBar.getMax()) * screenWidth - progressText.getWidth() / 2);
                            if (param.leftMargin < 0) {
                                param.leftMargin = 0;
                            } else if (param.leftMargin + progressText.getWidth() > screenWidth) {
                                param.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                                param.leftMargin = 0;
                            }
                            progressText.setLayoutParams(param);
                        }
                    }

                    removeCallbacksAndMessages(null);
                    sendEmptyMessageDelayed(1, 200);
                    break;
                case 2:
                    Log.d("MainActivity", "启动游戏插件...");
                    MobclickAgent.onEvent(getApplicationContext(),"game_start");
                    VspSDK.startApp(getApplicationContext(), pluginPackageName);
                    //广播隐藏启动页
                    sendBroadcast(new Intent("_VA_protected_com.zommando.FINISH_SPLASH"));
                    // Makes onResume finish this screen and stops all touches.
                    exiting = true;
                    break;
                case 3:
                    //启动插屏广告
                    Log.d("MainActivity", "拉起插屏广告...");

                    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                        if (info != null) {
                            if (info.processName.equals(getPackageName())
                                    || info.processName.contains(getPackageName())) {
                                //进程是当前进程
                                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    //进程在前台

                                    //移除之前添加的所有View
                                    ((ViewGroup) getWindow().getDecorView()).removeAllViews();

                                    Intent intent = new Intent(getApplicationContext(), InsertAdActivity.class);
                                    // Started from the application context, which needs
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                    // Leaves only the loop. finish() below runs whether or not the
                                    // ad was started.
                                    break;
                                }
                            }
                        }
                    }

                    finish();
                    break;
            }
        }
    }
}
