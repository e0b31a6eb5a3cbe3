package com.torrono.tv.lib.plugin.proxy.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.torrono.tv.lib.plugin.registry.PluginRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Answers package-manager queries about a plugin package from the registry provider; every other
 * call goes to the real service. Lists are returned as plain lists.
 */
public class LegacyQueryHook {

    protected Context context;

    protected LegacyQueryHook(Context context) {
        this.context = context;
    }

    public static LegacyQueryHook create(Context context) {
        return new LegacyQueryHook(context);
    }

    public Object dispatch(Object proxy, Method method, Object[] args, Object service) throws Throwable {
        Object answer = null;
        if (args != null && args.length > 0) {
            String name = method.getName();
            // the host's own queries never reach the registry, which may not be ready yet
            String pkg = args[0] instanceof String ? (String) args[0]
                    : args[0] instanceof ComponentName ? ((ComponentName) args[0]).getPackageName()
                    : args[0] instanceof Intent ? ((Intent) args[0]).getPackage() : null;
            boolean other = pkg != null && !pkg.equals(context.getPackageName());
            if ("getPackageInfo".equals(name) && other) {
                answer = ask("resolvePackageInfo", "packageName", pkg, "packageInfo");
            } else if ("getApplicationInfo".equals(name) && other) {
                answer = ask("resolveApplicationInfo", "packageName", pkg, "applicationInfo");
            } else if ("getActivityInfo".equals(name) && other) {
                answer = ask("resolveActivityInfo", "component", args[0], "activityInfo");
            } else if ("getServiceInfo".equals(name) && other) {
                answer = ask("resolveServiceInfo", "component", args[0], "serviceInfo");
            } else if ("resolveContentProvider".equals(name) && other) {
                answer = ask("resolveProviderInfo", "authorities", pkg, "providerInfo");
            } else if ("queryIntentActivities".equals(name) && other) {
                Bundle extras = new Bundle();
                extras.putParcelable("intent", (Intent) args[0]);
                Bundle result = call("queryIntentActivities", extras);
                if (result != null && result.containsKey("resolveInfoList")) {
                    answer = wrapList(result.getParcelableArrayList("resolveInfoList"));
                }
            }
        }
        if (answer != null) {
            return answer;
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * How a list answer is handed back.
     */
    protected Object wrapList(List<? extends Parcelable> list) {
        return list;
    }

    private Object ask(String method, String key, Object value, String answerKey) {
        Bundle extras = new Bundle();
        if (value instanceof String) {
            extras.putString(key, (String) value);
        } else {
            extras.putParcelable(key, (Parcelable) value);
        }
        Bundle result = call(method, extras);
        return result != null ? result.getParcelable(answerKey) : null;
    }

    private Bundle call(String method, Bundle extras) {
        return context.getContentResolver().call(Uri.parse(PluginRegistry.PROVIDER_URI), method, null, extras);
    }
}
