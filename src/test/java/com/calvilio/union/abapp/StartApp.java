package com.calvilio.union.abapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app as Android does, with Robolectric as the host: launches the manifest's launcher
 * activity on a screen of the given qualifiers (-Dscreen=..., a 1080x1920 phone by default) and
 * runs the main looper for twelve seconds, printing the app's log and each new text on screen.
 * Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.setQualifiers(System.getProperty("screen", "w360dp-h640dp-xxhdpi"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            // The plugin installs on its own thread; its broadcast reaches the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String screen = texts(activity.getWindow().getDecorView());
            if (!screen.contentEquals(shown)) {
                System.out.println("screen:" + screen);
                shown.replace(0, shown.length(), screen);
            }
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return " [" + ((TextView) view).getText() + "]";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
