/*
 * Finds the current process name by matching its pid against ActivityManager's running processes.
 * A process counts as main when its name equals the package name or ends with :lelinkps.
 */
package com.torrono.tv.lib.plugin.reflect;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessUtils {

    /**
     * Returns null when no running-process entry has this pid.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo app : am.getRunningAppProcesses()) {
            if (app.pid == pid) {
                processName = app.processName;
                break;
            }
        }
        return processName;
    }

    public static boolean isMainProcess(Context context) {
        String currentProcessName = getCurrentProcessName(context);
        if (currentProcessName.endsWith(":lelinkps")){
            return true;
        }
        if (context.getPackageName().equals(currentProcessName)){
            return true;
        }
        return false;
    }
}
