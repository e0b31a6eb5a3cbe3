package com.torrono.tv.lib.plugin.hook;

import static com.torrono.tv.lib.plugin.PluginFixture.PLUGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.app.servertransaction.LaunchActivityItem;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ServiceManager;
import android.view.inputmethod.EditorInfo;

import com.torrono.tv.lib.plugin.PluginFixture;
import com.torrono.tv.lib.plugin.bootstrap.PluginHost;
import com.torrono.tv.lib.plugin.hook.activitymanager.ActivityManagerHook;
import com.torrono.tv.lib.plugin.hook.activitythread.LaunchActivityCallback;
import com.torrono.tv.lib.plugin.hook.instrumentation.PluginInstrumentation;
import com.torrono.tv.lib.plugin.hook.systemservice.AudioServiceHook;
import com.torrono.tv.lib.plugin.hook.systemservice.InputMethodServiceHook;
import com.torrono.tv.lib.plugin.hook.systemservice.MountServiceHook;
import com.torrono.tv.lib.plugin.hook.systemservice.NotificationServiceHook;
import com.torrono.tv.lib.plugin.hook.systemservice.WifiServiceHook;
import com.torrono.tv.lib.plugin.loader.PluginClassLoader;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.stub.PluginStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import standin.HostInstrumentation;

/**
 * The hooks that PluginHost installs. Where Robolectric shadows the framework path in front of a
 * hook, its handler is called with the real interface method and the real service object.
 */
@RunWith(RobolectricTestRunner.class)
public class HooksTest {

    private static final String HOST = "com.torrono.nldmx";
    private static final String STUB = "com.torrono.tv.lib.plugin.stub.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PluginFixture.enterPlugin();
    }

    @After
    public void restoreHostInstrumentation() {
        PluginRegistry.packages.clear();
        HostInstrumentation.restore();
    }

    static Method method(String iface, String name) throws Exception {
        for (Method method : Class.forName(iface).getMethods()) {
            if (method.getName().equals(name)) return method;
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Arguments for the method: the given ones at their places, defaults elsewhere.
     */
    static Object[] args(Method method, Object... given) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (i < given.length && given[i] != null) args[i] = given[i];
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
            else if (types[i].isPrimitive()) args[i] = 0;
        }
        return args;
    }

    private static InvocationHandler handlerOf(Object proxy) {
        return Proxy.getInvocationHandler(proxy);
    }

    /**
     * A new process: PluginHost starts again in this test's ActivityThread. Gives the
     * instrumentation before, which keeps the receivers.
     */
    private Object startInANewProcess() {
        Object instrumentation = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
        ReflectionHelpers.setStaticField(PluginHost.class, "started", false);
        ReflectionHelpers.setStaticField(com.torrono.tv.lib.plugin.log.LogcatReader.class, "instance", null);
        PluginHost host = PluginHost.create();
        host.setContext(app.getBaseContext());
        host.start();
        return instrumentation;
    }

    @Test
    public void startUpInstallsEveryHookInItsProcess() throws Exception {
        Object instrumentation = startInANewProcess();

        // (Robolectric's activity manager singleton holds no instance, so that proxy is not put there)
        assertTrue(handlerOf(ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager")) instanceof com.torrono.tv.lib.plugin.hook.pm.PackageManagerHook);
        assertTrue(ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation") instanceof PluginInstrumentation);
        String[][] services = {{"audio", "android.media.IAudioService"}, {"connectivity", "android.net.IConnectivityManager"},
                {"input_method", "com.android.internal.view.IInputMethodManager"}, {"notification", "android.app.INotificationManager"},
                {"mount", "android.os.storage.IStorageManager"}, {"wifi", "android.net.wifi.IWifiManager"}, {"window", "android.view.IWindowManager"}};
        Map<String, IBinder> cache = ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
        for (String[] service : services) {
            // asInterface asks the cached binder for its local interface: the proxy comes back
            Object asInterface = cache.get(service[0]).queryLocalInterface(service[1]);
            assertTrue(service[0], Class.forName(service[1]).isInstance(asInterface));
            assertSame(handlerOf(cache.get(service[0])), handlerOf(asInterface));
        }
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInstrumentation", instrumentation);
    }

    @Test
    public void launchOfAPuppetCarryingAPluginIntentBecomesThePluginActivity() {
        Object instrumentation = startInANewProcess();
        ActivityThread activityThread = ActivityThread.currentActivityThread();
        Handler.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(activityThread, "mH"), "mCallback");
        assertTrue(callback instanceof LaunchActivityCallback);

        // Android 9's layout: EXECUTE_TRANSACTION with a LaunchActivityItem among the callbacks
        Intent raw = new Intent().setClassName(PLUGIN, PLUGIN + ".GameActivity");
        Intent puppet = new Intent().setClassName(HOST, STUB + "StubActivity$P00$StartUp").putExtra("rawIntent", raw);
        Intent own = new Intent().setClassName(HOST, HOST + ".MainActivity");
        ActivityInfo ownInfo = new ActivityInfo();
        Object[] launches = new Object[2];
        ClientTransaction transaction = ClientTransaction.obtain(null);
        for (int i = 0; i < 2; i++) {
            launches[i] = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
            ReflectionHelpers.setField(launches[i], "mIntent", i == 0 ? puppet : own);
            ReflectionHelpers.setField(launches[i], "mInfo", ownInfo);
            ReflectionHelpers.callInstanceMethod(transaction, "addCallback", ReflectionHelpers.ClassParameter.from(ClientTransactionItem.class, launches[i]));
        }
        assertFalse(callback.handleMessage(Message.obtain(null, 159, transaction)));

        assertSame(raw, ReflectionHelpers.getField(launches[0], "mIntent"));
        ActivityInfo info = ReflectionHelpers.getField(launches[0], "mInfo");
        assertEquals(PLUGIN + ".GameActivity", info.name);
        assertEquals(PluginPaths.getBaseApkPath(app, PLUGIN), info.applicationInfo.sourceDir);
        Map<String, WeakReference<?>> packages = ReflectionHelpers.getField(activityThread, "mPackages");
        assertTrue(ReflectionHelpers.getField(packages.get(PLUGIN).get(), "mClassLoader") instanceof PluginClassLoader);
        // a launch without the plugin's intent is left alone
        assertSame(own, ReflectionHelpers.getField(launches[1], "mIntent"));
        assertSame(ownInfo, ReflectionHelpers.getField(launches[1], "mInfo"));
        ReflectionHelpers.setField(activityThread, "mInstrumentation", instrumentation);
    }

    @Test
    public void activityManagerRedirectsPluginCallsToPuppetsAndTheHost() throws Throwable {
        ActivityManagerHook hook = ActivityManagerHook.create(app);
        Object service = ActivityManager.getService();
        String iam = "android.app.IActivityManager";

        Method startActivity = method(iam, "startActivity");
        Intent game = new Intent().setClassName(PLUGIN, PLUGIN + ".GameActivity");
        Object[] args = args(startActivity, null, PLUGIN, game);
        hook.handle(null, startActivity, args, service);
        Intent puppet = (Intent) args[2];
        assertEquals(HOST, args[1]);
        assertEquals(STUB + "StubActivity$P00$StartUp", puppet.getComponent().getClassName());
        Intent raw = puppet.getParcelableExtra("rawIntent");
        assertEquals(PLUGIN + ".GameActivity", raw.getComponent().getClassName());
        assertEquals(STUB + "StubActivity$P00$StartUp", raw.getStringExtra("puppet_class_name"));
        // a host activity goes as it is
        Intent own = new Intent().setClassName(HOST, HOST + ".MainActivity");
        args = args(startActivity, null, HOST, own);
        hook.handle(null, startActivity, args, service);
        assertSame(own, args[2]);

        Intent music = new Intent().setClassName(PLUGIN, PLUGIN + ".MusicService");
        Method startService = method(iam, "startService");
        args = args(startService, null, music);
        hook.handle(null, startService, args, service);
        assertEquals(STUB + "StubService$P00", ((Intent) args[1]).getComponent().getClassName());
        Method bindService = method(iam, "bindService");
        args = args(bindService, null, null, music);
        hook.handle(null, bindService, args, service);
        assertEquals(STUB + "StubService$P00", ((Intent) args[2]).getComponent().getClassName());
        assertSame(music, ((Intent) args[2]).getParcelableExtra("rawIntent"));

        Method broadcastIntent = method(iam, "broadcastIntent");
        Intent score = new Intent("com.torrono.brainadventure.SCORE").setPackage(PLUGIN);
        hook.handle(null, broadcastIntent, args(broadcastIntent, null, score), service);
        assertEquals(HOST, score.getPackage());
        Method registerReceiver = method(iam, "registerReceiver");
        args = args(registerReceiver, null, PLUGIN);
        hook.handle(null, registerReceiver, args, service);
        assertEquals(HOST, args[1]);

        // from Android 10 the calling package (args[1]) comes before the authority (args[2])
        Method getContentProvider = method(iam, "getContentProvider");
        args = args(getContentProvider, null, HOST, "com.torrono.brainadventure.save");
        hook.handle(null, getContentProvider, args, service);
        assertEquals(HOST, args[1]);
        assertEquals("com.torrono.nldmx.stub.P00", args[2]);

        Method serviceDone = method(iam, "serviceDoneExecuting");
        assertNull(hook.handle(null, serviceDone, args(serviceDone, new PluginStub()), service));
    }

    @Test
    public void packageManagerAnswersPluginQueriesFromTheRegistry() throws Throwable {
        InvocationHandler hook = handlerOf(ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager"));
        String ipm = "android.content.pm.IPackageManager";
        Method getPackageInfo = method(ipm, "getPackageInfo");
        assertEquals(PLUGIN, ((PackageInfo) hook.invoke(null, getPackageInfo, args(getPackageInfo, PLUGIN))).packageName);
        // the host's own questions go to the real service, which Robolectric leaves unanswered
        assertThrows(UnsupportedOperationException.class, () -> hook.invoke(null, getPackageInfo, args(getPackageInfo, HOST)));
        Method getApplicationInfo = method(ipm, "getApplicationInfo");
        assertTrue(((ApplicationInfo) hook.invoke(null, getApplicationInfo, args(getApplicationInfo, PLUGIN))).dataDir.contains(PLUGIN));
        Method getActivityInfo = method(ipm, "getActivityInfo");
        assertEquals(PLUGIN + ".LevelActivity", ((ActivityInfo) hook.invoke(null, getActivityInfo,
                args(getActivityInfo, new ComponentName(PLUGIN, PLUGIN + ".LevelActivity")))).name);
        Method getServiceInfo = method(ipm, "getServiceInfo");
        assertEquals(PLUGIN + ".MusicService", ((ServiceInfo) hook.invoke(null, getServiceInfo,
                args(getServiceInfo, new ComponentName(PLUGIN, PLUGIN + ".MusicService")))).name);
        Method resolveContentProvider = method(ipm, "resolveContentProvider");
        assertEquals(PLUGIN, ((ProviderInfo) hook.invoke(null, resolveContentProvider, args(resolveContentProvider, "com.torrono.brainadventure.save"))).packageName);

        // what getLaunchIntentForPackage asks: the plugin's launcher, as a ParceledListSlice
        Method queryIntentActivities = method(ipm, "queryIntentActivities");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PLUGIN);
        ParceledListSlice<?> found = (ParceledListSlice<?>) hook.invoke(null, queryIntentActivities, args(queryIntentActivities, launcher));
        assertEquals(PLUGIN + ".GameActivity", ((ResolveInfo) found.getList().get(0)).activityInfo.name);
    }

    @Test
    public void systemServiceHooksRewriteTheCallerPackage() throws Throwable {
        Map<String, IBinder> cache = ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
        Method adjust = method("android.media.IAudioService", "adjustStreamVolume");
        Object[] args = args(adjust, 3, 1, 0, PLUGIN);
        AudioServiceHook.create(app).handle(null, adjust, args, ReflectionHelpers.getField(handlerOf(cache.get("audio")), "service"));
        assertEquals(HOST, args[3]);

        Method toast = method("android.app.INotificationManager", "enqueueToast");
        args = args(toast, PLUGIN);
        NotificationServiceHook.create(app).handle(null, toast, args, ReflectionHelpers.getField(handlerOf(cache.get("notification")), "service"));
        assertEquals(HOST, args[0]);

        Method connectionInfo = method("android.net.wifi.IWifiManager", "getConnectionInfo");
        args = args(connectionInfo, PLUGIN);
        WifiServiceHook.create(app).handle(null, connectionInfo, args, ReflectionHelpers.getField(handlerOf(cache.get("wifi")), "service"));
        assertEquals(HOST, args[0]);

        Method startInput = method("com.android.internal.view.IInputMethodManager", "startInputOrWindowGainedFocus");
        EditorInfo editor = new EditorInfo();
        editor.packageName = PLUGIN;
        args = args(startInput);
        args[6] = editor;
        InputMethodServiceHook.create(app).handle(null, startInput, args, ReflectionHelpers.getField(handlerOf(cache.get("input_method")), "service"));
        assertEquals(HOST, editor.packageName);

        Method mkdirs = method("android.os.storage.IStorageManager", "mkdirs");
        args = args(mkdirs, PLUGIN, "/sdcard/Android/data/" + PLUGIN + "/files");
        MountServiceHook.create(app).handle(null, mkdirs, args, ReflectionHelpers.getField(handlerOf(cache.get("mount")), "service"));
        assertEquals(HOST, args[0]);
        assertEquals("/sdcard/Android/data/" + HOST + "/Plugin/" + PLUGIN + "/files", args[1]);
    }
}
