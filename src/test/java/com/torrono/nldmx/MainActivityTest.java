package com.torrono.nldmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrono.nldmx.receiver.EnterGameReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ExecutorService;

import standin.HostInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restoreHostInstrumentation() {
        HostInstrumentation.restore();
    }


    @Test
    public void splashShowsImagesTipsAndProgressThenClearsForPlugin() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        FrameLayout container = activity.findViewById(R.id.container);
        assertEquals(9, container.getChildCount());
        for (int i = 0; i < 7; i++) {
            assertNotNull(container.getChildAt(i).getBackground());
        }
        View progress = container.getChildAt(6);
        TextView tip = (TextView) container.getChildAt(8);
        assertEquals(View.GONE, progress.getVisibility());
        controller.start().resume().visible();

        waitForTip(tip, "正在加载应用资源，请耐心等待...");
        // the title drops after 2400 ms for 600 ms, then the progress bar shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, progress.getVisibility());
        activity.updateProgress(45);
        assertEquals(4500, ((ImageView) progress).getDrawable().getLevel());
        waitForTip(tip, "每天十分钟，提升智力更轻松！");

        // the plugin's own package creating an activity changes nothing; another package clears
        Intent created = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE").putExtra("lifeCircle", "onActivityCreate");
        activity.sendBroadcast(new Intent(created).putExtra("packageName", activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(9, container.getChildCount());
        activity.sendBroadcast(created.putExtra("packageName", "com.torrono.brainadventure.plugin"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(9, container.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, container.getChildCount());
        controller.destroy();

        // the drop's curve: from 1.2 at 0.7222 down to 0.9 at 0.8889, without a jump
        CustomInterpolator curve = new CustomInterpolator();
        assertEquals(1.2f, curve.getInterpolation(0.7223f), 0.01f);
        assertEquals(0.9f, curve.getInterpolation(0.8888f), 0.01f);
    }

    @Test
    public void closingTheSplashBeforeAPluginAppearsStopsTheTips() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        assertTrue(((ExecutorService) ReflectionHelpers.getField(controller.get(), "tipScheduler")).isShutdown());
    }

    private static void waitForTip(TextView tip, String text) throws InterruptedException {
        for (int i = 0; i < 80 && !text.contentEquals(tip.getText()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, tip.getText().toString());
    }

    @Test
    public void enterGameReceiverKeepsSaveDataOfItsActionOnly() {
        EnterGameReceiver receiver = new EnterGameReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("other").putExtra("saveData", "x"));
        assertEquals(null, receiver.getSaveData());
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("com.torrono.ott.ENTER_GAME_ACTION").putExtra("saveData", "level=3"));
        assertEquals("level=3", receiver.getSaveData());
    }
}
