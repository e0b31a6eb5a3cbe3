package com.torrono.tv.lib.plugin.reflect;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host APK's own version, -1 and "" when it cannot be read.
 */
public class HostVersion {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
