package com.torrono.tv.lib.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.torrono.nldmx.TvApplication;
import com.torrono.tv.lib.plugin.biz.LaunchFlowTestSupport;
import com.torrono.tv.lib.plugin.biz.PluginInstaller;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.monitor.HomeKeyMonitor;
import com.torrono.tv.lib.plugin.reflect.NativeLibCopier;
import com.torrono.tv.lib.plugin.reflect.PluginFileUtils;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;
import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.HostInstrumentation;

/**
 * The plugin runtime as TvApplication starts it: registry, registry provider, installer, native
 * log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginRuntimeTest.InstalledPluginApplication.class)
public class PluginRuntimeTest {

    /**
     * TvApplication in a process started with a plugin installed earlier: its pluginInfo, its APK
     * at the base path and a native library in its lib directory. Only the first start of the
     * runtime in this JVM runs start-up, so only the first application stores it.
     */
    public static class InstalledPluginApplication extends TvApplication {
        static File installedLib;

        @Override
        protected void attachBaseContext(Context base) {
            if (installedLib == null) {
                try {
                    PreferenceUtils.putStringPref(base, "pluginInfo", "{\"packageName\":\"" + PLUGIN + "\",\"versionCode\":1}");
                    File apk = new File(PluginPaths.getBaseApkPath(base, PLUGIN));
                    apk.getParentFile().mkdirs();
                    Files.copy(new File(PluginRuntimeTest.class.getResource("/plugin.apk").toURI()).toPath(), apk.toPath());
                    installedLib = new File(PluginPaths.getLibDir(base, PLUGIN), "libgame.so");
                    installedLib.getParentFile().mkdirs();
                    Files.write(installedLib.toPath(), "old".getBytes());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            super.attachBaseContext(base);
        }
    }

    @After
    public void restoreHostInstrumentation() {
        HostInstrumentation.restore();
    }


    private static final String HOST = "com.torrono.nldmx";
    private static final String PLUGIN = PluginFixture.PLUGIN;
    private static final String P00 = HOST + ":P00";
    private static final String STUB = "com.torrono.tv.lib.plugin.stub.";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // start-up enters the installed plugin off the main thread, then marks the registry ready
        LaunchFlowTestSupport.await(() -> PluginRegistry.ready);
        new File(PluginPaths.getBaseApkPath(app, PLUGIN)).delete();
    }

    private Bundle call(String method, String key, Object value) {
        Bundle extras = new Bundle();
        if (value instanceof String) extras.putString(key, (String) value);
        else if (value != null) extras.putParcelable(key, (Parcelable) value);
        return app.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), method, null, extras);
    }

    private static String component(Bundle result) {
        return ((ComponentName) result.getParcelable("component")).getClassName();
    }

    @Test
    public void startUpFillsTheRegistryWithHostPermissionsAndOneFreePuppetProcess() {
        assertTrue(PluginRegistry.ready);
        assertTrue(PluginRegistry.hostPermissions.contains("android.permission.INTERNET"));
        assertEquals(Arrays.asList(P00), new ArrayList<>(PluginRegistry.staticProcesses.keySet()));
        PackageRecord puppets = PluginRegistry.staticProcesses.get(P00);
        assertEquals(5, puppets.activities.size());
        assertEquals(STUB + "StubService$P00", puppets.services.get(0).serviceInfo.name);
        assertEquals(1, puppets.services.size());
        assertEquals("com.torrono.nldmx.stub.P00", puppets.providers.get(0).authority);
    }

    @Test
    public void startUpReRegistersTheInstalledPluginThroughTheInstallerAndThenIsReady() {
        // the installer cleared the lib directory before parsing, which stops on SDK 35 (README)
        assertFalse(InstalledPluginApplication.installedLib.exists());
        assertTrue(PluginRegistry.ready);
    }

    @Test
    public void aServiceFirstPluginTakesTheFreeProcessUnderItsOwnName() {
        PluginFixture.enterPlugin();
        ServiceInfo music = new ServiceInfo();
        music.packageName = PLUGIN;
        music.name = PLUGIN + ".MusicService";
        assertEquals(STUB + "StubService$P00", component(call("selectPuppetService", "serviceInfo", music)));
        assertTrue(PluginRegistry.runningPackages.containsKey(PLUGIN));
        assertEquals(PLUGIN, PluginRegistry.processNames.get(P00));
        // started again, and an activity afterwards: both in the plugin's process
        assertEquals(STUB + "StubService$P00", component(call("selectPuppetService", "serviceInfo", music)));
        assertTrue(component(call("selectPuppetActivity", "activityInfo", PluginFixture.activity(".GameActivity", ActivityInfo.LAUNCH_MULTIPLE))).startsWith(STUB + "StubActivity$P00$"));
        assertEquals(Arrays.asList(P00), call("getRunningProcesses", null, null).getStringArrayList("runningProcesses"));
        call("retrieveRunningProcesses", "processName", P00);
        assertTrue(PluginRegistry.staticProcesses.containsKey(P00));
    }

    @Test
    public void homeKeyReachesTheListener() {
        final int[] presses = {0};
        HomeKeyMonitor monitor = HomeKeyMonitor.getInstance(app);
        // TvApplication listens from its onCreate on; a listener of the test's takes its place
        assertSame(app, org.robolectric.util.ReflectionHelpers.getField(monitor, "listener"));
        monitor.setListener(() -> presses[0]++);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, presses[0]);
    }

    @Test
    public void puppetsAreChosenByLaunchModeReusedAndGivenBack() {
        PluginFixture.enterPlugin();
        // the first activity of a plugin takes the start-up puppet and the whole free process
        assertEquals(STUB + "StubActivity$P00$StartUp", component(call("selectPuppetActivity", "activityInfo", PluginFixture.activity(".GameActivity", ActivityInfo.LAUNCH_MULTIPLE))));
        assertTrue(PluginRegistry.staticProcesses.isEmpty());
        assertEquals(PLUGIN, PluginRegistry.processNames.get(P00));
        // then by launch mode; singleTask is taken once and handed out again while in use
        ActivityInfo level = PluginFixture.activity(".LevelActivity", ActivityInfo.LAUNCH_SINGLE_TASK);
        assertEquals(STUB + "StubActivity$P00$SingleTask", component(call("selectPuppetActivity", "activityInfo", level)));
        assertEquals(STUB + "StubActivity$P00$SingleTask", component(call("selectPuppetActivity", "activityInfo", level)));
        assertNull(call("selectPuppetActivity", "activityInfo", PluginFixture.activity(".Other", ActivityInfo.LAUNCH_SINGLE_INSTANCE + 1)));
        call("callActivityOnDestroy", "component", new ComponentName(PLUGIN, PLUGIN + ".LevelActivity"));
        assertFalse(PluginRegistry.puppetActivities.containsKey(PLUGIN + ".LevelActivity"));

        ServiceInfo music = new ServiceInfo();
        music.packageName = PLUGIN;
        assertEquals(STUB + "StubService$P00", component(call("selectPuppetService", "serviceInfo", music)));
        assertEquals("com.torrono.nldmx.stub.P00", call("selectPuppetProviderAuthority", null, null).getString("authority"));
        assertEquals(Arrays.asList(P00), call("getRunningProcesses", null, null).getStringArrayList("runningProcesses"));
        assertEquals(P00, call("getPluginProcessName", "packageName", PLUGIN).getString("processName"));
        assertEquals(PLUGIN, call("getPluginPackageName", "processName", P00).getString("packageName"));
        assertNull(call("getPluginPackageName", "processName", HOST + ":P01"));
        assertEquals(STUB + "KeepAliveService$P00", ((ComponentName) call("selectKeepAliveService", null, null).getParcelable("componentName")).getClassName());

        // a lost process is given back with its puppets free again
        call("retrieveRunningProcesses", "processName", P00);
        assertTrue(PluginRegistry.runningPackages.isEmpty());
        assertTrue(PluginRegistry.puppetActivities.isEmpty());
        for (ResolveInfo info : PluginRegistry.staticProcesses.get(P00).activities) assertTrue(info.activityInfo.enabled);
        assertNull(call("getRunningProcesses", null, null));
        assertNull(call("selectKeepAliveService", null, null));
    }

    @Test
    public void pluginComponentsAndPackageAreResolvedWithItsPaths() {
        PluginFixture.enterPlugin();
        String apk = PluginPaths.getBaseApkPath(app, PLUGIN);
        ActivityInfo game = call("resolveActivityInfo", "component", new ComponentName(PLUGIN, PLUGIN + ".GameActivity")).getParcelable("activityInfo");
        assertEquals(apk, game.applicationInfo.sourceDir);
        assertEquals(PluginPaths.getLibDir(app, PLUGIN), game.applicationInfo.nativeLibraryDir);
        assertNull(call("resolveActivityInfo", "component", new ComponentName(HOST, HOST + ".MainActivity")));
        assertNotNull(call("resolveServiceInfo", "component", new ComponentName(PLUGIN, PLUGIN + ".MusicService")));
        assertNull(call("resolveServiceInfo", "component", new ComponentName(PLUGIN, PLUGIN + ".Nothing")));
        assertNotNull(call("resolveProviderInfo", "authorities", "com.torrono.brainadventure.save"));
        assertNull(call("resolveProviderInfo", "authorities", "other"));
        assertEquals(PLUGIN, ((PackageInfo) call("resolvePackageInfo", "packageName", PLUGIN).getParcelable("packageInfo")).packageName);
        ApplicationInfo application = call("resolveApplicationInfo", "packageName", PLUGIN).getParcelable("applicationInfo");
        assertEquals(PluginPaths.getDataDir(app, PLUGIN), application.dataDir);
        assertNull(call("resolveApplicationInfo", "packageName", "other"));
        assertEquals(1, call("getReceiverList", "packageName", PLUGIN).getParcelableArrayList("receiverList").size());
        assertNotNull(call("checkIfPluginActivity", "intent", new Intent().setClassName(PLUGIN, PLUGIN + ".LevelActivity")));
        assertNull(call("checkIfPluginActivity", "intent", new Intent().setClassName(PLUGIN, PLUGIN + ".MusicService")));
        assertNotNull(call("checkIfPluginService", "intent", new Intent().setClassName(PLUGIN, PLUGIN + ".MusicService")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PLUGIN);
        ArrayList<ResolveInfo> found = call("queryIntentActivities", "intent", launcher).getParcelableArrayList("resolveInfoList");
        assertEquals(PLUGIN + ".GameActivity", found.get(0).activityInfo.name);
        assertNull(call("queryIntentActivities", "intent", new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setPackage(PLUGIN)));
        assertNull(call("queryIntentActivities", "intent", new Intent(launcher).setPackage(HOST)));
        // an action with no category
        assertNull(call("queryIntentActivities", "intent", new Intent(Intent.ACTION_MAIN).setPackage(PLUGIN)));

        assertEquals(1, call("getHostVersionCode", null, null).getInt("versionCode"));
        assertEquals(apk, call("getPluginApkPath", "pluginPackageName", PLUGIN).getString("pluginApkPath"));
        assertEquals(PluginPaths.getPluginRootDir(app), call("getPluginDir", null, null).getString("pluginDir"));
    }

    @Test
    public void installerRefusesMissingBrokenAndRunningPluginsAndClearsItsFiles() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.apk");
        Files.write(broken.toPath(), "not an apk".getBytes());
        assertEquals(-2, PluginInstaller.installApk(app, "", null, false));
        assertEquals(-2, PluginInstaller.installApk(app, new File(app.getCacheDir(), "none.apk").getPath(), null, false));
        assertEquals(-4, PluginInstaller.installApk(app, broken.getPath(), null, false));
        // a copy that cannot be written keeps its source
        PluginFileUtils.copyFile(broken.getPath(), new File(app.getCacheDir(), "none/base.apk").getPath());
        assertTrue(broken.isFile());
        assertEquals(0, PluginInstaller.installExtracted(app, "", false));
        // through the provider: no file path and nothing at the base path
        assertEquals(-1, call("installPlugin", "pluginPackageName", PLUGIN).getInt("result"));

        File pluginDir = new File(PluginPaths.getPluginDir(app, PLUGIN));
        pluginDir.mkdirs();
        assertTrue(call("checkIfPluginInstalled", "pluginPackageName", PLUGIN).getBoolean("result"));
        PluginRegistry.runningPackages.put(PLUGIN, new PackageRecord());
        assertEquals(-1, PluginInstaller.installApk(app, broken.getPath(), PLUGIN, false));
        assertEquals(-1, PluginInstaller.installExtracted(app, PLUGIN, false));
        PluginInstaller.clearCache(app, PLUGIN);
        assertTrue(pluginDir.exists());
        PluginRegistry.runningPackages.remove(PLUGIN);
        call("uninstallPlugin", "pluginPackageName", PLUGIN);
        assertFalse(pluginDir.exists());
        assertFalse(call("checkIfPluginInstalled", "pluginPackageName", PLUGIN).getBoolean("result"));
    }

    @Test
    public void nativeLibrariesOfTheDeviceAbiAreCopied() throws Exception {
        File apk = new File(getClass().getResource("/plugin.apk").toURI());
        File libDir = new File(app.getCacheDir(), "lib");
        assertEquals(1, NativeLibCopier.copyNativeLibraries(apk, libDir));
        assertEquals(Arrays.asList("libgame.so"), Arrays.asList(libDir.list()));
        assertEquals(Build.SUPPORTED_ABIS[0] + "\n", new String(Files.readAllBytes(new File(libDir, "libgame.so").toPath())));
        assertEquals(-1, NativeLibCopier.copyNativeLibraries(new File(app.getCacheDir(), "none.apk"), libDir));

        // below API 21 the ABIs are CPU_ABI, then CPU_ABI2: the first that the APK has libraries for
        File oldLibDir = new File(app.getCacheDir(), "lib19");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "x86");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            assertEquals(1, NativeLibCopier.copyNativeLibraries(apk, oldLibDir));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals("x86\n", new String(Files.readAllBytes(new File(oldLibDir, "libgame.so").toPath())));
    }

    @Test
    public void nativeLogWritesReadsAndClears() throws Exception {
        // start-up opened the log
        assertNotNull(Logger.read());
        Logger.clear();
        assertNull(Logger.read());
        // a second init keeps the first file
        File log = new File(app.getFilesDir(), "mine.log");
        Logger.init(log.getPath());
        Logger.init(new File(app.getCacheDir(), "other.log").getPath());
        Logger.write("first line\n");
        Logger.write("second line\n");
        assertEquals("first line\nsecond line\n", Logger.read());
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("second line\n"));
        Logger.clear();
        assertNull(Logger.read());
        assertEquals(0, log.length());
        Logger.write("dropped");
        assertEquals(0, log.length());
    }
}
