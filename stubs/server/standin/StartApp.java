/*
 * STAND-IN HOST: starts the app the way Android would, under Robolectric (the host of this app on
 * this machine), against the stand-in server. Run by ./start; not a test.
 */
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.torrono.nldmx.MainActivity;
import com.torrono.tv.lib.plugin.log.Logger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // a system property reaches the copy of this class that Robolectric's sandbox loads
        System.setProperty("standin.start", args.length > 0 ? args[0] : "");
        org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // the server offers the test plugin APK that the build makes
        File folder = new File("target/standin-files");
        folder.mkdirs();
        Files.copy(new File("target/plugin-apk/plugin.apk").toPath(), new File(folder, "plugin.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(folder, "plugin.properties").toPath(), "versionCode=3\npackageName=com.torrono.brainadventure.plugin\n".getBytes());
        StandInServer server = new StandInServer(folder).start();
        Activity activity;
        if ("pay".equals(System.getProperty("standin.start"))) {
            activity = PayStart.start();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        File png = new File("target/screen.png");
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        System.out.println("== app log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.INFO) System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
        }
        System.out.println("== native log (Logger.read)");
        System.out.println(Logger.read());
        System.out.println("== stand-in requests");
        synchronized (server.requests) {
            for (String request : server.requests) System.out.println(request);
        }
        System.out.println("== stand-in plugin logs");
        synchronized (server.logs) {
            for (String log : server.logs) System.out.println(log);
        }
        server.stop();
        HostInstrumentation.restore();
    }
}
