package com.torrono.tv.lib.plugin.biz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for the app's own threads, running the main looper meanwhile.
 */
public class LaunchFlowTestSupport {

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
