/*
 * Starts a plugin activity by asking the registry provider whether the intent targets a plugin
 * activity, then asking it for a puppet activity to stand in for it. It wraps the real intent as
 * the "rawIntent" extra of an intent aimed at the puppet component. It sends that intent straight
 * to the system activity manager through reflection on hidden framework classes, choosing the
 * startActivity signature by API level. The result is the value that call returns, or -1 when any
 * step finds nothing or no branch matches the running API level.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.torrono.tv.lib.plugin.registry.PluginRegistry;
import com.torrono.tv.lib.plugin.log.Logger;
import com.torrono.tv.lib.plugin.reflect.ReflectUtils;

public class PluginActivityLauncher {

    /**
     * Returns -1 when the provider reports no activityInfo, when it reports no puppet component,
     * or when the API level is below 17 or above 28. On those levels all the reflection still
     * runs, but no start call is made.
     */
    public static int launchPluginActivity(Context context, Intent realActivityIntent) {
        Bundle extras = new Bundle();
        extras.putParcelable("intent", realActivityIntent);
        Uri authority = Uri.parse(PluginRegistry.PROVIDER_URI);
        Bundle bundle = context.getContentResolver().call(authority, "checkIfPluginActivity", null, extras);
        int startResult = -1;
        if (bundle != null && bundle.containsKey("activityInfo")) {
            ActivityInfo info = bundle.getParcelable("activityInfo");
            if (info == null) {
                Logger.logError("wtf", "failed to find activity info.");
            } else {
                // The same Bundle is reused, so it is cleared first. Otherwise the second provider
                // call would also carry the original "intent" extra.
                extras.clear();
                extras.putParcelable("activityInfo", info);
                Bundle puppetBundle = context.getContentResolver().call(authority, "selectPuppetActivity", null, extras);
                if (puppetBundle != null && puppetBundle.containsKey("component")) {
                    Object amSingleton;
                    // From API 26 the activity manager singleton is the static
                    // IActivityManagerSingleton field on ActivityManager. Earlier levels keep it
                    // in ActivityManagerNative.gDefault. Both are android.util.Singleton objects,
                    // so mInstance is read the same way afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        amSingleton = ReflectUtils.getFieldValue(ReflectUtils.loadClass("android.app.ActivityManager"), "IActivityManagerSingleton", null);
                    } else {
                        amSingleton = ReflectUtils.getFieldValue(ReflectUtils.loadClass("android.app.ActivityManagerNative"), "gDefault", null);
                    }
                    Object amInstance = ReflectUtils.getFieldValue(ReflectUtils.loadClass("android.util.Singleton"), "mInstance", amSingleton);
                    Class<?> iamClass = ReflectUtils.loadClass("android.app.IActivityManager");
                    Class<?> iAppThreadClass = ReflectUtils.loadClass("android.app.IApplicationThread");
                    Class<?> activityThreadClass = ReflectUtils.loadClass("android.app.ActivityThread");
                    // The calling app's IApplicationThread binder is the caller argument of
                    // startActivity. It comes from the current ActivityThread.
                    Object atInstance = ReflectUtils.invokeMethod(activityThreadClass, "currentActivityThread", null, new Class<?>[]{}, new Object[]{});
                    Object appThread = ReflectUtils.invokeMethod(activityThreadClass, "getApplicationThread", atInstance, new Class<?>[]{}, new Object[]{});
                    Intent puppetIntent = new Intent();
                    puppetIntent.setComponent((ComponentName) puppetBundle.getParcelable("component"));
                    // Copying the real intent's flags keeps launch modes such as new-task
                    // behaviour on the puppet. NO_USER_ACTION is then added on top.
                    puppetIntent.setFlags(realActivityIntent.getFlags());
                    puppetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // Restricting the intent to the host package means the puppet component can
                    // only be resolved inside this app.
                    puppetIntent.setPackage(context.getPackageName());
                    puppetIntent.putExtra("rawIntent", realActivityIntent);
                    // API 17 takes no calling-package argument. The ten arguments are caller,
                    // intent, resolved type, result binder, result who, request code -1, flags 0,
                    // profile file, profile descriptor and options.
                    if (Build.VERSION_CODES.JELLY_BEAN_MR1 == Build.VERSION.SDK_INT) {
                        startResult = (int) ReflectUtils.invokeMethod(iamClass, "startActivity", amInstance,
                                new Class<?>[]{iAppThreadClass, Intent.class, String.class, IBinder.class, String.class,
                                        int.class, int.class, String.class, ParcelFileDescriptor.class, Bundle.class},
                                new Object[]{appThread, puppetIntent, null, null, null, -1, 0, null, null, null});
                    }

                    // API 18 to 20 add the calling package as the second argument, which is the
                    // host package set on the puppet intent.
                    if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        startResult = (int) ReflectUtils.invokeMethod(iamClass, "startActivity", amInstance,
                                new Class<?>[]{iAppThreadClass, String.class, Intent.class, String.class, IBinder.class, String.class,
                                        int.class, int.class, String.class, ParcelFileDescriptor.class, Bundle.class},
                                new Object[]{appThread, puppetIntent.getPackage(), puppetIntent, null, null, null, -1, 0, null, null, null});
                    }

                    // API 21 to 28 replace the profile file and descriptor pair with a single
                    // ProfilerInfo argument, passed as null.
                    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        Class<?> profilerInfoClass = ReflectUtils.loadClass("android.app.ProfilerInfo");
                        startResult = (int) ReflectUtils.invokeMethod(iamClass, "startActivity", amInstance,
                                new Class<?>[]{iAppThreadClass, String.class, Intent.class, String.class, IBinder.class, String.class, int.class,
                                        int.class, profilerInfoClass, Bundle.class},
                                new Object[]{appThread, puppetIntent.getPackage(), puppetIntent, null, null, null, -1, 0, null, null});
                    }
                } else {
                    Logger.logError("wtf", "failed to find puppets.");
                }
            }
        } else {
            Logger.logError("wtf", "target activity is not plugin component.");
        }
        return startResult;
    }

}
