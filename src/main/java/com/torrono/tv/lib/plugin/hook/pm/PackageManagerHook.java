package com.torrono.tv.lib.plugin.hook.pm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torrono.tv.lib.plugin.proxy.pm.LegacyQueryHook;
import com.torrono.tv.lib.plugin.proxy.pm.ListSliceQueryHook;
import com.torrono.tv.lib.plugin.hook.ServiceProxyHandler;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Replaces the system PackageManager service with a proxy, both in ActivityThread and in the
 * application's cached PackageManager, and hands every call to a query hook that matches the
 * Android version.
 */
public class PackageManagerHook extends ServiceProxyHandler {
    private static final String TAG = PackageManagerHook.class.getSimpleName();

    public PackageManagerHook(Context context) {
        this.context = context;
    }

    public static PackageManagerHook create(Context context) {
        return new PackageManagerHook(context);
    }

    public void installHook() {
        Class ActivityThreadClass = ReflectUtils.loadClass("android.app.ActivityThread");
        service = ReflectUtils.getFieldValue(ActivityThreadClass, "sPackageManager", null);

        Class IPackageManagerClass = ReflectUtils.loadClass("android.content.pm.IPackageManager");
        //create proxy
        Object proxiedPackageManager = Proxy.newProxyInstance(service.getClass().getClassLoader(), new Class[]{IPackageManagerClass}, this);

        //setup the proxy as the PackageManager service
        ReflectUtils.setFieldValue(ActivityThreadClass, "sPackageManager", service, proxiedPackageManager);

        //get the application's cached PackageManager mPM
        PackageManager PM = context.getPackageManager();
        //set the cached mPM to our proxied version.
        ReflectUtils.setFieldValue(PM.getClass(), "mPM", PM, proxiedPackageManager);
        Logger.logError(TAG, "self PM in charge");
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return LegacyQueryHook.create(context).dispatch(proxy, method, args, service);
        }
        return ListSliceQueryHook.createQueryHook(context).dispatch(proxy, method, args, service);
    }
}
