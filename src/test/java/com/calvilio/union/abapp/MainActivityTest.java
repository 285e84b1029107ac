/*
 * Drives MainActivity under Robolectric from the manifest's launch intent. It checks the launch
 * flow through what it leaves behind: views in the content frame, the plugin copy in the cache
 * directory, broadcasts sent, and the package VspSDK last started. The install runs on its own
 * thread, so tests poll for its broadcast before idling the main looper. All other timing comes
 * from advancing the paused main looper by fixed amounts.
 */
package com.calvilio.union.abapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilio.vmeng.internal.VMengAdCallback;
import com.wxw.android.vsp.VspSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives MainActivity as the manifest launches it, with the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // 1080x1920: narrow layout
public class MainActivityTest {

    /**
     * Package name the bundled plugin APK must parse to, both as the cache copy and in VspSDK's
     * install record.
     */
    private static final String PLUGIN = "com.ab.Bow3.TheClaw.plugin";
    /**
     * Selects the taller layout with the big bar and percentage label, used by
     * wideBarClimbsTo98AndWaitsWhileInBackground.
     */
    private static final String WIDE = "w360dp-h720dp-xxhdpi"; // 1080x2160

    private Application app;
    /**
     * Kept so tests can drive later lifecycle steps such as pause, resume, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startedPackage is static, so it is cleared here to keep one test's plugin start from
        // passing the next test's checks.
        VspSDK.startedPackage = null;
    }

    private MainActivity launch() {
        // Resolving the launcher intent from the manifest makes the test fail if MainActivity
        // stops being the launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible, so the first layout
        // is in place when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Waits for InstallTask's broadcast from its own thread, then delivers it. */
    private void awaitInstall() throws InterruptedException {
        // Polls for up to 10 s of real time because the install thread does not follow the
        // looper's clock; the prefix matches installSuccess and installFailed alike.
        long end = System.currentTimeMillis() + 10000;
        while (!sent("com.calvilio.union.abapp.plugin.install") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Idling afterwards lets the receiver on the main looper handle the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean sent(String actionPrefix) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Checks every broadcast sent since the test began, so a match can come from any
            // earlier point in the test.
            if (intent.getAction().startsWith(actionPrefix)) {
                return true;
            }
        }
        return false;
    }

    private void run(long millis) {
        // Moves the paused main looper's clock forward by millis and runs each delayed post that
        // falls due, in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Depth-first search that includes root itself; matches come in tree order, so get(0) is the
     * first in that order.
     */
    private <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private void setForeground(boolean foreground) {
        // Replaces the process list with one entry for this package, at foreground or cached
        // importance, for code that reads the importance of running processes.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    @Test
    public void launchPinsWhiteBandWithIconAndNameToTheBottom() {
        MainActivity activity = launch();

        ViewGroup content = content(activity);
        // The bottom band is the only child the content frame gets at launch.
        assertEquals(1, content.getChildCount());
        FrameLayout band = (FrameLayout) content.getChildAt(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) band.getLayoutParams();
        assertEquals(Gravity.BOTTOM, p.gravity);
        // 240 px is 80 dp at the 3x density of xxhdpi.
        assertEquals(240, p.height);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) band.getBackground()).getColor());
        assertNotNull(((ImageView) band.getChildAt(0)).getDrawable());
        assertEquals("TheClaw", ((TextView) band.getChildAt(1)).getText().toString());
    }

    @Test
    public void pluginIsCopiedInstalledAndStartedAfterAdAndFullBar() throws Exception {
        MainActivity activity = launch();
        File copy = new File(activity.getCacheDir(), "plugin.apk");
        // The copy has to parse as the plugin package, which shows it was written in full before
        // the install.
        assertEquals(PLUGIN, app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0).packageName);
        awaitInstall();
        assertTrue(VspSDK.isPluginInstalled(PLUGIN));

        // 7400 ms in, the start is still held back; the next 1500 ms crosses the point where the
        // bar is full and the plugin starts.
        run(7400);
        assertNull("waits for the bar", VspSDK.startedPackage);

        run(1500);
        SlideProgressBar bar = find(content(activity), SlideProgressBar.class).get(0);
        assertEquals(PLUGIN, VspSDK.startedPackage);
        assertEquals(100, bar.getProgress());
        // The FINISH_SPLASH broadcast is expected to have been sent by the time the plugin has
        // started.
        assertTrue(sent("_VA_protected_com.zommando.FINISH_SPLASH"));
        long now = SystemClock.uptimeMillis();
        // A touch is still consumed by the activity after the plugin has started.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // Coming back to the screen after the plugin has started has to finish it.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedCopyThatDoesNotParseIsReplaced() throws Exception {
        File copy = new File(app.getCacheDir(), "plugin.apk");
        // A leftover cache file that is not an APK must not be installed as it is.
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("not an apk".getBytes());
        }
        launch();
        assertEquals(PLUGIN, app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0).packageName);
    }

    @Test
    public void copyThatCannotBeWrittenClosesTheScreen() throws Exception {
        // A directory in the copy's place makes writing it fail, as a full disk would.
        File copy = new File(app.getCacheDir(), "plugin.apk");
        // mkdirs turns plugin.apk into a non-empty directory, so opening it as a file for writing
        // fails.
        assertTrue(new File(copy, "in-the-way").mkdirs());
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        // InstallTask broadcasts on both outcomes, so no broadcast with this prefix means it did
        // not run.
        assertFalse(sent("com.calvilio.union.abapp.plugin.install"));
    }

    @Test
    public void installTaskReportsFailureForACopyThatDoesNotParse() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "plugin.apk"))) {
            out.write("not an apk".getBytes());
        }
        // run() is called directly on the test thread, so its broadcast is recorded before the
        // asserts without any waiting.
        new InstallTask(app).run();
        assertTrue(sent("com.calvilio.union.abapp.plugin.installFailed"));
        assertFalse(sent("com.calvilio.union.abapp.plugin.installSuccess"));
    }

    @Test
    @Config(qualifiers = WIDE)
    public void wideBarClimbsTo98AndWaitsWhileInBackground() throws Exception {
        MainActivity activity = launch();
        List<TextView> texts = find(content(activity), TextView.class);
        TextView text = texts.get(texts.size() - 1);
        // The label reads 0% before any looper time has passed.
        assertEquals("正在加载升级中，0%", text.getText().toString());
        SlideProgressBar bar = find(content(activity), SlideProgressBar.class).get(0);
        awaitInstall();
        // With the process cached, progress still advances, but the plugin start has to wait.
        setForeground(false);

        run(1000);
        assertEquals("正在加载升级中，" + bar.getProgress() + "%", text.getText().toString());
        // After 1 s the bar is partway and the label follows its value.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 98);

        run(9000);
        // The bar stops at 98 and stays there while the app is in the background, and no plugin is
        // started.
        assertEquals(98, bar.getProgress());
        assertNull(VspSDK.startedPackage);

        setForeground(true);
        // Both the foreground process state and window focus are set; the next 500 ms lets the bar
        // reach 100 and the plugin start.
        activity.onWindowFocusChanged(true);
        run(500);
        assertEquals(PLUGIN, VspSDK.startedPackage);
        assertEquals("正在加载升级中，100%", text.getText().toString());
    }

    @Test
    public void narrowBandSlidesOutForAThinBarWithMovingLabel() {
        MainActivity activity = launch();
        // The band is animating at launch, and the bar only appears after that, here checked 1600
        // ms in.
        assertNotNull(content(activity).getChildAt(0).getAnimation());
        assertTrue(find(content(activity), SlideProgressBar.class).isEmpty());

        run(1600);
        SlideProgressBar bar = find(content(activity), SlideProgressBar.class).get(0);
        FrameLayout barArea = (FrameLayout) bar.getParent();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, bar.getLayoutParams().width);
        // 9 px is 3 dp at xxhdpi.
        assertEquals(9, bar.getLayoutParams().height);
        TextView label = (TextView) barArea.getChildAt(1);
        assertNotNull(label.getBackground());

        run(2000);
        assertEquals(bar.getProgress() + "%", label.getText().toString());
        int margin = ((FrameLayout.LayoutParams) label.getLayoutParams()).leftMargin;
        // The label is centred on the thumb's end: progress/100 of the 1080 px width, minus half
        // the label's width. At 50% with a 120 px label this gives 540 - 60 = 480.
        assertEquals((int) (bar.getProgress() / 100f * 1080 - label.getWidth() / 2), margin);
    }

    @Test
    public void adErrorCountsAsTheAdsEnd() throws Exception {
        MainActivity activity = launch();
        awaitInstall();
        // The narrow bar does not exist yet, so only the ad holds the launch back.
        Constructor<?> c = Class.forName(MainActivity.class.getName() + "$AdCallback")
                .getDeclaredConstructor(MainActivity.class);
        // AdCallback is private, so it is built by reflection with the activity as its outer
        // instance.
        c.setAccessible(true);
        ((VMengAdCallback) c.newInstance(activity)).onError(-1, "no fill");
        run(500);
        assertEquals(PLUGIN, VspSDK.startedPackage);
    }

    @Test
    public void backKeyLeavesTheScreenOpen() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // Back must not finish the activity while the plugin is loading.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyUnregistersTheInstallReceiver() {
        launch();
        // Whether the receiver is registered is checked through the success action before and
        // after destroy.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.calvilio.union.abapp.plugin.installSuccess")));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.calvilio.union.abapp.plugin.installSuccess")));
    }
}
