package com.torrono.tv.lib.plugin.hook.activitythread;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrono.tv.lib.plugin.loader.PluginClassLoader;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The callback of ActivityThread's handler (mH): a launch of a puppet activity whose intent carries
 * the plugin's intent ("rawIntent") becomes the launch of the plugin's activity, from the plugin
 * APK. The handler then goes on as usual.
 */
public class LaunchActivityCallback implements Handler.Callback {

    // ActivityThread.H: LAUNCH_ACTIVITY up to Android 8.1, EXECUTE_TRANSACTION from Android 9
    private static final int LAUNCH_ACTIVITY = 100;
    private static final int EXECUTE_TRANSACTION = 159;

    private final Context context;

    public LaunchActivityCallback(Context context) {
        this.context = context;
    }

    public static LaunchActivityCallback create(Context context) {
        return new LaunchActivityCallback(context);
    }

    public void install() {
        Class<?> activityThreadClass = ReflectUtils.loadClass("android.app.ActivityThread");
        Object activityThread = ReflectUtils.invokeMethod(activityThreadClass, "currentActivityThread", null, new Class<?>[]{}, new Object[]{});
        Object handler = ReflectUtils.getFieldValue(activityThreadClass, "mH", activityThread);
        ReflectUtils.setFieldValue(Handler.class, "mCallback", handler, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == LAUNCH_ACTIVITY && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            toPluginActivity(ReflectUtils.loadClass("android.app.ActivityThread$ActivityClientRecord"), msg.obj, "intent", "activityInfo");
        } else if (msg.what == EXECUTE_TRANSACTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            List<?> callbacks = (List<?>) ReflectUtils.getFieldValue(ReflectUtils.loadClass("android.app.servertransaction.ClientTransaction"), "mActivityCallbacks", msg.obj);
            Class<?> launchItemClass = ReflectUtils.loadClass("android.app.servertransaction.LaunchActivityItem");
            for (Object item : callbacks == null ? Collections.emptyList() : callbacks) {
                if (launchItemClass.isInstance(item)) {
                    toPluginActivity(launchItemClass, item, "mIntent", "mInfo");
                }
            }
        }
        return false;
    }

    private void toPluginActivity(Class<?> clazz, Object launch, String intentField, String infoField) {
        Intent intent = (Intent) ReflectUtils.getFieldValue(clazz, intentField, launch);
        Intent rawIntent = intent == null ? null : (Intent) intent.getParcelableExtra("rawIntent");
        if (rawIntent == null || rawIntent.getComponent() == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putParcelable("component", rawIntent.getComponent());
        Bundle result = context.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), "resolveActivityInfo", null, extras);
        if (result == null || !result.containsKey("activityInfo")) {
            return;
        }
        ActivityInfo info = result.getParcelable("activityInfo");
        registerPackage(context, info.applicationInfo, rawIntent.getComponent().getPackageName());
        ReflectUtils.setFieldValue(clazz, intentField, launch, rawIntent);
        ReflectUtils.setFieldValue(clazz, infoField, launch, info);
    }

    /**
     * Registers a LoadedApk for the plugin package in ActivityThread.mPackages, with the plugin's
     * own class loader, where none is there.
     */
    public static void registerPackage(Context context, ApplicationInfo applicationInfo, String packageName) {
        Class<?> activityThreadClass = ReflectUtils.loadClass("android.app.ActivityThread");
        Object activityThread = ReflectUtils.invokeMethod(activityThreadClass, "currentActivityThread", null, new Class<?>[]{}, new Object[]{});
        Map<String, Object> packages = (Map<String, Object>) ReflectUtils.getFieldValue(activityThreadClass, "mPackages", activityThread);
        if (!packages.containsKey(packageName)) {
            Class<?> compatibilityInfoClass = ReflectUtils.loadClass("android.content.res.CompatibilityInfo");
            Object defaultCompatibilityInfo = ReflectUtils.getFieldValue(compatibilityInfoClass, "DEFAULT_COMPATIBILITY_INFO", null);
            Object loadedApk = ReflectUtils.invokeMethod(activityThreadClass, "getPackageInfoNoCheck", activityThread,
                    new Class<?>[]{ApplicationInfo.class, compatibilityInfoClass}, new Object[]{applicationInfo, defaultCompatibilityInfo});
            PluginClassLoader classLoader = new PluginClassLoader(PluginPaths.getBaseApkPath(context, packageName),
                    PluginPaths.getDalvikCacheDir(context, packageName), PluginPaths.getLibDir(context, packageName),
                    ClassLoader.getSystemClassLoader().getParent());
            // Replacing mClassLoader before the framework creates the component makes its class
            // load from the plugin APK.
            ReflectUtils.setFieldValue(ReflectUtils.loadClass("android.app.LoadedApk"), "mClassLoader", loadedApk, classLoader);
            // Values in mPackages are weak references, so the LoadedApk is wrapped to match.
            packages.put(packageName, new WeakReference<Object>(loadedApk));
        }
    }
}
