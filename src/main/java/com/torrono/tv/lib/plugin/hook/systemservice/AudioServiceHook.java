/*
 * Rewrites the package-name argument of volume calls on a proxied audio service so that they are
 * made under the host package, logging and forwarding every call to mBase.
 */
package com.torrono.tv.lib.plugin.hook.systemservice;

import android.content.Context;

import com.torrono.tv.lib.plugin.hook.PuppetProxyBase;
import com.torrono.tv.lib.plugin.log.Logger;

import java.lang.reflect.Method;

public class AudioServiceHook extends PuppetProxyBase {
    public AudioServiceHook(Context context) {
        super();
        this.context = context;
    }

    public static AudioServiceHook create(Context context) {
        return new AudioServiceHook(context);
    }

    public Object handle(Object proxy, Method method, Object[] args, Object mBase) throws Throwable {
        Logger.logInfo("IAudioService", "method handled:" + method.getName());
        // For each of the three volume methods matched below, index 3 is taken as the calling
        // package and is replaced only when at least four args are present. All other methods pass
        // through with just a log line.
        if ("adjustSuggestedStreamVolume".equals(method.getName())
                && args != null && args.length >= 4) {
            args[3] = context.getPackageName();
        }
        if ("adjustStreamVolume".equals(method.getName())
                && args != null && args.length >= 4) {
            args[3] = context.getPackageName();
        }
        if ("setStreamVolume".equals(method.getName())
                && args != null && args.length >= 4) {
            args[3] = context.getPackageName();
        }
        return method.invoke(mBase, args);
    }
}
