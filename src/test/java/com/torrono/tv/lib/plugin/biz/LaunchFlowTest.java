package com.torrono.tv.lib.plugin.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrono.nldmx.MainActivity;
import com.torrono.tv.lib.plugin.biz.bean.ApkUpgradeRequest;
import com.torrono.tv.lib.plugin.biz.http.ApkDownloader;
import com.torrono.tv.lib.plugin.biz.http.PluginApiClient;
import com.torrono.tv.lib.plugin.biz.http.ResultCallback;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import standin.HostInstrumentation;
import standin.StandInServer;

/**
 * The launch flow of MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @After
    public void restoreHostInstrumentation() {
        HostInstrumentation.restore();
    }


    private static final String PLUGIN = "com.torrono.brainadventure.plugin";
    private static File folder;
    private static StandInServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("standin").toFile();
        server = new StandInServer(folder).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void clearServer() {
        for (File file : folder.listFiles()) {
            file.delete();
        }
        server.requests.clear();
        server.logs.clear();
        context = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots per authority; each test has a new data directory
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    private static void offer(String name, String settings) throws Exception {
        Files.copy(new File(LaunchFlowTest.class.getResource("/plugin.apk").toURI()).toPath(), new File(folder, name + ".apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(folder, name + ".properties").toPath(), settings.getBytes());
    }

    private List<String> logsOf(String kind) {
        List<String> found = new ArrayList<>();
        synchronized (server.logs) {
            for (String log : server.logs) if (log.startsWith(kind + " ")) found.add(log);
        }
        return found;
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private boolean pluginCheckSent() {
        synchronized (server.requests) {
            for (String request : server.requests) if (request.contains("\"updateType\":\"plugin\"")) return true;
        }
        return false;
    }

    @Test
    public void pluginUpgradeIsFetchedWithTokenDownloadedAndLogged() throws Exception {
        offer("plugin", "versionCode=3\npackageName=" + PLUGIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(PluginPaths.getBaseApkPath(context, PLUGIN));
        LaunchFlowTestSupport.await(() -> logsOf("install-start").size() == 1 && apk.length() == new File(folder, "plugin.apk").length());

        // the first call had no token: 401, then isg/token, then the same call again
        assertTrue(server.requests.get(0).contains("check-apk-upgrade"));
        assertTrue(server.requests.get(1).contains("isg/token"));
        assertTrue(server.requests.get(2).contains("\"updateType\":\"base\""));
        String downloadId = logsOf("download-start").get(0).split(" ")[1];
        assertTrue(logsOf("install-start").get(0).startsWith("install-start " + downloadId + " "));
        assertTrue(logsOf("install-start").get(0).contains("\"pluginVersionCode\":\"3\""));
        // the splash progress bar followed the download
        android.widget.ImageView progress = (android.widget.ImageView) ((ViewGroup) activity.findViewById(com.torrono.nldmx.R.id.container)).getChildAt(6);
        LaunchFlowTestSupport.await(() -> progress.getDrawable() != null && progress.getDrawable().getLevel() > 0);
    }

    /**
     * A plugin installed earlier: its pluginInfo, and its launcher known to the package manager.
     */
    private void installedPlugin() throws Exception {
        PreferenceUtils.putStringPref(context, "pluginInfo", "{\"packageName\":\"" + PLUGIN + "\",\"versionCode\":1}");
        ComponentName game = new ComponentName(PLUGIN, PLUGIN + ".GameActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(game, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
    }

    @Test
    public void installedPluginLaunchesAndLaunchLogsCarryTheIdsGiven() throws Exception {
        installedPlugin();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // nothing newer on the server: the installed plugin is started with the raw intent
        LaunchFlowTestSupport.await(() -> logsOf("launch-start").size() == 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLUGIN, started.getComponent().getPackageName());
        assertNotNull(started.getParcelableExtra("rawIntent"));
        assertTrue(logsOf("launch-start").get(0).contains("\"pluginVersionCode\":\"1\""));
        String launchId = logsOf("launch-start").get(0).split(" ")[1].substring("id=".length());
        LaunchFlowTestSupport.await(() -> launchId.equals(ExceptionPoster.logId));

        // the plugin's Application starts: the launch-end log goes out once, with the same id
        Intent created = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE").putExtra("lifeCircle", "onApplicationCreate").putExtra("packageName", PLUGIN);
        context.sendBroadcast(created);
        context.sendBroadcast(created);
        LaunchFlowTestSupport.await(() -> logsOf("launch-end").size() == 1);
        assertTrue(logsOf("launch-end").get(0).startsWith("launch-end id=" + launchId + " "));
        assertTrue(logsOf("launch-end").get(0).contains("launchSuccess"));
        // with the native log: the app's own lines, through logcat
        assertTrue(logsOf("launch-end").get(0).contains("I/PluginLaunchThread: sdk api:"));
        Thread.sleep(500);
        assertEquals(1, logsOf("launch-end").size());

        // back posts the exception log (the process ends a second later; the test stops short)
        activity.onBackPressed();
        LaunchFlowTestSupport.await(() -> logsOf("launch-end").size() == 2);
        assertTrue(logsOf("launch-end").get(1).contains("onBackPressed"));
    }

    @Test
    public void advisedHostUpgradeAsksAndUpgradeNowInstallsThroughFileProvider() throws Exception {
        offer("base", "versionCode=2\nversionName=2.0\nupdateStrategy=advise\ndescription=faster");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchFlowTestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertTrue(hasText(root, "有新版本可供更新：2.0"));
        assertTrue(hasText(root, "faster"));

        button(root, "立即更新").performClick();
        LaunchFlowTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(context.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(context.getCacheDir(), "host.apk").isFile());
        assertTrue(!pluginCheckSent());
    }

    @Test
    public void laterAndCancelGoOnToThePluginCheck() throws Exception {
        offer("base", "versionCode=2\nversionName=2.0\nupdateStrategy=advise");
        Robolectric.buildActivity(MainActivity.class).setup();
        LaunchFlowTestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下次再说").performClick();
        LaunchFlowTestSupport.await(this::pluginCheckSent);

        ShadowDialog.reset();
        server.requests.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        LaunchFlowTestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().cancel();
        LaunchFlowTestSupport.await(this::pluginCheckSent);
    }

    @Test
    public void forcedHostUpgradeDownloadsAtOnceAlsoWithThePinnedCertificate() throws Exception {
        offer("base", "versionCode=2\nupdateStrategy=force");
        PreferenceUtils.putBooleanPref(context, "sslCertificateEnable", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchFlowTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedPluginDownloadLaunchesWhatIsInstalled() throws Exception {
        // the server announces a plugin whose file it does not hold
        Files.write(new File(folder, "plugin.properties").toPath(), ("versionCode=3\npackageName=" + PLUGIN).getBytes());
        installedPlugin();
        Robolectric.buildActivity(MainActivity.class).setup();
        LaunchFlowTestSupport.await(() -> logsOf("launch-start").size() == 1);
        assertEquals(1, logsOf("download-start").size());
        assertEquals(0, logsOf("install-start").size());
    }

    @Test
    public void aDownloadThatIsNoPackageLaunchesWhatIsInstalled() throws Exception {
        Files.write(new File(folder, "plugin.apk").toPath(), "not a package".getBytes());
        Files.write(new File(folder, "plugin.properties").toPath(), ("versionCode=3\npackageName=" + PLUGIN).getBytes());
        installedPlugin();
        Robolectric.buildActivity(MainActivity.class).setup();
        LaunchFlowTestSupport.await(() -> logsOf("launch-start").size() == 1);
        assertEquals(0, logsOf("install-start").size());
    }

    @Test
    public void downloadProgressEndsAt100NeedsALengthAndSpeedIsInKilobytesPerSecond() throws Exception {
        MockWebServer files = new MockWebServer();
        files.enqueue(new MockResponse().setBody(new Buffer().write(new byte[50000])).throttleBody(20000, 1, TimeUnit.SECONDS));
        files.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[50000]), 4096));
        files.start();
        for (int withLength = 1; withLength >= 0; withLength--) {
            List<Integer> progress = new ArrayList<>();
            List<String> done = new ArrayList<>();
            List<Float> speeds = new ArrayList<>();
            ApkDownloader downloader = ApkDownloader.create();
            downloader.setUrl(files.url("/plugin.apk").toString());
            downloader.setSavePath(new File(context.getCacheDir(), "plugin.apk").getPath());
            downloader.setListener(new ApkDownloader.DownloadListener() {
                public void onError(String error) { done.add(error); }
                public void onProgress(int percent) { progress.add(percent); }
                public void onSpeed(float speedKBps) { speeds.add(speedKBps); }
                public void onComplete(String filePath) { done.add(filePath); }
            });
            downloader.start();
            LaunchFlowTestSupport.await(() -> done.size() == 1);
            assertEquals(50000, new File(done.get(0)).length());
            if (withLength == 1) {
                assertEquals(100, (int) progress.get(progress.size() - 1));
                // about 20000 bytes a second
                assertTrue(speeds.get(0) > 10 && speeds.get(0) < 30);
            } else {
                assertTrue(progress.isEmpty());
            }
        }
        files.shutdown();
    }

    @Test
    public void aRequestThatStaysUnauthorisedFailsAfterOneNewToken() throws Exception {
        MockWebServer api = new MockWebServer();
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith("isg/token") ? new MockResponse().setBody("{\"code\":0,\"data\":\"token\"}")
                        : new MockResponse().setStatus("HTTP/1.1 401 ");
            }
        });
        api.start();
        List<String> errors = new ArrayList<>();
        PluginApiClient.create(api.url("/api/").toString()).checkApkUpgrade(new ApkUpgradeRequest(), new ResultCallback<Object>() {
            public void onSuccess(Object result) { }
            public void onError(String error) { errors.add(error); }
        });
        LaunchFlowTestSupport.await(() -> errors.size() == 1);
        Thread.sleep(300);
        assertEquals(3, api.getRequestCount());
        api.shutdown();
        // a pinned certificate that does not parse leaves the client to the system's trust
        assertNotNull(PluginApiClient.createWithCertificate(StandInServer.ROOT, "not a certificate"));
    }

    @Test
    public void noNetworkShowsTheNetworkDialog() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // the loader thread shows the dialog on a looper of its own
        LaunchFlowTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(button(root, "退出"));
        assertEquals(0, server.requests.size());
        // that looper ends before the test does (its button would end the process)
        root.getHandler().getLooper().quitSafely();
    }
}
