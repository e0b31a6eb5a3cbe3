package com.torrono.tv.lib.plugin.bootstrap;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torrono.tv.lib.plugin.biz.PluginInstaller;
import com.torrono.tv.lib.plugin.biz.bean.PluginInfo;

import com.torrono.tv.lib.plugin.hook.activitymanager.ActivityManagerHook;
import com.torrono.tv.lib.plugin.hook.activitythread.LaunchActivityCallback;
import com.torrono.tv.lib.plugin.hook.instrumentation.InstrumentationReplacer;
import com.torrono.tv.lib.plugin.hook.pm.PackageManagerHook;
import com.torrono.tv.lib.plugin.hook.service.AudioServiceHook;
import com.torrono.tv.lib.plugin.hook.service.ConnectivityServiceHook;
import com.torrono.tv.lib.plugin.hook.service.InputMethodServiceHook;
import com.torrono.tv.lib.plugin.hook.service.NotificationServiceHook;
import com.torrono.tv.lib.plugin.hook.service.StorageServiceHook;
import com.torrono.tv.lib.plugin.hook.service.WifiServiceHook;
import com.torrono.tv.lib.plugin.hook.service.WindowServiceHook;
import com.torrono.tv.lib.plugin.log.LogcatReader;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.reflect.PreferenceUtils;
import com.torrono.tv.lib.plugin.reflect.ProcessUtils;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;
import com.torrono.tv.lib.plugin.registry.PackageRecord;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Starts the plugin runtime in every process of the host. In the main process it fills the
 * registry from the host's own manifest, opens the native log and enters the installed plugin.
 */
public class PluginHost {

    private static final String TAG = PluginHost.class.getSimpleName();
    private static boolean started;
    private Context context;

    public static PluginHost create() {
        return new PluginHost();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void start() {
        // Once per process: a second start would add the hooks and the puppets again.
        if (started) {
            return;
        }
        started = true;
        installHooks();
        if (!ProcessUtils.isMainProcess(context)) {
            return;
        }
        try {
            PackageInfo host = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            if (host.requestedPermissions != null) {
                Collections.addAll(PluginRegistry.hostPermissions, host.requestedPermissions);
            }
            if (host.activities != null) {
                for (ActivityInfo info : host.activities) {
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.activityInfo = info;
                    addPuppet(info, resolveInfo);
                }
            }
            if (host.services != null) {
                for (ServiceInfo info : host.services) {
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.serviceInfo = info;
                    addPuppet(info, resolveInfo);
                }
            }
            if (host.providers != null) {
                for (ProviderInfo info : host.providers) {
                    PackageRecord record = puppetProcess(info);
                    if (record != null) record.providers.add(info);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(TAG, "host package not found: " + e.getMessage());
        }
        Logger.init(context.getFilesDir().getAbsolutePath() + File.separator + "plugin.log");
        LogcatReader.getInstance().startLogging();
        new Thread(this::registerInstalledPlugin).start();
    }

    /**
     * Enters the plugin installed earlier (the "pluginInfo" preference) whose APK is at its base
     * path, as the registry provider's "installPlugin" does, then marks the registry ready.
     */
    private void registerInstalledPlugin() {
        try {
            String pluginInfo = PreferenceUtils.getStringPref(context, "pluginInfo", "");
            String packageName = TextUtils.isEmpty(pluginInfo) ? null : new Gson().fromJson(pluginInfo, PluginInfo.class).getPackageName();
            if (!TextUtils.isEmpty(packageName) && new File(PluginPaths.getBaseApkPath(context, packageName)).exists()) {
                Logger.logInfo(TAG, "installed plugin registered:" + PluginInstaller.installExtracted(context, packageName, false));
            }
        } catch (RuntimeException e) {
            Logger.logError(TAG, "installed plugin not registered: " + e);
        } finally {
            PluginRegistry.ready = true;
        }
    }

    /**
     * The activity manager behind a proxy in the singleton that the framework reads, the package
     * manager, the system services, the instrumentation and the callback of ActivityThread's handler.
     */
    private void installHooks() {
        final ActivityManagerHook activityManagerHook = ActivityManagerHook.create(context);
        Class<?> singletonClass = ReflectUtils.loadClass("android.util.Singleton");
        Object singleton = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ReflectUtils.getFieldValue(ReflectUtils.loadClass("android.app.ActivityManager"), "IActivityManagerSingleton", null)
                : ReflectUtils.getFieldValue(ReflectUtils.loadClass("android.app.ActivityManagerNative"), "gDefault", null);
        final Object activityManager = ReflectUtils.invokeMethod(singletonClass, "get", singleton, new Class<?>[]{}, new Object[]{});
        Class<?> iActivityManager = ReflectUtils.loadClass("android.app.IActivityManager");
        if (activityManager != null) {
            Object proxy = Proxy.newProxyInstance(iActivityManager.getClassLoader(), new Class<?>[]{iActivityManager}, (p, method, args) -> {
                try {
                    return activityManagerHook.handle(p, method, args, activityManager);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
            ReflectUtils.setFieldValue(singletonClass, "mInstance", singleton, proxy);
        }
        // ActivityThread fills sPackageManager on first use; the hook replaces that field
        Class<?> activityThread = ReflectUtils.loadClass("android.app.ActivityThread");
        Object packageManager = ReflectUtils.invokeMethod(activityThread, "getPackageManager", null, new Class<?>[]{}, new Object[]{});
        if (ReflectUtils.getFieldValue(activityThread, "sPackageManager", null) == null) {
            ReflectUtils.setFieldValue(activityThread, "sPackageManager", null, packageManager);
        }
        PackageManagerHook.create(context).installHook();
        AudioServiceHook.create(context).install();
        ConnectivityServiceHook.create(context).install();
        InputMethodServiceHook.create(context).install();
        NotificationServiceHook.create(context).install();
        StorageServiceHook.create(context).install();
        WifiServiceHook.create(context).install();
        WindowServiceHook.create(context).install();
        InstrumentationReplacer.create(context).replaceInstrumentation();
        LaunchActivityCallback.create(context).install();
    }

    private void addPuppet(ComponentInfo info, ResolveInfo resolveInfo) {
        PackageRecord record = puppetProcess(info);
        if (record == null) return;
        // KeepAliveService$Pxx keeps the process alive; it is not a puppet for plugin services.
        if (resolveInfo.activityInfo != null) {
            record.activities.add(resolveInfo);
        } else if (!info.name.contains("KeepAliveService")) {
            record.services.add(resolveInfo);
        }
    }

    /**
     * The record of the puppet process (<package>:Pxx) that a stub component runs in, or null for
     * a component of the host's own processes.
     */
    private PackageRecord puppetProcess(ComponentInfo info) {
        String process = info.processName;
        if (process == null || !process.startsWith(context.getPackageName() + ":P")) {
            return null;
        }
        PackageRecord record = PluginRegistry.staticProcesses.get(process);
        if (record == null) {
            record = new PackageRecord();
            PluginRegistry.staticProcesses.put(process, record);
        }
        return record;
    }
}
