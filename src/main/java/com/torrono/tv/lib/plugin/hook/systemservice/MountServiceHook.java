/*
 * Redirects mkdirs requests on a proxied mount service from a foreign package to the host package
 * and moves the path under a Plugin directory; all other calls are logged and forwarded unchanged.
 */
package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.io.File;
import java.lang.reflect.Method;

public class MountServiceHook extends PuppetProxyBase {
    public MountServiceHook(Context context) {
        super();
        this.context = context;
    }

    public static MountServiceHook create(Context context) {
        return new MountServiceHook(context);
    }

    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logInfo("IMountService", "method handled:" + method.getName());
        if ("mkdirs".equals(method.getName()) && args != null && args.length >= 2) {
            String packageName = (String) args[0];
            if (!packageName.equals(context.getPackageName())) {
                args[0] = context.getPackageName();
                String path = (String) args[1];
                // Every occurrence of the foreign name in the path is replaced, using the platform
                // separator. For example, with host h and package p, /sdcard/Android/data/p/files
                // becomes /sdcard/Android/data/h/Plugin/p/files.
                path = path.replace(packageName, context.getPackageName() + File.separator + "Plugin" + File.separator + packageName);
                args[1] = path;
            }
        }

        return method.invoke(mBase, args);
    }
}
