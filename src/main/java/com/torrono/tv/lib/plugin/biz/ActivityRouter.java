/*
 * Starts an intent either through the plugin launcher or with a plain startActivity. One specific
 * product code selects the plugin route; every other code uses the system call directly.
 */
package com.torrono.tv.lib.plugin.biz;

import android.content.Context;
import android.content.Intent;

public class ActivityRouter {

    public static void routeActivity(Context context, Intent intent, String productCode) {
        if ("bestv_yitiji".equals(productCode)) {
            PluginActivityLauncher.launchPluginActivity(context, intent);
        } else {
            context.startActivity(intent);
        }
    }
}
