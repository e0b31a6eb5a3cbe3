package com.torrono.tv.lib.plugin.stub;

import static com.torrono.tv.lib.plugin.PluginFixture.PLUGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.torrono.tv.lib.plugin.AntiHijackService;
import com.torrono.tv.lib.plugin.PluginFixture;
import com.torrono.tv.lib.plugin.ProcessWatcher;
import com.torrono.tv.lib.plugin.biz.ActivityRouter;
import com.torrono.tv.lib.plugin.biz.LaunchFlowTestSupport;
import com.torrono.tv.lib.plugin.biz.PluginActivityLauncher;
import com.torrono.tv.lib.plugin.hook.instrumentation.PluginInstrumentation;
import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.HostInstrumentation;

/**
 * What serves a running plugin: the instrumentation's lifecycle broadcasts, the process watcher,
 * the anti-hijack warning, the puppet launcher and the stub service and provider.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningPluginTest {

    private static final String HOST = "com.torrono.nldmx";
    private Application app;
    private final List<String> lifecycle = new ArrayList<>();

    /** An activity of the plugin package, as the plugin's class loader makes it. */
    public static class GameActivity extends Activity {
        @Override
        public String getPackageName() {
            return PLUGIN;
        }

        @Override
        public ComponentName getComponentName() {
            return new ComponentName(PLUGIN, PLUGIN + ".GameActivity");
        }
    }

    /** An activity of a package that the instrumentation does not list. */
    public static class OtherActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.torrono.other.plugin";
        }

        @Override
        public ComponentName getComponentName() {
            return new ComponentName(getPackageName(), "com.torrono.other.plugin.Main");
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PluginFixture.enterPlugin();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lifecycle.add(intent.getStringExtra("lifeCircle") + " " + intent.getStringExtra("packageName"));
            }
        }, new IntentFilter("com.torrono.action.PLUGIN_LIFE_CIRCLE"));
    }

    @After
    public void tearDown() {
        // puppets given back, as a lost process gives them back
        for (String process : new ArrayList<>(PluginRegistry.processNames.keySet())) {
            app.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), "retrieveRunningProcesses", null, bundle("processName", process));
        }
        PluginRegistry.packages.clear();
        HostInstrumentation.restore();
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        return new ActivityManager.RunningAppProcessInfo(name, name.length(), new String[0]);
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void instrumentationBroadcastsThePluginLifecycleAndKeepsItAlive() {
        PluginInstrumentation instrumentation = PluginInstrumentation.create(app);
        Activity game = Robolectric.buildActivity(GameActivity.class).get();
        instrumentation.callActivityOnCreate(game, null);
        instrumentation.callActivityOnResume(game);
        // a listed plugin's activity keeps the stub keep-alive service bound; its resume starts
        // the process watcher
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(ProcessWatcher.class.getName()));
        instrumentation.callActivityOnUserLeaving(game);
        instrumentation.callActivityOnPause(game);
        instrumentation.callActivityOnStop(game);
        instrumentation.callActivityOnDestroy(game);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        Application plugin = new Application() {
            @Override
            public ApplicationInfo getApplicationInfo() {
                ApplicationInfo info = new ApplicationInfo();
                info.packageName = PLUGIN;
                info.className = PLUGIN + ".GameApplication";
                return info;
            }

            @Override
            public String getPackageName() {
                return PLUGIN;
            }

            @Override
            public Context getApplicationContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        instrumentation.callApplicationOnCreate(plugin);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onActivityCreate " + PLUGIN, "onActivityResume " + PLUGIN, "onUserLeaving " + PLUGIN,
                "onActivityPause " + PLUGIN, "onActivityStop " + PLUGIN, "onActivityDestroy " + PLUGIN, "onApplicationCreate " + PLUGIN), lifecycle);

        // an unlisted package's activity, with no extra keep-alive service: its stub binding ends too
        Activity other = Robolectric.buildActivity(OtherActivity.class).get();
        instrumentation.callActivityOnCreate(other, null);
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        instrumentation.callActivityOnDestroy(other);
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void processWatcherGivesBackALostPluginProcess() throws Exception {
        PluginRegistry.processNames.put(HOST + ":P00", PLUGIN);
        PluginRegistry.processNames.put(HOST + ":P01", "com.torrono.other.plugin");
        PluginRegistry.runningPackages.put("com.torrono.other.plugin", new PackageRecord());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process(HOST), process(HOST + ":P00")));
        ServiceController<ProcessWatcher> watcher = Robolectric.buildService(ProcessWatcher.class).create().startCommand(0, 1);
        // its first check comes a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        LaunchFlowTestSupport.await(() -> !PluginRegistry.processNames.containsKey(HOST + ":P01"));
        assertFalse(PluginRegistry.runningPackages.containsKey("com.torrono.other.plugin"));
        assertTrue(PluginRegistry.staticProcesses.containsKey(HOST + ":P01"));
        assertEquals(PLUGIN, PluginRegistry.processNames.get(HOST + ":P00"));
        // (with no plugin process left it ends the host: not run here)
        watcher.destroy();
        Thread watcherThread = ReflectionHelpers.getField(watcher.get(), "watcherThread");
        watcherThread.join(2000);
        assertFalse(watcherThread.isAlive());
        PluginRegistry.staticProcesses.remove(HOST + ":P01");
    }

    @Test
    public void antiHijackWarnsOnlyWhenAnotherPackageIsOnTop() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(HOST, HOST + ".MainActivity");
        shadowOf(am).setTasks(Arrays.asList(own));
        ServiceController<AntiHijackService> service = Robolectric.buildService(AntiHijackService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ShadowToast.getTextOfLatestToast());
        // started again: still one check a second
        service.startCommand(0, 2);
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(am).setTasks(Arrays.asList(other));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("脑力大冒险已进入后台运行，请注意您的账号安全！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // destroyed: no more checks
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void puppetLauncherAsksTheRegistryAndReturnsMinusOneAboveApi28() {
        Intent game = new Intent().setClassName(PLUGIN, PLUGIN + ".GameActivity");
        assertEquals(-1, PluginActivityLauncher.launchPluginActivity(app, new Intent().setClassName(HOST, HOST + ".MainActivity")));
        assertTrue(PluginRegistry.runningPackages.isEmpty());
        ActivityRouter.routeActivity(app, game, "bestv_yitiji");
        // the puppet was chosen, but no startActivity branch fits SDK 35
        assertEquals("com.torrono.tv.lib.plugin.stub.StubActivity$P00$StartUp", PluginRegistry.puppetActivities.get(PLUGIN + ".GameActivity"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // any other channel starts the intent as it is
        ActivityRouter.routeActivity(app, game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "dangbei");
        assertEquals(game.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void stubServiceAndProviderForwardToThePluginComponent() {
        StubService.P00 stub = Robolectric.buildService(StubService.P00.class).create().get();
        final IBinder binder = new Binder();
        stub.serviceByName.put(PLUGIN + ".MusicService", new Service() {
            @Override
            public IBinder onBind(Intent intent) {
                return binder;
            }
        });
        Intent music = new Intent().setClassName(PLUGIN, PLUGIN + ".MusicService");
        assertSame(binder, stub.onBind(new Intent().putExtra("rawIntent", music)));
        // a second start goes to the service already created
        List<Intent> starts = new ArrayList<>();
        stub.serviceByName.put(PLUGIN + ".MusicService", new Service() {
            public IBinder onBind(Intent intent) { return binder; }
            public int onStartCommand(Intent intent, int flags, int startId) { starts.add(intent); return START_STICKY; }
        });
        Intent start = new Intent().putExtra("rawIntent", music);
        stub.onStartCommand(start, 0, 2);
        assertEquals(Arrays.asList(start), starts);
        assertNull(stub.onBind(new Intent()));
        // a service the registry does not know is not loaded
        assertNull(stub.onBind(new Intent().putExtra("rawIntent", new Intent().setClassName(PLUGIN, PLUGIN + ".Nothing"))));

        StubProvider.P00 provider = new StubProvider.P00();
        provider.attachInfo(app, null);
        final List<Uri> deleted = new ArrayList<>();
        provider.providers.put("com.torrono.brainadventure.save", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "save/type"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { deleted.add(u); return 3; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri stubUri = Uri.parse("content://com.torrono.nldmx.stub.P00/x?target=com.torrono.brainadventure.save/scores");
        assertEquals(3, provider.delete(stubUri, null, null));
        assertEquals(Uri.parse("content://com.torrono.brainadventure.save/scores"), deleted.get(0));
        assertEquals("save/type", provider.getType(stubUri));
        assertEquals(-1, provider.delete(Uri.parse("content://com.torrono.nldmx.stub.P00/x?target=unknown/a"), null, null));
    }
}
