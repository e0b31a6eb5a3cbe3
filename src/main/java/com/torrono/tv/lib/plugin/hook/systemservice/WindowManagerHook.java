package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;

public class WindowManagerHook extends PuppetProxyBase {

    public WindowManagerHook(Context context) {
        super();
        this.context = context;
    }

    public static WindowManagerHook create(Context context) {
        return new WindowManagerHook(context);
    }

    /**
     * Logging-only proxy: each call's name and every argument are logged at error level. The call
     * is then forwarded unchanged.
     */
    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logError("wtf","WindowManager method:" + method.getName());
        if (args != null) {
            for (Object arg : args) {
                Logger.logError("wtf", "args:" + arg);
            }
        }
        return method.invoke(mBase, args);
    }
}
