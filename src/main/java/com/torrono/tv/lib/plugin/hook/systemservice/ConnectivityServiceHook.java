/*
 * Logs the name of every method called on a proxied connectivity service and forwards the call to
 * mBase with its arguments unchanged, so the calls behave exactly as they would unproxied.
 */
package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;

public class ConnectivityServiceHook extends PuppetProxyBase {
    public ConnectivityServiceHook(Context context) {
        super();
        this.context = context;
    }

    public static ConnectivityServiceHook create(Context context) {
        return new ConnectivityServiceHook(context);
    }

    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logInfo("IConnectivityService", "method handled:" + method.getName());
        return method.invoke(mBase, args);
    }
}
