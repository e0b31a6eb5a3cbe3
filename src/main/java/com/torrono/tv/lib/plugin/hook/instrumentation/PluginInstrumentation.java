/*
 * Hooks the activity and application lifecycle calls of the host process so that activities loaded
 * from other packages run under the host's identity and their lifecycle is reported to the host.
 * Before an activity's onCreate it rewrites package-name fields to the host's package; for
 * activities from other packages it binds the host's stub KeepAliveService and, for packages
 * outside the fixed list, also a service chosen by the registry provider. Class names recorded in
 * two lists at create time tell the destroy hook which bindings to release. Each lifecycle hook
 * sends a PLUGIN_LIFE_CIRCLE broadcast with the stage, package and class name. When an application
 * is created, its manifest receivers, fetched from the registry provider, are loaded through a new
 * class loader and registered with the host context.
 */
package com.torrono.tv.lib.plugin.hook.instrumentation;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.torrono.tv.lib.plugin.ProcessWatcher;
import com.torrono.tv.lib.plugin.loader.PluginClassLoader;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.reflect.PluginPaths;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 继承Instrumentation<br/>
 * 1.获取插件Activity名称，保存保持连接的数据与界面的对应<br/>
 * 2.分发插件Activity生命周期的广播<br/>
 */
public class PluginInstrumentation extends Instrumentation {

    private static final String TAG = PluginInstrumentation.class.getSimpleName();
    /**
     * Host context: its package name is what marks an activity as the host's own, and it sends
     * every broadcast and registers the loaded receivers.
     */
    protected Context context;
    /**
     * Class names of activities bound to the stub KeepAliveService; two live instances of one
     * class give two entries, and each destroy removes one entry and releases one binding.
     */
    private List<String> boundActivityNames = new ArrayList<String>(3);
    /**
     * Class names of activities that also got a binding to the registry-selected keep-alive
     * service, kept so the destroy hook unbinds only what create bound.
     */
    private List<String> keepAliveActivityNames = new ArrayList<String>(3);
    /**
     * Activities from these packages get only the stub binding; activities from any other non-host
     * package also get the registry-selected keep-alive binding.
     */
    String[] pluginPackageNames = {
            "com.torrono.ott.mxly.plugin",
            "com.torrono.kalaok2.plugin",
            "com.torrono.ott.ggly.plugin",
            "com.torrono.ott.ysj.plugin",
            "com.torrono.ott.ysj_FJYD.plugin",
            "com.torrono.ott.health.plugin",
            "com.torrono.brainadventure.plugin",
            "com.torrono.ott.dwxq.plugin"
    };

    public PluginInstrumentation(Context context) {
        this.context = context;
    }

    public static PluginInstrumentation create(Context context) {
        return new PluginInstrumentation(context);
    }

    /**
     * Asks the registry provider, through its "selectKeepAliveService" call, which service to
     * bind; returns null when the provider returns no bundle or the bundle has no "componentName"
     * entry.
     */
    protected ComponentName getKeepAliveService() {
        ComponentName componentName = null;
        Uri uri = Uri.parse(PluginRegistry.PROVIDER_URI);
        ContentResolver contentResolver = context.getContentResolver();

        String method = "selectKeepAliveService";
        Bundle bundle = contentResolver.call(uri, method, null, null);
        if (bundle != null && bundle.containsKey("componentName")) {
            componentName = bundle.getParcelable("componentName");
        }

        return componentName;
    }

    /**
     * Only logs; held in a field so the same instance passed to bindService can later be given to
     * unbindService.
     */
    private ServiceConnection keepAliveConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logError(TAG, "service connected, name:" + name + ", service:" + service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logError(TAG, "service disconnected, name:" + name);
        }
    };


    /**
     * Shared by every activity bound to the stub service; bindings are per activity context, so
     * one activity's unbind leaves the others' bindings in place.
     */
    private ServiceConnection stubServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logError(TAG, "service connected, name:" + name + ", service:" + service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logError(TAG, "service disconnected, name:" + name);
        }
    };

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {

        // 反射将Activity中对象ContentResolver中的包名修改为宿主中的包名
        ReflectUtils.setFieldValue(ContentResolver.class, "mPackageName", activity.getContentResolver(), context.getPackageName());
        // The application context's resolver is rewritten as well, since the activity may reach
        // the provider through either context.
        ReflectUtils.setFieldValue(ContentResolver.class, "mPackageName", activity.getApplicationContext().getContentResolver(), context.getPackageName());

        Class contextImpClass = ReflectUtils.loadClass("android.app.ContextImpl");
        // 将ContextImpl中的mOpPackageName同样修改为宿主中的包名
        if(activity.getBaseContext().getClass() == contextImpClass){
            ReflectUtils.setFieldValue(contextImpClass, "mOpPackageName", activity.getBaseContext(), context.getPackageName());
        }
        ReflectUtils.setFieldValue(contextImpClass, "mOpPackageName", activity.getApplication().getBaseContext(), context.getPackageName());


        // super runs after the rewrites so the activity's onCreate already sees the host package
        // name in these fields.
        super.callActivityOnCreate(activity, icicle);

        // Example: host package "a", activity package "b" in the list, so only this branch runs;
        // with "b" outside the list only the next branch runs; with package "a" neither runs.
        if (!context.getPackageName().equals(activity.getPackageName()) && Arrays.asList(pluginPackageNames).contains(activity.getPackageName())) {

            boundActivityNames.add(activity.getComponentName().getClassName());
            Intent stubKeepAlive = new Intent();
            stubKeepAlive.setClassName(context.getPackageName(),
                    "com.torrono.tv.lib.plugin.stub.KeepAliveService");
            activity.bindService(stubKeepAlive, stubServiceConnection, Context.BIND_AUTO_CREATE);

        }
        if (!context.getPackageName().equals(activity.getPackageName()) && !Arrays.asList(pluginPackageNames).contains(activity.getPackageName())) {
            boundActivityNames.add(activity.getComponentName().getClassName());

            Intent stubKeepAlive = new Intent();
            stubKeepAlive.setClassName(context.getPackageName(),
                    "com.torrono.tv.lib.plugin.stub.KeepAliveService");
            activity.bindService(stubKeepAlive, stubServiceConnection, Context.BIND_AUTO_CREATE);

            // The provider is asked on every such create; when it returns null only the stub
            // binding is made and the class name is not added to keepAliveActivityNames.
            ComponentName componentName = getKeepAliveService();

            if (componentName != null) {

                keepAliveActivityNames
                        .add(activity.getComponentName().getClassName());
                Intent intent = new Intent();
                intent.setComponent(componentName);
                activity.bindService(intent, keepAliveConnection,
                        Context.BIND_AUTO_CREATE);

            }
        }

        // Sent through the host context, so receivers in the host see events of every activity the
        // instrumentation handles, host ones included.
        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onActivityCreate");
        intent.putExtra("packageName", activity.getComponentName().getPackageName());
        intent.putExtra("className", activity.getComponentName().getClassName());
        context.sendBroadcast(intent);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        // The activity is destroyed first; bindings are then released through the activity, whose
        // context is still usable at this point.
        super.callActivityOnDestroy(activity);

        if (!context.getPackageName().equals(activity.getPackageName())
                && Arrays.asList(pluginPackageNames).contains(activity.getPackageName())) {

            // The contains check keeps unbindService from being called for a connection this
            // activity never bound, which the framework rejects with IllegalArgumentException.
            if (boundActivityNames.contains(activity.getComponentName().getClassName())) {
                boundActivityNames.remove(activity.getComponentName().getClassName());
                activity.unbindService(stubServiceConnection);
            }

        }

        if (!context.getPackageName().equals(activity.getPackageName())
                && !Arrays.asList(pluginPackageNames).contains(activity.getPackageName())) {

            // The stub binding is always released; the extra keep-alive one only if the registry
            // returned a service when the activity was created.
            if (boundActivityNames.contains(activity.getComponentName().getClassName())) {
                boundActivityNames.remove(activity.getComponentName().getClassName());
                activity.unbindService(stubServiceConnection);
            }
            if (keepAliveActivityNames.contains(activity.getComponentName().getClassName())) {
                keepAliveActivityNames.remove(activity.getComponentName().getClassName());
                activity.unbindService(keepAliveConnection);
            }
        }
        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onActivityDestroy");
        intent.putExtra("packageName", activity.getComponentName().getPackageName());
        intent.putExtra("className", activity.getComponentName().getClassName());
        context.sendBroadcast(intent);

        // 通知插件注册中心该Activity已销毁
        ComponentName componentName = activity.getComponentName();
        // The provider receives the destroyed activity's ComponentName under "component" so the
        // registry can update its own record.
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", componentName);
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse(PluginRegistry.PROVIDER_URI);
            String method = "callActivityOnDestroy";
            contentResolver.call(uri, method, null, bundle);
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);

        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onActivityPause");
        intent.putExtra("packageName", activity.getComponentName().getPackageName());
        intent.putExtra("className", activity.getComponentName().getClassName());
        context.sendBroadcast(intent);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);

        // Each resume of a non-host activity starts ProcessWatcher again; starting a service that
        // is already running only delivers another start command to it.
        if (!context.getPackageName().equals(activity.getPackageName())) {
            Intent processWatchIntent = new Intent(context, ProcessWatcher.class);
            context.startService(processWatchIntent);
        }


        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onActivityResume");
        intent.putExtra("packageName", activity.getComponentName().getPackageName());
        intent.putExtra("className", activity.getComponentName().getClassName());
        context.sendBroadcast(intent);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);

        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onActivityStop");
        intent.putExtra("packageName", activity.getComponentName().getPackageName());
        intent.putExtra("className", activity.getComponentName().getClassName());
        context.sendBroadcast(intent);
    }

    @Override
    public void callActivityOnUserLeaving(Activity activity) {
        super.callActivityOnUserLeaving(activity);

        // Logged before the broadcast so the leaving activity's class name appears even when no
        // receiver listens.
        Logger.logError(TAG, "callActivityOnUserLeaving:" + activity.getComponentName().getClassName());

        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onUserLeaving");
        intent.putExtra("packageName", activity.getComponentName().getPackageName());
        intent.putExtra("className", activity.getComponentName().getClassName());
        context.sendBroadcast(intent);
    }

    /**
     * Returning false leaves every exception thrown in a lifecycle call to the framework's default
     * handling.
     */
    @Override
    public boolean onException(Object watcher, Throwable t) {
        return false;
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        super.callApplicationOnCreate(app);

        // The query goes through the new application's own resolver, keyed by its package name,
        // rather than through the host context.
        Uri callUri = Uri.parse(PluginRegistry.PROVIDER_URI);
        ContentResolver contentResolver = app.getApplicationContext().getContentResolver();

        Bundle arg = new Bundle();
        arg.putString("packageName", app.getPackageName());

        String method = "getReceiverList";
        Bundle bundle = contentResolver.call(callUri, method, null, arg);
        // The broadcast below is sent whatever the provider returned, so listeners learn of the
        // application even when it has no receivers.
        Logger.logError(TAG, "callApplicationOnCreate:" + app.getApplicationInfo().className);

        Intent intent = new Intent("com.torrono.action.PLUGIN_LIFE_CIRCLE");
        intent.putExtra("lifeCircle", "onApplicationCreate");
        intent.putExtra("packageName", app.getApplicationInfo().packageName);
        intent.putExtra("className", app.getApplicationInfo().className);
        context.sendBroadcast(intent);

        // With no bundle or no "receiverList" entry, no class loader is built and no receiver is
        // registered.
        if (bundle != null && bundle.containsKey("receiverList")) {
            List<ResolveInfo> receiverList = bundle.getParcelableArrayList("receiverList");
            String codePath = PluginPaths.getBaseApkPath(context,
                    app.getPackageName());
            String dexOutputDir = PluginPaths
                    .getDalvikCacheDir(context, app.getPackageName());
            String librarySearchPath = PluginPaths
                    .getLibDir(context, app.getPackageName());
            // The parent is the system class loader's parent, so classes come from the plugin APK
            // and the boot classes, not from the host's classpath.
            DexClassLoader loader = new PluginClassLoader(codePath,
                    dexOutputDir, librarySearchPath, ClassLoader
                    .getSystemClassLoader().getParent());
            BroadcastReceiver receiver = null;
            // Each entry is handled on its own: a class that cannot be found or built is printed
            // and the loop goes on to the next receiver.
            for (ResolveInfo resolveInfo : receiverList) {
                try {
                    receiver = (BroadcastReceiver) loader
                            .loadClass(
                                    resolveInfo.activityInfo.name)
                            .newInstance();
                    if (receiver != null) {
                        // Receivers without an intent filter are created but not registered, so
                        // they receive nothing.
                        if (resolveInfo.filter != null) {
                            context.registerReceiver(receiver, resolveInfo.filter);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Delegates unchanged; activities are built by the framework from the class loader it passes
     * in.
     */
    @Override
    public Activity newActivity(ClassLoader cl, String className,
                                Intent intent) throws InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        return super.newActivity(cl, className, intent);
    }

    /**
     * Delegates unchanged, so the application object is made by the default code path.
     */
    @Override
    public Application newApplication(ClassLoader cl, String className,
                                     Context context) throws InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        return super.newApplication(cl, className, context);
    }

    /**
     * Delegates unchanged; no broadcast or unbinding happens here.
     */
    @Override
    public void finish(int resultCode, Bundle results) {
        super.finish(resultCode, results);
    }
}
