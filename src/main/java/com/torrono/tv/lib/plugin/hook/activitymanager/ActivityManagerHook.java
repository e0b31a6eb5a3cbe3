package com.torrono.tv.lib.plugin.hook.activitymanager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.provider.PackageRewriteHandler;
import com.torrono.tv.lib.plugin.stub.PluginStub;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Intercepts activity manager calls so components of plugins, which are not installed, are
 * redirected to puppet components in the host package, and caller package names are replaced with
 * the host's.
 */
public class ActivityManagerHook extends PuppetProxyBase {

    public ActivityManagerHook(Context context) {
        super();
        this.context = context;
    }

    public static ActivityManagerHook create(Context context) {
        return new ActivityManagerHook(context);
    }

    /**
     * Dispatch is by method name only, so every overload with a matching name goes to the same
     * hook. Unmatched methods are logged with their arguments and then forwarded unchanged.
     */
    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        if ("startActivity".equals(method.getName())) {
            return hookStartActivity(proxy, method, args, mBase);
        } else if ("registerReceiver".equals(method.getName())) {
            return hookRegisterReceiver(proxy, method, args, mBase);
        } else if ("broadcastIntent".equals(method.getName())) {
            return hookBroadcastIntent(proxy, method, args, mBase);
        } else if ("startService".equals(method.getName())) {
            return hookStartService(proxy, method, args, mBase);
        } else if ("bindService".equals(method.getName())) {
            return hookBindService(proxy, method, args, mBase);
        } else if ("getContentProvider".equals(method.getName())) {
            return hookGetContentProvider(proxy, method, args, mBase);
        } else if ("serviceDoneExecuting".equals(method.getName())) {
            return hookServiceDoneExecuting(proxy, method, args, mBase);
        } else if ("getRunningAppProcesses".equals(method.getName())) {
            return hookGetRunningAppProcesses(proxy, method, args, mBase);
        } else if ("refContentProvider".equals(method.getName())) {
            return method.invoke(mBase, args);
        } else if ("removeContentProvider".equals(method.getName())) {
            return method.invoke(mBase, args);
        } else {
            Logger.logError("wtf", "ActivityManager method:" + method.getName());
            if (args != null) {
                for (Object arg : args) {
                    Logger.logError("wtf", "args:" + arg);
                }
            }
        }
        return method.invoke(mBase, args);
    }

    /**
     * The service intent is at args[2]. An intent already aimed at a host component is forwarded
     * as is. Otherwise a matching plugin service is swapped for a puppet service, and the original
     * intent travels in the "rawIntent" extra.
     */
    protected Object hookBindService(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        if (args != null && args.length > 3) {
            Intent rawIntent = (Intent) args[2];
            if (rawIntent == null || rawIntent.getComponent() == null || !rawIntent.getComponent().getPackageName().equals(context.getPackageName())) {
                ServiceInfo serviceInfo = queryPluginService(rawIntent);
                if (serviceInfo != null) {
                    Intent puppetIntent = new Intent();
                    puppetIntent.setComponent(getPuppetService(serviceInfo));
                    puppetIntent.setPackage(context.getPackageName());
                    puppetIntent.setFlags(rawIntent.getFlags());
                    puppetIntent.putExtra("rawIntent", rawIntent);
                    args[2] = puppetIntent;
                }
            } else {
                return method.invoke(mBase, args);
            }
        }
        return method.invoke(mBase, args);
    }

    /**
     * A broadcast addressed to another package is re-addressed to the host package. An empty
     * package is left untouched.
     */
    protected Object hookBroadcastIntent(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        if (args != null && args.length > 2) {
            Intent rawIntent = (Intent) args[1];
            if (!TextUtils.isEmpty(rawIntent.getPackage()) && isOtherPackage(rawIntent.getPackage())) {
                rawIntent.setPackage(context.getPackageName());
            }
        }
        return method.invoke(mBase, args);
    }

    /**
     * On Android 8.0 and later, a "settings" lookup returns the real holder with its provider
     * wrapped so package names can be rewritten. Other lookups swap a plugin authority for a
     * puppet authority chosen by the registry.
     */
    protected Object hookGetContentProvider(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ("settings".equals(args[1]) || "settings".equals(args[2]))) {
            // Android 8.0 及以上：用代理替换 settings provider
            Class contentProviderHolderCls = ReflectUtils.loadClass("android.app.ContentProviderHolder");
            Class contentProviderCls = ReflectUtils.loadClass("android.content.IContentProvider");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 及以上：调用方包名改为宿主包名
                args[1] = context.getPackageName();
            }

            // The real call must come first, since the holder whose provider field is replaced
            // only exists once the system returns it.
            final Object contentProviderObj = method.invoke(mBase, args);
            Object provider = ReflectUtils.getFieldValue(contentProviderHolderCls, "provider", contentProviderObj);
            Object newProvider = Proxy.newProxyInstance(contentProviderCls.getClassLoader(), new Class[]{contentProviderCls}, PackageRewriteHandler.create(context, provider));
            ReflectUtils.setFieldValue(contentProviderHolderCls, "provider", contentProviderObj, newProvider);
            Logger.logInfo(TAG, "replace SettingsProvider succeed.");
            return contentProviderObj;
        }
        if (args != null && args.length > 2) {
            // From Android 10 the calling package comes before the authority.
            int authorityIndex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 2 : 1;
            String authority = (String) args[authorityIndex];
            // The registry's own authority is forwarded directly; resolving it through the
            // registry would make the registry query itself.
            if (authority.equals(Uri.parse(PluginRegistry.PROVIDER_URI).getAuthority())) {
                return method.invoke(mBase, args);
            }
            Bundle queryParams = new Bundle();
            queryParams.putString("authorities", authority);
            Bundle result = context.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), "resolveProviderInfo", null, queryParams);
            // A non-null result only means the registry knows the authority. The puppet authority
            // comes from a second call, and if that call yields no "authority", the original
            // authority is passed through.
            if (result != null) {
                Bundle authorityResult = context.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), "selectPuppetProviderAuthority", null, null);
                if (authorityResult != null && authorityResult.containsKey("authority")) {
                    String puppetAuthority = authorityResult.getString("authority");
                    args[authorityIndex] = puppetAuthority;
                    return method.invoke(mBase, args);
                }
            }
        }
        return method.invoke(mBase, args);
    }

    @SuppressWarnings("unchecked")
    protected Object hookGetRunningAppProcesses(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        List<ActivityManager.RunningAppProcessInfo> processList = (List<ActivityManager.RunningAppProcessInfo>) method
                .invoke(mBase, args);
        // Only the calling process's entry is renamed, and only when its name starts with
        // "<host>:P". Outside a binder transaction, getCallingPid returns this process's own id.
        for (ActivityManager.RunningAppProcessInfo process : processList) {
            if (process.pid == Binder.getCallingPid()
                    && process.processName.startsWith(context.getPackageName() + ":P")) {
                Bundle query = new Bundle();
                query.putString("processName", process.processName);
                Bundle result =
                        context.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), "getPluginPackageName", null, query);
                if (result != null && result.containsKey("packageName")) {
                    // A plugin process therefore sees its plugin package name as its process name.
                    process.processName = result.getString("packageName");
                }
            }
        }
        return processList;
    }

    /**
     * args[1] holds the caller package; a foreign one is replaced with the host's before the call
     * is forwarded.
     */
    protected Object hookRegisterReceiver(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        if (args != null && args.length > 2 && isOtherPackage((String) args[1])) {
            args[1] = context.getPackageName();
        }
        return method.invoke(mBase, args);
    }

    protected Object hookServiceDoneExecuting(Object proxy, Method method, Object[] args, Object mBase)
            throws Throwable {
        // Completion reports from a PluginStub are dropped, and null is returned instead of
        // reaching the real service.
        if (args != null && args.length >= 1 && args[0] != null && args[0] instanceof PluginStub) {
            return null;
        }
        return method.invoke(mBase, args);
    }

    /**
     * A plugin activity intent at args[2] is nested inside an intent for the puppet activity, and
     * the calling package in args[1] becomes the host's.
     */
    protected Object hookStartActivity(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Intent rawIntent = null;
        if (args != null && args.length > 3) {
            rawIntent = (Intent) args[2];
        }

        // rawIntent stays null when args has four or fewer entries.
        ActivityInfo item = queryPluginActivity(rawIntent);

        if (item != null) {
            Intent newIntent = new Intent();
            ComponentName component = getPuppetActivity(item);
            newIntent.setComponent(component);
            newIntent.setFlags(rawIntent.getFlags());
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            newIntent.setPackage(context.getPackageName());
            // The puppet class and package go into the raw intent before it is nested, so they
            // travel with it.
            rawIntent.putExtra("puppet_class_name", newIntent.getComponent().getClassName());
            rawIntent.putExtra("puppet_package_name", newIntent.getComponent().getPackageName());
            newIntent.putExtra("rawIntent", rawIntent);
            args[2] = newIntent;
            args[1] = context.getPackageName();
            Logger.logError("wtf","start activity,calling package:" + context.getPackageName());
        }
        return method.invoke(mBase, args);
    }

    /**
     * Same redirection as bindService, but here the intent is at args[1].
     */
    protected Object hookStartService(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        if (args != null && args.length > 2) {
            Intent rawIntent = (Intent) args[1];
            ServiceInfo serviceInfo = queryPluginService(rawIntent);
            if (serviceInfo != null) {
                Intent puppetIntent = new Intent();
                puppetIntent.setComponent(getPuppetService(serviceInfo));
                puppetIntent.setPackage(context.getPackageName());
                puppetIntent.setFlags(rawIntent.getFlags());
                puppetIntent.putExtra("rawIntent", rawIntent);
                args[1] = puppetIntent;
            }
        }
        return method.invoke(mBase, args);
    }
}
