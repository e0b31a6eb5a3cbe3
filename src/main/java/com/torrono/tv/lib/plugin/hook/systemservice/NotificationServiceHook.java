/*
 * Makes toasts enqueued through a proxied notification service appear to come from the host
 * package, while logging and forwarding every call to mBase.
 */
package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;

public class NotificationServiceHook extends PuppetProxyBase {
    public NotificationServiceHook(Context context) {
        super();
        this.context = context;
    }

    public static NotificationServiceHook create(Context context) {
        return new NotificationServiceHook(context);
    }

    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logInfo("INotificationService", "method handled:" + method.getName());
        // For enqueueToast, the first argument is treated as the package name and is always
        // overwritten with the host's.
        if ("enqueueToast".equals(method.getName())) {
            args[0] = context.getPackageName();
        }

        return method.invoke(mBase, args);
    }
}
