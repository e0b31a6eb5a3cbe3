/*
 * Forwards every call on a proxied wifi service to mBase and logs each one. For getConnectionInfo,
 * the first argument is replaced with the host package first.
 */
package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;

public class WifiServiceHook extends PuppetProxyBase {
    public WifiServiceHook(Context context) {
        super();
        this.context = context;
    }

    public static WifiServiceHook create(Context context) {
        return new WifiServiceHook(context);
    }

    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logInfo("IWifiService", "method handled:" + method.getName());
        // Only getConnectionInfo with at least one argument is changed, and index 0 is taken as
        // the calling package.
        if ("getConnectionInfo".equals(method.getName()) && args != null && args.length >= 1) {
            args[0] = context.getPackageName();
        }

        return method.invoke(mBase, args);
    }
}
